/*
 * Builds a project property page that shows the project's path, a checkbox that turns the feature
 * on or off, and three tabs: a console, project and step choice with a build path field, a
 * checkable tree of the project's files and folders, and a table of environment variable names and
 * values. Saved settings come in through ReflectorFavoriteItem properties and a ReflectorStore
 * looked up by the project's full path, and performOk writes them back the same two ways after
 * adding or removing the project nature. The console, project and step combos form a chain:
 * choosing a console fires a synthetic FocusIn on the project combo, whose handler fetches that
 * console's projects, and choosing a project does the same for the step combo. Fields such as
 * checkedfiles, checkMap, envHash and the combos are filled while createContents builds the tabs,
 * and the listeners and performOk read them later, so performOk depends on those controls having
 * been created.
 */
package com.brinonix.buildmodel.reflector.properties;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IConsoleList;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.IStep;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.internal.EnvironmentValue;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.reflector.IConstants;
import com.brinonix.buildmodel.reflector.Messages;
import com.brinonix.buildmodel.reflector.ReflectorPlugin;
import com.brinonix.buildmodel.reflector.internal.NatureToggle;
import com.brinonix.buildmodel.reflector.internal.ReflectorFavoriteItem;
import com.brinonix.buildmodel.reflector.internal.ReflectorStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The page's element is expected to be an IProject or an IJavaProject; each helper that needs the
 * project reduces the element to an IProject first.
 */
