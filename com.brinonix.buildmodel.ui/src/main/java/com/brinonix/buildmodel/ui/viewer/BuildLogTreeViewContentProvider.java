/*
 * Builds the tree of build log output for one IBuildRecord: the record's step detail records form
 * the top level, and each expands into its detail type entries followed by its log info lines,
 * while detail types and log info objects expand into their own info strings. getElements stores
 * the console found two parents above the record in logConsole, and getChildren passes that
 * console to populateLogInfo, so getElements must run for the current input before any node is
 * expanded. Empty levels are shown as a single localized message string instead of no children.
 */
package com.brinonix.buildmodel.ui.viewer;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IStepDetailInfo;
import com.brinonix.buildmodel.core.IStepDetailRecord;
import com.brinonix.buildmodel.core.IStepDetailTypeInfo;
import com.brinonix.buildmodel.core.IStepLogInfo;
import com.brinonix.buildmodel.core.internal.Messages;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * This class is a content provider for a Build Log tree viewer.
 *
 */
public class BuildLogTreeViewContentProvider implements ITreeContentProvider {

	StructuredViewer viewer     = null;
	/**
	 * Console that owns the current input record; it is set only in getElements and read by
	 * getChildren when log info is loaded.
	 */
	IConsole logConsole         = null;

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof IStepDetailRecord) {
			// A step record loads its log through the console before the log is read, then lists
			// detail types first and info lines after; for example, two detail types and three
			// info lines give five children in that order.
			ArrayList<Object> outputList = new java.util.ArrayList<Object>();
			((IStepDetailRecord)parentElement).populateLogInfo(logConsole);
			String[] infoOutput = ((IStepDetailRecord)parentElement).getLogInfo().getInfo();
			Object[] detailTypes = ((IStepDetailRecord)parentElement).getDetails().getDetailTypes();
			for (int i = 0; i < detailTypes.length; i++) {
				outputList.add(detailTypes[i]);
			}
			
			for (int i = 0; i < infoOutput.length; i++) {
				outputList.add(infoOutput[i]);
			}
			
			// When both lists are empty, a single placeholder message becomes the only child, so
			// the expanded node is never blank.
			if(infoOutput.length == 0 && outputList.size() == 0) {
				return new String[]{Messages.getString("BuildLogTreeViewContentProvider.LOG_VIEW_INFO_NO_RESULTS_MESSAGE")};
			}
			else {
				return outputList.toArray();
			}
		}
		else if(parentElement instanceof IStepDetailTypeInfo) {
			if(parentElement == null){
				((IStepDetailTypeInfo)parentElement).getParent().getParent().populateLogInfo(logConsole);
			}
			String[] infoOutput = ((IStepDetailTypeInfo)parentElement).getInfo();
			if(infoOutput.length == 0) {
				return new String[]{Messages.getString("BuildLogTreeViewContentProvider.LOG_VIEW_DETAIL_NO_RESULTS_MESSAGE")};
			}
			else return infoOutput;
		}
		
		else if(parentElement instanceof IStepLogInfo) {
			if(parentElement == null){
				((IStepLogInfo)parentElement).getParent().populateLogInfo(logConsole);
			}
			String[] infoOutput = ((IStepLogInfo)parentElement).getInfo();
			if(infoOutput.length == 0) {
				return new String[]{Messages.getString("BuildLogTreeViewContentProvider.LOG_VIEW_NO_STEP_RESULTS_MESSAGE")};
			}
			else return infoOutput;
		}
		else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		if(element instanceof IStepDetailInfo){
			return ((IStepDetailInfo)element).getParent();
		}
		else if(element instanceof IStepDetailTypeInfo){
			return ((IStepDetailTypeInfo)element).getParent();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		// These four types report children without inspecting their content, so the expand arrow
		// appears before any log has been loaded; the load itself waits until getChildren runs.
		if(element instanceof IBuildRecord) {
			return true;
		}
		else if(element instanceof IStepDetailRecord) {
			return true;
		}
		else if(element instanceof IStepDetailInfo){
			return true;
		}
		else if(element instanceof IStepDetailTypeInfo){
			return true;
		}
		else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		if(inputElement instanceof IBuildRecord) {
			// Walks up two parents from the record to reach the console that getChildren later
			// uses to load log info.
			logConsole = ((IBuildRecord)inputElement).getParent().getParent();
			Object[] stepDetailRecords = ((IBuildRecord)inputElement).getStepDetailRecords();
			if(stepDetailRecords.length == 0) {
				return new String[]{Messages.getString("BuildLogTreeViewContentProvider.LOG_VIEW_NO_BUILD_STEPS_MESSAGE")};
			} else {
				return stepDetailRecords;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}
}
