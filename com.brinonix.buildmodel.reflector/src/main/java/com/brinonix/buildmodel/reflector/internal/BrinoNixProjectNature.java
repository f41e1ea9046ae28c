package com.brinonix.buildmodel.reflector.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature that NatureToggle adds to a project the reflector is enabled for. It only marks the
 * project; configuring it changes nothing.
 */
public class BrinoNixProjectNature implements IProjectNature {

	private IProject project;

	public void configure() {
	}

	public void deconfigure() {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