public class ReflectorPropertiesPage extends PropertyPage 
    implements IConstants {
    public static final String HAS_BRINONIX = "BRINONIX_ENABLED"; //$NON-NLS-1$
    
	/**
	 * Checkbox tree of the workspace tab; performOk turns its checked items into the path list
	 * stored in the ReflectorStore.
	 */
	Tree check;
	String selectedConsole = null;
	String selectedProject = null;
	String selectedStep = null;

	CTabFolder folders = null;
	/**
	 * Holds the tab folder; the enable checkbox shows or hides it together with everything inside.
	 */
	Group group = null;
	Combo stepSelection = null;
	Combo projectSelection = null;
	Combo consoleSelection = null;
	/**
	 * Mirrors the enable checkbox; performOk uses it to choose between only storing the disabled
	 * flag and saving every setting.
	 */
	boolean isBrinoNixEnabled = false;
	/**
	 * Set of stored path keys, each mapped to the marker value "1"; only containsKey is used, so
	 * the value carries no meaning.
	 */
	HashMap checkMap = null;
	/**
	 * Keeps checkMap from being refilled on each recursive call of addFilesInFolder; it turns
	 * false after the first fill.
	 */
	boolean mapNeedsFilling = true;
	/**
	 * True until the first time the project combo is filled, so the saved project is preselected
	 * only once.
	 */
	boolean selectDefaultProject = true;
	/**
	 * Same as selectDefaultProject but for the step combo.
	 */
	boolean selectDefaultStep = true;
	private Text directoryPath = null;		
	/**
	 * Paths read from the stored check tree; null makes addFilesInFolder check every item, while
	 * an empty array checks none.
	 */
	private String[] checkedfiles;
	private String projectID;
	
	/**
	 * Variable name to EnvironmentValue; getEnvHash creates it lazily so the environment tab and
	 * performOk work on the same table.
	 */
	Hashtable envHash;
	Text envName;
	Text envValue;
	Table envTable;
	/**
	 * Row that the add button last wrote to, either an existing row with the same name or a new
	 * one.
	 */
	TableItem tItem;

	/**
	 * Fills the top section with the project's workspace path in a read-only text field.
	 */
	private void addFirstSection(Composite parent) {
		Composite composite = createDefaultComposite(parent);

		//Label for path field		
		Label pathLabel = new Label(composite, SWT.NONE);
		pathLabel.setText(TEXT_PROJECT_LABEL);

		//Path text field
		Text pathValueText = new Text(composite, SWT.READ_ONLY | SWT.WRAP);		
				
		// For an element that is neither an IProject nor an IJavaProject the text field stays
		// empty.
		IAdaptable element = getElement();		
		if (element instanceof IProject) {
			pathValueText.setText(((IProject) element).getFullPath().toString());
		} else if (element instanceof IJavaProject)	{
			pathValueText.setText(((IJavaProject) element).getPath().toString());
		}
	}

	/**
	* Creates a separator between the default section and the location section
	*/
	private void addSeparator(Composite parent) {
		// The separator fills the row horizontally and grabs extra width, so it spans the page in
		// the parent's grid layout.
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		separator.setLayoutData(gridData);
	}

	/**
	* Adds the last section of this dialog
	*/

	private void addTabFolderSections(Composite parent) {
	    // add an enable checkbox
	    Button enableButton = new Button(parent, SWT.CHECK);
	    enableButton.setText(TEXT_ENABLE_BRINONIX);
	    // The saved flag sets both the checkbox and the group's visibility, which the selection
	    // listener below needs to start in step with the checkbox.
	    isBrinoNixEnabled = ReflectorFavoriteItem.getBrinoNixEnabledPropertyValue(getElement());
	    if(isBrinoNixEnabled) {
	        enableButton.setSelection(true);
	    }
	    
		// The group and all its tabs are built even when the feature is off, so ticking the
		// checkbox later only has to show them.
		group = new Group (parent, 0);
		GridLayout gl1 = new GridLayout();
		group.setLayout(gl1);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		group.setLayoutData(gd);
		group.setVisible(isBrinoNixEnabled);
		
		enableButton.addSelectionListener(new SelectionListener() {
            // This toggles the flag instead of reading the button's state. It relies on the flag
            // starting equal to the checkbox selection, which the lines above ensure.
            public void widgetSelected(SelectionEvent e) {
                if(isBrinoNixEnabled){
                    group.setEnabled(false);
                    group.setVisible(false);
                    isBrinoNixEnabled = false;
                } else {
                    group.setEnabled(true);
                    group.setVisible(true);
                    isBrinoNixEnabled = true;
                }                                    
            }

            // Default selection flips the flag and the enabled state but leaves visibility
            // untouched, unlike widgetSelected.
            public void widgetDefaultSelected(SelectionEvent e) {
                if(isBrinoNixEnabled){
                    group.setEnabled(false);
                    isBrinoNixEnabled = false;
                } else {
                    group.setEnabled(true);
                    isBrinoNixEnabled = true;
                }                                    
            }
        });
		
		
		// Tab items appear in the order they are created below: console settings, workspace files,
		// then environment.
		folders = new CTabFolder (group, SWT.BORDER);
		folders.setSimple(false);
		folders.setLayout(new GridLayout());
		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        folders.setLayoutData(gd);
		
		CTabItem consoleFolder = new CTabItem (folders, SWT.NULL);
		consoleFolder.setText(Messages.getString("ReflectorPropertiesPage.CONSOLE_SETTINGS_TAB_LABEL")); //$NON-NLS-1$

		CTabItem fileFolder = new CTabItem (folders, SWT.NULL);
		fileFolder.setText(Messages.getString("ReflectorPropertiesPage.WORKSPACE_SETTINGS_TAB_LABEL")); //$NON-NLS-1$

		CTabItem envFolder = new CTabItem (folders, SWT.NULL);		
		envFolder.setText(Messages.getString("ReflectorPropertiesPage.ENVIRONMENT_SETTINGS_TAB_LABEL")); //$NON-NLS-1$

		
		// Each populate method builds its own composite on the tab folder and attaches it with
		// setControl; selecting index 0 opens the console tab.
		populateProjects(consoleFolder);
		populateWorkFiles(fileFolder);		
		populateEnvironment(envFolder);			
		folders.setSelection(0);		
	}

	/**
	 * Builds the workspace tab: loads the stored checked paths, then fills a checkbox tree with
	 * the project's members and checks the stored ones.
	 */
	private void populateWorkFiles(CTabItem fileFolder) {
		
		// Local pointers to data
		IAdaptable element = getElement();		
		
		// composite to hold all the crap
		Composite composite = new Composite (fileFolder.getParent(), 0);
		composite.setLayout(new FillLayout(SWT.VERTICAL));

		// For any other element the method logs and returns early, so this tab gets no control and
		// the check tree is never created.
		if (!(element instanceof IProject) && !(element instanceof IJavaProject)) {
			Log.trace("You may only view properties of a Build Forge Project.", this.getClass().getName()); //$NON-NLS-1$
			Log.errorLogMessage(Messages.getString("ReflectorPropertiesPage.INVALID_PROJECT_ERROR_CONS") + element.getClass().getName() + "]", IStatus.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
			return;
		}	
		// Get the data
		List fileList = null;
		// The store is found by the project's full path, the same key performOk saves under.
		ReflectorStore projectReflectorStore = getProjectReflectorStore();		
		if (null != projectReflectorStore && projectReflectorStore.getCheckTree() != null) {
			Log.trace("Found existing ReflectorStore", this.getClass().getName()); //$NON-NLS-1$
			fileList = (ArrayList) projectReflectorStore.getCheckTree();			
		} else {
			Log.trace("No prior ReflectorStore found", this.getClass().getName()); //$NON-NLS-1$
			fileList = new ArrayList();
		}	
		
		//XXX Find a better (read nicer) way of doing this.
		checkedfiles = new String[fileList.size()];
		for (int i=0; i < fileList.size(); i++){
		    checkedfiles[i] = (String) fileList.get(i);
		    Log.trace("included files >" + fileList.get(i).toString(), this.getClass().getName()); //$NON-NLS-1$
		}
		// SWT.CHECK gives each tree item its own checkbox, and clicks on it arrive as selection
		// events with detail SWT.CHECK.
		check = new Tree(composite, SWT.BORDER | SWT.CHECK);
		check.addSelectionListener(
			new SelectionListener(){
			    public void widgetSelected(SelectionEvent e){
			        // Only checkbox clicks change checks; plain row selection is ignored. Checking
			        // an item checks all its descendants and every ancestor up to the root, while
			        // unchecking clears only the descendants and leaves ancestors checked.
			        if(e.detail==SWT.CHECK){
			            if(((TreeItem)e.item).getChecked()){
							setChildrenCheck((TreeItem)e.item,true);
							setParentCheck((TreeItem)e.item,true);
			            }else{
							setChildrenCheck((TreeItem)e.item,false);
			            }
			        }
			    }
			    // Recursively sets the given item and its whole subtree to the same state.
			    public void setChildrenCheck(TreeItem parent,boolean state){
					if(parent==null){
						return;
					}
					parent.setChecked(state);
					TreeItem[] children = parent.getItems();
					for(int i=0;i<children.length;i++){
						setChildrenCheck(children[i],state);
					}
			    }
				// Walks up from the item, checking each parent until a top-level item, whose
				// getParentItem is null, ends the climb.
				public void setParentCheck(TreeItem child,boolean state){
					if(child==null || child.getParentItem()==null){
						return;
					}
					child.getParentItem().setChecked(state);
					setParentCheck(child.getParentItem(), state);
				}
			    // Default selection is handled exactly like a normal selection.
			    public void widgetDefaultSelected(SelectionEvent e){
			        widgetSelected(e);
			    }
			}
		);
		
		try {
			Log.trace("Project Path : " + getProjectName() + getProjectIdentifier(), this.getClass().getName()); //$NON-NLS-1$
			
			// A null parent makes addFilesInFolder list the project's own members; the full path
			// passed here is ignored in that case.
			addFilesInFolder(check, null, getRealProject(), getRealProject().getFullPath().toString());
		} catch (CoreException ce) {
			// On a CoreException the error and stack trace are logged and the tab is left without
			// a control.
			Log.errorLogMessage(Messages.getString("ReflectorPropertiesPage.TREE_POPULATION_ERROR_CONS") + ce.getMessage() + "\n" + java.util.Arrays.toString(ce.getStackTrace()), IStatus.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
			return;
		}

		// The composite is attached only after the tree was filled without an exception.
		fileFolder.setControl(composite);
	}
	
	
	/**
	 * Adds the members of the project (when parent is null) or of the given
	 * folder to the tree, checking the entries that were stored before.
	 *
	 * @return false if populating a sub folder failed
	 * @throws CoreException 
	 */
	private boolean addFilesInFolder(Tree top, TreeItem parent, IProject project, String fullPath) throws CoreException {

		// Top-level members come straight from the project; deeper levels resolve a folder from
		// the project-relative path the recursive call passes in fullPath.
		IResource[] folderContents;
		boolean ensureChecked = false;
		if (parent == null) {
			folderContents = project.members(false);
		} else {
			IFolder folder = project.getProject().getFolder(fullPath);
			Log.trace("Folder Path is " + fullPath, this.getClass().getName()); //$NON-NLS-1$
			folderContents = folder.members(false);
		}
		
		// Created on first use and shared across all recursive calls for the whole tree.
		if (checkMap == null){
			checkMap = new HashMap();
		}
		// A null checkedfiles checks every item; otherwise the stored paths go into checkMap once,
		// on the first call.
		if (checkedfiles == null){
			Log.trace("checkedfiles is null", this.getClass().getName()); //$NON-NLS-1$
			ensureChecked=true;
		} else if (mapNeedsFilling) {
			for (int i=0; i<checkedfiles.length; i++){
				checkMap.put(checkedfiles[i],"1"); //$NON-NLS-1$
			}
			mapNeedsFilling = false;
		}
		
		// Each member gets a tree item under the given parent, or at top level when parent is
		// null.
		for (int i=0; i < folderContents.length; i++){
			TreeItem treeItem;
			if (parent == null){
				treeItem = new TreeItem(top, SWT.NULL);
			} else {				
				treeItem = new TreeItem(parent, SWT.NULL);
			}			

			// Folders are expanded, checked if their key was stored, and filled by recursion;
			// anything else is treated as a leaf and gets its key attached with setData.
			if(folderContents[i].getType() == IResource.FOLDER) {
				Log.trace("Folder [" + folderContents[i].getName() + "]", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
				treeItem.setText(folderContents[i].getName());
				treeItem.setExpanded(true);
				
				// The key is built from the item's position in the tree, so the item must already
				// have its text set. For file A.java inside folder src the key is "/src/A.java".
				String pathKey = getPathToNode(treeItem);
				if (checkMap.containsKey(pathKey) || ensureChecked){
					treeItem.setChecked(true);
				}
				// A false result from a nested call stops this level too and is passed upward.
				if (!addFilesInFolder(top, treeItem, project, folderContents[i].getProjectRelativePath().toString())) {
					Log.trace("Bad things happened in addFilesInFolder", this.getClass().getName()); //$NON-NLS-1$
					return false;
				}
			} else {
				treeItem.setText(folderContents[i].getName());
				
				// Leaves store their path key as item data as well as using it for the check
				// lookup.
				String pathKey = getPathToNode(treeItem);
				treeItem.setData(pathKey);
				if (checkMap.containsKey(pathKey) || ensureChecked){
					Log.trace("Found " + pathKey + " checking it.", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
					treeItem.setChecked(true);
				}
			}		
		}
		
		// Every call that reaches the end returns true, so failures while listing members reach
		// the caller as CoreException.
		return true;
	}

	// In order to attempt to mantain uniqueness in the tree, the key will
	// be the filename string represent in the tree, prepended by any directory
	// information from the tree organized as follows
	// /fileItem
	// /Folder/fileItem
	private String getPathToNode(TreeItem file) {
		// Builds the key by recursing to the parent item and joining texts with "/". For item
		// A.java under com under src: the top item src has no parent item, giving "" + "/" +
		// "src", then "/src/com", then "/src/com/A.java".
		StringBuffer pathToFile = new StringBuffer();
		if (file == null){
			return "";
		}
		
		if (file.getParent() == null) {
			return 	file.getText();
		} else {
			pathToFile.append(getPathToNode(file.getParentItem()) + "/" + file.getText()); //$NON-NLS-1$
		}
		
		return pathToFile.toString();
	}

	/**
	 * Collects the paths of all checked items of the tree.
	 */
	private List getFilePaths(Tree top) {
		// Collects from the top-level items down; keys come out in depth-first order, a folder
		// before its contents.
		TreeItem[] folderTree = top.getItems();

		return addFilesFromTree(folderTree);
	}

	/**
	 * Collects the paths of the checked items and of their checked descendants.
	 */
	private List addFilesFromTree(TreeItem[] folderTree) {
		// Only checked items are visited, so a checked item under an unchecked one is skipped; the
		// tree listener keeps ancestors checked whenever a child is checked.
		ArrayList fileList = new ArrayList();
		
		for (int i=0; i < folderTree.length; i++){			
			// Example: src checked with A.java checked and B.java unchecked gives ["/src",
			// "/src/A.java"].
			if (folderTree[i].getChecked()) {
				if (folderTree[i].getItemCount() > 0) {
					fileList.add(getPathToNode(folderTree[i]));
					fileList.addAll(addFilesFromTree(folderTree[i].getItems()));
				} else {
					fileList.add(getPathToNode(folderTree[i]));
				}
			}			
		}
		
		return fileList;
	}

	/**
	 * Builds the environment tab: a two-column name and value table loaded from the store, name
	 * and value fields with add and remove buttons, and a drop-down editor for values that carry
	 * options.
	 */
	private void populateEnvironment(CTabItem folder) {

		//Create Composite
		CTabFolder tabFolder = folder.getParent();
		Composite composite = new Composite (tabFolder, 0);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		
		//Place in a label for the section header
		Label header = new Label(composite, SWT.NONE);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		header.setLayoutData(gridData);
		header.setText(Messages.getString("ReflectorPropertiesPage.ENVIRONMENT_LABEL")); //$NON-NLS-1$
			
		//Create Table
		envTable = new Table(composite,
			      	SWT.FULL_SELECTION
		       		| SWT.BORDER);

		//Place the table in a GridData
		GridData tableGridData = new GridData(GridData.FILL_HORIZONTAL);
		tableGridData.horizontalSpan = 2;
		// The table is sized to show about ten rows of text.
		tableGridData.heightHint = this.convertHeightInCharsToPixels(10);
		envTable.setLayoutData(tableGridData);
		envTable.setLinesVisible(true);
		
		// One editor serves the whole table; the mouse handler replaces its control on each click.
		final TableEditor editor = new TableEditor(envTable);
		//The editor must have the same width as the cell.
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;				
							
		//Create columns 
		TableColumn column1 = new TableColumn(envTable, SWT.NONE);
		column1.setText("Variable Name"); //$NON-NLS-1$
		TableColumn column2 = new TableColumn(envTable, SWT.NONE);
		column2.setText("Variable Value"); //$NON-NLS-1$
		
		//Set table headers visible
		envTable.setHeaderVisible(true);
		
		//Populate table from existing values		
		Hashtable envHash = getEnvHash();	
		// The local envHash from getEnvHash is the same object as the field, so the rows loaded
		// here and the edits made by the listeners are what performOk saves.
		ReflectorStore projectReflectorStore = getProjectReflectorStore();
		
		if (null != projectReflectorStore) {							
			Hashtable env = projectReflectorStore.getEnvironment();
		
			if( env != null ){
			    
			    Collection keySet = env.keySet();
			    // With a saved order the rows follow it; otherwise they follow the Hashtable's key
			    // order, which has no defined sequence.
			    Collection savedOrder = projectReflectorStore.getEnvironmentOrder();
			    if (savedOrder != null){
			    	keySet  = savedOrder;
			    }
			    
				for( Iterator envEntries = keySet.iterator(); envEntries.hasNext(); ){
					TableItem tableItem = new TableItem(envTable, SWT.NULL);		
			
					String name = (String)envEntries.next();
					// Each stored entry is converted to an EnvironmentValue; the table shows only
					// its value, and the object goes into envHash for the listeners and performOk.
					EnvironmentValue envValue = EnvironmentValue.getEnvironmentValue(env.get(name));
			
					tableItem.setText(0, name);
					tableItem.setText(1, envValue.getValue());	
					// Loaded entries are put back into envHash, so performOk saves them again even
					// if the user never touches them.
					envHash.put(name, envValue);
				}
			}
		} else{
			Log.trace("No stored Properties for Environments exist", this.getClass().getName()); //$NON-NLS-1$
		}
		
		//Name Field Label
		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setLayoutData(new GridData());
		nameLabel.setText(Messages.getString("ReflectorPropertiesPage.ENV_NAME_LABEL")); //$NON-NLS-1$
		
		//Name Field Text Box
		envName = new Text(composite, SWT.SINGLE | SWT.BORDER);
		GridData compositeGrid = new GridData (GridData.FILL_HORIZONTAL);
		compositeGrid.widthHint = convertWidthInCharsToPixels(60);
		envName.setLayoutData(compositeGrid);
		
		//Value Field Label
		Label valueLabel = new Label(composite, SWT.NONE);
		valueLabel.setLayoutData(new GridData());
		valueLabel.setText(Messages.getString("ReflectorPropertiesPage.ENV_VALUE_LABEL")); //$NON-NLS-1$		
		
		//Value Textbox
		envValue = new Text(composite, SWT.SINGLE | SWT.BORDER);
		GridData envValueGrid = new GridData (GridData.FILL_HORIZONTAL);
		envValueGrid.widthHint = this.convertWidthInCharsToPixels(60);
		envValue.setLayoutData(envValueGrid);
		
		//Actual button to add the specific environment variable name and value pair to the table
		GridData gridData2 = new GridData();
		gridData2.horizontalSpan = 1;
		
		Button addButton = new Button(composite, SWT.PUSH);
		addButton.setLayoutData(gridData2);
		addButton.setText(Messages.getString("ReflectorPropertiesPage.ADD_ENVIRONMENT_BUTTON")); //$NON-NLS-1$
		
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				// An empty name is ignored and the fields keep their text.
				if (!"".equals(envName.getText())){ //$NON-NLS-1$
					EnvironmentValue envValObj = new EnvironmentValue(envValue.getText());
					// A name already present replaces its EnvironmentValue in envHash, so a name
					// maps to one object at a time.
					envHash.put(envName.getText(), envValObj);
				
					// a name already in the table gets the new value in its own row
					tItem = null;
					// Example: with a row PATH=/a, adding PATH with value /b finds that row and
					// rewrites it, so no second PATH row appears; only without a match is a new
					// row appended.
					for (int i = 0; i < envTable.getItemCount(); i++) {
						if (envName.getText().equals(envTable.getItem(i).getText(0))) {
							tItem = envTable.getItem(i);
						}
					}
					if (tItem == null) {
						tItem = new TableItem(envTable, SWT.NONE);
					}
					Log.trace("Adding Name " + envName.getText() + " and value " + envValue.getText(), this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
					tItem.setText(0, envName.getText());
					tItem.setText(1, envValObj.getValue());
					
					// The fields are cleared only after a successful add.
					envName.setText(""); //$NON-NLS-1$
					envValue.setText(""); //$NON-NLS-1$
				}
			}									
		});
		
		Button removeButton = new Button(composite, SWT.PUSH);
		removeButton.setLayoutData(new GridData());
		removeButton.setText(Messages.getString("ReflectorPropertiesPage.REMOVE_ENVIRONMENT_BUTTON")); //$NON-NLS-1$
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				// The table is created without SWT.MULTI, so rows holds at most one index and
				// removing by index cannot shift another selected row.
				if (envTable.getSelectionCount() > 0){
					int[] rows = envTable.getSelectionIndices();
					for (int i = 0; i < rows.length; i++){
						int selectedIndex = rows[i];
						String name = envTable.getItem(selectedIndex).getText(0);

						// The entry leaves envHash and the table together, so performOk no longer
						// saves it.
						if (envHash.containsKey(name)){
							envHash.remove(name);
						}

						envTable.remove(selectedIndex);			
					}
					
					envName.setText(""); //$NON-NLS-1$
					envValue.setText(""); //$NON-NLS-1$
				}
			}
		});
		
		
		envTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				// Selecting a row copies its name into the name field; the value field shows the
				// option list as a delimited string when the entry has options, and the row's
				// value otherwise.
				if (envTable.getSelectionCount() > 0){
					int selectedIndex = envTable.getSelectionIndex();
					envName.setText(envTable.getItem(selectedIndex).getText(0));					
					// Every row's name was put into envHash when the row was added, so this lookup
					// finds the entry shown in the row.
					EnvironmentValue envVal = (EnvironmentValue)envHash.get(envName.getText());
					if (envVal.getOptions() != null && envVal.getOptions().length > 0){
						envValue.setText(envVal.getOptionsAsDelimitedString());
					}else {
						envValue.setText(envTable.getItem(selectedIndex).getText(1));
					}
				}
			}
			
		});

		// Run to configure variables if there are options 
		envTable.addMouseListener(new MouseAdapter() {				
		  	// Clicks in the value column of a row whose entry has options open a read-only
		  	// drop-down over that cell; all other clicks only close any open editor.
		  	public void mouseDown(MouseEvent e) {			  		
		    // Clean up any previous editor control
		    	Control oldEditor = editor.getEditor();
		    	// Any earlier drop-down is disposed first, so at most one editor control exists at
		    	// a time.
		    	if (oldEditor != null) oldEditor.dispose();
		    
			    // Identify the selected row			   			    			    
				Point pt = new Point(e.x, e.y);				
				// Clicking below the last row gives no item and nothing else happens.
				final TableItem item = envTable.getItem(pt);
				if (item == null) return;				
			    
				int column = getColumnSelected(item, pt);
				if (column == 1) {
					final String envName = item.getText(0);	
					EnvironmentValue envVal = (EnvironmentValue)envHash.get(envName);
					
					// Entries without options are edited through the text fields instead, so the
					// click ends here.
					if (envVal.getOptions() == null || envVal.getOptions().length <= 0){
						return;					
					}					
					
					// The control that will be the editor must be a child of the Table				
					final CCombo combo = new CCombo(envTable, SWT.READ_ONLY);
					// Put in the options
					combo.setItems(envVal.getOptions());
					
					// Set the text for the combo					
					combo.select(combo.indexOf(item.getText(1))); 				
		      
				    // The editor's minimum size comes from the combo's preferred size, so the
				    // drop-down is not squeezed by a small cell.
				    Point comboSize = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				    editor.minimumWidth = comboSize.x;
				    editor.minimumHeight = comboSize.y;
				    
					// Open the editor in the second column of the selected row.
					combo.setFocus();
					editor.setEditor(combo, item, column);
				    
					// Assign any changes to the table item
					combo.addSelectionListener(new SelectionAdapter() {
					  // Picking an option writes it to the row and changes the EnvironmentValue in
					  // envHash in place, then closes the drop-down.
					  public void widgetSelected(SelectionEvent e) {
					    item.setText(1, combo.getText());
					    EnvironmentValue envVal = (EnvironmentValue)envHash.get(envName);
					    envVal.setValue(combo.getText());
					    combo.dispose();

					  }
					});
				}			
		  	}
		  	
		  	// Returns the index of the column whose cell bounds contain the point, or -1 when no
		  	// cell does.
		  	private int getColumnSelected(TableItem item, Point pt) {
		  		// Now that we have the row being editied, determine the column that was selected
				int column = -1;
				int numberOfColumns = envTable.getColumnCount();
				for (int i = 0; i < numberOfColumns; i++) {
				  if (item.getBounds(i).contains(pt)) {
				    column = i;
				    break;
				  }
				}
						  		
		  		return column;
		  	}
		});
		
		// Columns are packed after the stored rows are in, so their widths fit the loaded names
		// and values.
		column1.pack();
		column2.pack();		
		
		folder.setControl(composite);
	}

	
	
	
	/**
	 * Returns the store registered under the project's full path, or null when none is found; both
	 * tabs treat null as having nothing saved.
	 */
	private ReflectorStore getProjectReflectorStore() {	    
	    return ReflectorPlugin.getProjectInfoByLabel(getProjectIdentifier());		
	}    

    /**
     * Used in the trace line of populateWorkFiles.
     */
    private String getProjectName() {
		return getRealProject().getName();
	}
	/**
	 * Get the actual project object from the input element which may or may not
	 * be a project object.  This method will return a handle to a IProject 
	 */
	private IProject getRealProject() {
		// An IJavaProject is reduced to its underlying IProject; any other element is cast to
		// IProject directly.
		IAdaptable element = getElement();
		IProject realProject;		
	    
		if (element instanceof IJavaProject) {
			realProject = ((IJavaProject) element).getProject();
		} else {
			realProject = (IProject) element;
		}
		return realProject;
	}

	/**
	 * The workspace full path of the project, such as "/Demo" for a project named Demo, is the key
	 * for reading and saving the ReflectorStore.
	 */
	private String getProjectIdentifier() {	    
		return getRealProject().getProject().getFullPath().toString();
	}

	/**
	 * Fills the console tab with the console, project and step selections
	 * and the build path field.
	 */
	private void populateProjects(CTabItem parent) {
		//Create Composite
		CTabFolder tabFolder = parent.getParent();
		// The controls stack vertically: console combo, project combo, step combo, then the build
		// path field, each 60 characters wide.
		Composite composite = new Composite(tabFolder, 0);
		
		composite.setLayout(new RowLayout(SWT.VERTICAL));

		Label consoleLabel = new Label(composite, SWT.NONE);
		// Set label to Console
		consoleLabel.setText(Messages.getString("ReflectorPropertiesPage.CONSOLE_SELECTION_LABEL")); //$NON-NLS-1$
		
		consoleSelection = 
			new Combo(composite, SWT.READ_ONLY | SWT.SINGLE | SWT.SIMPLE);
		IConsoleList list = CorePlugin.getConsoleList();
				
		Log.trace("retrieving Consoles", this.getClass().getName()); //$NON-NLS-1$
		// Consoles are added in list order, so index i in the combo matches index i in the array.
		Object[] consoles = list.getConsoles();
		int prevSelectedConsole = -1;
		IConsole consoleSel = ReflectorFavoriteItem.getConsoleSelection(getElement()); 
		for (int i = 0; i < consoles.length; i++) {
		    IConsole pathConsole = (IConsole)consoles[i];				
		    // A console without a name is listed as an empty string, so the combo never gets a
		    // null item.
		    String label = pathConsole.getName() == null ? "" : pathConsole.getName(); //$NON-NLS-1$
		    Log.trace("console [" + label + "]", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
		    consoleSelection.add(label, i);
		    
		    // When the saved console is found its index is kept for the selection at the end, and
		    // it is authenticated now if it is not connected or has no token: auth is enabled, old
		    // tokens are dropped, and on success the console updates.
		    if (consoleSel != null && label.equals(consoleSel.getName())) {
		        prevSelectedConsole = i;
				String savedCToken = null;
			    try {
			    	//ensure we have an authentication token
					savedCToken = ((IConsole)consoles[i]).getAuthenticationTokens();					
					if (!((IConsole)consoles[i]).isConnected() || 
					    savedCToken == null || 
					    savedCToken.length() == 0 ) {
					    Log.trace("Console isConnected() returned " + //$NON-NLS-1$
	                                ((IConsole)consoles[i]).isConnected() + 
							      "\nChecktoken is [" //$NON-NLS-1$
							      + savedCToken + 
							      "]\n", //$NON-NLS-1$
							  this.getClass().getName());					    
					    Log.trace("Attempting to Authenticate with console [" + //$NON-NLS-1$
					              consoleSel +
					              "]\n", this.getClass().getName()); //$NON-NLS-1$
					    ((IConsole)consoles[i]).setAuthEnabled(true);
					    ((IConsole)consoles[i]).invalidateAuthenticationTokens();
					    if(((IConsole)consoles[i]).authenticate()) {
						    ((IConsole)consoles[i]).update();
					    }					    
					}					
			    } catch (BrinoNixException bfe) {
			        // A communication failure is logged and shown in an error dialog, and the loop
			        // goes on to the remaining consoles.
			        Log.trace("Error communicating with the brinonix console", this.getClass().getName());			        //$NON-NLS-1$
					Log.errorLogMessage(Messages.getString("RemoteBuildActionDelegate.COMMUNICATION_ERROR_CONS") + bfe.getMessage(), IStatus.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
					ErrorDialog
						.openError(
							ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
							Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_DLG"), //$NON-NLS-1$
							Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_SUB_DLG") + bfe.getMessage(), //$NON-NLS-1$
							Log.getMultiStatus(
								ReflectorPlugin.getDefault().getBundle(), 
								bfe, 
								IStatus.ERROR));
			    }   	
		    }
		
					    	    
		}
		RowData consoleSelectionDat = new RowData();		
		consoleSelectionDat.width = convertWidthInCharsToPixels(60);
		consoleSelection.setLayoutData(consoleSelectionDat);		
		
		consoleSelection.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			    IConsole consoleSel;
			    // This repeats the connection check each time the combo text changes, so any
			    // console chosen gets a token before its projects are requested.
			    IConsoleList clist = CorePlugin.getConsoleList();
			    // The console is looked up by the text now shown in the combo. This listener also
			    // runs when the end of this method selects the saved console.
			    consoleSel = clist.getConsoleByName(consoleSelection.getText());				
				String savedCToken = null;
			    try {
			    	//ensure we have an authentication token
					savedCToken = consoleSel.getAuthenticationTokens();					
					if (!consoleSel.isConnected() || 
					    savedCToken == null || 
					    savedCToken.length() == 0 ) {					    
					    Log.trace("Attempting to Authenticate with console\n", this.getClass().getName()); //$NON-NLS-1$
					    consoleSel.invalidateAuthenticationTokens();
					    consoleSel.setAuthEnabled(true);
					    if(consoleSel.authenticate()) {
						    consoleSel.update();
					    }					    
					}
				} catch (BrinoNixException bfe) {
			        Log.trace("Error communicating with the brinonix console", this.getClass().getName());			        //$NON-NLS-1$
					Log.errorLogMessage(Messages.getString("RemoteBuildActionDelegate.COMMUNICATION_ERROR_CONS") + bfe.getMessage(), IStatus.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
					ErrorDialog
						.openError(
							ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
							Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_DLG"), //$NON-NLS-1$
							Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_SUB_DLG") + bfe.getMessage(), //$NON-NLS-1$
							Log.getMultiStatus(
								ReflectorPlugin.getDefault().getBundle(), 
								bfe, 
								IStatus.ERROR));
			    }   	 								
			}
	      }
        );	    
		// An empty read-only combo takes no focus on GTK, so choosing a console fills the project
		// list at once, and choosing a project fills the step list.
		consoleSelection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Sending a synthetic FocusIn makes the project handler refill its list at once
				// for the newly chosen console.
				projectSelection.notifyListeners(SWT.FocusIn, new Event());
			}
		});

		Label projectLabel = new Label(composite, SWT.NONE);
		// Set label to Project
		projectLabel.setText(Messages.getString("ReflectorPropertiesPage.PROJECT_ASSOCIATION_LABEL")); //$NON-NLS-1$
		
		//Load in Saved Project
		final String savedProject = ReflectorFavoriteItem.getProjectSelection(getElement());
		
				
		//Add Projects that were added to the Console
		projectSelection = new Combo(composite, SWT.READ_ONLY | SWT.SINGLE | SWT.SIMPLE);
		RowData projectSelectionDat = new RowData();		
		projectSelectionDat.width = convertWidthInCharsToPixels(60);
		projectSelection.setLayoutData(projectSelectionDat);
	    
    
		// Add a focus listener so we can always pick up the most recent set of projects
		projectSelection.addFocusListener(new FocusAdapter() {
			// Finds the console whose name matches the combo text, authenticates it if needed,
			// then rebuilds the project list from that console's projects.
			public void focusGained(FocusEvent e) {
			    
			    Log.trace(consoleSelection.getText(), this.getClass().getName());
			    Object[] conList = CorePlugin.getConsoleList().getConsoles();
			    for (int i = 0; i < conList.length; i++) {
			        IConsole tmpConsole = (IConsole) conList[i];
			        if (tmpConsole.getName() != null && tmpConsole.getName().equals(consoleSelection.getText())){
			            
			            String savedCToken = null;
	    			    try {
	    			    	//ensure we have an authentication token
	    					savedCToken = tmpConsole.getAuthenticationTokens();					
	    					if (!tmpConsole.isConnected() || 
	    					    savedCToken == null || 
	    					    savedCToken.length() == 0 ) {					    
	    					    Log.trace("Attempting to Authenticate with console\n", this.getClass().getName()); //$NON-NLS-1$
	    					    tmpConsole.setAuthEnabled(true);
	    					    tmpConsole.invalidateAuthenticationTokens();
	    					    if(tmpConsole.authenticate()) {
	    						    tmpConsole.update();
	    					    }					    
	    					}					    			
			            
			    // This is inside the try, so a BrinoNixException leaves the previous project
			    // entries untouched.
			    List tmpProjectList = tmpConsole.getProjects();
			    Object[] projList = tmpProjectList.toArray();
			    String shownProject = projectSelection.getText();
			    // The list is emptied fully before refilling, so projects from a previously chosen
			    // console do not remain.
			    projectSelection.clearSelection();
			    projectSelection.deselectAll();
			    projectSelection.removeAll();
			    int prevSelectedProject = -1;
			    for (int j = 0; j < projList.length; j++) {
			        // Index j in the combo matches index j in the project array; the saved
			        // project's index is kept for the first fill.
			        projectSelection.add(((IProjectNode)projList[j]).getName(), j);
			        if (((IProjectNode)projList[j]).getName().equals(savedProject)) {
			            prevSelectedProject = j;
			            }
			    }
			    // The saved project is preselected the first time the list is filled. Later focus
			    // events rebuild the list and select again the project shown before, if it is listed.
			    if (selectDefaultProject) {
			        if (prevSelectedProject >= 0) {
	                    projectSelection.select(prevSelectedProject);
	                }	            
	                selectDefaultProject = false;	    			    
			    } else {
			        // If the project shown before is no longer listed, indexOf gives -1, which
			        // select ignores, so nothing is selected.
			        projectSelection.select(projectSelection.indexOf(shownProject));
			    }

	    			    } catch (BrinoNixException bfe) {
	    			        Log.trace("Unable to authenticate with Build Forge Server" 
                                    + bfe.getMessage(), 
					       this.getClass().getName());
					       Log.errorLogMessage(Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_CONS")
	                                + bfe.getMessage(),
	    				           IStatus.ERROR, 
	    				           this.getClass().getName(), 
	    				           ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			                // the list gives up the focus first, so closing the dialog does not set it off again
			                directoryPath.forceFocus();
			                ErrorDialog
	    			            .openError(
	    			                    ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
	    			                    Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_DLG"),
	    			                    Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_SUB_DLG")
	                                            + bfe.getMessage(),
	    			                        Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(),
	    			                        bfe,
	    			                        IStatus.ERROR));
	    			        }                        
	    			}
	    		}
	         }
        });
		
		
		// Choosing a project refreshes the step list at once through a synthetic FocusIn.
		projectSelection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				stepSelection.notifyListeners(SWT.FocusIn, new Event());
			}
		});

		Label stepLabel = new Label(composite, SWT.NONE);
		// Set label to Step
		stepLabel.setText(Messages.getString("ReflectorPropertiesPage.STEP_MAPPING_LABEL")); //$NON-NLS-1$

		//Load in Saved Step
		final String savedStep = ReflectorFavoriteItem.getStepSelection(getElement());
				
		stepSelection = new Combo(composite, SWT.READ_ONLY | SWT.SINGLE | SWT.SIMPLE);
		RowData stepSelectionDat = new RowData();		
		stepSelectionDat.width = convertWidthInCharsToPixels(60);
		stepSelection.setLayoutData(stepSelectionDat);
		

		stepSelection.addFocusListener(new FocusAdapter() {
			// Rebuilds the step list from the steps of the project named in the project combo,
			// under the console named in the console combo.
			public void focusGained(FocusEvent e) {
			    Object[] conList = CorePlugin.getConsoleList().getConsoles();
				for (int i = 0; i < conList.length; i++) {
					IConsole tmpConsole = (IConsole) conList[i];
					
					if (tmpConsole.getName() != null && tmpConsole.getName().equals(consoleSelection.getText())){
					    // Starts empty, so when authentication or the project fetch fails the step
					    // list below is cleared and stays empty.
					    List tmpProjList = new ArrayList();
	                    try {
	                        //ensure we have an authentication token
	                        String savedCToken = tmpConsole.getAuthenticationTokens();					
	                        if (!tmpConsole.isConnected() || 
	                            savedCToken == null || 
	                            savedCToken.length() == 0 ) {					    
	                            Log.trace("Attempting to Authenticate with console\n", this.getClass().getName()); //$NON-NLS-1$
	                            tmpConsole.setAuthEnabled(true);
	                            tmpConsole.invalidateAuthenticationTokens();
	                            if(tmpConsole.authenticate()) {
	                                tmpConsole.update();
	                            }					    
	                        }	                                            
					        tmpProjList = tmpConsole.getProjects();
	                    } catch (BrinoNixException bfe) {
	                        Log.trace("Unable to authenticate with Build Forge Server" 
                                    + bfe.getMessage(), 
	                                   this.getClass().getName());
	                        Log.errorLogMessage(Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_CONS")
	                                            + bfe.getMessage(),
	                                        IStatus.ERROR, 
	                                        this.getClass().getName(), 
	                                        ReflectorPlugin.getDefault().getBundle().getSymbolicName());
	                        // the list gives up the focus first, so closing the dialog does not set it off again
	                        directoryPath.forceFocus();
	                        ErrorDialog
	                            .openError(
	                                    ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
	                                    Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_DLG"),
	                                    Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_SUB_DLG")
	                                            + bfe.getMessage(),
	                                            Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(),
	                                            bfe,
	                                            IStatus.ERROR));
	                    } 
					// The step shown before is remembered so later refills can select it again.
					String shownStep = stepSelection.getText();
					stepSelection.clearSelection();
					stepSelection.deselectAll();
					stepSelection.removeAll();
					boolean gotProject = false;
					
					// Without a console version each step's data is its numeric id as a string,
					// for example "42"; otherwise it is the step's unique identifier. performOk
					// saves this data as the step's id.
					String consoleVersion = tmpConsole.getVersion();
					
					for (int j = 0; j < tmpProjList.size(); j++) {
					    if (projectSelection.getText() != null && 
						projectSelection.getText().equals(((IProjectNode)tmpProjList.get(j)).getName())) {
						    gotProject = true;
					    IStep[] tmpSteps = ((IProjectNode)tmpProjList.get(j)).getSteps();
					    int prevSelectedStep = -1;
					    for(int k=0; k < tmpSteps.length; k++){
					        stepSelection.add(tmpSteps[k].getName(), k);  
					        
						    if (consoleVersion == null || "".equals(consoleVersion)) { //$NON-NLS-1$
	                            // Data is keyed by step name, so two steps with the same name
	                            // share one entry and the later one wins.
	                            stepSelection.setData(tmpSteps[k].getName(), 
	                                    String.valueOf(tmpSteps[k].getStepId()));
	                        } else {
	                            stepSelection.setData(tmpSteps[k].getName(), 
	                                    tmpSteps[k].getStepUniqueIdentifier());
	                        }
					        
						    if (tmpSteps[k].getName().equals(savedStep)) {
						        prevSelectedStep = k;
						        }
					    }
					    // The saved step is applied on the first fill and the step shown before on
					    // later ones, the same way as the project.
					    if (selectDefaultStep) {
					        if (prevSelectedStep >=0) {
	                            stepSelection.select(prevSelectedStep);
	                        }					        
	                        selectDefaultStep = false;
					    } else {
					        // A step no longer listed gives index -1, which select ignores,
					        // leaving no step selected.
					        stepSelection.select(stepSelection.indexOf(shownStep));
					    }
				        }
				    }	
				    // A project name not found on this console leaves the step list empty and only
				    // writes a trace.
				    if (!gotProject){
				    	Log.trace("Unable to find project [" + projectSelection.getText() + 
								  "] in the console [" + tmpConsole.getName() + "].", 
								  this.getClass().getName());
				    }					
				}
			}
		}              
		});
				
		Label projectPathLabel = new Label(composite, SWT.WRAP);
		// Set label to build path
		projectPathLabel.setText(Messages.getString("ReflectorPropertiesPage.PROJECT_BUILD_PATH_ASSOCIATION_LABEL")); //$NON-NLS-1$	
		
		// Assigned before the synthetic FocusIn events below, so the error handlers of both focus
		// listeners can move focus to it.
		directoryPath = new Text(composite, SWT.SINGLE | SWT.BORDER);
		RowData directoryPathDat = new RowData();
		directoryPathDat.width = convertWidthInCharsToPixels(60);
		directoryPath.setLayoutData(directoryPathDat);
		// The saved relative build path is shown as stored, and the field stays empty when none
		// was saved.
		String savedBuildPath = ReflectorFavoriteItem.getRelativeBrinoNixPath(getElement());
		if (savedBuildPath != null) {
		    directoryPath.setText(savedBuildPath);
		}
		directoryPath.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		
		// With a saved console found, the combos are filled in order: console first, then
		// projects, then steps, because the step handler reads the project combo's text. Without
		// one the project and step lists stay empty until the user picks a console.
		if (prevSelectedConsole > -1) {
		    //notify the combo box to automagically populate the project box.
		    consoleSelection.select(prevSelectedConsole);
		    projectSelection.notifyListeners(SWT.FocusIn, new Event());
		    stepSelection.notifyListeners(SWT.FocusIn, new Event());
		    
		    // Focus ends in the build path field, away from the combos whose focus handlers fetch
		    // data.
		    directoryPath.forceFocus();
		}			
		
		// The composite is attached to the console tab only after all its controls and listeners
		// are in place.
		parent.setControl(composite);
	}

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		// The sections are added top to bottom: project path, separator, then the enable checkbox
		// with the tab folder, in a single-column grid that fills the page.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		composite.setLayoutData(data);

		addFirstSection(composite);
		addSeparator(composite);
		addTabFolderSections(composite);
		return composite;
	}
	
	/**
	 * Utility method that creates a 1 columned Composite.
	 * 
	 * @param parent
	 *            the parent of the new composite
	 * @return the newly-created composite
	 */
	private Composite createDefaultComposite(Composite parent) {
		// Fills both directions inside the parent grid, giving one column for the path label and
		// its text.
		Composite composite = new Composite(parent, SWT.NULL);

		GridLayout gl2 = new GridLayout();
		composite.setLayout(gl2);
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		composite.setLayoutData(gridData);

		return composite;
	}

	/**
	 * Restore Defaults leaves every field as it is, since this override does nothing and does not
	 * call the superclass.
	 */
	protected void performDefaults() {
	    
	}

	/**
	 * Method called in order to save the settings to the appropriate 
	 * internally managed File that corresponds to the Project
	 */
	public boolean performOk() {						
	    // Save the toggle nature as well
	    NatureToggle natureToggle = new NatureToggle();
	    // The project stays null for an element that is neither an IProject nor an IJavaProject,
	    // and the nature toggle then receives null.
	    IProject project = null;
	    
	    if (getElement() instanceof IProject) {
	        project = (IProject) getElement();
	    } else if (getElement() instanceof IJavaProject) {
	        project = ((IJavaProject)getElement()).getProject();
	    }
	    
	    // When the feature is off only the disabled flag is stored and the nature removed; the
	    // earlier console, file and environment settings are left as they were.
	    if(!isBrinoNixEnabled) {
	        // store the disabled setting
            ReflectorFavoriteItem.setBrinoNixEnabledPropertyValue(getElement(), false);	        
	        natureToggle.removeBrinoNixNature(project);
	        return true;	        
	    } else {
	        natureToggle.addBrinoNixNature(project);
	    }
	    // store the enabled setting
	    ReflectorFavoriteItem.setBrinoNixEnabledPropertyValue(getElement(), true);
	
		// Save the Console project mapping
	    //Save name of console to persistent settings
	    String savedConsole = ""; //$NON-NLS-1$
	    String savedProject = ""; //$NON-NLS-1$
	    String savedStep = ""; //$NON-NLS-1$
	    String stepUniqueId = ""; //$NON-NLS-1$
	    
	    // getSelectionIndex gives -1 when nothing is selected, and getItem(-1) throws
	    // IllegalArgumentException. The catch keeps whatever was read before, so a console with no
	    // project saves the console name and empty strings for the rest.
	    try {
	        savedConsole = consoleSelection.getItem(consoleSelection.getSelectionIndex());
	        savedProject = projectSelection.getItem(projectSelection.getSelectionIndex());
	        savedStep = stepSelection.getItem(stepSelection.getSelectionIndex());
	        stepUniqueId = (String)stepSelection.getData(savedStep);
	    } catch (IllegalArgumentException iae) { }	        
		projectID = getProjectIdentifier();
		Log.trace("Saving as projectID of [" + projectID + "]", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
		// A new store replaces the project's previous one, carrying the checked tree paths and the
		// shared envHash.
		ReflectorStore reflectorStore = new ReflectorStore(projectID, getFilePaths(check));
		reflectorStore.setEnvironment(envHash);
		
		//Store the ordering of the environment variables from the table
		ArrayList orderedList = new ArrayList();
		for (int i = 0; i < envTable.getItemCount(); i++){
			Log.trace("Saving envTable Item at index [" + i + "]", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			// TableItem.getText returns the first column, so the saved order is the list of names
			// in row order, which populateEnvironment uses to rebuild the rows.
			orderedList.add(i, envTable.getItem(i).getText());
		}
		reflectorStore.setEnvironmentOrder(orderedList);
		
		// The store is registered and the plugin saved before the console, project, step and path
		// properties are written.
		ReflectorPlugin.addProjectInfo(reflectorStore);
		ReflectorPlugin.getDefault().save();
		ReflectorFavoriteItem.setConsoleSelection(getElement(), savedConsole);
		Log.trace("Saving console to properties as [" + savedConsole + "]", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
		ReflectorFavoriteItem.setProjectSelection(getElement(), savedProject);
		Log.trace("Saving project to properties as [" + savedProject + "]", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
		ReflectorFavoriteItem.setStepSelection(getElement(), savedStep);
		Log.trace("Saving step to properties as [" + savedStep + "]", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
		ReflectorFavoriteItem.setStepUniqueId(getElement(), stepUniqueId);
		Log.trace("Saving step to properties as [" + stepUniqueId + "]", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
		// The build path is saved exactly as typed, empty text included.
		ReflectorFavoriteItem.setRelativeBrinoNixPath(getElement(), directoryPath.getText());
		Log.trace("Saving Brinonix build path addition to properties as [" + directoryPath.getText() + "]", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$		
		
		return true;
	}
	
	
	/**
	 * Returns the shared envHash, creating and caching it on first call, so every caller gets the
	 * same instance.
	 */
	private Hashtable getEnvHash(){
		Hashtable envHash;
		if (this.envHash != null){
			envHash = this.envHash;
		} else {
			envHash = new Hashtable();
			this.envHash = envHash;
		}
		return envHash;
	}
}
