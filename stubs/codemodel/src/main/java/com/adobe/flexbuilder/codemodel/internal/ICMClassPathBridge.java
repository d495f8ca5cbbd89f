/*
 * Stand-in for the code model's class loader bridge (the code model can't be had): called around
 * the model's active period with the model's class loader.
 */
package com.adobe.flexbuilder.codemodel.internal;

public interface ICMClassPathBridge
{
    void bridgeContext(ClassLoader loader);

    void unbridgeContext(ClassLoader loader);
}
