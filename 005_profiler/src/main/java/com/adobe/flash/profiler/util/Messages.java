package com.adobe.flash.profiler.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The profiler's texts, looked up in an NLS fashion in the {@link java.util.ResourceBundle}
 * <code>com.adobe.flash.profiler.util.messages</code>. A missing key is returned enclosed in
 * exclamation marks.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.adobe.flash.profiler.util.messages";

	/**
	 * Loaded once, when the class is initialized. A missing bundle makes that initialization fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() { }

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// The marked key shows in the user interface, so a missing text stays visible.
			return '!' + key + '!';
		}
	}

	/** The text of the key with its {0} replaced by the argument. */
	public static String getString(String key, String argument) {
		return format(key, new Object[] { argument });
	}

	public static String format(String key, Object[] arguments) {
		// The text is a MessageFormat pattern: a single quote in it must be doubled to show. A
		// missing key's "!key!" is formatted too.
		return MessageFormat.format(getString(key), arguments);
	}

	public static String get(String key) {
		return getString(key);
	}
}
