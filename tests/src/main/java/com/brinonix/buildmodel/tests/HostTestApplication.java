package com.brinonix.buildmodel.tests;

import com.brinonix.buildmodel.ui.ApplicationWorkbenchAdvisor;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.ide.IDE;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the BrinoNix workbench with its own advisor, runs the tests in its UI thread once it is
 * up, closes it and prints "N passed, M failed".
 */
public class HostTestApplication implements IApplication {

	static final Class[] TESTS = {AppJobsTest.class, IdeJobsTest.class};

	public Object start(IApplicationContext context) throws Exception {
		final Display display = PlatformUI.createDisplay();
		final Result[] result = new Result[1];
		try {
			PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
				// the resource adapters and the workspace root as page input, as the IDE has them,
				// so the Project Explorer lists the projects
				public void initialize(IWorkbenchConfigurer configurer) {
					super.initialize(configurer);
					IDE.registerAdapters();
				}

				public IAdaptable getDefaultPageInput() {
					return ResourcesPlugin.getWorkspace().getRoot();
				}

				public void postStartup() {
					display.asyncExec(new Runnable() {
						public void run() {
							UiDriver.closeForgottenDialogs();
							JUnitCore junit = new JUnitCore();
							junit.addListener(new TextListener(System.out));
							result[0] = junit.run(TESTS);
							PlatformUI.getWorkbench().close();
						}
					});
				}
			});
		} finally {
			display.dispose();
		}
		int run = result[0] == null ? 0 : result[0].getRunCount();
		int failed = result[0] == null ? 1 : result[0].getFailureCount();
		System.out.println((run - failed) + " passed, " + failed + " failed");
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	public void stop() {
	}
}
