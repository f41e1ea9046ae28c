/*
 * Supplies the text, icon and colours for each row of a build table, where every row is an
 * IBuildRecord shown in four columns: build tag, status, result and owner. Status and result cells
 * get both a localized label from Messages and an icon fetched through createImage from the
 * UiPlugin image registry, while tag and owner cells show plain text. Result codes are matched on
 * their first character only, and status codes on full string equality. No colours are supplied,
 * so the viewer's defaults apply.
 */
package com.brinonix.buildmodel.ui.viewer;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IBuildResultStates;
import com.brinonix.buildmodel.core.IBuildStatus;
import com.brinonix.buildmodel.core.internal.Messages;
import com.brinonix.buildmodel.ui.UiPlugin;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * A label provider for the BuildIdView
 *
 */
public class BuildIdViewLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider {

	/**
	 * Maps the record's status string to an icon by equality with the IBuildStatus constants; a
	 * null or unrecognized status returns null, which leaves the cell without an image. The cast
	 * relies on the caller having checked the element type, as getColumnImage does.
	 */
	public Image getStatusImage(Object element) {
		String status = ((IBuildRecord)element).getStatus();
		
		if(IBuildStatus.COMPLETE_STATE.equals(status)) {
			return createImage("icons/status_completed.gif");
		} 
		else if(IBuildStatus.WAIT_STATE.equals(status)){
			return createImage("icons/status_wait.gif");
		} 
		else if(IBuildStatus.RUNNING_STATE.equals(status)) {
			return createImage("icons/status_running.gif");
		} 
		else if(IBuildStatus.ARCHIVED_STATE.equals(status)) {
			return createImage("icons/status_archived.gif");
		}
		else if(IBuildStatus.LOCKED_STATE.equals(status)) {
			return createImage("icons/locked.gif");
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		// Only column 1 (status) and column 2 (result) carry icons; columns 0 and 3, and any
		// element that is not an IBuildRecord, get null.
		if(element instanceof IBuildRecord) {
			if (columnIndex == 1) 
				return getStatusImage(element);
	
			else if (columnIndex == 2) 
				return getResultImage(((IBuildRecord)element).getResult());
		}
		return null;
	}

	/**
	 * Return an Image based on the build result
	 * @param result The build result code
	 * @return Image Image to display based on the code.
	 */
	private Image getResultImage(String result) {
		Image image = null;
		// Null and empty results are screened out first so charAt(0) has a character to read; only
		// that first character is compared, so a result whose first character equals FAIL_RESULT
		// gets the fail icon whatever follows it.
		if (result != null && result.length() != 0) {
			try {
				if (IBuildResultStates.PASS_RESULT == result.charAt(0)) {
					image = createImage("icons/status_pass.gif");
				} else if (IBuildResultStates.FAIL_RESULT == result.charAt(0)) {
					image = createImage("icons/status_fail.gif");
				} else if (IBuildResultStates.STOP_RESULT == result.charAt(0)) {
					image = createImage("icons/stop.gif");
				} else if (IBuildResultStates.QUEUED_RESULT == result.charAt(0)) {
					image = createImage("icons/status_queued.gif");
				} else if (IBuildResultStates.RUNNING_RESULT == result.charAt(0)) {
					image = createImage("icons/status_running.gif");
				} else if (IBuildResultStates.FILTER_WARN_RESULT == result.charAt(0)) {
					image = createImage("icons/status_warn.gif");
				} else if (IBuildResultStates.WARN_RESULT == result.charAt(0)) {
					image = createImage("icons/status_warn.gif");
				} else if (IBuildResultStates.SKIP_RESULT == result.charAt(0)) {
					image = createImage("icons/status_skipped.gif");
				}
			} catch (NullPointerException e) {}
		}
		return image;
	}
			
	public String getColumnText(Object element, int columnIndex) {
		
		// All four fields are read up front whatever the column, so every element passed here is
		// expected to be an IBuildRecord.
		String user = ((IBuildRecord)element).getOwner();
		String buildTag = ((IBuildRecord)element).getBuildTag();
		String status = ((IBuildRecord)element).getStatus();
		String result = ((IBuildRecord)element).getResult();
		

		switch (columnIndex) {
			case 0 : return (buildTag != null) ? buildTag : "";
			case 1 :
					String statusText = "";
					
					// Each status comparison is a separate if rather than an else-if chain, so if
					// several constants matched, the last one would win; a null or unknown status
					// leaves the cell as an empty string.
					if(status != null) {
						if(status.equals(IBuildStatus.ARCHIVED_STATE))
							statusText = Messages.getString("BuildIdViewLabelProvider.ARCHIVED_STATUS_TEXT");
						if(status.equals(IBuildStatus.COMPLETE_STATE))
							statusText = Messages.getString("BuildIdViewLabelProvider.COMPLETE_STATUS_TEXT");
						if(status.equals(IBuildStatus.RUNNING_STATE))
							statusText = Messages.getString("BuildIdViewLabelProvider.RUNNING_STATUS_TEXT");
						if(status.equals(IBuildStatus.WAIT_STATE))
							statusText = Messages.getString("BuildIdViewLabelProvider.WAITING_STATUS_TEXT");
						if(status.equals(IBuildStatus.LOCKED_STATE))
							statusText = Messages.getString("BuildIdViewLabelProvider.LOCKED_STATUS_TEXT");

					}
						
					return statusText;
					
			case 2 : 
					String resultText = "";

					// As in getResultImage, only the first character of the result decides the
					// label; null, empty or unmatched results give an empty string rather than a
					// fallback message.
					if((result != null) && (result.length() > 0))
					{
						try{
							if (IBuildResultStates.PASS_RESULT == result.charAt(0)) {
								resultText = Messages.getString("BuildIdViewLabelProvider.PASS_RESULTS_TEXT");
							} 
							if (IBuildResultStates.FAIL_RESULT == result.charAt(0)) {
								resultText = Messages.getString("BuildIdViewLabelProvider.FAIL_RESULTS_TEXT");
							} 
							if (IBuildResultStates.STOP_RESULT == result.charAt(0)) {
								resultText = Messages.getString("BuildIdViewLabelProvider.STOPPED_RESULTS_TEXT");
							} 
							if (IBuildResultStates.QUEUED_RESULT == result.charAt(0)) {
								resultText = Messages.getString("BuildIdViewLabelProvider.QUEUED_RESULTS_TEXT");
							} 
							if (IBuildResultStates.RUNNING_RESULT == result.charAt(0)) {
								resultText = Messages.getString("BuildIdViewLabelProvider.RUNNING_RESULTS_TEXT");
							} 
							if (IBuildResultStates.FILTER_WARN_RESULT == result.charAt(0)) {
								resultText = Messages.getString("BuildIdViewLabelProvider.WARN_RESULTS_TEXT");
							}
							if (IBuildResultStates.WARN_RESULT == result.charAt(0)) {
								resultText = Messages.getString("BuildIdViewLabelProvider.WARN_RESULTS_TEXT");
							}
							if (IBuildResultStates.SKIP_RESULT == result.charAt(0)) { 
								resultText = Messages.getString("BuildIdViewLabelProvider.SKIP_RESULTS_TEXT");
							}
						} catch (NullPointerException e){}
					}
					return resultText;
			case 3 : return (user != null) ? user : ""; 
		}
		// Column indexes outside 0 to 3 fall back to LabelProvider.getText, which gives the
		// element's toString, or an empty string for null.
		return getText(element);					
	}		

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IColorProvider#getForeground(java.lang.Object)
	 */
	public Color getForeground(Object element) {
		// Both branches yield null, so no element gets a custom foreground colour.
		return element instanceof IBuildRecord ? null : null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object)
	 */
	public Color getBackground(Object element) {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	public void dispose() {
	}

	/**
	 * Convenience method to create an image at the given path
	 * @param path The image path.
	 * @return Image
	 */
	private Image createImage(String path) {
		// The path is resolved inside the UiPlugin bundle, whose registry keeps one Image a path.
		return UiPlugin.getDefault().getImage(path);
	}

}
