package com.adobe.flash.as.core;

import com.adobe.flash.editorcore.contentassist.ITypeConstants;
import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.common.IASLanguageConstants;
import com.adobe.flexbuilder.codemodel.common.INamespaceConstants;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.IArgument;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.INamespace;
import com.adobe.flexbuilder.codemodel.definitions.IPackage;
import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IEffectTag;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IEventTag;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IMetaTag;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IStyleTag;
import com.adobe.flexbuilder.codemodel.mxml.IState;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IExpressionNode;
import com.adobe.flexbuilder.codemodel.tree.IIdentifierNode;
import com.adobe.flexbuilder.codemodel.tree.ITypedExpressionNode;

/**
 * Definition label provider for ActionScript.
 */
public class ASDefinitionLabelProvider
{
    /**
     * singleton instance
     */
    private static ASDefinitionLabelProvider fInstance;
    
    /**
     * private constructor
     */
    private ASDefinitionLabelProvider()
    {
        
    }
    
    /**
     * Returns the singleton instance of the ASDefinitionLabelProvider
     * 
     * @return
     */
    public static ASDefinitionLabelProvider getProvider()
    {
        // This lazy creation is not synchronized. Concurrent first calls may each build an
        // instance, which is harmless here because the class holds no state.
        if(fInstance == null)
            fInstance = new ASDefinitionLabelProvider();
        
        return fInstance;
    }

    /**
     * Returns the signature text for a definition, or null for any other element.
     */
    public String getText(Object element)
    {
        if(element instanceof IDefinition)
            return getDefinitionSignature((IDefinition) element);
        return null;
    }
    
    /**
     * Returns the display signature of a class item for launching the
     * open type dialog
     * 
     * @param def
     * @return
     */
    public static String getDialogTypeString(IDefinition def)
    {
        if (def instanceof IType)
        {
            String packageName = ((IType)def).getPackageName();
            if (packageName == null || packageName.length() == 0)
            {
                // Types in the unnamed package are listed under "default", for example "Foo -
                // default".
                packageName = "default";
            }
            return ((IType)def).getShortName() + " - " + packageName;
        }
        
        // if not a type, fall back to the definition signature
        return getProvider().getText(def);
    }
    
