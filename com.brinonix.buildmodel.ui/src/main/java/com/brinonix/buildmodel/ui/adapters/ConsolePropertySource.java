/*
 * Exposes five console fields (name, host, user, password and LDAP domain) as property sheet
 * properties, reading and writing them through the wrapped console. The descriptors sit in one
 * static array shared by every instance, and each constructor call fills all five slots anew. So
 * getPropertyDescriptors returns the set made by the latest construction.
 */
package com.brinonix.buildmodel.ui.adapters;

import com.brinonix.buildmodel.core.IConsole;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * The <code>PropertySource</code> implemented for the properties
 * of the <code>IConsole</code>
 */
public class ConsolePropertySource implements IPropertySource,
        IConsolePropertySource {

    private IConsole console;

    /**
     * The name uses a plain descriptor, which supplies no cell editor, while the other four use
     * text descriptors that can be edited.
     */
    PropertyDescriptor propDescriptor = new PropertyDescriptor(PROP_ID_NAME,
            PROP_DISPLAY_NAME);

    TextPropertyDescriptor textDescriptor;

    static final IPropertyDescriptor propertyDescriptors[] = { null, null,
            null, null, null };

    public ConsolePropertySource(IConsole console) {
        this.propDescriptor.setCategory("Modifiable");
        ConsolePropertySource.propertyDescriptors[0] = this.propDescriptor;
        
        // One variable is reused for four descriptors; each is stored in the array before the next
        // is made, so the array keeps all four.
        textDescriptor = new TextPropertyDescriptor(PROP_ID_HOST,
                PROP_DISPLAY_HOST);
        textDescriptor.setCategory("Modifiable");
        ConsolePropertySource.propertyDescriptors[1] = textDescriptor;        
        
        textDescriptor = new TextPropertyDescriptor(PROP_ID_USER,
                PROP_DISPLAY_USER);
        textDescriptor.setCategory("Modifiable");
        ConsolePropertySource.propertyDescriptors[2] = textDescriptor;
       
        textDescriptor = new TextPropertyDescriptor(PROP_ID_PASSWORD,
                PROP_DISPLAY_PASSWORD);
        textDescriptor.setCategory("Modifiable");
        ConsolePropertySource.propertyDescriptors[3] = textDescriptor;
        
        textDescriptor = new TextPropertyDescriptor(PROP_ID_LDAP_DOMAIN,
                PROP_DISPLAY_LDAP_DOMAIN);
        textDescriptor.setCategory("Modifiable");
        ConsolePropertySource.propertyDescriptors[4] = textDescriptor;
        this.console = console;
    }

    public Object getEditableValue() {
        return console;
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
        return ConsolePropertySource.propertyDescriptors;
    }

    /**
     * Ids are matched against the constants from IConsolePropertySource. An unknown id yields an
     * empty string, and a null id throws NullPointerException at the first equals.
     */
    public Object getPropertyValue(Object id) {
        if (id.equals(PROP_ID_NAME)) {
            return console.getName();
        }
        if (id.equals(PROP_ID_HOST)) {
            return console.getHost();
        }
        if (id.equals(PROP_ID_USER)) {
            return console.getUser();
        }
        if (id.equals(PROP_ID_PASSWORD)) {
            return console.getPassword();
        }
        if (id.equals(PROP_ID_LDAP_DOMAIN)) {
            return console.getLdapDomain();
        }
        return "";
    }

    public boolean isPropertySet(Object id) {
        return false;
    }

    public void resetPropertyValue(Object id) {
    }

    /**
     * The name check stands apart from the chain below, but because the ids differ, at most one
     * branch matches. Values are cast to String, so a non-string value throws ClassCastException.
     */
    public void setPropertyValue(Object id, Object value) {
        if (id.equals(PROP_ID_NAME)) {
            console.setName((String) value);
        }
        if (id.equals(PROP_ID_HOST)) {
            console.setHost((String) value);
        } else if (id.equals(PROP_ID_USER)) {
            console.setUser((String) value);
        } else if (id.equals(PROP_ID_PASSWORD)) {
            console.setPassword((String) value);
        } else if (id.equals(PROP_ID_LDAP_DOMAIN)) {
            console.setLdapDomain((String) value);
        }
       
    }

}
