/*
 * Creates the display, runs the workbench with the custom advisor until it closes, and turns the
 * workbench return code into the application exit code.
 */
package com.brinonix.buildmodel.ui;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Application entry point that runs the workbench with a customized advisor
 */
public class BrinoNixApplication implements IApplication {

    public Object start(IApplicationContext context) throws Exception {
        Display display = PlatformUI.createDisplay();
        try {
            int returnCode = PlatformUI.createAndRunWorkbench(display,
                    new ApplicationWorkbenchAdvisor());
            // Only a restart request maps to EXIT_RESTART; every other return code ends with
            // EXIT_OK.
            if (returnCode == PlatformUI.RETURN_RESTART) {
                return IApplication.EXIT_RESTART;
            }
            return IApplication.EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    public void stop() {
    }
}
