/*
 * Stand-in for the IDE host's project core. The host's SDK installations can't be had: the
 * stand-in knows no SDK, so its default SDK is null.
 */
package com.adobe.flexbuilder.project.internal;

import com.adobe.flexbuilder.project.sdks.IFlexSDK;
import com.adobe.flexbuilder.project.sdks.IFlexSDKPreferences;

public class FlexProjectCore {
    private static final FlexProjectCore DEFAULT = new FlexProjectCore();

    public static FlexProjectCore getDefault() {
        return DEFAULT;
    }

    public IFlexSDKPreferences getFlexSDKPreferences() {
        return new IFlexSDKPreferences() {
            public IFlexSDK getDefaultFlashSDK() {
                return null;
            }
        };
    }
}
