/*
 * Workbench view that shows a project node through BuildIdViewContentProvider in a four-column
 * table, with five toggle filters and header-click sorting. Its input is the active project node
 * at creation. After that, any project node selected in another part replaces it. Picking a
 * project node in the table makes that node the active one and its parent the active console. The
 * filter toggles are the actions of this package: they write the filter fields here and add them
 * to viewer. saveState writes their checked states to the memento, and initToolState brings them
 * back on the first paint.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.internal.Messages;
import com.brinonix.buildmodel.ui.UiPlugin;
import com.brinonix.buildmodel.ui.sorters.BuildRecordIdSorter;
import com.brinonix.buildmodel.ui.viewer.BuildIdViewContentProvider;
import com.brinonix.buildmodel.ui.viewer.BuildIdViewLabelProvider;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class BuildIdView extends ViewPart implements ISelectionListener {
    public static final String ID = "BrinoNixBuildIdView.view"; //$NON-NLS-1$
    
    private Action filterWaitAction;
    /**
     * Each filter field starts null. Its action's run creates it once and keeps it, so
     * removeFilter gets the same instance that addFilter was given.
     */
    ViewerFilter filterWait;
    private Action filterRunningAction;
    ViewerFilter filterRunning;
    private Action filterCompletedAction;
    ViewerFilter filterCompleted;
    private Action filterArchivedAction;
    ViewerFilter filterArchived;
    private Action filterLockedAction;
    ViewerFilter filterLocked;

    /**
     * Null until createPartControl. The filter actions and sort listeners reach it directly
     * through this package-private field.
     */
    TableViewer viewer = null;
    /**
     * The memento passed to init, or null when there is no saved state. Only initToolState reads
     * it.
     */
    private IMemento memento = null;
    /**
     * Set after the first paint so that initToolState does its work only once, even though the
     * paint listener stays attached.
     */
    private boolean mementoApplied = false;
    
    public BuildIdView() {
        super();
    }

	public void createPartControl(Composite parent) {
	    viewer = createTableViewer(parent);
		viewer.setContentProvider(new BuildIdViewContentProvider());
		viewer.setLabelProvider(new BuildIdViewLabelProvider());
		// selectionChanged replaces this initial input later.
		viewer.setInput(CorePlugin.getConsoleList().getActiveProjectNode());
		// Sorts by id with true, the flag IdColumnSortListener also starts from, so the first
		// click on that header flips the order.
		viewer.setSorter(new BuildRecordIdSorter(true));
        PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "com.brinonix.buildmodel.help.BuildInfoContextId"); //$NON-NLS-1$
	    // The page listener brings selections from other parts to selectionChanged. Making viewer
	    // the site's selection provider lets page listeners such as BuildLogView see rows picked
	    // here.
	    getViewSite().getPage().addSelectionListener(this);
		getViewSite().setSelectionProvider(viewer);
		
		// The actions must exist before they are added to the toolbar below, or the toolbar would
		// be handed null.
		createViewActions();
		// Toolbar order: wait, running, completed, archived, locked, then the named additions
		// group, then a plain separator.
		getViewSite().getActionBars().getToolBarManager().add(filterWaitAction);
		getViewSite().getActionBars().getToolBarManager().add(filterRunningAction);
		getViewSite().getActionBars().getToolBarManager().add(filterCompletedAction);
		getViewSite().getActionBars().getToolBarManager().add(filterArchivedAction);
        getViewSite().getActionBars().getToolBarManager().add(filterLockedAction);
        getViewSite().getActionBars().getToolBarManager().add(new Separator("additions")); //$NON-NLS-1$
        getViewSite().getActionBars().getToolBarManager().add(new Separator());
		
        // apply the saved filter state once the table is first painted
        viewer.getControl().addPaintListener(new PaintListener() {
            // Runs on every paint, but only the first one does anything because initToolState
            // checks mementoApplied. By then createViewActions has run, so each action's run can
            // reach viewer.
            public void paintControl(PaintEvent e) {
                initToolState();
                mementoApplied = true;
            }
        });
        
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
    		public void selectionChanged(SelectionChangedEvent event) {
    			ISelection selection = event.getSelection();
    			// TableViewer selections are structured. An empty selection gives a null first
    			// element, which fails the instanceof test and changes nothing.
    			if (((IStructuredSelection) selection).getFirstElement() instanceof IProjectNode) {
    				IStructuredSelection sel = (IStructuredSelection) selection;
    				IProjectNode node = (IProjectNode) sel.getFirstElement();
    				// Sets the picked node as active first, then its parent as the active console.
    				CorePlugin.getConsoleList().setActiveProjectNode(node);
    				CorePlugin.getConsoleList().setActiveConsole(node.getParent());
    			}
    		}
    	});
	}
	
	/**
	 * Restores each toggle by calling setChecked and then run, because setChecked alone does not
	 * add the filter.
	 */
	private void initToolState() {
	    if (!mementoApplied && memento != null) {
			try {
				// Worked case: a memento with filterRunning 1, filterArchive 0 and no filterLock
				// key checks the running filter, leaves archived off and checks locked.
				Integer filterRunning = memento.getInteger("filterRunning"); //$NON-NLS-1$
				Integer filterWaiting = memento.getInteger("filterWaiting"); //$NON-NLS-1$
				Integer filterComplete = memento.getInteger("filterComplete"); //$NON-NLS-1$
				Integer filterArchive = memento.getInteger("filterArchive"); //$NON-NLS-1$
				Integer filterLock = memento.getInteger("filterLock"); //$NON-NLS-1$
				if (filterRunning != null && filterRunning.intValue() > 0) {
					filterRunningAction.setChecked(true);
					filterRunningAction.run();
				}
				if (filterWaiting != null && filterWaiting.intValue() > 0) {
					filterWaitAction.setChecked(true);
					filterWaitAction.run();
				}
				if (filterComplete != null && filterComplete.intValue() > 0) {
					filterCompletedAction.setChecked(true);
					filterCompletedAction.run();
				}  
				// Unlike the three keys above, a missing archive or lock key turns its filter on.
				// Only an explicit value of 0 or less leaves it off.
				if (filterArchive == null || filterArchive.intValue() > 0) {
					filterArchivedAction.setChecked(true);
					filterArchivedAction.run();
				}
				if (filterLock == null || filterLock.intValue() > 0) {
					filterLockedAction.setChecked(true);
					filterLockedAction.run();
				}
				// Re-sets the input so the table is rebuilt from the active node. When there is
				// none, the current input stays.
				if (CorePlugin.getConsoleList().getActiveProjectNode() != null) {
    				viewer.setInput(CorePlugin.getConsoleList().getActiveProjectNode());
                }
			}
			catch (NullPointerException e) {
				// ignore invalid memento
			}
		}
	    else if (!mementoApplied) {
            // With no saved state, the archived and locked filters start on and the other three
            // start off.
            filterArchivedAction.setChecked(true);
            filterArchivedAction.run();
            filterLockedAction.setChecked(true);
            filterLockedAction.run();
        }
	}
	
	/**
	 * Runs before createPartControl. The memento is only stored here and applied later, on the
	 * first paint.
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		this.memento = memento;
	}
	
	/**
	 * Writes 1 for each checked toggle and 0 otherwise, under the keys initToolState reads. The
	 * explicit 0 keeps archived and locked off next time, where a missing key would turn them on.
	 */
	public void saveState(IMemento memento) {
		if (filterRunningAction.isChecked()) {
			memento.putInteger("filterRunning", 1); //$NON-NLS-1$
		} else {
			memento.putInteger("filterRunning", 0); //$NON-NLS-1$
		}
		if (filterWaitAction.isChecked()) {
			memento.putInteger("filterWaiting", 1); //$NON-NLS-1$
		} else {
			memento.putInteger("filterWaiting", 0); //$NON-NLS-1$
		}
		if (filterCompletedAction.isChecked()) {
			memento.putInteger("filterComplete", 1); //$NON-NLS-1$
		} else {
			memento.putInteger("filterComplete", 0); //$NON-NLS-1$
		}
		if (filterArchivedAction.isChecked()) {
		    memento.putInteger("filterArchive", 1); //$NON-NLS-1$
		} else {
		    memento.putInteger("filterArchive", 0); //$NON-NLS-1$
		}
		if (filterLockedAction.isChecked()) {
            memento.putInteger("filterLock", 1); //$NON-NLS-1$
        } else {
            memento.putInteger("filterLock", 0); //$NON-NLS-1$
        }
	}

    /**
     * Builds the raw SWT table first, because column widths and header listeners are set on the
     * widgets before the TableViewer wraps it.
     */
    private TableViewer createTableViewer(Composite container) {
	    Table table = new Table(container, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
                                                    | SWT.FULL_SELECTION);
		TableLayout layout = new TableLayout();
        table.setLayout(layout);
        table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// Indexes 0 to 3 follow the order in which the columns are created below.
		final String TableHeadings[] = 
		{ 
				Messages.getString("BuildIdView.TABLE_HEADING_TAG"),  //$NON-NLS-1$
				Messages.getString("BuildIdView.TABLE_HEADING_STATE"),  //$NON-NLS-1$
				Messages.getString("BuildIdView.TABLE_HEADING_RESULT"),  //$NON-NLS-1$
                Messages.getString("BuildIdView.TABLE_HEADING_OWNER") //$NON-NLS-1$
		};

		// Column data is matched to columns by index, so each addColumnData call comes just before
		// its TableColumn. The weights 35, 15, 15 and 35 add up to 100. On a 400-pixel table the
		// tag and owner columns get about 140 pixels each, and state and result about 60. The tag
		// column is also given at least 30.
		layout.addColumnData(new ColumnWeightData(35, 30, true));
		TableColumn tagColumn = new TableColumn(table, SWT.NONE);
		tagColumn.setText(TableHeadings[0]);
		tagColumn.setAlignment(SWT.LEFT);
		tagColumn.setResizable(true);
		// Each column has its own sort listener, and each listener keeps its own direction flag.
		tagColumn.addSelectionListener(new IdColumnSortListener(this));
		
		layout.addColumnData(new ColumnWeightData(15, true));
		TableColumn stateColumn = new TableColumn(table, SWT.NONE);
		stateColumn.setText(TableHeadings[1]);
		stateColumn.setAlignment(SWT.CENTER);
		stateColumn.setResizable(true);
		stateColumn.addSelectionListener(new StateColumnSortListener(this));
		
		layout.addColumnData(new ColumnWeightData(15, true));
		TableColumn resultColumn = new TableColumn(table, SWT.NONE);
		resultColumn.setText(TableHeadings[2]);
		resultColumn.setAlignment(SWT.CENTER);
		resultColumn.setResizable(true);
		resultColumn.addSelectionListener(new ResultColumnSortListener(this));
		
        layout.addColumnData(new ColumnWeightData(35, true));
		TableColumn ownerColumn = new TableColumn(table, SWT.NONE);
		ownerColumn.setText(TableHeadings[3]);
        ownerColumn.setAlignment(SWT.LEFT);
        ownerColumn.setResizable(true);
        ownerColumn.addSelectionListener(new OwnerColumnSortListener(this));
        
		return new TableViewer(table);
	}

	public void setFocus() {
        viewer.getControl().setFocus();
	}

	/**
	 * Removes the page listener added in createPartControl, so the page stops calling a disposed
	 * view.
	 */
	public void dispose() {
		getViewSite().getPage().removeSelectionListener(this);
		super.dispose();
	}

	/**
	 * Ignores its own selections, which the viewer's listener already handles, and any selection
	 * that is not structured. Only a project node as the first element replaces the input.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection sel) {
	    if (part == this || !(sel instanceof IStructuredSelection)) {
			return;
		}
		Object obj = ((IStructuredSelection) sel).getFirstElement();
		if (obj instanceof IProjectNode) {
			IProjectNode node = (IProjectNode) obj;
			// viewer is null until createPartControl, and setInput needs a content provider.
			if (node != null && viewer != null && viewer.getContentProvider() != null) {
				viewer.setInput(node);
			}
		}
	}
	
	/**
	 * Creates the five check-box filter actions. In each one's run, the checked state decides
	 * whether its filter is added or removed. Icons are looked up by path through UiPlugin's find.
	 */
	public void createViewActions() {
	    filterWaitAction = new WaitFilterAction(this, Messages.getString("BuildIdView.HIDE_WAIT_STATUS_ACTION_LABEL"), IAction.AS_CHECK_BOX); //$NON-NLS-1$
	    filterWaitAction.setToolTipText(Messages.getString("BuildIdView.HIDE_WAIT_STATUS_TOOLTIP_LABEL")); //$NON-NLS-1$
	    ImageDescriptor descriptor = ImageDescriptor.createFromURL(UiPlugin.getDefault().find(new Path("icons/status_wait_hide.gif"))); //$NON-NLS-1$
	    filterWaitAction.setImageDescriptor(descriptor);

	    filterRunningAction = new RunningFilterAction(this, Messages.getString("BuildIdView.HIDE_RUNNING_STATUS_ACTION_LABEL"), IAction.AS_CHECK_BOX); //$NON-NLS-1$
	    filterRunningAction.setToolTipText(Messages.getString("BuildIdView.HIDE_RUNNING_STATUS_TOOLTIP_LABEL")); //$NON-NLS-1$
	    descriptor = ImageDescriptor.createFromURL(UiPlugin.getDefault().find(new Path("icons/status_running_hide.gif"))); //$NON-NLS-1$
	    filterRunningAction.setImageDescriptor(descriptor);

	    filterCompletedAction = new CompletedFilterAction(this, Messages.getString("BuildIdView.HIDE_COMPLETED_STATUS_ACTION_LABEL"), IAction.AS_CHECK_BOX); //$NON-NLS-1$
	    filterCompletedAction.setToolTipText(Messages.getString("BuildIdView.HIDE_COMPLETED_STATUS_TOOLTIP_LABEL")); //$NON-NLS-1$
	    descriptor = ImageDescriptor.createFromURL(UiPlugin.getDefault().find(new Path("icons/status_completed_hide.gif"))); //$NON-NLS-1$
	    filterCompletedAction.setImageDescriptor(descriptor);

	    filterArchivedAction = new ArchivedFilterAction(this, Messages.getString("BuildIdView.HIDE_ARCHIVED_STATUS_ACTION_LABEL"), IAction.AS_CHECK_BOX); //$NON-NLS-1$
	    filterArchivedAction.setToolTipText(Messages.getString("BuildIdView.HIDE_ARCHIVED_STATUS_TOOLTIP_LABEL")); //$NON-NLS-1$
	    descriptor = ImageDescriptor.createFromURL(UiPlugin.getDefault().find(new Path("icons/status_archived_hide.gif"))); //$NON-NLS-1$
	    filterArchivedAction.setImageDescriptor(descriptor);
	    
	    filterLockedAction = new LockedFilterAction(this, Messages.getString("BuildIdView.HIDE_LOCKED_STATUS_ACTION_LABEL"), IAction.AS_CHECK_BOX); //$NON-NLS-1$
        filterLockedAction.setToolTipText(Messages.getString("BuildIdView.HIDE_LOCKED_STATUS_TOOLTIP_LABEL")); //$NON-NLS-1$
        descriptor = ImageDescriptor.createFromURL(UiPlugin.getDefault().find(new Path("icons/status_locked_hide.gif"))); //$NON-NLS-1$
        filterLockedAction.setImageDescriptor(descriptor);
	}

}
