package com.adobe.flash.as.core;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.common.IASLanguageConstants;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IInterface;
import com.adobe.flexbuilder.codemodel.definitions.INamespace;
import com.adobe.flexbuilder.codemodel.definitions.IPackage;
import com.adobe.flexbuilder.codemodel.definitions.ITypedClass;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IEffectTag;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IEventTag;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IStyleTag;

/**
 * Enumeration of ActionScript definition types.
 */
public enum ASType
{
    /**
     * An ActionScript CLASS.
     */
    CLASS,
    
    /**
     * An Actionscript VECTOR
     */
    VECTOR,
    
    /**
     * An ActionScript INTERFACE.
     */
    INTERFACE,
    
    /**
     * An ActionScript FUNCTION that is classified as a class or interface
     * member.
     */
    MEMBER_FUNCTION,
    
    /**
     * An ActionScript FUNCTION with the "static" modifier.
     */
    STATIC_FUNCTION,
    
    /**
     * An ActionScript FUNCTION that is classified with a "package"
     * classification.
     */
    PACKAGE_FUNCTION,
    
    /**
     * An ActionScript VARIABLE that is classified as a class member or
     * MXML id but is not also "static". 
     */
    MEMBER_VARIABLE,
    
    /**
     * An ActionScript VARIABLE that is classified as local or as a file
     * member.
     */
    LOCAL_VARIABLE,
    
    /**
     * An ActionScript VARIABLE that is classified with an "arguments"
     * classification (function parameter).
     */
    ARGUMENT,
    
    /**
     * An ActionScript VARIABLE with the "static" modifier.
     */
    STATIC_VARIABLE, 
    
    /**
     * An ActionScript VARIABLE that is classified with a "package"
     * classification.
     */
    PACKAGE_VARIABLE,
    
    /**
     * Unknown classification of definition.
     */
    OTHER,
    
    /**
     * An ACtionScript PACKAGE.
     */
    PACKAGE,
    
    /**
     * A metatag (for MXML) of type EVENT.
     */
    EVENT,
    
    /**
     * A metatag (for MXML) of type EFFECT.
     */
    EFFECT,
    
    /**
     * A metatag (for MXML) of type STYLE.
     */
    STYLE,
    
    /**
     * An ActionScript override FUNCTION that is classified with a "class".
     */
    OVERRIDDEN_FUNCTION,
    
    /**
     * A NAMESPACE classified under "package".
     */
    NAMESPACE,
    
    /**
     * A NAMESPACE not classified under "package".
     */
    LOCAL_NAMESPACE,
    
    /**
     * A definition of type "void".
     */
    VOID;

    /**
     * Returns an ASType for the passed IDefinition.
     * 
     * @param iDef
     * @return
     */
    public static ASType getASType(IDefinition iDef)
    {
        // check for class definitions
        if (iDef instanceof IClass)
        {
        	// The class and vector checks come before every other check, so a definition that
        	// matches several interfaces is classified by the first test that succeeds.
        	return CLASS;
        }
        if (iDef instanceof ITypedClass)
        {
        	return VECTOR;
        }
        if (iDef instanceof IInterface)
        {
            return INTERFACE;
        }
        // check for variable type
        if (iDef instanceof IVariable)
        {
            // The static check takes priority over the classification, so a static class member is
            // STATIC_VARIABLE and never MEMBER_VARIABLE.
            if (iDef.hasModifier(ASModifier.STATIC))
            {
                return STATIC_VARIABLE;
            }
            // A classification not listed here falls through and ends at the void-name check
            // below.
            switch (((IVariable)iDef).getVariableClassification())
            {
            	case CLASS_MEMBER:
            	case MXML_ID:
            	{
            		return MEMBER_VARIABLE;
            	}
                case LOCAL:
                case FILE_MEMBER:
                {
                    return LOCAL_VARIABLE;
                }
                case ARGUMENT:
                {
                    return ARGUMENT;
                }
                case PACKAGE_MEMBER:
                {
                    return PACKAGE_VARIABLE;
                }
            }
        }
        // check for function type
        else if (iDef instanceof IFunction)
        {
            // Static functions are reported as STATIC_FUNCTION even when they override or are
            // package members.
            if (iDef.hasModifier(ASModifier.STATIC))
            {
                return STATIC_FUNCTION;
            }
            // A function classified as a file member, or a nested function, is not matched here.
            // It falls through to the void check and usually ends as OTHER.
            switch (((IFunction)iDef).getFunctionClassification())
            {
                case CLASS_MEMBER:
                {
                    // Only class members can be overrides. Interface members are always
                    // MEMBER_FUNCTION.
                    if(((IFunction)iDef).isOverride())
                    {
                        return OVERRIDDEN_FUNCTION;
                    }
                    else
                    {
                        return MEMBER_FUNCTION;
                    }
                }
                case INTERFACE_MEMBER:
                {
                    return MEMBER_FUNCTION;
                }
                case PACKAGE_MEMBER:
                {
                    return PACKAGE_FUNCTION;
                }
            }
        }
        // check for AS3Event
        else if (iDef instanceof IEventTag)
        {
            return EVENT;
        }
        // check for AS3Effect
        else if (iDef instanceof IEffectTag)
        {
            return EFFECT;
        }
        // check for AS3Style
        else if (iDef instanceof IStyleTag)
        {
            return STYLE;
        }
        // check for AS3Namespace
        else if (iDef instanceof INamespace)
        {
            // Only package-level namespaces are NAMESPACE; every other namespace is
            // LOCAL_NAMESPACE.
            if (((INamespace)iDef).getNamespaceClassification() == INamespace.NamespaceClassification.PACKAGE_MEMBER)
            {
                return NAMESPACE;
            }
            else
            {
                return LOCAL_NAMESPACE;
            }
        }
        // check package
        else if (iDef instanceof IPackage)
        {
            return PACKAGE;
        }
        // check void built-in type
        if (iDef != null && 
                 iDef.getName().compareTo(IASLanguageConstants.void_) == 0)
        {
            return VOID;
        }
        return OTHER;
    }
    
    /**
     * These tests are true only for the listed constants. A null argument throws in the switch.
     */
    public static boolean isVariable(ASType asType)
    {
    	switch(asType)
    	{
        	case MEMBER_VARIABLE:
        	case LOCAL_VARIABLE:
        	case ARGUMENT:
        	case STATIC_VARIABLE:
        	case PACKAGE_VARIABLE:
        		return true;
    	}
    	return false;
    }
    
    public static boolean isMetadata(ASType asType)
    {
        switch (asType)
        {
            case EFFECT:
            case EVENT:
            case STYLE:
                return true;
        }
        return false;
    }
    
    public static boolean isClass(ASType asType) {
    	// VECTOR counts as a class, so callers treat vector types like classes.
    	if (asType == CLASS || asType == VECTOR) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isFunction(ASType asType)
    {
        switch (asType)
        {
            case MEMBER_FUNCTION:
            case STATIC_FUNCTION:
            case PACKAGE_FUNCTION:
            case OVERRIDDEN_FUNCTION:
                return true;
        }
        return false;
    }
}
