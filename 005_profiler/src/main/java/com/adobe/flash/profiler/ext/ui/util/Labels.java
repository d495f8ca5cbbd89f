package com.adobe.flash.profiler.ext.ui.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A convenience class to get labels in an NLS fashion.
 * <p>
 * This class looks up values out of a {@link java.util.ResourceBundle} referenced as
 * <code>com.adobe.flash.profiler.ext.labels</code>. A missing key is returned
 * enclosed in exclamation marks.
 */
public class Labels {
	private static final String BUNDLE_NAME = "com.adobe.flash.profiler.ext.labels";

	/**
	 * The bundle is loaded once, when the class is initialised. If it cannot be found, class
	 * initialisation fails and no label can be read.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Labels() { }

	public static String get(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back as a visible marker rather than an exception. For example,
			// key "title" becomes "!title!".
			return '!' + key + '!';
		}
	}
}
