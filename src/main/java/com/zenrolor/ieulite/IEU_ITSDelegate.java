package com.zenrolor.ieulite;

/**
 * IEU_ITSDelegate interface
 * <p/>
 * delegate of IEU_ITS
 */
public interface IEU_ITSDelegate {
    /**
     * Sent after preparing the devices to notify the result.
     *
     * @param status Result of the preparation
     */
    boolean didEndPrepareAllDevices(IEU_ITS.ITS_PrepareStatus status);

    /**
     * Notify an interrupt
     *
     * @param isAffected The status of the interrupt
     */
    boolean didInterrupted(boolean isAffected);

    /**
     * Notify the power on of the projectors
     *
     * @param isAffected The status of power on
     */
    boolean didPowerOnDevices(boolean isAffected);

    /**
     * Notify that all projectors are running
     *
     * @param isAffected The projector started status
     */
    boolean didAllDevicesRunningAll(boolean isAffected);

    /**
     * Notify that a projector has joined
     *
     * @param pjIndex The number of the projector
     */
    boolean didDeviceJoined(int pjIndex);

    /**
     * Notify that a projector has been suspended
     *
     * @param pjIndex The number of the projector
     */
    boolean didDeviceSuspended(int pjIndex);

    /**
     * Notify that a projector has resumed
     *
     * @param pjIndex The number of the projector
     */
    boolean didDeviceResumed(int pjIndex);

    /**
     * Notify the first resume of a projector
     *
     * @param pjIndex The number of the projector
     */
    boolean didDeviceResumed1st(int pjIndex);

    /**
     * Notify that each projector is disconnected
     *
     * @param pjIndex The number of the projector
     */
    boolean didDeviceDisconnected(int pjIndex);

    /**
     * Notify when all projectors have been disconnected
     *
     * @param pjIndex The number of the projector
     */
    boolean didDeviceDisconnectedAll(int pjIndex);

    /**
     * Notify when the projector is turned off power
     *
     * @param pjIndex The number of the projector
     */
    boolean didDevicesPowerOff(int pjIndex);

    /**
     * Notify when the all projectors connected are lost
     *
     * @param pjIndex The number of the projector
     */
    boolean didLostAllDevices(int pjIndex);

    /**
     * Notify that the display of the projector has changed
     */
    boolean didDisplayChanged(int pjIndex);

    /**
     * Notify that the view of the projector has changed
     */
    boolean didViewChanged(int pjIndex);

    /**
     * Notify that the capabilities of the projector have changed
     */
    boolean didCapsChanged(int pjIndex);

    /**
     * Notify the quality of the present connection
     */
    boolean didChangedConnectionQuality(int quality);
}
