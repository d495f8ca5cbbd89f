package com.adobe.flash.profiler;

/**
 * Represents any Object property or element. The property is always a String
 * but the value can be an ObjectProperty or a primitive (String, Numeric,
 * QName(Namespace in AS3) Undefined, Boolean).
 */
public interface IValue
{
    /** Fixed integer identified for the non-primitive instances */
    public static int TYPE_NONPRIMITIVE = 1;

    /** Fixed integer identified for the null instances */
    public static int TYPE_NULL = 2;

    /** Fixed integer identified for the undefined values */
    public static int TYPE_UNDEFINED = 3;

    /** Fixed integer identified for the namespace instances */
    public static int TYPE_NAMESPACE = 4;

    /** Fixed integer identified for the numeric values */
    public static int TYPE_NUMBER = 5;

    /** Fixed integer identified for the qname (actionscript class) values */
    public static int TYPE_QNAME = 6;

    /** Fixed integer identified for the string values */
    public static int TYPE_STRING = 7;

    /** Fixed integer identified for the boolean values */
    public static int TYPE_BOOLEAN = 8;

    /**
     * Returns the type of the instance. Constant identified for primitive type
     * instances are defined as fields.
     * @return Fixed integer identified for the instance
     */
    public int getType();

    /**
     * Returns a unique id which is valid for the entire Profiler session.
     * @return unique id
     */
    public long getId();

    /**
     * Returns the String value for the instance.
     * @return the String value for the instance
     */
    public String getValue();
}
