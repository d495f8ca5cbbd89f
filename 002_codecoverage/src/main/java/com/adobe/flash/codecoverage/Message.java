package com.adobe.flash.codecoverage;

/**
 * This interface represents a Message that can be sent through a Logger.
 *
 */
public interface Message {

    /**
     * Type values returned by getType(); they are compared as plain strings.
     */
    public static final String WARNING = "warning";

    public static final String ERROR = "error";

    public static final String INFO = "info";

    /**
     * associate a type with this message
     *
     * @return The type.
     */
    public String getType();

    /**
     * Get the string that contains the message
     *
     * @return The message
     */
    public String getMessage();

    /**
     * Returns string representation of the message
     *
     * @return The message
     */
    @Override
    public String toString();

}
