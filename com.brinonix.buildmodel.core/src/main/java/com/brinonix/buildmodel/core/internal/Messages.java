package com.brinonix.buildmodel.core.internal;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.brinonix.buildmodel.core.lang.messages"; //$NON-NLS-1$
	/**
	 * Loaded once with the default locale; a missing bundle makes the class fail to load.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME);
	private Locale loc;
	
	private Messages() {
		loc = Locale.getDefault();
	}
	
	/**
	 * Attempt to get the resource bundle file for the ResourceBundle
	 * that is used to translate language properties
	 * NOTE: Customizable as a convenience method
	 * @return
	 */
	public ResourceBundle getResourceBundleFile(String bundleFile){
		if (bundleFile != null && !"".equals(bundleFile))
			return ResourceBundle.getBundle(bundleFile);
		return ResourceBundle.getBundle(BUNDLE_NAME, loc);
	}

	/**
	 * Retrieve the localized message for the given key
	 * @param key
	 * @return
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns, e.g., "!Foo.Bar!", so the gap shows in the text instead of
			// throwing.
			return '!' + key + '!';
		}
	}
}
