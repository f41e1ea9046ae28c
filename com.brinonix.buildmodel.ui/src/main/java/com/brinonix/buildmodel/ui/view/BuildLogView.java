/*
 * Workbench view that shows one build record as a tree through BuildLogTreeViewContentProvider,
 * starting from the active build record. It listens to page selections and replaces its input
 * whenever the first selected element is an IBuildRecord, such as a row chosen in another view.
 * The nested label provider gives step detail records an icon chosen from their result status
 * character. Text is left to LabelProvider.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IBuildResultStates;
import com.brinonix.buildmodel.core.IStepDetailRecord;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.UiPlugin;
import com.brinonix.buildmodel.ui.viewer.BuildLogTreeViewContentProvider;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class BuildLogView extends ViewPart implements ISelectionListener {
    public static final String ID = "BrinoNixLogView.view"; //$NON-NLS-1$
    
	TreeViewer viewer = null;

    public BuildLogView() {
        super();
    }

    public void createPartControl(Composite parent) {
        Log.trace("Initializing Build Log View", this.getClass().getName());  //$NON-NLS-1$
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new BuildLogTreeViewContentProvider());
		viewer.setLabelProvider(new LogViewLabelProvider());
		// selectionChanged replaces this initial input later.
		viewer.setInput(CorePlugin.getConsoleList().getActiveBuildRecord());
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "com.brinonix.buildmodel.help.LogContextId"); //$NON-NLS-1$

	    // dispose removes this listener again. Without that, the page would keep calling a
	    // disposed view.
	    getSite().getPage().addSelectionListener(this);       
    }

    public void setFocus() {
        viewer.getControl().setFocus();
    }

    public void dispose() {
        getSite().getPage().removeSelectionListener(this);
        super.dispose();
    }

	/**
	 * Selections of any other kind are ignored, as are empty selections and those whose first
	 * element is not an IBuildRecord.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection sel) {
		if (!(sel instanceof IStructuredSelection))
			return;
		Object obj = ((IStructuredSelection)sel).getFirstElement();
		if (obj instanceof IBuildRecord) {
		    // Puts back a content provider if none is set, since setInput needs one.
		    if (viewer.getContentProvider() == null) viewer.setContentProvider(new BuildLogTreeViewContentProvider());
		    viewer.setInput((IBuildRecord) obj);
		    viewer.refresh();			
		} 		
	}
	
    /**
     * Label provider for the log tree. Icons come from the result status of step detail records,
     * and text comes from LabelProvider's getText.
     */
    static class LogViewLabelProvider extends LabelProvider implements ILabelProvider {
        /**
         * Elements that are not step detail records get no icon.
         */
        public Image getImage(Object element) {
            
            if (element instanceof IStepDetailRecord) { 
                if (element == null) { 
                    return null; 
                } else { 
                    return getResultImage(((IStepDetailRecord) element).getResultsStatus());
                } 
            } else { 
                return null; 
            } 
        }
        
        /**
         * Delegates to getText, which returns an empty string for null and toString otherwise.
         */
        public String getColumnText(Object element) { 
            return getText(element);            
        } 
        
        /**
         * Maps a status character to an icon path. FILTER_WARN and WARN share step_pass_error.gif,
         * and NO_RESULT and any unknown character both get no_result.gif. For example, a status
         * equal to FAIL_RESULT yields step_failed.gif.
         */
        private Image getResultImage(char status) {
            if (IBuildResultStates.PASS_RESULT == status) { 
                return createImage("icons/step_pass.gif"); //$NON-NLS-1$
            } else if (IBuildResultStates.FAIL_RESULT == status) { 
                return createImage("icons/step_failed.gif"); //$NON-NLS-1$
            } else if (IBuildResultStates.STOP_RESULT == status) { 
                return createImage("icons/break.gif"); //$NON-NLS-1$
            } else if (IBuildResultStates.QUEUED_RESULT == status) { 
                return createImage("icons/status_queued.gif"); //$NON-NLS-1$
            } else if (IBuildResultStates.RUNNING_RESULT == status) { 
                return createImage("icons/status_running.gif"); //$NON-NLS-1$
            } else if (IBuildResultStates.FILTER_WARN_RESULT == status) { 
                return createImage("icons/step_pass_error.gif"); //$NON-NLS-1$
            } else if (IBuildResultStates.WARN_RESULT == status) { 
                return createImage("icons/step_pass_error.gif"); //$NON-NLS-1$
            } else if (IBuildResultStates.SKIP_RESULT == status) { 
                return createImage("icons/step_skipped.gif"); //$NON-NLS-1$
            } else if (IBuildResultStates.NO_RESULT == status) { 
                return createImage("icons/no_result.gif"); //$NON-NLS-1$
            } else { 
                return createImage("icons/no_result.gif"); //$NON-NLS-1$
            } 
        }
        
        /**
         * The path is relative to UiPlugin's install location. UiPlugin keeps one Image a path.
         */
        private Image createImage(String url) { 
            return UiPlugin.getDefault().getImage(url); 
        }
    }
}
