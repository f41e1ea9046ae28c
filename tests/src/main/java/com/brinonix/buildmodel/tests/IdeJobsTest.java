/*
 * Runs each plug-in feature inside the IDE workbench against a console reached at HOST. Before
 * each test a fresh project with src/A.java and readme.txt is created, and a logged-in console
 * named "Ide" is connected; after each test both are removed. The tests drive widgets through
 * UiDriver by finding controls and firing SWT events by hand. A dialog that a call will open must
 * be queued with expectDialog before that call, because the queued answers are applied in order
 * while the call runs; the `answered` log then records each dialog's title and labels for the
 * assertions.
 */
package com.brinonix.buildmodel.tests;

import static com.brinonix.buildmodel.tests.UiDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IStepDetailRecord;
import com.brinonix.buildmodel.core.internal.EnvironmentValue;
import com.brinonix.buildmodel.core.internal.Projects;
import com.brinonix.buildmodel.reflector.IConstants;
import com.brinonix.buildmodel.reflector.ReflectorPlugin;
import com.brinonix.buildmodel.reflector.internal.ReflectorFavoriteItem;
import com.brinonix.buildmodel.reflector.internal.ReflectorStore;
import com.brinonix.buildmodel.reflector.popupmenus.RemoteBuildActionDelegate;
import com.brinonix.buildmodel.ui.adapters.IConsolePropertySource;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.views.properties.IPropertySource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs the plug-ins offer inside an IDE workbench: console properties, the reflector property
 * page and the Execute BrinoNix Project action.
 */
public class IdeJobsTest {

	/**
	 * The id handed to the property dialog so that it opens with this page selected.
	 */
	static final String PAGE = "com.brinonix.buildmodel.reflector.properties.ReflectorPropertiesPage";
	/**
	 * The page adds this nature when the project is enabled and removes it when disabled, as the
	 * first page test asserts.
	 */
	static final String NATURE = "com.brinonix.buildmodel.reflector.BrinoNixProjectNatureID";

	/**
	 * Static because JUnit makes a new instance for each test; the pre-increment names the first
	 * project demo1, then demo2, so no two tests share a project name.
	 */
	private static int projects = 0;
	private IProject project;
	private IConsole console;

