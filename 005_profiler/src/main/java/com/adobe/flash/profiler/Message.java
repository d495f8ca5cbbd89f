package com.adobe.flash.profiler;

/**
 * Message which is to be shown in a UI
 */
public interface Message
{
    /**
     * Type strings returned by getType(). A null type is treated as INFO, so callers must not rely
     * on INFO being returned explicitly.
     */
    public static String WARNING = "warning";
    public static String ERROR = "error";
    public static String INFO = "info";

    /**
     * Returns the type of the Message Currently implemented types are "warning"
     * or "error". If null is returned then generic "info" associated with a
     * message.
     * @return Returns the type of the Message
     */
    public String getType();

    /**
     * Returns the text content of the message.
     * @return the text content of the message
     */
    public String getMessage();

    /**
     * <p>
     * Returns a string representation of the message. The format of the
     * returned string is:
     * </p>
     * (type) message <br>
     * <br>
     * <p>
     * where "type" is optional and value can be "warning" or "error" or empty
     * if not error, warning.
     * </p>
     */
    public String toString();
}
