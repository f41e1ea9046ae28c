/*
 * Core exception carrying an ERROR status from this plug-in's bundle, with code 0, the given
 * message and no cause. Creating one needs a started CorePlugin.
 */
package com.brinonix.buildmodel.core.exception;

import com.brinonix.buildmodel.core.CorePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class BrinoNixException extends CoreException {
  
  public BrinoNixException(String message) {
    super(new Status(Status.ERROR, CorePlugin.getDefault().getBundle().getSymbolicName(), 0, message, null));
  }
}
