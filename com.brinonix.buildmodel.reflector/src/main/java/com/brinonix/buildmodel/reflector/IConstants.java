package com.brinonix.buildmodel.reflector;

/**
 * Labels of the reflector property page.
 */
public interface IConstants {

	public static final String TEXT_PROJECT_LABEL = Messages.getString("IConstants.TEXT_PROJECT_LABEL"); //$NON-NLS-1$

	public static final String TEXT_ENABLE_BRINONIX = Messages.getString("IConstants.TEXT_ENABLE_BRINONIX"); //$NON-NLS-1$
}
