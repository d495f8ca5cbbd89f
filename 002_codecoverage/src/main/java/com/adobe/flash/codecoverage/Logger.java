package com.adobe.flash.codecoverage;

/**
 * An application wishing to reporting services its log messages will implement this interface.
 *
 */
public interface Logger {

    /**
     * Send a log message
     *
     * @param m The message
     */
    public void log(Message m);

}
