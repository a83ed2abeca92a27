package com.zenrolor.ieulite;

/**
 * Callbacks for changing and for recovering the network. Each has will, did and fail-with-message
 * forms. Changing also has a password request for an SSID and a cancel notice saying which side
 * cancelled.
 */
public interface IEU_EasyConnectionDelegate {

    /**
     * Notifies that the network is going to be changed.
     */
    void willChangeNetwork();

    /**
     * Notifies that the network has been changed.
     */
    void didChangeNetwork();

    /**
     * Notifies that the network could not be changed successfully with error message.
     * @param error Error message.
     */
    void didFailToChangeNetwork(String error);

    /**
     * Notifies that the network has requested to enter the password to connect.
     * @param ssid SSID.
     */
    void requestToEnterPassword(String ssid);

    /**
     * Notifies that the network has cancelled to change the network.
     * @param requestedByNetwork YES if the network has requested cancelling, NO if an application
     *                           has requested cancelling.
     */
    void didCancelToChangeNetwork(boolean requestedByNetwork);

    /**
     * Notifies that the network is going to recover.
     */
    void willRecoverNetwork();

    /**
     * Notifies that the network has been recovered successfully.
     */
    void didRecoverNetwork();

    /**
     * Notifies that the network could not be recovered successfully with error message.
     * @param error Error message.
     */
    void didFailToRecoverNetwork(String error);
}
