/*
 * Shows the core plugin's shared console list as a tree of consoles and their project nodes, and
 * lets the user add, delete, refresh, configure and run builds on them. createPartControl builds
 * the TreeViewer, calls createActions, puts the actions in the view menu and context menu, and
 * adds a selection listener that enables actions and records the active console or project node in
 * the shared list. Authentication and update work runs in WorkbenchJobs on the UI thread, and
 * failures are logged and shown in error dialogs. The first paint restores the stored selection
 * through initSelection, and the refresh action runs once at the end of setup.
 */
package com.brinonix.buildmodel.ui.view;

import java.util.Iterator;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IConsoleList;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.exception.BrinoNixAuthenticationException;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.dialogs.JobRunDialog;
import com.brinonix.buildmodel.core.internal.EnvironmentGroup;
import com.brinonix.buildmodel.core.internal.Messages;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.UiPlugin;
import com.brinonix.buildmodel.ui.viewer.ConsoleExplorerTreeViewProvider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PropertyDialogAction;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.WorkbenchJob;

public class ConsoleExplorerView extends ViewPart {

	public static final String ID = "BrinoNixConsoleExplorer.view"; //$NON-NLS-1$

	/**
	 * Set to true after the first paint, so initSelection runs at most once for this view
	 * instance.
	 */
	private boolean initialSelectionComplete = false;

	/**
	 * Created in createPartControl; every action and listener reads its selection from it, so none
	 * of them may run before createPartControl.
	 */
	TreeViewer viewer;

	/**
	 * The four actions from here through propertiesAction are built by createActions, and the
	 * selection listener resets their enabled state on every selection change.
	 */
	Action addConsoleAction;

	Action deleteConsoleAction;

	Action executeBuild;

	Action propertiesAction;

	/**
	 * Bound to the viewer as its selection source; it serves as the workbench Properties handler
	 * and is also driven directly by propertiesAction.
	 */
	protected PropertyDialogAction propertiesDialogAction;

	/**
	 * The selection listener never changes this action, so it keeps its enabled state; it runs
	 * once at the end of createPartControl.
	 */
	private Action refreshAction;

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 *
	 * @param parent
	 *            composite object
	 */
	@Override
	public void createPartControl(final Composite parent) {
		Log.trace("Initializing tree viewer", getClass().getName()); //$NON-NLS-1$
		// SWT.MULTI allows several selected items; the selection listener walks all of them, and
		// executeBuild uses the last one.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ConsoleExplorerTreeViewProvider());
		viewer.setLabelProvider(new ViewLabelProvider(this));

		// The input is the shared console list, the same object the listener and actions later
		// update through setActiveConsole and setActiveProjectNode.
		viewer.setInput(CorePlugin.getConsoleList());
		// Publishes the viewer selection to the workbench, so the Properties handler and other
		// parts see the selected console or project.
		getViewSite().setSelectionProvider(viewer);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "com.brinonix.buildmodel.help.ConsoleContextId"); //$NON-NLS-1$

