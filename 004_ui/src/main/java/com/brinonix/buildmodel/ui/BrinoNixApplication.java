package com.brinonix.buildmodel.ui;

import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Application entry point that runs the workbench with a customized advisor
 */
public class BrinoNixApplication implements IPlatformRunnable {

    /**
     * A restart request from the workbench becomes a platform restart and any other code exits
     * normally. The display is disposed on every path, including exceptions.
     */
    public Object run(Object args) throws Exception {
        Display display = PlatformUI.createDisplay();
        try {
            int returnCode = PlatformUI.createAndRunWorkbench(display,
                    new ApplicationWorkbenchAdvisor());
            if (returnCode == PlatformUI.RETURN_RESTART) {
                return IPlatformRunnable.EXIT_RESTART;
            }
            return IPlatformRunnable.EXIT_OK;
        } finally {
            display.dispose();
        }
    }
}
