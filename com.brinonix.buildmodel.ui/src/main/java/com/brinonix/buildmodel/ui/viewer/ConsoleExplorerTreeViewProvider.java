package com.brinonix.buildmodel.ui.viewer;

import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IConsoleList;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides content for the Console Explorer Tree View. 
 *
 */
public class ConsoleExplorerTreeViewProvider implements ITreeContentProvider {
	
	/**
	 * Only read and written through isInitialized and setInitialized. Nothing else in this class
	 * changes it.
	 */
	private boolean initialized=false;
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {
		
		if(parentElement instanceof IConsole) {
			// A disabled console shows no projects.
			if(((IConsole)parentElement).isDisabled()) {
				return null;
			}
			else {
				return ((IConsole)parentElement).getProjects().toArray();
			}
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		// Always null, so the viewer cannot walk up from a project to its console.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		if(element instanceof IConsole)
		{
			// No children are offered when the console is disabled or has null or empty
			// authentication tokens. In that case update() is never called.
			if(((IConsole)element).isDisabled() || ((IConsole)element).getAuthenticationTokens() == null || "".equals(((IConsole)element).getAuthenticationTokens())) {
				return false;
			}
			else {
				((IConsole)element).update();
				// Each hasChildren call on a usable console runs update() before checking
				// projects. getChildren does not update, so it returns whatever projects the last
				// update left.
				return !((IConsole)element).getProjects().isEmpty();
			}
		}		
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		if(inputElement instanceof IConsoleList) {
			// The root elements are the consoles of an IConsoleList input. Any other input gives
			// null.
			return ((IConsoleList)inputElement).getConsoles();
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {

	}
	
	/**
	 * Is this content provider initialized.
	 * 
	 * @return boolean value of whether this provider is initialized.
	 */
	public boolean isInitialized(){
		return initialized;
	}
	
	/**
	 * This is used to set the initialized condition of this provider. Set to true if initialized.
	 * 
	 * @param initializedSetting The value to set the initialized variable to.
	 */
	public void setInitialized(boolean initializedSetting){
		this.initialized=initializedSetting;	
	}	

}