		final Shell shell = this.getViewSite().getShell();
		// Built before createActions because propertiesAction delegates to it.
		this.propertiesDialogAction = new PropertyDialogAction(shell, this.viewer);
		// Must come before the menu adds below, which would otherwise add null action fields.
		createActions();
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.PROPERTIES.getId(), this.propertiesDialogAction);
		final IMenuManager bars = getViewSite().getActionBars().getMenuManager();
		bars.add(this.addConsoleAction);
		bars.add(this.deleteConsoleAction);
		bars.add(this.refreshAction);
		bars.add(this.executeBuild);
		bars.add(this.propertiesAction);
		createContextMenu();

		// Recomputes action enablement and the active console or project from the selection, and
		// for consoles schedules reauthentication.
		this.viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			@SuppressWarnings("rawtypes")
			public void selectionChanged(final SelectionChangedEvent event) {
				// Each change starts from this baseline: add on, the rest off. Each item then
				// overwrites the flags, so the last item's type wins; a selection of [console,
				// project] ends with delete off, execute on and properties off.
				ConsoleExplorerView.this.addConsoleAction.setEnabled(true);
				ConsoleExplorerView.this.deleteConsoleAction.setEnabled(false);
				ConsoleExplorerView.this.executeBuild.setEnabled(false);
				ConsoleExplorerView.this.propertiesAction.setEnabled(false);
				if (event.getSelection() instanceof IStructuredSelection) {
					final IStructuredSelection sel = (IStructuredSelection) event.getSelection();
					final Iterator iter = sel.iterator();
					while (iter.hasNext()) {
						final Object item = iter.next();
						// A named project node becomes the active project node, and its parent
						// console becomes the active console.
						if (item instanceof IProjectNode && ((IProjectNode) item).getName() != null) {
							ConsoleExplorerView.this.deleteConsoleAction.setEnabled(false);
							ConsoleExplorerView.this.executeBuild.setEnabled(true);
							ConsoleExplorerView.this.propertiesAction.setEnabled(false);
							CorePlugin.getConsoleList().setActiveProjectNode((IProjectNode) item);
							CorePlugin.getConsoleList().setActiveConsole(((IProjectNode) item).getParent());
							// Refreshes the tree when the parent console is disabled or
							// disconnected, so its label and icon show that state.
							if (((IProjectNode) item).getParent().isDisabled() || !((IProjectNode) item).getParent().isConnected()) {
								ConsoleExplorerView.this.viewer.refresh();
							}

						}
						// A named console enables delete and properties, becomes the active
						// console, and gets a reauthentication job.
						if (item instanceof IConsole && ((IConsole) item).getName() != null) {
							ConsoleExplorerView.this.deleteConsoleAction.setEnabled(true);
							ConsoleExplorerView.this.executeBuild.setEnabled(false);
							ConsoleExplorerView.this.propertiesAction.setEnabled(true);
							final IConsoleList activeConsoleList = CorePlugin.getConsoleList();

							CorePlugin.getConsoleList().setActiveConsole((IConsole) item);
							activeConsoleList.setActiveConsole((IConsole) item);
							// The job reads the active console when it runs, not the clicked item,
							// so a later selection before it runs changes which console it
							// handles.
							WorkbenchJob job = new WorkbenchJob(Messages.getString("ConsoleExplorerView.WORKBENCH_JOB_BUILD_PROCESSING_MESG")) { //$NON-NLS-1$

								@Override
								public IStatus runInUIThread(final IProgressMonitor monitor) {

									final IConsole active = CorePlugin.getConsoleList().getActiveConsole();
									if (active != null) {
										String subError, errorMsg;
										try {
											final String tokens = active.getAuthenticationTokens();

											// Reauthenticates when the console is disconnected,
											// has null or empty tokens, or is disabled; a
											// connected console whose tokens are "" has length 0
											// and is reauthenticated.
											if (!active.isConnected() || tokens == null || tokens.length() == 0 || active.isDisabled()) {
												Log.trace("Attempting to Authenticate with console [" + active.getName(), getClass().getName()); //$NON-NLS-1$
												Log.trace("Reconnecting to console " + active.getName(), getClass().getName()); //$NON-NLS-1$
												// Tokens are cleared and authentication is enabled
												// before authenticate; update runs only when
												// authenticate returns true.
												active.invalidateAuthenticationTokens();
												active.setAuthEnabled(true);
												if (active.authenticate()) {
													active.update();
												}
											}
										} catch (final BrinoNixAuthenticationException e) {
											// On an authentication failure the error is logged, a
											// dialog shows the exception message, and
											// authentication is switched off for the console.
											errorMsg = Messages.getString("ConsoleExplorerView.AUTHENTICATION_ERROR_CONS"); //$NON-NLS-1$
											Log.errorLogMessage(errorMsg, IStatus.ERROR, getClass().getName(), UiPlugin.getDefault().getBundle().getSymbolicName());
											subError = Messages.getString("ConsoleExplorerView.BRINONIX_AUTHENTICATION_SUB_ERROR_DLG") + e.getMessage(); //$NON-NLS-1$
											ErrorDialog.openError(UiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages
													.getString("ConsoleExplorerView.BRINONIX_AUTHENTICATION_ERROR_DLG"), subError, Log.getMultiStatus( //$NON-NLS-1$
													UiPlugin.getDefault().getBundle(), e, IStatus.ERROR));
											active.setAuthEnabled(false);
										} catch (final BrinoNixException e) {
											// A BrinoNixException not caught above takes the same
											// path with the generic communication messages.
											errorMsg = Messages.getString("ConsoleExplorerView.BRINONIX_COMMUNICATION_ERROR_CONS"); //$NON-NLS-1$
											Log.errorLogMessage(errorMsg, IStatus.ERROR, getClass().getName(), UiPlugin.getDefault().getBundle().getSymbolicName());
											subError = Messages.getString("ConsoleExplorerView.GENERIC_ERROR_SUB_DLG") + e.getMessage(); //$NON-NLS-1$
											ErrorDialog.openError(UiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages
													.getString("ConsoleExplorerView.GENERIC_ERROR_DLG"), subError, Log.getMultiStatus( //$NON-NLS-1$
													UiPlugin.getDefault().getBundle(), e, IStatus.ERROR));
											active.setAuthEnabled(false);
										}
									}
									// Returns OK even after an error, because errors are reported
									// through the log and dialogs.
									return Status.OK_STATUS;
								};
							};
							// A system job does not appear in the progress UI.
							job.setSystem(true);
							// A disabled console must pass verifiedConnection. On false or any
							// exception the listener returns, which skips this job and the refresh
							// and also stops processing the remaining selected items.
							if (((IConsole) item).isDisabled()) {
								try {
									if (((IConsole) item).verifiedConnection()) {
									} else {
										return;
									}
								} catch (final Exception e) {
									return;
								}
							}
							// The refresh runs right away, before the scheduled job, so the tree
							// shows the state from before reauthentication.
							job.schedule();
							ConsoleExplorerView.this.viewer.refresh();
						}
					}
				}
			}
		});
		// Defers restoring the selection until the control first paints, when the viewer is on
		// screen.
		this.viewer.getControl().addPaintListener(new PaintListener() {
			@Override
			public void paintControl(final PaintEvent e) {
				if (!ConsoleExplorerView.this.initialSelectionComplete) {
					initSelection();
				}
				// Set after each paint so that later paints skip initSelection; if initSelection
				// throws, the flag stays false and the next paint tries again.
				ConsoleExplorerView.this.initialSelectionComplete = true;
			}
		});

		// Schedules the refresh job once, which authenticates every console that is disconnected
		// or lacks tokens.
		this.refreshAction.run();
	}

	/**
	 * Restores the active console, and if possible its active project, as the tree selection when
	 * the console's connection verifies; otherwise marks that console disconnected.
	 */
	private void initSelection() {
		if (CorePlugin.getConsoleList() != null) {
			final IConsole activeConsole = CorePlugin.getConsoleList().getActiveConsole();
			final IProjectNode activeProjectNode = CorePlugin.getConsoleList().getActiveProjectNode();

			if (activeConsole != null) {
				boolean flag = false;
				try {
					Log.trace("verifying console connection.", this.getClass().toString()); //$NON-NLS-1$
					// Any exception from verifiedConnection leaves flag false and is handled as a
					// failed verification.
					flag = activeConsole.verifiedConnection();
				} catch (final Exception e) {
				}
				if (flag) {
					String activePName = ""; //$NON-NLS-1$
					final StructuredSelection sel = new StructuredSelection(activeConsole);
					StructuredSelection selection = null;

					if (activeProjectNode != null) {
						activePName = activeProjectNode.getName();
					}
					// Authenticates and updates before the project lookup; a BrinoNixException is
					// ignored, and the lookup uses whatever projects the console holds.
					try {
						activeConsole.authenticate();
						activeConsole.update();
					} catch (final BrinoNixException e) {
					}

					// The project is matched by name, not by the stored object; if several share
					// the name, the last match wins.
					IProjectNode tmpNode = null;
					if (activeProjectNode != null) {
						for (int i = 0; i < activeConsole.getProjects().size(); i++) {
							if (activePName.equals(((IProjectNode) activeConsole.getProjects().get(i)).getName())) {
								tmpNode = (IProjectNode) activeConsole.getProjects().get(i);
							}
						}
						if (tmpNode != null) {
							selection = new StructuredSelection(tmpNode);
						}
					}

					// Expands the active console and collapses all other nodes.
					this.viewer.setExpandedElements(new Object[] {activeConsole});

					// A matched project replaces the stored active project node and is selected
					// and revealed; otherwise the console itself is selected.
					if (activeProjectNode != null && tmpNode != null) {
						CorePlugin.getConsoleList().setActiveProjectNode(tmpNode);
						this.viewer.setSelection(selection, true);
					} else {
						this.viewer.setSelection(sel, true);
					}
				} else {
					// A failed verification clears tokens, disables authentication and marks the
					// console disconnected, so its icon shows disconnected.
					activeConsole.invalidateAuthenticationTokens();
					activeConsole.setAuthEnabled(false);
					activeConsole.setConnected(false);
				}
			}
		}
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		this.viewer.getControl().setFocus();
	}

	/**
	 * Builds the five actions. Actions that refer to each other, such as addConsoleAction calling
	 * propertiesAction, only do so at run time, so their creation order does not matter.
	 */
	public void createActions() {
		this.deleteConsoleAction = new Action(Messages.getString("ConsoleExplorerView.DELETE_CONSOLE_ACTION_LABEL")) { //$NON-NLS-1$
			@Override
			public void run() {
				Log.trace("ConsoleExplorerView : executing delete action", getClass().getName()); //$NON-NLS-1$
				final ISelection selection = ConsoleExplorerView.this.viewer.getSelection();
				// Only the first selected element counts, and only a console is removed; if a
				// project node is first, nothing happens.
				final Object obj = ((IStructuredSelection) selection).getFirstElement();
				if (obj instanceof IConsole) {
					Log.trace("ConsoleExplorerView : deleting console " + ((IConsole) obj).getName(), getClass().getName()); //$NON-NLS-1$
					// Removes the console from the shared list, then refreshes so the tree drops
					// it.
					CorePlugin.getConsoleList().removeConsole((IConsole) obj);
					ConsoleExplorerView.this.viewer.refresh();
				}
			}
		};

		// Authenticates, in a system job, every console that is disconnected or has null or empty
		// tokens, then refreshes the tree.
		this.refreshAction = new Action(Messages.getString("ConsoleExplorerView.REFRESH_CONSOLE_ACTION_LABEL")) { //$NON-NLS-1$
			@Override
			public void run() {
				Log.trace("ConsoleExplorerView : executing refresh action", getClass().getName()); //$NON-NLS-1$
				final WorkbenchJob job = new WorkbenchJob(Messages.getString("ConsoleExplorerView.WORKBENCH_JOB_BUILD_PROCESSING_MESG")) { //$NON-NLS-1$
					@Override
					public IStatus runInUIThread(final IProgressMonitor monitor) {
						// The selected console's name decides which console gets authentication
						// switched on before it authenticates.
						final ISelection selection = ConsoleExplorerView.this.viewer.getSelection();
						final Object obj = ((IStructuredSelection) selection).getFirstElement();
						String selectedConsole = ""; //$NON-NLS-1$
						String errorMsg;
						String subError;
						if (obj instanceof IConsole) {
							selectedConsole = ((IConsole) obj).getName();
						}
						final Object[] consoleList = CorePlugin.getConsoleList().getConsoles();
						for (int i = 0; i < consoleList.length; i++) {
							final String tokens = ((IConsole) consoleList[i]).getAuthenticationTokens();
							// For example, a connected console with tokens "" still qualifies,
							// because the token check is combined with OR.
							if ((consoleList[i] != null && !((IConsole) consoleList[i]).isConnected()) || tokens == null || tokens.length() == 0) {
								try {

									// Only the selected console has authentication enabled here;
									// the others keep their current flag.
									if (selectedConsole.equals(((IConsole) consoleList[i]).getName())) {
										((IConsole) consoleList[i]).setAuthEnabled(true);
									}
									((IConsole) consoleList[i]).invalidateAuthenticationTokens();
									// On success the console is updated; when authenticate returns
									// false, authentication is switched off for it.
									if (((IConsole) consoleList[i]).authenticate()) {

										((IConsole) consoleList[i]).update();
									} else {
										((IConsole) consoleList[i]).setAuthEnabled(false);
									}
								} catch (final BrinoNixAuthenticationException e) {
									errorMsg = Messages.getString("ConsoleExplorerView.AUTHENTICATION_ERROR_CONS"); //$NON-NLS-1$
									Log.errorLogMessage(errorMsg, IStatus.ERROR, getClass().getName(), UiPlugin.getDefault().getBundle().getSymbolicName());
									subError = Messages.getString("ConsoleExplorerView.BRINONIX_AUTHENTICATION_SUB_ERROR_DLG") + e.getMessage(); //$NON-NLS-1$
									ErrorDialog.openError(UiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages
											.getString("ConsoleExplorerView.BRINONIX_AUTHENTICATION_ERROR_DLG"), subError, Log.getMultiStatus( //$NON-NLS-1$
											UiPlugin.getDefault().getBundle(), e, IStatus.ERROR));
									((IConsole) consoleList[i]).setAuthEnabled(false);
								} catch (final BrinoNixException e) {
									errorMsg = Messages.getString("ConsoleExplorerView.BRINONIX_COMMUNICATION_ERROR_CONS"); //$NON-NLS-1$
									Log.errorLogMessage(errorMsg, IStatus.ERROR, getClass().getName(), UiPlugin.getDefault().getBundle().getSymbolicName());
									subError = Messages.getString("ConsoleExplorerView.GENERIC_ERROR_SUB_DLG") + e.getMessage(); //$NON-NLS-1$
									ErrorDialog.openError(UiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages
											.getString("ConsoleExplorerView.GENERIC_ERROR_DLG"), subError, Log.getMultiStatus( //$NON-NLS-1$
											UiPlugin.getDefault().getBundle(), e, IStatus.ERROR));
									((IConsole) consoleList[i]).setAuthEnabled(false);
								}
							}
						}

						// Refreshes once, after all consoles are processed.
						ConsoleExplorerView.this.viewer.refresh();
						return Status.OK_STATUS;
					};
				};
				job.setSystem(true);
				job.schedule();
			}
		};

		this.executeBuild = new Action(Messages.getString("ConsoleExplorerView.EXECUTE_BUILD_ACTION_LABEL")) { //$NON-NLS-1$
			@Override
			public void run() {
				Log.trace("ConsoleExplorerView : execute action called", getClass().getName()); //$NON-NLS-1$
				final ISelection selection = ConsoleExplorerView.this.viewer.getSelection();
				// the last selected item decides whether the action is enabled, so it is the one built
				final Object[] items = ((IStructuredSelection) selection).toArray();
				// An empty selection gives null, which takes the else branch and logs an error.
				final Object obj = items.length == 0 ? null : items[items.length - 1];

				String errorMsg = ""; //$NON-NLS-1$
				if (obj instanceof IProjectNode) {
					final WorkbenchJob job = new WorkbenchJob(Messages.getString("ConsoleExplorerView.WORKBENCH_JOB_BUILD_PROCESSING_MESG")) { //$NON-NLS-1$
						@Override
						public IStatus runInUIThread(final IProgressMonitor monitor) {
							// Looks up the project's environment group on its parent console; only
							// a non-empty group opens JobRunDialog.
							final int projectID = ((IProjectNode) obj).getProjectID();
							EnvironmentGroup env = ((IProjectNode) obj).getParent().getEnvironmentGroup(projectID);
							if (env != null && env.getList().size() > 0) {
								final JobRunDialog envDialog = new JobRunDialog(UiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), env);
								// A return code other than 0, which is not OK, cancels without
								// starting a build; otherwise the dialog's environment replaces
								// env.
								if (envDialog.open() != 0) {
									return Status.CANCEL_STATUS;
								}
								env = envDialog.environment;
							}
							try {
								Log.trace("++++++ FIRE!!! ++++++", getClass().getName()); //$NON-NLS-1$
								// execBuild returns a build id, which is then used to find and
								// store the active build record for this project.
								final int id = ((IProjectNode) obj).getParent().execBuild(projectID, env);
								CorePlugin.getConsoleList().setActiveProjectNode((IProjectNode) obj);
								CorePlugin.getConsoleList().setBuildExecuted(projectID);
								// Called before getBuildRecordById; its return value is not used.
								CorePlugin.getConsoleList().getActiveProjectNode().getBuildIdRecords();
								CorePlugin.getConsoleList().setActiveBuildRecord(CorePlugin.getConsoleList().getActiveProjectNode().getBuildRecordById(id));
								// Setting the same selection again fires the selection listener,
								// which reapplies the active project and console.
								ConsoleExplorerView.this.viewer.setSelection(ConsoleExplorerView.this.viewer.getSelection());
							} catch (final java.lang.NullPointerException npe) {
								Log.errorLogMessage(Messages.getString("ConsoleExplorerView.NO_BUILDID_AFTER_EXEC_ERROR_CONS"), //$NON-NLS-1$
										IStatus.ERROR, getClass().getName(), UiPlugin.getDefault().getBundle().getSymbolicName());
							}
							return Status.OK_STATUS;
						}
					};
					// A user job reports progress to the user, unlike the system jobs used for
					// authentication.
					job.setUser(true);
					job.schedule();
				}

				else {
					// A selection whose last item is not a project node is only logged; no dialog
					// is shown.
					errorMsg = Messages.getString("ConsoleExplorerView.NON_PROJECT_EXECUTE_CONS"); //$NON-NLS-1$
					Log.errorLogMessage(errorMsg, IStatus.ERROR, getClass().getName(), UiPlugin.getDefault().getBundle().getSymbolicName());
				}
			}
		};

		this.propertiesAction = new Action(Messages.getString("ConsoleExplorerView.PROPERTIES_ACTION_LABEL")) { //$NON-NLS-1$
			@Override
			public void run() {
				Log.trace("ConsoleExplorerView : executing console properties", getClass().getName()); //$NON-NLS-1$
				String errorMsg;
				String subError;
				final IStructuredSelection selection = (IStructuredSelection) ConsoleExplorerView.this.viewer.getSelection();
				final Object obj = selection.getFirstElement();

				if (obj instanceof IConsole) {
					Log.trace("ConsoleExplorerView : creating properties page", getClass().getName()); //$NON-NLS-1$
					// Passes the current selection to the dialog action first so it opens for this
					// console, including the one addConsoleAction has just selected.
					ConsoleExplorerView.this.propertiesDialogAction.selectionChanged(selection);
					ConsoleExplorerView.this.propertiesDialogAction.run();
					// Runs after the properties dialog returns and forces reauthentication whether
					// or not anything was changed.
					try {
						Log.trace("ConsoleExplorerView : forcing reauthentication with console after properties change", getClass().getName()); //$NON-NLS-1$
						((IConsole) obj).invalidateAuthenticationTokens();
						((IConsole) obj).setAuthEnabled(true);
						((IConsole) obj).authenticate();
						((IConsole) obj).update();

					} catch (final BrinoNixAuthenticationException e) {
						// This authentication message omits the exception text, unlike the
						// communication message below.
						errorMsg = Messages.getString("ConsoleExplorerView.CHANGE_PROPS_AUTH_ERROR_CONS"); //$NON-NLS-1$
						Log.errorLogMessage(errorMsg, IStatus.ERROR, getClass().getName(), UiPlugin.getDefault().getBundle().getSymbolicName());
						subError = Messages.getString("ConsoleExplorerView.BRINONIX_AUTHENTICATION_CHECK_PROPS_ERROR_SUB_DLG"); //$NON-NLS-1$
						ErrorDialog.openError(UiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages
								.getString("ConsoleExplorerView.BRINONIX_AUTHENTICATION_ERROR_DLG"), subError, Log.getMultiStatus( //$NON-NLS-1$
								UiPlugin.getDefault().getBundle(), e, IStatus.ERROR));
						((IConsole) obj).setAuthEnabled(false);
					} catch (final BrinoNixException e) {
						errorMsg = Messages.getString("ConsoleExplorerView.BRINONIX_COMMUNICATION_ERROR_CONS"); //$NON-NLS-1$
						Log.errorLogMessage(errorMsg, IStatus.ERROR, getClass().getName(), UiPlugin.getDefault().getBundle().getSymbolicName());
						subError = Messages.getString("ConsoleExplorerView.GENERIC_ERROR_SUB_DLG") + e.getMessage(); //$NON-NLS-1$
						ErrorDialog.openError(UiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages
								.getString("ConsoleExplorerView.GENERIC_ERROR_DLG"), subError, Log.getMultiStatus( //$NON-NLS-1$
								UiPlugin.getDefault().getBundle(), e, IStatus.ERROR));
						((IConsole) obj).setAuthEnabled(false);
					}
					// Refreshes so the icon reflects the result of the reauthentication.
					ConsoleExplorerView.this.viewer.refresh();
				} else {
					// A non-console selection is logged as a warning only.
					Log.errorLogMessage(Messages.getString("ConsoleExplorerView.NON_PROJECT_PROPERTIES_ACTION_ERROR_CONS"), //$NON-NLS-1$
							IStatus.WARNING, getClass().getName(), UiPlugin.getDefault().getBundle().getSymbolicName());
				}
			}
		};

		Log.trace("ConsoleExplorerView : Creating Actions", getClass().getName()); //$NON-NLS-1$
		// Creates an empty console entry, makes it active and selects it, then opens its
		// properties so the user can fill it in.
		this.addConsoleAction = new Action(Messages.getString("ConsoleExplorerView.NEW_CONSOLE_ACTION_LABEL")) { //$NON-NLS-1$
			@Override
			public void run() {
				Log.trace("Creating new Console entry.", getClass().getName()); //$NON-NLS-1$
				final IConsole console = CorePlugin.getConsoleList().createEmptyConsoleEntry();
				Log.trace("ConsoleExplorerView : New Console is named " + console.getName(), getClass().getName()); //$NON-NLS-1$
				CorePlugin.getConsoleList().setActiveConsole(console);
				final StructuredSelection sel = new StructuredSelection(console);
				Log.trace("Setting Selection to newly created project and calling properties", getClass().getName()); //$NON-NLS-1$
				// Refreshes before setSelection so the new console is already in the tree when it
				// is selected.
				ConsoleExplorerView.this.viewer.refresh();

				// Setting the selection also fires the selection listener, which schedules a
				// reauthentication job for the new console.
				ConsoleExplorerView.this.viewer.setSelection(sel);
				ConsoleExplorerView.this.viewer.refresh();
				ConsoleExplorerView.this.propertiesAction.run();

			}
		};
		this.addConsoleAction.setId("com.brinonix.buildmodel.ui.ConsoleExplorerView.NewConsoleAction"); //$NON-NLS-1$
	}

	/**
	 * Because removeAllWhenShown is true, fillContextMenu rebuilds the menu each time it opens;
	 * registering it with the site lets contributions from elsewhere be merged in.
	 */
	public void createContextMenu() {
		Log.trace("ConsoleExplorerView : Creating Context Menu", getClass().getName()); //$NON-NLS-1$
		final MenuManager menuMgr = new MenuManager();
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(final IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		final Menu menu = menuMgr.createContextMenu(this.viewer.getControl());
		this.viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, this.viewer);
	}

	private void fillContextMenu(final IMenuManager manager) {
		Log.trace("ConsoleExplorerView : populating context menu", getClass().getName()); //$NON-NLS-1$
		manager.add(this.addConsoleAction);
		// The MB_ADDITIONS marker is where contributions registered through registerContextMenu
		// are inserted.
		manager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		manager.add(this.deleteConsoleAction);
		manager.add(this.refreshAction);
		manager.add(new Separator());
		manager.add(this.executeBuild);
		manager.add(this.propertiesAction);

	}

	/**
	 * Labels each tree element with its name and an icon that shows its type and connection state.
	 */
	static class ViewLabelProvider extends LabelProvider implements ILabelProvider {

		final ConsoleExplorerView view;

		ViewLabelProvider(final ConsoleExplorerView view) {
			this.view = view;
		}

		@Override
		public String getText(final Object obj) {
			String returnString = null;

			if (obj instanceof IProjectNode) {
				returnString = ((IProjectNode) obj).getName();
			} else if (obj instanceof IConsole) {
				returnString = ((IConsole) obj).getName();
			}

			// Types other than project nodes and consoles get null text.
			return returnString;
		}

		@Override
		public Image getImage(final Object obj) {
			// A console gets the connected icon only when it is both connected and not disabled.
			// UiPlugin keeps one Image a path.
			if (obj instanceof IConsole) {
				if (((IConsole) obj).isConnected() && !((IConsole) obj).isDisabled()) {
					return UiPlugin.getDefault().getImage("icons/server_connected.gif"); //$NON-NLS-1$
				} else {
					return UiPlugin.getDefault().getImage("icons/server_disconnected.gif"); //$NON-NLS-1$
				}
			} else if (obj instanceof IProjectNode) {
				return UiPlugin.getDefault().getImage("icons/project.gif"); //$NON-NLS-1$
			}

			// Other types get no image.
			return null;
		}
	}
}
