package com.brinonix.buildmodel.ui.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Creates the initial layout of views you see in the Console Explorer
 * perspective. When the plugin first starts, this object initializes the 
 * perspective with the ConsoleExplorer, BuildId changer, and the log panel. 
 * The remaining views are in the folders that you see, but should remain 
 * hidden until the user explicitly opens them.
 * <p>
 */
public class BrinoNixPerspective implements IPerspectiveFactory {

	/**
	 * Fixes the layout of the three views in the Console Explorer perspective.
	 * This is ui-code, so we trust ui constant values. Reference is 
	 * Eclipse API Doc.
	 */
	public void createInitialLayout(IPageLayout iLayout) {

		String editorArea = iLayout.getEditorArea();
		// The hidden editor area still serves as the reference part that every folder below is
		// split from.
		iLayout.setEditorAreaVisible(false);

		// Each folder takes a share of the space the editor area holds at the time of the call, so
		// reordering these calls changes the final layout.
		IFolderLayout bottomFolder =
			iLayout.createFolder("bottom", IPageLayout.BOTTOM, 0.5f,
									editorArea);
		// View ids must match the ids of registered views, or the folder shows no view.
		bottomFolder.addView("BrinoNixLogView.view");
		
		IFolderLayout rightFolder =
			iLayout.createFolder("right", IPageLayout.RIGHT, 0.5f,
									editorArea);
		rightFolder.addView("BrinoNixBuildIdView.view");
		
		IFolderLayout leftFolder = iLayout.createFolder("left", IPageLayout.LEFT,
				0.5f, editorArea);
		leftFolder.addView("BrinoNixConsoleExplorer.view");

	}

}
