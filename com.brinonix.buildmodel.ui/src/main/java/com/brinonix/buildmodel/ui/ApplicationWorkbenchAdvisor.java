/*
 * Sets up the workbench window the application opens: the perspective it starts in, a 400 by 300
 * window with no cool bar or status line, a title read from the message bundle, and a menu bar
 * with one File menu. The workbench calls fillActionBars. It lets the base class fill first, then
 * adds the File menu only when the menu bar is among the requested parts.
 */
package com.brinonix.buildmodel.ui;

import com.brinonix.buildmodel.core.internal.Messages;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Workbench advisor used to customize the Build Forge application window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

    private static final String PERSPECTIVE_ID = "com.brinonix.buildmodel.ui.perspective"; //$NON-NLS-1$

    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }

    public void preWindowOpen(IWorkbenchWindowConfigurer configurer) {
        configurer.setInitialSize(new Point(400, 300));
        configurer.setShowCoolBar(false);
        configurer.setShowStatusLine(false);
        configurer.setTitle(Messages
                .getString("ApplicationWorkbenchAdvisor.WINDOW_TITLE_BRAND_LABEL")); //$NON-NLS-1$
    }

    public void fillActionBars(IWorkbenchWindow window,
            IActionBarConfigurer configurer, int flags) {
        super.fillActionBars(window, configurer, flags);
        // Flags is a bit mask, and the File menu is built only when the menu bar bit is set, so a
        // call for the cool bar or status line alone adds nothing here.
        if ((flags & ActionBarAdvisor.FILL_MENU_BAR) != 0) {
            fillMenuBar(window, configurer);
        }
    }

    private void fillMenuBar(IWorkbenchWindow window,
            IActionBarConfigurer configurer) {
        configurer.getMenuManager().add(createFileMenu(window));
    }

    private MenuManager createFileMenu(IWorkbenchWindow window) {
        MenuManager menu = new MenuManager("File", "file"); //$NON-NLS-1$ //$NON-NLS-2$
        menu.add(new GroupMarker("fileStart")); //$NON-NLS-1$
        // Other contributions can insert items at this named group, which sits before Quit.
        menu.add(new GroupMarker("additions")); //$NON-NLS-1$
        menu.add(ActionFactory.QUIT.create(window));
        menu.add(new GroupMarker("fileEnd")); //$NON-NLS-1$
        return menu;
    }
}
