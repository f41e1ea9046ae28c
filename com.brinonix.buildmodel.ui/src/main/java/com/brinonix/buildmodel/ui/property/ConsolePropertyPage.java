/*
 * Builds a property page that shows the selected console's name, host, user, password and LDAP
 * domain in editable fields and writes them back when the user confirms. createContents lays out a
 * two-column grid with one label and text field per row, and full-width separators between groups.
 * Each add method reads the current value from getElement and fills its field, showing an empty
 * string for null. performOk logs the console off, copies every field into it and enables
 * authentication. It then rejects the page if name, host, user or password is empty; otherwise it
 * saves the core model.
 */
package com.brinonix.buildmodel.ui.property;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.internal.Messages;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.UiPlugin;
import com.brinonix.buildmodel.ui.adapters.ConsolePropertySource;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * This class adds the new property panel when you select the
 * properties view after a console component is selected. Note that
 * where the console update for the model gets saved is in the performOk
 * method here.  
 * <p>
 */
public class ConsolePropertyPage extends PropertyPage {
		
	/**
	 * Width of each text field in characters. convertWidthInCharsToPixels turns it into pixels
	 * using the dialog font.
	 */
	private final static int TEXT_WIDTH = 50;
	private Text hostText;
	private Text userText;
	private Text ldapDomainText;
	private Text passwordText;
	private Text consoleNameText;
	
	@Override
	protected Control createContents(Composite parent) {
		Log.trace("Console property page: createing contents.",
				    getClass().getName());
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two columns pair each Label with its Text on one row.
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		composite.setLayoutData(data);
		// Add the list of fields
		addConsoleNameInfo(composite);
		// The call order fixes the row order: name, then host, then user, password and domain,
		// with each group followed by a separator.
		addSeparator(composite);
		addConsoleHostInfo(composite);
		addSeparator(composite);
		addConsoleLoginInfo(composite);
		addSeparator(composite);
		Log.trace("Console property page: finished creating.",
			    getClass().getName());
		return composite;
	}
	
	/**
	 * Adds the UI fields to the property panel
	 */
	private void addConsoleLoginInfo(Composite composite) {
		// The cast throws ClassCastException if the page element is not an IConsole.
		IConsole console = (IConsole)getElement();
		
		GridData gridData = new GridData();
		gridData.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText(ConsolePropertySource.PROP_DISPLAY_USER);
		userText = new Text(composite, SWT.BORDER);
		userText.setLayoutData(gridData);
		String userVal = console.getUser();
		userText.setText(userVal != null ? userVal : "");
		
		// A fresh GridData is made for each field because SWT layout data must not be shared
		// between controls.
		GridData gridDataPassword = new GridData();
		gridDataPassword.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH);
		
		label = new Label(composite, SWT.NONE);
		label.setText(ConsolePropertySource.PROP_DISPLAY_PASSWORD);
		passwordText = new Text(composite, SWT.PASSWORD | SWT.BORDER);
		passwordText.setLayoutData(gridDataPassword);
		String passwordVal = console != null ? console.getPassword() : null;
		// The echo character masks the typed password on screen.
		passwordText.setEchoChar('*');
		passwordText.setText(passwordVal != null ? passwordVal : "");
		
		GridData gridDataLdapDomain = new GridData();
		gridDataLdapDomain.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH);
		
		label = new Label(composite, SWT.NONE);
		label.setText(ConsolePropertySource.PROP_DISPLAY_LDAP_DOMAIN);
		ldapDomainText = new Text(composite, SWT.BORDER);
		ldapDomainText.setLayoutData(gridDataLdapDomain);
		String ldapDomainVal = console.getLdapDomain();
		ldapDomainText.setText(ldapDomainVal != null ? ldapDomainVal : "");
		
	}
	
	/**
	 * Adds the UI fields to the property panel
	 */
	private void addConsoleHostInfo(Composite composite) {
		IConsole console = (IConsole)getElement();
		
		GridData gridData = new GridData();
		gridData.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText(ConsolePropertySource.PROP_DISPLAY_HOST);
		hostText = new Text(composite, SWT.BORDER);
		hostText.setLayoutData(gridData);
		String hostVal = console != null ? console.getHost() : null;
		hostText.setText(hostVal != null ? hostVal : "");
		
	}
	
	/**
	 * Adds the UI fields to the property panel
	 */
	private void addConsoleNameInfo(Composite composite) {
		IConsole console = (IConsole)getElement();
		
		GridData gridData = new GridData();
		gridData.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText(ConsolePropertySource.PROP_DISPLAY_NAME);
		consoleNameText = new Text(composite, SWT.BORDER);
		consoleNameText.setLayoutData(gridData);
		String consoleNameVal = console != null ? console.getName() : null;
		consoleNameText.setText(consoleNameVal != null ? consoleNameVal : "");
		
	}
	
	/**
	 * Adds a horizontal separator line.
	 */
	private void addSeparator(Composite parent) {
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		// Spanning both columns gives the separator a whole row, so the next label starts again in
		// column one.
		gridData.horizontalSpan = 2;
		separator.setLayoutData(gridData);
	}
	
	@Override
	public boolean performOk() {
		// The values are copied onto the console before the empty check. A rejected page therefore
		// still leaves the console logged off and holding the entered values; only the save below
		// is skipped.
		Log.trace("Console property page: Ok clicked. Storing information in the current console.",
				getClass().getName());
		((IConsole)getElement()).logOff();
		((IConsole)getElement()).setHost(hostText.getText());
		((IConsole)getElement()).setUser(userText.getText());
		((IConsole)getElement()).setPassword(passwordText.getText());
		((IConsole)getElement()).setName(consoleNameText.getText());
		((IConsole)getElement()).setLdapDomain(ldapDomainText.getText());
		((IConsole)getElement()).setAuthEnabled(true);
		// The LDAP domain is not required, so an empty domain passes. Only exact empty strings
		// fail this check, so a field holding just spaces is accepted.
		if ("".equals(hostText.getText()) || "".equals(userText.getText()) 
				|| "".equals(passwordText.getText()) || "".equals(consoleNameText.getText())) {
			
			// push error dialog
			ErrorDialog.openError(UiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), 
					Messages.getString("ConsolePropertyPage.CONSOLE_CONFIGURATION_ERROR"), //$NON-NLS-1$
					Messages.getString("ConsolePropertyPage.EMPTY_PROPERTY_ERROR"), //$NON-NLS-1$
					Log.getMultiStatus(UiPlugin.getDefault().getBundle(), new BrinoNixException(Messages.getString("ConsolePropertyPage.NO_EMPTY_CONSOLE_INFO_ERROR")), IStatus.ERROR)); //$NON-NLS-1$
			
			
			// Returning false keeps the dialog open so the user can fill in the missing fields.
			return false;
		}
		// write changes out to have live view changes in the tree
		CorePlugin.getDefault().save();
		// Returning true lets the dialog close after the model is saved.
		return true;
	}
}
