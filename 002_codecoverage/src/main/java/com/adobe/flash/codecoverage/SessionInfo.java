package com.adobe.flash.codecoverage;

/**
 * Basic session Info
 *
 */
public interface SessionInfo {

    /**
     * return identifier
     *
     * @return id
     */
    public int getIdentifier();

    /**
     * return host name
     *
     * @return host name
     */
    public String getHostName();

    /**
     * return application
     *
     * @return application
     */
    public String getApplication();
}
