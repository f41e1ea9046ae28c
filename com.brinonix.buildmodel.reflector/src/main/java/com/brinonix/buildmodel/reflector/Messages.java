package com.brinonix.buildmodel.reflector;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The reflector's own strings. A missing key shows as the key between '!' marks.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.brinonix.buildmodel.reflector.lang.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
