package com.adobe.flash.codecoverage;

/**
 * An instance of TraceListener can be used to listen for new messages of type "trace".
 *
 */
public interface TraceListener {

    /**
     * Called when a new message of type "trace" arrives from the player.
     *
     * @param message The message.
     * @param timestamp The timestamp.
     */
    public void trace(String message, int timestamp);

    /**
     * Called when a new message of type "trace" arrives from the player.
     *
     * @param message The message.
     */
    public void trace(String message);
}