	@Before
	public void createProjectAndConsole() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo" + ++projects);
		project.create(null);
		project.open(null);
		project.getFolder("src").create(true, true, null);
		project.getFile("src/A.java").create(new ByteArrayInputStream("class A {}".getBytes()), true, null);
		project.getFile("readme.txt").create(new ByteArrayInputStream("demo".getBytes()), true, null);
		// The console is named "Ide", which is the name configure and the page select it by.
		console = connectedConsole("Ide", view(AppJobsTest.EXPLORER));
	}

	@After
	public void removeProjectAndConsole() throws Exception {
		// Cleared first so that answers a failed test still queued cannot fire on the next test's
		// dialogs.
		forgetDialogs();
		project.delete(true, null);
		CorePlugin.getConsoleList().removeConsole(console);
	}

	@Test
	public void aConsoleShowsAndChangesItsPropertiesThroughItsAdapters() {
		// Set here because connectedConsole leaves the LDAP domain empty, and an empty value would
		// prove nothing.
		console.setLdapDomain("corp");
		IPropertySource source = Adapters.adapt(console, IPropertySource.class);
		assertEquals(5, source.getPropertyDescriptors().length);
		assertEquals("Ide", source.getPropertyValue(IConsolePropertySource.PROP_ID_NAME));
		assertEquals(HOST, source.getPropertyValue(IConsolePropertySource.PROP_ID_HOST));
		// "admin" is the password connectedConsole logs in with, read back through the adapter.
		assertEquals("admin", source.getPropertyValue(IConsolePropertySource.PROP_ID_PASSWORD));
		assertEquals("corp", source.getPropertyValue(IConsolePropertySource.PROP_ID_LDAP_DOMAIN));
		// A write through the property source must reach the console itself, which the next line
		// checks.
		source.setPropertyValue(IConsolePropertySource.PROP_ID_USER, "ops");
		assertEquals("ops", console.getUser());
		assertEquals("Ide", Adapters.adapt(console, IWorkbenchAdapter.class).getLabel(console));
	}

	private PreferenceDialog openPropertyPage() {
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(display().getActiveShell(), project, PAGE, null, null);
		// Without this, open() would run its own event loop until the dialog closed, and the test
		// could not drive the page from the same UI thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static Control pageControl(PreferenceDialog dialog) {
		return ((org.eclipse.jface.preference.IPreferencePage)dialog.getSelectedPage()).getControl();
	}

	private static Button button(Control root, String text) {
		// If no button has this text, get() throws and the test fails at this point.
		return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Picks an item as a user does, without focusing the combo: on GTK an empty one takes none. */
	private static void choose(Combo combo, String item) {
		// An item not in the list gives index -1, and the selection stays as it was.
		combo.select(Arrays.asList(combo.getItems()).indexOf(item));
		// select() sends no events, so both are fired here for the page's listeners.
		combo.notifyListeners(SWT.Modify, new Event());
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private static void click(Button button, boolean selection) {
		// setSelection sends no event either, so Selection is fired by hand.
		button.setSelection(selection);
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void thePropertyPageStoresTheProjectsSettingsAndShowsThemAgain() throws Exception {
		PreferenceDialog dialog = openPropertyPage();
		Control page = pageControl(dialog);
		// Enabled first; the three combos are then the console, project and step lists, in that
		// order.
		click(button(page, IConstants.TEXT_ENABLE_BRINONIX), true);
		List<Combo> combos = find(page, Combo.class);
		choose(combos.get(0), "Ide");
		choose(combos.get(1), "Web Shop");
		choose(combos.get(2), "Compile");
		// the project and step lists taking the focus again keep what was chosen
		combos.get(1).notifyListeners(SWT.FocusIn, new Event());
		combos.get(2).notifyListeners(SWT.FocusIn, new Event());
		List<Text> texts = find(page, Text.class);
		// The second text field is the build path, read back later as "build/out".
		texts.get(1).setText("build/out");
		Tree files = find(page, Tree.class).get(0);
		TreeItem src = AppJobsTest.item(files, "src");
		src.setChecked(true);
		// setChecked sends nothing, so this builds the event a click on the checkbox sends; the
		// check tree then holds both /src and its child /src/A.java.
		Event check = new Event();
		check.item = src;
		check.detail = SWT.CHECK;
		files.notifyListeners(SWT.Selection, check);
		// The third and fourth text fields are the variable name and value that Add puts into the
		// environment table.
		texts.get(2).setText("TARGET");
		texts.get(3).setText("release");
		button(page, "Add").notifyListeners(SWT.Selection, new Event());
		texts.get(2).setText("EXTRA");
		// A value with bars is split into the options a, b and c, and its row shows the first
		// option.
		texts.get(3).setText("a|b|c");
		button(page, "Add").notifyListeners(SWT.Selection, new Event());
		// a name already listed keeps its one row and takes the new value
		texts.get(2).setText("TARGET");
		texts.get(3).setText("debug");
		button(page, "Add").notifyListeners(SWT.Selection, new Event());
		// Two rows, TARGET and EXTRA, even though Add was pressed three times.
		assertEquals(2, find(page, Table.class).get(0).getItemCount());
		press(dialog.getShell(), IDialogConstants.OK_ID);

		assertTrue(ReflectorFavoriteItem.getBrinoNixEnabledPropertyValue(project));
		assertTrue(project.getDescription().hasNature(NATURE));
		assertEquals("Ide", ReflectorFavoriteItem.getConsoleSelection(project).getName());
		assertEquals("Web Shop", ReflectorFavoriteItem.getProjectSelection(project));
		// Choosing the Compile step stores the unique id "1-2".
		assertEquals("1-2", ReflectorFavoriteItem.getStepUniqueId(project));
		assertEquals("build/out", ReflectorFavoriteItem.getRelativeBrinoNixPath(project));
		// The store is found by the project's full path, for example "/demo1".
		ReflectorStore store = ReflectorPlugin.getProjectInfoByLabel(project.getFullPath().toString());
		assertEquals(Arrays.asList("/src", "/src/A.java"), store.getCheckTree());
		assertArrayEquals(new String[] {"a", "b", "c"}, ((EnvironmentValue)store.getEnvironment().get("EXTRA")).getOptions());

		// Reopening checks that the page reloads what OK stored.
		dialog = openPropertyPage();
		page = pageControl(dialog);
		assertTrue(button(page, IConstants.TEXT_ENABLE_BRINONIX).getSelection());
		combos = find(page, Combo.class);
		assertEquals(Arrays.asList("Ide", "Web Shop", "Compile"), combos.stream().map(Combo::getText).collect(Collectors.toList()));
		files = find(page, Tree.class).get(0);
		assertTrue(AppJobsTest.item(files, "src").getChecked());
		assertFalse(AppJobsTest.item(files, "readme.txt").getChecked());
		Table env = find(page, Table.class).get(0);
		assertEquals("TARGET", env.getItem(0).getText(0));
		assertEquals("a", env.getItem(1).getText(1));
		// Clearing the checkbox and pressing OK takes off both the nature and the enabled
		// property.
		click(button(page, IConstants.TEXT_ENABLE_BRINONIX), false);
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertFalse(project.getDescription().hasNature(NATURE));
		assertFalse(ReflectorFavoriteItem.getBrinoNixEnabledPropertyValue(project));
	}

	/** The project as the property page leaves it: the console and project given, step Compile, src checked. */
	private void configure(String consoleName, String consoleProject) {
		// Writes the same settings the page writes, but directly, so the action tests do not go
		// through the page.
		ReflectorFavoriteItem.setBrinoNixEnabledPropertyValue(project, true);
		ReflectorFavoriteItem.setConsoleSelection(project, consoleName);
		ReflectorFavoriteItem.setProjectSelection(project, consoleProject);
		ReflectorFavoriteItem.setStepUniqueId(project, "1-2");
		ReflectorFavoriteItem.setRelativeBrinoNixPath(project, "build/out");
		ReflectorStore store = new ReflectorStore(project.getFullPath().toString(), new ArrayList(Arrays.asList("/src", "/src/A.java")));
		Hashtable saved = new Hashtable();
		saved.put("TARGET", new EnvironmentValue("release"));
		saved.put("EXTRA", new EnvironmentValue("x"));
		store.setEnvironment(saved);
		// The order list makes TARGET come before EXTRA in the run dialog.
		store.setEnvironmentOrder(new ArrayList(Arrays.asList("TARGET", "EXTRA")));
		ReflectorPlugin.addProjectInfo(store);
	}

	/** Runs Execute BrinoNix Project on the project selected in the Project Explorer. */
	private void execute() throws Exception {
		IViewPart explorer = view("org.eclipse.ui.navigator.ProjectExplorer");
		// Retried inside waitFor because the explorer may not show the new project yet; if 5
		// seconds pass, the enablement assertion below fails instead.
		waitFor(() -> {
			((ISetSelectionTarget)explorer).selectReveal(new StructuredSelection(project));
			return !explorer.getSite().getSelectionProvider().getSelection().isEmpty();
		}, 5000);
		RemoteBuildActionDelegate delegate = new RemoteBuildActionDelegate();
		// An empty action stands in for the menu entry, so setActivePart can set its enablement
		// from the explorer's selection.
		Action action = new Action() {
		};
		delegate.setActivePart(action, explorer);
		assertTrue(action.isEnabled());
		delegate.run(action);
		// run returns only after its dialogs are closed; an expectation still queued means a
		// dialog never appeared.
		assertTrue(allDialogsAnswered());
	}

	@Test
	public void executeProjectPostsTheCheckedFilesWithTheMergedEnvironment() throws Exception {
		configure("Ide", "Web Shop");
		final List<String> choices = new ArrayList<String>();
		// Records the value shown in each environment combo, then confirms the run.
		expectDialog("Run Build", shell -> {
			for (CCombo combo : find(shell, CCombo.class)) {
				choices.add(combo.getText());
			}
			OK.accept(shell);
		});
		expectDialog(com.brinonix.buildmodel.reflector.Messages.getString("RemoteBuildActionDelegate.BUILD_ID_INFO_DLG"), OK);
		execute();
		// "nightly" is not among the configured values; it is merged in as BUILD_LABEL between
		// TARGET and EXTRA, as the Env detail below also shows.
		assertEquals(Arrays.asList("release", "nightly", "x"), choices);
		// The second-to-last answer is the Run Build dialog, and its labels mention the variables.
		assertTrue(answered.get(answered.size() - 2).contains("TARGET"));

		IBuildRecord[] builds = project(console, "Web Shop").getBuildRecs();
		// The last record is the build just posted, and its tag must appear in the information
		// dialog.
		IBuildRecord newest = builds[builds.length - 1];
		assertTrue(answered.get(answered.size() - 1).contains(newest.getBuildTag()));
		IStepDetailRecord step = (IStepDetailRecord)newest.getStepDetailRecords()[0];
		// Loads the step's log from the console before its details and log lines are read.
		step.populateLogInfo(console);
		List<String> details = new ArrayList<String>();
		for (Object group : step.getDetails().getDetailTypes()) {
			details.add(group + ":" + String.join(",", ((com.brinonix.buildmodel.core.IStepDetailTypeInfo)group).getInfo()));
		}
		assertEquals(Arrays.asList("Step: Compile", "BuildPath: build/out", "Env: TARGET=release, BUILD_LABEL=nightly, EXTRA=x"), details);
		// Only the checked file is sent, under a path relative to the project; readme.txt does not
		// appear.
		assertEquals(Arrays.asList("run Compile", "received ./src/A.java"), Arrays.asList(step.getLogInfo().getInfo()));
	}

	@Test
	public void executeProjectShowsConfigurationAndConsoleErrors() throws Exception {
		// All four failures end in an error dialog with this title; only the message text tells
		// them apart.
		String title = com.brinonix.buildmodel.reflector.Messages.getString("RemoteBuildActionDelegate.PROJECT_EXECUTION_NO_CONSOLE_ERROR_DLG");
		// With an unknown console, the error appears before any Run Build dialog, so only one
		// answer is queued.
		configure("No such console", "Web Shop");
		expectDialog(title, OK);
		execute();
		assertTrue(answered.get(answered.size() - 1).contains(
				com.brinonix.buildmodel.reflector.Messages.getString("RemoteBuildActionDelegate.PROJECT_EXECUTION_NO_CONSOLE_ERROR_SUB_DLG")));

		// An unknown project is found only after Run Build is confirmed, so two answers are
		// queued.
		configure("Ide", "No such project");
		expectDialog("Run Build", OK);
		expectDialog(title, OK);
		execute();
		assertTrue(answered.get(answered.size() - 1).contains(
				com.brinonix.buildmodel.reflector.Messages.getString("RemoteBuildActionDelegate.PROJECT_ID_NOT_FOUND_ERROR_DLG")));

		// the archive cannot be written: nothing is posted and the user is told
		configure("Ide", "Web Shop");
		java.io.File zip = project.getWorkingLocation(ReflectorPlugin.getDefault().getBundle().getSymbolicName()).append("zip1.zip").toFile();
		zip.delete();
		// A directory at the archive's path means the archive cannot be created there.
		zip.mkdirs();
		expectDialog("Run Build", OK);
		expectDialog(title, OK);
		execute();
		// Removed again so that the next case can write the archive.
		zip.delete();
		assertTrue(answered.get(answered.size() - 1).contains(
				com.brinonix.buildmodel.reflector.Messages.getString("RemoteBuildActionDelegate.UNKNOWN_ERROR_SUB_DLG")));

		// the console forgets the session the plug-in posts with while the run dialog is open
		configure("Ide", "Web Shop");
		expectDialog("Run Build", shell -> {
			// A second client logs off with the same tokens while the dialog is open, so the post
			// that follows OK finds its session gone.
			Projects other = new Projects();
			other.setHost(HOST);
			other.setToken(console.getAuthenticationTokens());
			other.logOff();
			OK.accept(shell);
		});
		expectDialog(title, OK);
		execute();
		assertTrue(answered.get(answered.size() - 1).contains("Unknown session id"));
	}
}
