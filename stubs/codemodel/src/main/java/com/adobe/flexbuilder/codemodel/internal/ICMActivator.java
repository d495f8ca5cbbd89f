/*
 * Stand-in for the code model's activation service (the code model can't be had): the product
 * hands in its bridge, and the model runs on it.
 */
package com.adobe.flexbuilder.codemodel.internal;

public interface ICMActivator
{
    void activate(ICMProductBridge bridge);

    void deactivate();
}
