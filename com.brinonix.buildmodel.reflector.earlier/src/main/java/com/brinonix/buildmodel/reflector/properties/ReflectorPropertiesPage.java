package com.brinonix.buildmodel.reflector.properties;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IConsoleList;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.IStep;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.reflector.IConstants;
import com.brinonix.buildmodel.reflector.ReflectorPlugin;
import com.brinonix.buildmodel.reflector.internal.NatureToggle;
import com.brinonix.buildmodel.reflector.internal.ReflectorFavoriteItem;
import com.brinonix.buildmodel.reflector.internal.ReflectorStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Dialog for Properties->BrinoNix Reflector Enhanced Page.
 *
 */

public class ReflectorPropertiesPage extends PropertyPage implements
		IConstants {

	/**
	 * String to denote the property value for Brinonix Enabled.
	 */
	public static final String HAS_BRINONIX = "BRINONIX_ENABLED";

	/**
	 * Tree for selecting files
	 */
	Tree check;
	
	/**
	 * Selected console in page.
	 */
	String selectedConsole = null;

	/**
	 * Selected project in page.
	 */
	String selectedProject = null;
	
	/**
	 * Selected step in page.
	 */
	String selectedStep = null;

	/**
	 * The tab folders for the page.
	 */
	CTabFolder folders = null;

	/**
	 * Group to contain all tree's details.
	 */
	Group group = null;

	/**
	 * Selection box for steps on project.
	 */
	Combo stepSelection = null;

	/**
	 * Selection box for brinonix projects on console.
	 */
	Combo projectSelection = null;

	/**
	 * Selection box for brinonix console.
	 */
	Combo consoleSelection = null;

	/**
	 * Boolean flag for isBrinoNixEnabled or not.
	 */
	boolean isBrinoNixEnabled = false;

	/**
	 * HashMap to place all the checked current files.
	 */
	HashMap checkMap = null;

	/**
	 * Boolean for checking if need to fill checkMap before checking box.
	 */
	boolean mapNeedsFilling = true;

	/**
	 * Boolean to force default selection of projects combo box.
	 */
	boolean selectDefaultProject = true;

	/**
	 * Boolean to force default selection of steps combo box.
	 */
	boolean selectDefaultStep = true;
	
	/**
	 * Text box for saving off the copy directory location.
	 */
	Text directoryPath = null;

	/**
	 * Files that were checked.
	 */
	private String[] checkedfiles;

	/**
	 * The selected project.
	 */
	private String projectID;

	/**
	 * Adds the label and text box to the first section of the properties page.
	 * @param parent the composite parent to add the section to.
	 */
	private void addFirstSection(Composite parent) {
		Composite composite = createDefaultComposite(parent);
		Label projectLabel = new Label(composite, SWT.NONE);
		projectLabel.setText("Project : ");
		Text pathValueText = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
		Object element = getElement();
		// check to see what kind of project it is and use helper methods
		if (element instanceof IProject) {
			pathValueText
					.setText(((IProject) element).getFullPath().toString());
		} else if (element instanceof IJavaProject) {
			pathValueText.setText(((IJavaProject) element).getPath().toString());
		}
	}

	/**
	 * Adds a separator line across the screen.
	 */
	private void addSeparator(Composite parent) {
		// Add 2 pixel horizontal line.
		Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		separator.setLayoutData(gridData);
	}

	/**
	 * Adds the check box to activate the rest of the properties page elements.
	 * It also adds the CTabFolder section for displaying the Brinonix
	 * Projects and files in the workspace.
	 */
	private void addTabFolderSections(Composite parent) {
		// add project list and workspace file list
		Button hasBrinoNix = new Button(parent, SWT.CHECK);
		hasBrinoNix.setText("Map this project to a BrinoNix Project"); //$NON-NLS-1$
		isBrinoNixEnabled = ReflectorFavoriteItem
				.getBrinoNixEnabledPropertyValue(getElement());
		if (isBrinoNixEnabled) {
			hasBrinoNix.setSelection(true);
		}
		// Group creation, layouts and values.
		group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// The group is built even when disabled, so its widgets exist if the user enables mapping
		// later.
		group.setVisible(isBrinoNixEnabled);
		// Selection listener for Brinonix Enabled checkbox.
		hasBrinoNix.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// The checkbox toggles the stored flag instead of reading the button state. The
				// flag starts from the saved property, which keeps the two in step.
				if (isBrinoNixEnabled) {
					group.setEnabled(false);
					group.setVisible(false);
					isBrinoNixEnabled = false;
				} else {
					group.setEnabled(true);
					group.setVisible(true);
					isBrinoNixEnabled = true;
				}
			}

			// Default selection toggles only the enabled state, not visibility.
			public void widgetDefaultSelected(SelectionEvent e) {
				if (isBrinoNixEnabled) {
					group.setEnabled(false);
					isBrinoNixEnabled = false;
				} else {
					group.setEnabled(true);
					isBrinoNixEnabled = true;
				}
			}
		});
		folders = new CTabFolder(group, SWT.BORDER);
		folders.setSimple(false);
		folders.setLayout(new GridLayout());
		folders.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// put in projects and files
		CTabItem projects = new CTabItem(folders, SWT.NONE);
		projects.setText("Console Settings");
		CTabItem workFiles = new CTabItem(folders, SWT.NONE);
		workFiles.setText("Workspace Settings");
		populateProjects(projects);
		populateWorkFiles(workFiles);
		folders.setSelection(0);
	}

	/**
	 * Fills in the Workspace Settings tab CTabItem.
	 * @param workFiles the CTabItem to fill.
	 */
	private void populateWorkFiles(CTabItem workFiles) {
		// We know we have a Project, so get the project
		Object element = getElement();
		IProject proj = null;
		// Only IProject and IJavaProject elements get a file tree. Any other element returns with
		// check and projectID unset.
		if (!(element instanceof IProject) && !(element instanceof IJavaProject)) {
			Log.trace("You may only view properties of a BrinoNix Project.", //$NON-NLS-1$
					this.getClass().getName());
			Log.errorLogMessage(
					"element is not a valid Project.  element = [" //$NON-NLS-1$
							+ element.getClass().getName() + "]", Status.ERROR, //$NON-NLS-1$
					this.getClass().getName(), ReflectorPlugin.getDefault()
							.getBundle().getSymbolicName());
			return;
		}
		// A Java project is unwrapped to its underlying IProject.
		if (element instanceof IJavaProject)
			proj = ((IJavaProject) element).getProject();
		else
			proj = (IProject) element;
		Log.trace("Project Path : " + proj.getName() //$NON-NLS-1$
				+ proj.getProjectRelativePath().toString(), this.getClass()
				.getName());
		ArrayList includedFiles = null;
		// The full workspace path, for example "/MyProj", is the key for the stored check tree.
		// performOk saves under this same key, and it stays null if the element was not a project.
		this.projectID = proj.getProject().getFullPath().toString();
		Log.trace("ProjectID used for Tree store: [" + projectID + "]", this //$NON-NLS-1$ //$NON-NLS-2$
				.getClass().getName());
		// Retrieve all the previously checked files.
		ReflectorStore priorStore = ReflectorPlugin.getProjectInfoByLabel(projectID);
		if (priorStore == null || priorStore.getCheckTree() == null) {
			Log.trace("No prior ReflectorStore found", this.getClass().getName()); //$NON-NLS-1$
			includedFiles = new ArrayList();
		} else {
			Log.trace("Found existing ReflectorStore", this.getClass().getName());
			// The stored check tree must be an ArrayList of Strings, or the casts here and below
			// throw ClassCastException.
			includedFiles = (ArrayList) priorStore.getCheckTree();
		}
		// The stored list is copied into checkedfiles, which addFilesInFolder reads when it first
		// fills checkMap.
		checkedfiles = new String[includedFiles.size()];
		for (int i = 0; i < includedFiles.size(); i++) {
			checkedfiles[i] = (String) includedFiles.get(i);
			Log.trace("included files >" //$NON-NLS-1$
					+ includedFiles.get(i).toString(), this.getClass().getName());
		}
		// The tree is created on the tab folder and only becomes the tab's control at the end. If
		// listing the files fails, the tab is left without a control.
		check = new Tree(workFiles.getParent(), SWT.CHECK | SWT.BORDER);
		check.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		check.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Plain selection clicks are ignored. Only checkbox toggles cascade to the item's
				// children.
				if (e.detail == SWT.CHECK) {
					// Selection changed
					if (((TreeItem) e.item).getChecked()) {
						setChildrenCheck((TreeItem) e.item, true);
					} else {
						setChildrenCheck((TreeItem) e.item, false);
					}
				}
			}

			// If parent is checked or unchecked, make sure all children with it
			// get set the same.
			public void setChildrenCheck(TreeItem itm, boolean checkIt) {
				// Recursion sets the whole subtree to the parent's state. Unchecking a child does
				// not change its parent.
				if (itm == null) {
					return;
				}
				itm.setChecked(checkIt);
				TreeItem[] items = itm.getItems();
				for (int i = 0; i < items.length; i++) {
					setChildrenCheck(items[i], checkIt);
				}
			}

			// Default selection is treated the same as a normal selection.
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		// Fill in the Check list box with the files in the workspace
		try {
			Log.trace("Project Path : " + proj.getName() //$NON-NLS-1$
					+ proj.getProjectRelativePath().toString(), this.getClass()
					.getName());
			addFilesInFolder(check, null, proj, proj.getProject().getFullPath()
					.toString());
		} catch (CoreException ce) {
			Log.errorLogMessage(
					"Problem retrieving items from the project." //$NON-NLS-1$
							+ ce.getMessage() + "\n" //$NON-NLS-1$
							+ java.util.Arrays.toString(ce.getStackTrace()), Status.ERROR, this.getClass()
							.getName(), ReflectorPlugin.getDefault().getBundle()
							.getSymbolicName());
			return;
		}
		workFiles.setControl(check);
	}

	/**
	 * Helper recursive method call to get all the folders and files in a given
	 * project.
	 * @param checkTree the tree to add the checked items to.
	 * @param parentItem the parent item.
	 * @param project the IProject to retrieve children from.
	 * @throws CoreException
	 */
	private boolean addFilesInFolder(Tree checkTree, TreeItem parentItem,
			IProject project, String path) throws CoreException {
		IResource[] items = null;
		boolean allchecked = false;
		if (parentItem == null) {
			// At the root the project's members are listed directly. Below it the folder is
			// resolved from the project-relative path passed in. The argument true includes
			// phantom resources.
			items = project.members(true);
		} else {
			// path is project-relative, for example "src/com", as produced at the recursive call.
			IFolder folder = project.getProject().getFolder(path);
			Log.trace("Folder Path is " + path, this.getClass().getName()); //$NON-NLS-1$
			items = folder.members(true);
		}
		// persist whether it was checked or not
		if (checkMap == null) {
			checkMap = new HashMap();
		}
		// When checkedfiles is null, every item in this folder is checked.
		if (checkedfiles == null) {
			Log.trace("checkedfiles is null", this.getClass().getName()); //$NON-NLS-1$
			allchecked = true;
		} else if (mapNeedsFilling) {
			for (int i = 0; i < checkedfiles.length; i++) {
				checkMap.put(checkedfiles[i], "1");
			}
			mapNeedsFilling = false;
		}
		for (int i = 0; i < items.length; i++) {
			TreeItem tItem = null;
			if (parentItem == null) {
				tItem = new TreeItem(checkTree, SWT.NONE);
			} else {
				tItem = new TreeItem(parentItem, SWT.NONE);
			}
			// Only folders are recursed into. Every other resource type becomes a leaf item.
			if (items[i].getType() == IResource.FOLDER) {
				Log.trace("Folder [" + items[i].getName() + "]", //$NON-NLS-1$ //$NON-NLS-2$
						this.getClass().getName());
				tItem.setText(items[i].getName());
				tItem.setExpanded(true);
				String itemPath = getPathToNode(tItem);
				// Folders are checked when their own path was saved. They carry no data, unlike
				// files.
				if (checkMap.containsKey(itemPath) || allchecked) {
					tItem.setChecked(true);
				}
				// A false result from a nested folder stops the remaining siblings and propagates
				// up the recursion.
				if (!addFilesInFolder(checkTree, tItem, project, items[i]
						.getProjectRelativePath().toString())) {
					Log.trace("Bad things happened in addFilesInFolder", this.getClass().getName()); //$NON-NLS-1$
					return false;
				}
			} else {
				tItem.setText(items[i].getName());
				String itemPath = getPathToNode(tItem);
				// Only files store their path as item data.
				tItem.setData(itemPath);
				if (checkMap.containsKey(itemPath) || allchecked) {
					Log.trace("Found " + itemPath + " checking it.", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
					tItem.setChecked(true);
				}
			}
		}// for
		return true;
	}

	/**
	 * Helper method to get Path to a Tree Item.
	 * @param target the tree item to find the path to.
	 * @return the string representing the tree item's path.
	 */
	private String getPathToNode(TreeItem target) {
		// Root items have no parent item, so every path starts with "/". A root folder "src"
		// holding "Foo.java" gives "/src" and "/src/Foo.java". These strings are the keys stored
		// in the ReflectorStore and looked up in checkMap.
		StringBuffer value = new StringBuffer();
		if (target == null) {
			return "";
		}
		if (target.getParent() == null) {
			return target.getText();
		} else {
			value.append(getPathToNode(target.getParentItem()) + "/" //$NON-NLS-1$
					+ target.getText());
		}
		return value.toString();
	}

	/**
	 * Convert the Check Box of selections to an arraylist of strings.
	 * @param checkTree the tree to retrieve the selected items from.
	 * @return an arraylist of strings to save to the ReflectorStore object.
	 */
	private List getFilePaths(Tree checkTree) {
		TreeItem[] rootItems = checkTree.getItems();
		return addFilesFromTree(rootItems);
	}

	/**
	 * Helper method to get all checked items from the tree.
	 * @param items the tree array items to get the selected files from.
	 * @return a listing of files that are checked in the tree.
	 */
	private List addFilesFromTree(TreeItem[] items) {
		// Only checked items are collected, and the walk descends into every folder, so a checked
		// file under an unchecked folder is saved too.
		ArrayList results = new ArrayList();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {
				results.add(getPathToNode(items[i]));
			}
			results.addAll(addFilesFromTree(items[i].getItems()));
		}
		return results;
	}

	/**
	 * Retrieve the other brinonix projects selected to run when executing.
	 * @param wsProj CTabItem to populate with contents.
	 */
	private void populateWorkspaceProjects(CTabItem wsProj) {
		Composite parent = wsProj.getParent();
		Composite backdrop = new Composite(parent, SWT.NONE);
		backdrop.setLayout(new GridLayout());
		backdrop.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		Label includeProjects = new Label(backdrop, SWT.NONE);
		includeProjects
				.setText("Include other configured BrinoNix Projects when executing: "); //$NON-NLS-1$
	}

	/**
	 * Retrieve the brinonix console information and preference settings.
	 * Displays list of Consoles to select with the possibility of a default
	 * setting. Displays list of Projects on a console to select with the
	 * possibility of a default setting. Displays text box for copying over
	 * files.
	 * @param projects the CTabItem to fill in with the swt widgets.
	 */
	private void populateProjects(CTabItem projects) {
		Composite parent = projects.getParent();
		Composite backdrop = new Composite(parent, SWT.NONE);
		backdrop.setLayout(new RowLayout(SWT.VERTICAL));
		Label consoleText = new Label(backdrop, SWT.NONE);
		consoleText.setText("Select the associated BrinoNix Console."); //$NON-NLS-1$
		consoleSelection = new Combo(backdrop, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.SIMPLE);
		// Create the content of the consoles
		IConsoleList consoles = CorePlugin.getConsoleList();
		Log.trace("retrieving Consoles", this.getClass().getName()); //$NON-NLS-1$
		Object[] cons = consoles.getConsoles();
		int defaultConsoleIndex = -1;
		IConsole existingConsole;
		existingConsole = ReflectorFavoriteItem.getConsoleSelection(getElement());
		String currConsoleName = "";
		for (int i = 0; i < cons.length; i++) {
			IConsole currConsole = (IConsole) cons[i];
			currConsoleName = (currConsole.getName() != null) ? currConsole
					.getName() : "";
			Log.trace("console [" + currConsoleName + "]", this.getClass() //$NON-NLS-1$ //$NON-NLS-2$
					.getName());
			// Inserting at index i keeps combo positions equal to array positions, so
			// defaultConsoleIndex can be used to select. A console with a null name is listed as
			// "".
			consoleSelection.add(currConsoleName, i);
			// If several consoles share the saved name, the last one wins.
			if (existingConsole != null
					&& currConsoleName.equals(existingConsole.getName())) {
				defaultConsoleIndex = i;
			}
		}
		RowData rowd = new RowData();
		// Each combo and the path box are sized to about 60 characters.
		rowd.width = convertWidthInCharsToPixels(60);
		consoleSelection.setLayoutData(rowd);
		// Project Selection
		Label projectText = new Label(backdrop, SWT.NONE);
		projectText
				.setText("Choose the project to associate the files in your workspace to."); //$NON-NLS-1$
		final String defaultProjectId = ReflectorFavoriteItem
				.getProjectSelection(getElement());
		projectSelection = new Combo(backdrop, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.SIMPLE);
		RowData rowdat = new RowData();
		rowdat.width = convertWidthInCharsToPixels(60);
		projectSelection.setLayoutData(rowdat);
		projectSelection.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent event) {
				Log.trace(consoleSelection.getText(), this.getClass().getName());
				Object[] conslist = CorePlugin.getConsoleList().getConsoles();
				for (int i = 0; i < conslist.length; i++) {
					IConsole currConsole = (IConsole) conslist[i];
					if (currConsole.getName() != null
							&& currConsole.getName().equals(
									consoleSelection.getText())) {
						try {
							// Each time the project combo gains focus, the old tokens are dropped
							// and the console is re-authenticated and updated, so the project list
							// reflects the server's current state.
							currConsole.invalidateAuthenticationTokens();
							currConsole.authenticate();
							currConsole.update();
							Object[] projects = currConsole.getProjects()
									.toArray();
							String shownProject = projectSelection.getText();
							// clear the last selections out
							projectSelection.clearSelection();
							projectSelection.deselectAll();
							projectSelection.removeAll();
							int defaultIndex = -1;
							for (int j = 0; j < projects.length; j++) {
								projectSelection.add(((IProjectNode) projects[j])
										.getName(), j);
								// Projects are matched by name, because performOk stores the
								// project combo's text. This lets the saved value round-trip.
								if (((IProjectNode) projects[j]).getName()
										.equals(defaultProjectId)) {
									defaultIndex = j;
								}
							}
							// The saved project is preselected only on the first fill. Later focus
							// events rebuild the list and select again the project shown before, so
							// the user's own choice is kept.
							if (selectDefaultProject) {
								if (defaultIndex >= 0) {
									projectSelection.select(defaultIndex);
								}
								selectDefaultProject = false;
							} else {
								projectSelection.select(projectSelection.indexOf(shownProject));
							}
						} catch (BrinoNixException bfe) {
							Log.trace(
									"Unable to authenticate with BrinoNix Server" //$NON-NLS-1$
											+ bfe.getMessage(), this.getClass()
											.getName());
							Log
									.errorLogMessage(
											"Unable to authenticate with BrinoNix Server" //$NON-NLS-1$
													+ bfe.getMessage(),
											Status.ERROR, this.getClass()
													.getName(), ReflectorPlugin
													.getDefault().getBundle()
													.getSymbolicName());
							// the list gives up the focus first, so closing the dialog does not set it
							// off again
							directoryPath.forceFocus();
							ErrorDialog.openError(ReflectorPlugin.getDefault()
									.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"BrinoNix Authentication Error", //$NON-NLS-1$
									"Unable to Authenticate with the BrinoNix Console.  " //$NON-NLS-1$
											+ bfe.getMessage(), Log
											.getMultiStatus(ReflectorPlugin
													.getDefault().getBundle(),
													bfe, Status.ERROR));
						}
					}
				}
			}

		});

		// Step Selection
		Label stepText = new Label(backdrop, SWT.NONE);
		stepText
				.setText("Choose the step which the workspace will be copied into the BrinoNix project directory at run time.\nThis will occur prior to the chosen step."); //$NON-NLS-1$
		final String defaultStep = ReflectorFavoriteItem.getStepSelection(getElement());

		stepSelection = new Combo(backdrop, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.SIMPLE);
		RowData rowdt = new RowData();
		rowdt.width = convertWidthInCharsToPixels(60);
		stepSelection.setLayoutData(rowdt);
		stepSelection.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent event) {
				Object[] conslist = CorePlugin.getConsoleList().getConsoles();
				for (int i = 0; i < conslist.length; i++) {
					IConsole currConsole = (IConsole) conslist[i];
					if (currConsole.getName() != null
							&& currConsole.getName().equals(
									consoleSelection.getText())) {
						// The list starts empty so that a failed authentication still leaves a
						// valid list to loop over.
						ArrayList projects = new ArrayList();
						try {
							currConsole.authenticate();
							currConsole.update();
							projects = currConsole.getProjects();
						} catch (BrinoNixException bfe) {
							Log.trace(
									"Unable to authenticate with BrinoNix Server" //$NON-NLS-1$
											+ bfe.getMessage(), this.getClass()
											.getName());
							Log
									.errorLogMessage(
											"Unable to authenticate with BrinoNix Server" //$NON-NLS-1$
													+ bfe.getMessage(),
											Status.ERROR, this.getClass()
													.getName(), ReflectorPlugin
													.getDefault().getBundle()
													.getSymbolicName());
							// the list gives up the focus first, so closing the dialog does not set it
							// off again
							directoryPath.forceFocus();
							ErrorDialog.openError(ReflectorPlugin.getDefault()
									.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"BrinoNix Authentication Error", //$NON-NLS-1$
									"Unable to Authenticate with the BrinoNix Console.  " //$NON-NLS-1$
											+ bfe.getMessage(), Log
											.getMultiStatus(ReflectorPlugin
													.getDefault().getBundle(),
													bfe, Status.ERROR));
						}
						// The step list is cleared even when authentication fails. In that case
						// projects stays empty, so no steps are added and the not-found trace is
						// logged.
						String shownStep = stepSelection.getText();
						stepSelection.clearSelection();
						stepSelection.deselectAll();
						stepSelection.removeAll();
						boolean found = false;
						for (int j = 0; j < projects.size(); j++) {
							// Only the project whose name equals the project combo's text supplies
							// steps. All others are skipped.
							if (projectSelection.getText() == null
									|| (!projectSelection.getText().equals(
											((IProjectNode) projects.get(j))
													.getName()))) {
								continue;
							} else {
								found = true;
								IStep[] steps = ((IProjectNode) projects.get(j))
										.getSteps();
								int defaultIndex = -1;
								for (int k = 0; k < steps.length; k++) {
									stepSelection.add(steps[k].getName(), k);
									// Steps are matched by name against the step text that
									// performOk saved.
									if (steps[k].getName().equals(defaultStep)) {
										defaultIndex = k;
									}
								}
								// The saved step is preselected only on the first fill. Later
								// refills select again the step shown before.
								if (selectDefaultStep) {
									if (defaultIndex >= 0) {
										stepSelection.select(defaultIndex);
									}
									selectDefaultStep = false;
								} else {
									stepSelection.select(stepSelection.indexOf(shownStep));
								}
							}
						}
						// A missing project is only traced. The step combo stays empty.
						if (!found) {
							Log.trace("Unable to find project [" //$NON-NLS-1$
									+ projectSelection.getText()
									+ "] in the console [" //$NON-NLS-1$
									+ currConsole.getName() + "].", this //$NON-NLS-1$
									.getClass().getName());
						}
					}
				}
			}

		});
		Label projectRelativePath = new Label(backdrop, SWT.WRAP);
		projectRelativePath
				.setText("Relative Path to copy into the BrinoNix Project directory."); //$NON-NLS-1$
		directoryPath = new Text(backdrop, SWT.SINGLE | SWT.BORDER);
		RowData tDat = new RowData();
		tDat.width = convertWidthInCharsToPixels(60);
		directoryPath.setLayoutData(tDat);
		String defaultDirPath = ReflectorFavoriteItem.getRelativeBrinoNixPath(getElement());
		// Without a saved path the text box starts empty.
		if (defaultDirPath != null)
			this.directoryPath.setText(defaultDirPath);
		this.directoryPath.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The saved console is selected only when its name is still among the listed consoles.
		if (defaultConsoleIndex > -1) {
			consoleSelection.select(defaultConsoleIndex);
			// Firing the focus listeners fills the project and step combos as soon as the page
			// opens with a saved console. The project combo must be filled first, because the step
			// listener looks up steps by the project combo's current text.
			projectSelection.notifyListeners(SWT.FocusIn, new Event());
			stepSelection.notifyListeners(SWT.FocusIn, new Event());
			directoryPath.forceFocus();
		}
		projects.setControl(backdrop);
	}

	/**
	 * Creates the main composite for this property page.
	 * @param parent the parent composite.
	 * @return the main composite.
	 */
	protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        composite.setLayout(layout);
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
	 * Creates a composite with default grid data layout.
	 * @param parent the parent composite.
	 * @return the composite
	 */
    private Composite createDefaultComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        composite.setLayout(new GridLayout());
        GridData data = new GridData();
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        composite.setLayoutData(data);
        return composite;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
     */
    protected void performDefaults() {
    	// Not using this yet.
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.IPreferencePage#performOk()
     */
    public boolean performOk() {
    	NatureToggle bfNature = new NatureToggle();
		IProject project = null;
		if (getElement() instanceof IProject) {
			project = (IProject) getElement();
		} else if (getElement() instanceof IJavaProject) {
			project = ((IJavaProject) getElement()).getProject();
		}
		// When mapping is disabled, only the flag and the nature are updated. The console,
		// project, step, tree and path are not saved. project is null if the element is neither
		// project type.
		if (!isBrinoNixEnabled) {
			ReflectorFavoriteItem.setBrinoNixEnabledPropertyValue(getElement(),
					false);
			bfNature.removeBrinoNixNature(project);
			return true;
		} else {
			bfNature.addBrinoNixNature(project);
		}
		ReflectorFavoriteItem.setBrinoNixEnabledPropertyValue(getElement(), true);
		String consoleItem = "";
		String projectItem = "";
		String stepItem = "";
		// getItem(-1) throws IllegalArgumentException when a combo has no selection. That skips
		// every later read, so the remaining items stay "". For example, with a console selected
		// and no project, the step is saved as "" even if a step is selected.
		try {
			consoleItem = consoleSelection.getItem(consoleSelection
					.getSelectionIndex());
			projectItem = projectSelection.getItem(projectSelection
					.getSelectionIndex());
			stepItem = stepSelection.getItem(stepSelection.getSelectionIndex());
		} catch (IllegalArgumentException e) {
			// leave the remaining items blank when a combo has no selection.
		}
		// Saves the tree selection for this project.
		Log.trace("Saving as projectID of [" + projectID + "]", this.getClass() //$NON-NLS-1$ //$NON-NLS-2$
				.getName());
		// The check tree is stored under projectID and saved to the plugin before the per-element
		// properties are written.
		ReflectorPlugin.addProjectInfo(new ReflectorStore(projectID,
				getFilePaths(check)));
		ReflectorPlugin.getDefault().save();
		ReflectorFavoriteItem.setConsoleSelection(getElement(), consoleItem);
		Log.trace("Saving console to properties as [" + consoleItem + "]", this //$NON-NLS-1$ //$NON-NLS-2$
				.getClass().getName());
		ReflectorFavoriteItem.setProjectSelection(getElement(), projectItem);
		Log.trace("Saving project to properties as [" + projectItem + "]", this //$NON-NLS-1$ //$NON-NLS-2$
				.getClass().getName());
		ReflectorFavoriteItem.setStepSelection(getElement(), stepItem);
		Log.trace("Saving step to properties as [" + stepItem + "]", this //$NON-NLS-1$ //$NON-NLS-2$
				.getClass().getName());
		ReflectorFavoriteItem.setRelativeBrinoNixPath(getElement(), 
				this.directoryPath.getText());
		Log.trace("Saving Brinonix build path addition to properties as [" + this.directoryPath.getText() + "]", //$NON-NLS-1$ //$NON-NLS-2$
				this.getClass().getName());
		return true;
    }

}