    /**
     * Returns a String representing the signature display text for the
     * passed IDefinition.
     * @param iDef The definition to get signature for.
     * @return The String representing the signature for the passed definition.
     */
    public static String getDefinitionSignature(IDefinition iDef)
    {
        String signature = "";
        // This flag is never read below, so an IState gets no special handling here.
        boolean localModelScope = (iDef instanceof IState);
        if(iDef instanceof IFunction)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(getQualifiedName(iDef));
            builder.append(getArgumentSignature((IFunction)iDef));
            // Member signatures use the compact ":Type" form with void shown, for example
            // "pkg.Cls.foo(a:int):void".
            builder.append(getReturnTypeSignature((IFunction)iDef, true, true, false));
            signature = builder.toString();
        }
        else if(iDef instanceof IType || iDef instanceof IEventTag || iDef instanceof IStyleTag || iDef instanceof IEffectTag)
        {
            signature = iDef.getQualifiedName();
        }
        else if(iDef instanceof IPackage)
        {
            signature = iDef.getPackageName();
        }
        else if(iDef instanceof IVariable)
        {
            String parenthetical = "";
            
            // A variable nested in a definition is suffixed with its owner, for example "count:int
            // - pkg.Cls.method". A top-level variable gets no suffix.
            IASNode parent = ((IASNode)iDef).getAncestorOfType(IDefinition.class);
            if (parent instanceof IDefinition)
            {
                StringBuilder builder = new StringBuilder();
                builder.append(" - ");
                builder.append(getQualifiedName((IDefinition)parent));
                parenthetical = builder.toString();
            }
            StringBuilder builder = new StringBuilder();
            builder.append(iDef.getName());
            builder.append(":");
            builder.append(getShortName(((IVariable)iDef).getVariableTypeExpression()));
            builder.append(parenthetical);
            signature = builder.toString();
        }
        else if (iDef instanceof IMetaTag)
        {
            signature = getQualifiedName(iDef);
        }
        else if (iDef instanceof INamespace)
        {
            signature = new StringBuilder(signature).append(iDef.getQualifiedName()).toString();
            if (((INamespace)iDef).getURI() != null && ((INamespace)iDef).getURI().length() > 0)
            {
                signature = new StringBuilder(signature).append(" = ").append(((INamespace)iDef).getURI()).toString();
            }
        }
        // Any definition kind not matched above yields "" rather than null.
        return signature;
    }

    /**
     * A dotted name is cut to the part after its last dot, so "flash.display.Sprite" gives
     * "Sprite". A name with no dot comes back unchanged, and a null name throws.
     */
    private static String getShortName(String name) {
        int idx = name.lastIndexOf('.');
        // Without this check a name like "__AS3__.vec.Vector.<int>" would be cut at the dot before
        // "<" and lose its "Vector" head. When the last dot opens a vector type parameter, the
        // name comes back whole.
        int idxVec = name.lastIndexOf(".<");
        if (idx == -1 || idxVec == idx) {
            return name;
        } else {
            return name.substring(idx + 1);
        }
    }

    /**
     * A typed (vector) expression is rebuilt as "Vector.<T>", recursing for nested element types,
     * so "Vector.<Vector.<flash.geom.Point>>" gives "Vector.<Vector.<Point>>". A missing or other
     * kind of expression gives "", which callers read as "no declared type".
     */
    private static String getShortName(IExpressionNode variableTypeExpression) {
        if (variableTypeExpression instanceof ITypedExpressionNode) {
            StringBuilder builder = new StringBuilder();
            builder.append(IASLanguageConstants.Vector);
            builder.append(".<");
            IExpressionNode typeExpression = ((ITypedExpressionNode)variableTypeExpression).getType();
            if (typeExpression instanceof ITypedExpressionNode) {
                builder.append(getShortName((ITypedExpressionNode) typeExpression));
            } else if (typeExpression instanceof IIdentifierNode) {
                builder.append(getShortName(((IIdentifierNode) typeExpression).getName()));
            }
            // If the element type is neither typed nor an identifier, the result is "Vector.<>".
            builder.append(">");
            return builder.toString();
        } else if (variableTypeExpression instanceof IIdentifierNode) {
            IIdentifierNode identifierNode = (IIdentifierNode) variableTypeExpression;
            return getShortName(identifierNode.getName());
        } 
        return "";
    }

    /**
     * Returns the qualified name to display in an ASType.  This is usually the
     * definition name, but in the case of inner functions will return the parents
     * definition name.
     * @param iDef The definition to get properly qualified name for.
     * @return The String representing the qualified name for the passed definition.
     */
    public static String getQualifiedName(IDefinition iDef)
    {
        // If a nested function or variable has no enclosing type, this stays "", so callers get an
        // empty name instead of null.
        String qualifiedName = "";
        
        String packageName = iDef.getPackageName();
        if (packageName != null && packageName.length() > 0)
        {
            // The package prefix carries its trailing dot, so members come out as
            // "pkg.Cls.member". With no package they come out as "Cls.member".
            packageName = new StringBuilder(packageName).append(".").toString();
        }
        else
        {
            packageName = "";
        }
        
        if(iDef instanceof IFunction)
        {
            // Grab definition name only if top-level.  All inner functions will just
            // display parent names.
            if(((IFunction)iDef).getFunctionClassification() == IFunction.FunctionClassification.PACKAGE_MEMBER ||
                ((IFunction)iDef).getFunctionClassification() == IFunction.FunctionClassification.FILE_MEMBER)
            {
                // top-level function, use real name
                qualifiedName = ((IFunction)iDef).getQualifiedName();
            }
            else
            {
                // inner function, use parent name
                IASNode parent = ((IASNode)iDef).getAncestorOfType(IType.class);
                // For a nested function, the enclosing type is used as the prefix even when the
                // function sits inside a method.
                if(parent != null)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append(packageName);
                    builder.append(((IType)parent).getShortName());
                    builder.append(".");
                    builder.append(iDef.getShortName());
                    qualifiedName = builder.toString();
                }
            }
        }
        else if(iDef instanceof IVariable)
        {
            // Any classification other than package member is named through its enclosing type.
            // That includes locals and arguments.
            if(((IVariable)iDef).getVariableClassification() == IVariable.VariableClassification.PACKAGE_MEMBER)
            {
                qualifiedName = iDef.getQualifiedName();
            }
            else
            {
                IASNode parent = ((IASNode)iDef).getAncestorOfType(IType.class);
                if(parent != null)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append(packageName);
                    builder.append(((IType)parent).getShortName());
                    builder.append(".");
                    builder.append(iDef.getShortName());
                    qualifiedName = builder.toString();
                }
            }
        }
        else
        {
            // return the qualified name in all other cases
            qualifiedName = iDef.getQualifiedName();
        }
        
        return qualifiedName;
    }
    
    /**
     * Returns an ASType for the passed IDefinition.
     * 
     * @param iDef
     * @return
     */
    public static ASType getType(IDefinition iDef)
    {
        return ASType.getASType(iDef);
    }
    
    /**
     * Returns a String representing the return type signature for the passed IFunction.
     * @param iFunc The IFunction to retrieve return type signature for.
     * @return The String representing the return type signature for the passed IFunction.  
     * Empty String for a "void" return type when showVoid is false, and for constructors
     * and cast functions without a return type.
     */
    
    public static String getReturnTypeSignature(IFunction iFunc, boolean showVoid, boolean colon)
    {
        return getReturnTypeSignature(iFunc, showVoid, colon, true);
    }
    
    /**
     * With withSpaces true the separator is " : ", and with it false it is ":", as in
     * "foo():void".
     */
    public static String getReturnTypeSignature(IFunction iFunc, boolean showVoid, boolean colon, boolean withSpaces)
    {
        String returnTypeString = "";
        String returnType = getShortName(iFunc.getReturnTypeExpression());
        // An empty return type means none was declared. Plain functions then show Object, while
        // constructors and cast functions show nothing.
        if(returnType.length() > 0)
        {
            // When showVoid is false, only a "void" type is hidden; every other type is always
            // shown.
            if(showVoid || (!showVoid && !returnType.equals("void")))
            {
                returnTypeString = returnType;
                if(colon)
                    returnTypeString = new StringBuilder((withSpaces ? " : ":":")).append(returnTypeString).toString();
            }
        }
        else if(!iFunc.isConstructor() && !iFunc.isCastFunction())
        {
            returnTypeString = ITypeConstants.Object;
            if(colon)
                returnTypeString = new StringBuilder((withSpaces ? " : ":":")).append(returnTypeString).toString();
        }
        return returnTypeString;
    }

    public static String getTypeSignature(IVariable iVar, boolean showVoid, boolean colon)
    {
        String returnTypeString = "";
        // A variable with no declared type shows as "*", the untyped marker.
        String returnType = getShortName(iVar.getVariableTypeExpression());
        if(returnType.length() > 0)
        {
            if(showVoid || (!showVoid && !returnType.equals("void")))
            {
                returnTypeString = returnType;
                if(colon)
                    returnTypeString = new StringBuilder(" : ").append(returnTypeString).toString();
            }
        }
        else
        {
            returnTypeString = "*"; //$NON-NLS-1$
            if(colon)
                returnTypeString = new StringBuilder(" : ").append(returnTypeString).toString();
        }
        return returnTypeString;
    }

    public static String getTypeSignature(IEventTag event, boolean colon)
    {
        String returnTypeString = "";
        // A null event tag, or one whose type name is empty, yields "".
        if (event != null)
        {
            String returnType = getShortName(event.getEventTypeName());
            if(returnType.length() > 0) {
            	returnTypeString = returnType;
            	if(colon)
            		returnTypeString = new StringBuilder(" : ").append(returnTypeString).toString();
            }
        }
        return returnTypeString;
    }
    
    public static String getTypeSignature(IEffectTag effect, boolean colon){
    	// A fresh cache is built on every call, so nothing resolved here is kept between calls.
    	ASDefinitionCache fCache = new ASDefinitionCache();
        IEventTag eventTag = effect.resolveEventTag(fCache);

    	return getTypeSignature(eventTag, colon);
    }
    
    public static String getModifiersSignature(IDefinition iDef)
    {
        String modifiers = "";
        // only one of the following can be set
        if (iDef.hasNamespace(INamespaceConstants.public_))
        {
            modifiers = INamespaceConstants.public_; 
        }
        else if (iDef.hasNamespace(INamespaceConstants.private_))
        {
            modifiers = INamespaceConstants.private_;
        }
        else if (iDef.hasNamespace(INamespaceConstants.protected_))
        {
            modifiers = INamespaceConstants.protected_;
        }
        else if (iDef.hasNamespace(INamespaceConstants.internal_))
        {
            modifiers = INamespaceConstants.internal_;
        }
        else if (iDef.getNamespace() == null || (iDef.getNamespace() != null && iDef.getNamespace().length() == 0))
        {
            modifiers = INamespaceConstants.protected_;
        }
        else
        {
            modifiers = iDef.getNamespace();
        }
        
        // add static and dynamic if set
        if (iDef.hasModifier(ASModifier.STATIC))
        {
            // "static" and "dynamic" are joined with single spaces, for example "public static".
            modifiers += (modifiers.length() > 0) ? (" " + ASModifier.STATIC) : ASModifier.STATIC;
        }
        if (iDef.hasModifier(ASModifier.DYNAMIC))
        {
            modifiers += (modifiers.length() > 0) ? (" " + ASModifier.DYNAMIC) : ASModifier.DYNAMIC;
        }
        
        return modifiers;
    }
    
    
    /**
     * Returns a String representing the argument signature for the passed IFunction.
     * @param iFunc The IFunction to retrieve argument signature for.
     * @return The String representing the argument signature for the passed IFunction.
     */
    public static String getArgumentSignature(IFunction iFunc)
    {
        return getArgumentSignature(iFunc, true);
    }
    
    /**
     * Returns a String representing the argument signature for the passed IFunction.
     * @param iFunc The IFunction to retrieve argument signature for.
     * @param includeArgumentName Whether or not the name of the argument is included.
     * @return The String representing the argument signature for the passed IFunction.
     */
    public static String getArgumentSignature(IFunction iFunc, boolean includeArgumentName)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        
        IVariable[] iArgs = iFunc.getArguments();
        // No arguments, or a null array, gives "()".
        if(iArgs != null && iArgs.length > 0) {

            for(int i = 0; i < iArgs.length; i++)
            {
            	if(i > 0)
                    builder.append(", ");
                // A rest parameter prints as "..." followed directly by its name, for example
                // "...args", with no type.
                String type = iArgs[i].getVariableType();
                if (type.equals("...")) {
                    builder.append(type);
                    if(includeArgumentName) {
                    	builder.append(iArgs[i].getName());
                    }
                } else {
	                if(includeArgumentName) {
	                	builder.append(iArgs[i].getName());
	                }
	
	    			String variableTypeExpression = getShortName(iArgs[i].getVariableTypeExpression());
	                if(includeArgumentName) {	
	                	builder.append(":");
	                }
	                // An argument with no declared type is shown as Object.
	                if (variableTypeExpression.length() > 0) {
	                	builder.append(variableTypeExpression);
	                } else {
	                	builder.append(ITypeConstants.Object);
	                }
	                
		            // Default values appear only with names shown, for example "x:int=0".
		            if(iArgs[i] instanceof IArgument && includeArgumentName)
		            {
		                String defaultValue = ((IArgument)iArgs[i]).getDefaultValue();
		                if(defaultValue != null)
		                {
		                    builder.append("=");
		                    builder.append(defaultValue);
		                }
		            }
                }
            }
        }
        
        builder.append(")");
        
        return builder.toString();
    }
}
