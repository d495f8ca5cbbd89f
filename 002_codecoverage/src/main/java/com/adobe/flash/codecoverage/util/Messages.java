package com.adobe.flash.codecoverage.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The plug-in's and the agent's texts, read from messages.properties beside this class. Plain
 * ResourceBundle, so the headless server needs no Eclipse classes.
 */
public class Messages
{
	private static final String BUNDLE_NAME = "com.adobe.flash.codecoverage.util.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	public static String get(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key shows as !key! instead of throwing, so the gap is visible in the text.
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object[] args)
	{
		// Missing keys pass through here too. MessageFormat reads quotes and braces in the text as
		// pattern syntax.
		return MessageFormat.format(get(key), args);
	}
}
