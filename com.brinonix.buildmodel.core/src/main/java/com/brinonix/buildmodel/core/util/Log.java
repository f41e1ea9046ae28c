package com.brinonix.buildmodel.core.util;

import com.brinonix.buildmodel.core.CorePlugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class Log {
	boolean trace = false;

	public static final int ERROR = IStatus.ERROR;
	public static final int WARNING = IStatus.WARNING;
	public static final int INFO = IStatus.INFO;
	public static final int OK = IStatus.OK;
	private static final String anyClass = "*";

	/**
	 * This method prints a trace message
	 *
	 * @param traceMessage (String)
	 * @param qualifiedClassName (String)
	 */
	public static void trace(String traceMessage, String qualifiedClassName){
		//qualifiedname is the fully qualified classname that you would like
		//to print on the screen.  It is meant to enable you to trace one or
		//more specific classes
		String classToBeTraced = Platform.getDebugOption("com.brinonix.buildmodel.core/debug/filter");
		// Prints only when the debug filter option names this exact class or is "*". An unset
		// option (null) prints nothing.
		if (classToBeTraced != null && (classToBeTraced.equals(qualifiedClassName) || classToBeTraced.equals(anyClass))) {
			System.out.println(traceMessage);
		}
	}

	/**
	 * This method logs an error message to workspace
	 *
	 * @param message (String)
	 * @param severity (int)
	 * @param trace (String)
	 * @param pluginId (String)
	 */
	public static void errorLogMessage(String message, int severity, String trace, String pluginId) {

		//pluginId is the id of the plug-in that is in error.  if it is not brought in
		//the CorePlugin bundle's symbolic name is used
		if (pluginId == null)
			pluginId = CorePlugin.getDefault().getBundle().getSymbolicName();

		// The status code is always OK; only the severity tells entries apart.
		IStatus status = new Status(severity, pluginId, OK, message, null);
        CorePlugin.getDefault().getLog().log(status);
	}

	/**
	 * Builds a status tree for an exception: bundle identity lines, then one child per stack trace
	 * line.
	 */
	public static MultiStatus getMultiStatus(Bundle bundle, Exception e, int severity) {
		String pluginId = bundle.getSymbolicName();
		// The bundle must declare name, vendor and version headers; a missing one throws here.
		String pluginName = bundle.getHeaders().get(Constants.BUNDLE_NAME).toString();
		String pluginVendor = bundle.getHeaders().get(Constants.BUNDLE_VENDOR).toString();
		String pluginVersion = bundle.getHeaders().get(Constants.BUNDLE_VERSION).toString();

		MultiStatus info = new MultiStatus(pluginId,
				severity,
				e.getMessage(),
				e);
		info.add(createStatus(severity, "Plug-in Vendor: " + pluginVendor, bundle));
		info.add(createStatus(severity, "Plug-in Name: " + pluginName, bundle));
		info.add(createStatus(severity, "Plug-in ID: " + pluginId, bundle));
		info.add(createStatus(severity, "Version: " + pluginVersion, bundle));
		info.add(createStatus(severity, "Exception: " + e.getClass().getName(), bundle));
		info.add(createStatus(severity, "Exception Message: " + e.getMessage(), bundle));
		info.add(createStatus(severity, "Stack Trace: ", bundle));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream printer = new PrintStream(baos);
		e.printStackTrace(printer);
		// Closing flushes the print stream, so the buffer holds the whole trace before it is
		// split.
		printer.close();
		// Splits on the platform line separator, so each trace line becomes its own child status
		// with a two-space indent.
		String[] stackTrace = baos.toString().split(System.getProperty("line.separator"));
		for (int x=0;x<stackTrace.length;x++)
			info.add(createStatus(severity, "  " + stackTrace[x], bundle));

		return info;
	}
	
	/**
	 * The status is attributed to the given bundle's symbolic name with code OK.
	 */
	public static Status createStatus(int severity, String message, Bundle bundle) {
		return new Status(severity, bundle.getSymbolicName(), OK, message, null);
	}
}
