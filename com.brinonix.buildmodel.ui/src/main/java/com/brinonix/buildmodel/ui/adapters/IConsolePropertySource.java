/*
 * Holds the id and display label of each console property shown in the property sheet.
 */
package com.brinonix.buildmodel.ui.adapters;

import com.brinonix.buildmodel.core.internal.Messages;

/**
 * Constants for the properties section
 */
public interface IConsolePropertySource {
    
    /**
     * Ids are fixed keys that ConsolePropertySource matches with equals. Labels are read from the
     * message bundle once, when the interface is initialized.
     */
    public static final String PROP_ID_NAME = "CONSOLE_NAME"; //$NON-NLS-1$ 

    public static final String PROP_DISPLAY_NAME = Messages
    .getString("IConsolePropertySource.CONSOLE_NAME_LABEL"); //$NON-NLS-1$
    
    public static final String PROP_ID_HOST = "HOST"; //$NON-NLS-1$
    
    public static final String PROP_DISPLAY_HOST = Messages
    .getString("IConsolePropertySource.CONSOLE_URL_LABEL"); //$NON-NLS-1$
    
    public static final String PROP_ID_USER = "USER_NAME"; //$NON-NLS-1$

    public static final String PROP_DISPLAY_USER = Messages
    .getString("IConsolePropertySource.CONSOLE_USERNAME_LABEL"); //$NON-NLS-1$

    public static final String PROP_ID_PASSWORD = "PASSWORD"; //$NON-NLS-1$

    public static final String PROP_DISPLAY_PASSWORD = Messages
    .getString("IConsolePropertySource.CONSOLE_PASSWORD_LABEL"); //$NON-NLS-1$
    
    /**
     * Declared before its id, which does no harm since neither constant refers to the other.
     */
    public static final String PROP_DISPLAY_LDAP_DOMAIN = Messages
    .getString("IConsolePropertySource.CONSOLE_LDAP_DOMAIN_LABEL"); //$NON-NLS-1$

    public static final String PROP_ID_LDAP_DOMAIN = "LDAP_DOMAIN"; //$NON-NLS-1$

}
