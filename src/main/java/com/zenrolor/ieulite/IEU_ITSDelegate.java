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
     * @param isAffected The number of the projector
     */
    boolean didDeviceJoined(int isAffected);

    /**
     * Notify that a projector has been suspended
     *
     * @param isAffected The number of the projector
     */
    boolean didDeviceSuspended(int isAffected);

    /**
     * Notify that a projector has resumed
     *
     * @param isAffected The number of the projector
     */
    boolean didDeviceResumed(int isAffected);

    /**
     * Notify the first resume of a projector
     *
     * @param isAffected The number of the projector
     */
    boolean didDeviceResumed1st(int isAffected);

    /**
     * Notify that each projector is disconnected
     *
     * @param isAffected The number of the projector
     */
    boolean didDeviceDisconnected(int isAffected);

    /**
     * Notify when all projectors have been disconnected
     *
     * @param isAffected The number of the projector
     */
    boolean didDeviceDisconnectedAll(int isAffected);

    /**
     * Notify when the projector is turned off power
     *
     * @param isAffected The number of the projector
     */
    boolean didDevicesPowerOff(int isAffected);

    /**
     * Notify when the all projectors connected are lost
     *
     * @param isAffected The number of the projector
     */
    boolean didLostAllDevices(int isAffected);

    /**
     * Notify that the display of the projector has changed
     */
    boolean didDisplayChanged(int isAffected);

    /**
     * Notify that the view of the projector has changed
     */
    boolean didViewChanged(int isAffected);

    /**
     * Notify that the capabilities of the projector have changed
     */
    boolean didCapsChanged(int isAffected);

    /**
     * Notify the quality of the present connection
     */
    boolean didChangedConnectionQuality(int isAffected);
}
