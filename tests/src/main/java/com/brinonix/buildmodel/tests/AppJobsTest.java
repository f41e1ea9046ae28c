/*
 * Drives the running BrinoNix workbench through its views, actions and dialogs against the console
 * at HOST, and checks both the widgets and the core model (CorePlugin's console list, IConsole and
 * build records). The helpers here build on the statically imported UiDriver; for example,
 * showBuilds opens Build IDs, expands a console in the Console Explorer, selects a project and
 * waits for a given row count. Dialog answers are queued with expectDialog before the action that
 * opens those dialogs runs, and the dialogs' texts are then checked through answered. Each test
 * connects its own uniquely named console, and removeTestConsoles removes every console
 * afterwards.
 */
package com.brinonix.buildmodel.tests;

import static com.brinonix.buildmodel.tests.UiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IConsoleList;
import com.brinonix.buildmodel.core.IStepDetailRecord;
import com.brinonix.buildmodel.core.IStepDetailTypeInfo;
import com.brinonix.buildmodel.core.internal.Console;
import com.brinonix.buildmodel.core.internal.Messages;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.view.BuildIdView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The jobs of the BrinoNix application, run the way a user runs them, against the console
 * stand-in.
 */
public class AppJobsTest {

	static final String EXPLORER = "BrinoNixConsoleExplorer.view";
	static final String BUILD_IDS = "BrinoNixBuildIdView.view";
	static final String BUILD_LOG = "BrinoNixLogView.view";

	/**
	 * Runs after each test and empties the console list, so names and item counts from one test
	 * cannot leak into the next; the explorer viewer is then refreshed so its tree drops the
	 * removed consoles before item() looks them up again.
	 */
	@After
	public void removeTestConsoles() throws Exception {
		forgetDialogs();
		IConsoleList list = CorePlugin.getConsoleList();
		for (Object console : list.getConsoles()) {
			list.removeConsole((IConsole)console);
		}
		viewer(view(EXPLORER)).refresh();
	}

	/** Fills the console property page: name, URL, user, password, LDAP domain; null keeps a field. */
	static Consumer<Shell> fillConsole(final String... values) {
		return shell -> {
			PreferencePage page = (PreferencePage)((PreferenceDialog)shell.getData()).getSelectedPage();
			java.util.List<Text> fields = find(page.getControl(), Text.class);
			// Values go to the Text fields by position, in the order find returns them, so that
			// order must be name, URL, user, password, LDAP domain; a null, or a position past the
			// end of values, leaves that field unchanged.
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					fields.get(i).setText(values[i]);
				}
			}
			OK.accept(shell);
		};
	}

	/**
	 * Looks only at top-level items and matches the text exactly; it returns null when nothing
	 * matches, which tests use to prove a console is gone.
	 */
	static TreeItem item(Tree tree, String text) {
		for (TreeItem item : tree.getItems()) {
			if (text.equals(item.getText())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * findView does not open the view, so Build IDs must already be open, as showBuilds makes sure
	 * it is.
	 */
	static Table buildTable() throws Exception {
		return ((TableViewer)viewer(page().findView(BUILD_IDS))).getTable();
	}

	static Tree explorerTree() throws Exception {
		return ((TreeViewer)viewer(view(EXPLORER))).getTree();
	}

	/** The Build IDs rows for a project selected in the Console Explorer. */
	static Table showBuilds(IConsole console, String project, int rows) throws Exception {
		// Build IDs is opened before the project is selected, so the view is there to follow the
		// selection, and the console is expanded first so its project items exist.
		view(BUILD_IDS);
		expand(item(explorerTree(), console.getName()));
		select(view(EXPLORER), project(console, project));
		Table table = buildTable();
		// The wait may time out silently; the assertion that follows turns a timeout into a
		// failure that reports the actual row count.
		waitFor(() -> table.getItemCount() == rows, 5000);
		assertEquals(rows, table.getItemCount());
		return table;
	}

	@Test
	public void theAppOpensOneWindowWithFileQuitAndTheThreeViews() throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		assertEquals(1, PlatformUI.getWorkbench().getWorkbenchWindowCount());
		assertEquals(Messages.getString("ApplicationWorkbenchAdvisor.WINDOW_TITLE_BRAND_LABEL"), window.getShell().getText());
		MenuItem file = window.getShell().getMenuBar().getItem(0);
		assertEquals("File", file.getText().replace("&", ""));
		Menu fileMenu = file.getMenu();
		// Sending SWT.Show lets the menu fill in its items the way it does when a user opens it,
		// so the Quit item can be found; SWT.Hide afterwards returns the menu to its closed state.
		fileMenu.notifyListeners(SWT.Show, new Event());
		// The Quit action is created only to read its label text and is disposed right after the
		// check.
		IWorkbenchAction quit = ActionFactory.QUIT.create(window);
		assertTrue(Arrays.stream(fileMenu.getItems()).anyMatch(i -> i.getText().startsWith(quit.getText())));
		quit.dispose();
		fileMenu.notifyListeners(SWT.Hide, new Event());

		assertEquals("com.brinonix.buildmodel.ui.perspective", page().getPerspective().getId());
		assertNotNull(page().findView(BUILD_LOG));
		int explorerX = explorerTree().toDisplay(0, 0).x;
		// Compares screen x coordinates to check that the Console Explorer sits left of Build IDs;
		// the message holds both values for a failing run.
		assertTrue(explorerX + " " + buildTable().toDisplay(0, 0).x, explorerX < buildTable().toDisplay(0, 0).x);
	}

	@Test
	public void aNewConsoleIsNamedUniquelyAndConnectsOnOkButEmptyFieldsKeepTheDialogOpen() throws Exception {
		IViewPart explorer = view(EXPLORER);
		expectDialog("Properties", fillConsole("Job2", HOST, "admin", "admin"));
		action(explorer, "New Console").run();
		IConsole console = CorePlugin.getConsoleList().getConsoleByName("Job2");
		assertTrue(console.isConnected());
		// The seeded console is expected to offer three projects, so both the model and the
		// expanded tree item must show three.
		assertEquals(3, console.getProjects().size());
		assertEquals(3, expand(item(explorerTree(), "Job2")).length);
		Image icon = item(explorerTree(), "Job2").getImage();
		viewer(explorer).refresh();
		// The same Image object after a refresh shows that the label provider reuses the icon
		// rather than creating a new one.
		assertSame(icon, item(explorerTree(), "Job2").getImage());

		// Remembers how many dialogs were answered so far, so the dialogs of the second New
		// Console run can be found by offset.
		int dialogs = answered.size();
		// An empty password keeps the dialog open: the configuration error comes first, then the
		// reopened Properties page is cancelled, and the login then fails; the four answers are
		// queued in that order.
		expectDialog("Properties", fillConsole(null, HOST, "admin", ""));
		expectDialog("Console Configuration Error", OK);
		expectDialog("Properties", CANCEL);
		expectDialog("Authentication Error", OK);
		action(explorer, "New Console").run();
		assertTrue(allDialogsAnswered());
		// Index dialogs + 1 is the second dialog of this run, the configuration error, whose text
		// must carry the empty-property message.
		assertTrue(answered.get(dialogs + 1).contains(Messages.getString("ConsolePropertyPage.EMPTY_PROPERTY_ERROR")));
		// Even after cancel, a console stays in the list under the default new-console name, and
		// removeTestConsoles deletes it.
		assertNotNull(CorePlugin.getConsoleList().getConsoleByName(Messages.getString("ConsoleList.NEW_CONSOLE_LABEL")));
	}

	@Test
	public void editedPropertiesTakeEffectAtOnceAndAWrongPasswordDisconnects() throws Exception {
		IViewPart explorer = view(EXPLORER);
		IConsole console = connectedConsole("Job3", explorer);
		select(explorer, console);
		expectDialog("Properties", fillConsole(null, null, null, "wrong"));
		expectDialog("Authentication Error", OK);
		action(explorer, "Properties").run();
		assertTrue(allDialogsAnswered());
		// "Login failed" is the start of the error the stub's login returns for a wrong password.
		assertTrue(answered.get(answered.size() - 1).contains("Login failed"));
		assertTrue(console.isDisabled());
		// A disabled console shows no project children in the explorer.
		assertEquals(0, item(explorerTree(), "Job3").getItemCount());

		expectDialog("Properties", fillConsole(null, null, null, "admin"));
		action(explorer, "Properties").run();
		assertTrue(console.isConnected() && !console.isDisabled());
		assertEquals(3, expand(item(explorerTree(), "Job3")).length);
	}

	@Test
	public void deleteRemovesAConsoleAndRefreshLogsInAgain() throws Exception {
		IViewPart explorer = view(EXPLORER);
		IConsole gone = connectedConsole("Job4", explorer);
		select(explorer, gone);
		action(explorer, "Delete Console").run();
		assertNull(CorePlugin.getConsoleList().getConsoleByName("Job4"));
		assertNull(item(explorerTree(), "Job4"));

		IConsole console = connectedConsole("Job4b", explorer);
		// Disconnecting is expected to clear the authentication tokens, which Refresh must then
		// obtain again by logging in.
		console.setConnected(false);
		assertNull(console.getAuthenticationTokens());
		action(explorer, "Refresh").run();
		// Refresh logs in asynchronously, so the test polls for up to 5000 ms before checking the
		// projects.
		assertTrue(waitFor(() -> console.isConnected() && console.getAuthenticationTokens() != null, 5000));
		assertEquals(3, console.getProjects().size());
	}

	@Test
	public void consolesAreSavedOnPropertiesOkAndReadBackFromTheFile() throws Exception {
		IViewPart explorer = view(EXPLORER);
		IConsole console = connectedConsole("Job5", explorer);
		console.setLdapDomain("corp");
		select(explorer, console);
		expectDialog("Properties", OK);
		action(explorer, "Properties").run();

		IConsoleList running = CorePlugin.getConsoleList();
		// Setting the list to null makes the next getConsoleList build a new list, which here must
		// hold Job5's saved host, password and LDAP domain; the running list is put back at once
		// so that removeTestConsoles still clears the live consoles.
		CorePlugin.setConsoleList(null);
		IConsoleList read = CorePlugin.getConsoleList();
		CorePlugin.setConsoleList(running);
		IConsole saved = read.getConsoleByName("Job5");
		assertEquals(HOST, saved.getHost());
		assertEquals("admin", saved.getPassword());
		assertEquals("corp", saved.getLdapDomain());

		// a console read back by serialization updates as a new one does before its login
		Console fresh = new Console("Job5b", HOST, 80, "admin", "admin");
		fresh.setAuthEnabled(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(fresh);
		Console restored = (Console)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		restored.update();
		assertTrue(restored.isDisabled());
	}

	@Test
	public void aProjectsBuildsAreListedFilteredAndSorted() throws Exception {
		IConsole console = connectedConsole("Job6", view(EXPLORER));
		// archived and locked builds are hidden at first
		// the newest build first
		Table table = showBuilds(console, "Web Shop", 7);
		assertEquals("WebShop_9", table.getItem(0).getText(0));
		assertEquals("WebShop_1", table.getItem(6).getText(0));
		assertEquals(Messages.getString("BuildIdViewLabelProvider.COMPLETE_STATUS_TEXT"), table.getItem(6).getText(1));
		assertEquals(Messages.getString("BuildIdViewLabelProvider.PASS_RESULTS_TEXT"), table.getItem(6).getText(2));
		assertEquals("admin", table.getItem(6).getText(3));

		IViewPart buildIds = view(BUILD_IDS);
		Image icon = table.getItem(0).getImage(1);
		viewer(buildIds).refresh();
		assertSame(icon, table.getItem(0).getImage(1));
		// Each filter action is checked or unchecked first and then run, as a menu click would do;
		// hiding completed builds leaves 2 rows, and showing archived ones then brings the count
		// to 3.
		IAction hideCompleted = action(buildIds, Messages.getString("BuildIdView.HIDE_COMPLETED_STATUS_ACTION_LABEL"));
		IAction hideArchived = action(buildIds, Messages.getString("BuildIdView.HIDE_ARCHIVED_STATUS_ACTION_LABEL"));
		hideCompleted.setChecked(true);
		hideCompleted.run();
		assertEquals(2, table.getItemCount());
		hideArchived.setChecked(false);
		hideArchived.run();
		assertEquals(3, table.getItemCount());
		// The saved memento must record the filters as integers, 1 for hide completed and 0 for
		// hide archived; both filters are then set back to their starting state.
		XMLMemento memento = XMLMemento.createWriteRoot("view");
		((BuildIdView)buildIds).saveState(memento);
		assertEquals(Integer.valueOf(1), memento.getInteger("filterComplete"));
		assertEquals(Integer.valueOf(0), memento.getInteger("filterArchive"));
		hideCompleted.setChecked(false);
		hideCompleted.run();
		hideArchived.setChecked(true);
		hideArchived.run();

		// Each click on a column header reverses that column's sort: the tag column goes to
		// ascending and back, and the status column first puts completed builds on top and then
		// waiting ones.
		table.getColumn(0).notifyListeners(SWT.Selection, new Event());
		assertEquals("WebShop_1", table.getItem(0).getText(0));
		table.getColumn(0).notifyListeners(SWT.Selection, new Event());
		assertEquals("WebShop_9", table.getItem(0).getText(0));
		table.getColumn(1).notifyListeners(SWT.Selection, new Event());
		assertEquals(Messages.getString("BuildIdViewLabelProvider.COMPLETE_STATUS_TEXT"), table.getItem(0).getText(1));
		table.getColumn(1).notifyListeners(SWT.Selection, new Event());
		assertEquals(Messages.getString("BuildIdViewLabelProvider.WAITING_STATUS_TEXT"), table.getItem(0).getText(1));
	}

	@Test
	public void aSelectedBuildShowsItsStepsDetailGroupsAndLog() throws Exception {
		IConsole console = connectedConsole("Job7", view(EXPLORER));
		Table table = showBuilds(console, "Web Shop", 7);
		select(view(BUILD_IDS), table.getItem(0).getData());
		Tree log = null;
		// The log tree is taken to be whichever tree in the window is not the explorer's; if there
		// are several, the last one found is used.
		for (Tree tree : find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Tree.class)) {
			if (tree != explorerTree()) {
				log = tree;
			}
		}
		final Tree logTree = log;
		// Three step items are expected; item 1 is Compile, whose children are its detail groups
		// (Agent, Env), then the run line and its log lines.
		waitFor(() -> logTree.getItemCount() == 3, 5000);
		assertEquals("Compile", logTree.getItem(1).getText());
		TreeItem[] children = expand(logTree.getItem(1));
		String[] texts = Arrays.stream(children).map(TreeItem::getText).toArray(String[]::new);
		assertEquals(Arrays.asList("Agent", "Env", "run Compile", "Compile started", "Compile finished"), Arrays.asList(texts));
		assertEquals(" TARGET=release", expand(children[1])[0].getText());
		Image icon = logTree.getItem(1).getImage();
		select(view(BUILD_IDS), table.getItem(1).getData());
		// Selecting another build must keep the same step icon object, so icons are reused rather
		// than recreated.
		assertSame(icon, logTree.getItem(1).getImage());

		// with the log closed, choosing a build logs no error
		page().hideView(page().findView(BUILD_LOG));
		final List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			select(view(BUILD_IDS), table.getItem(2).getData());
		} finally {
			Platform.removeLogListener(listener);
			view(BUILD_LOG);
		}
		assertEquals(new ArrayList<IStatus>(), logged);
	}

	@Test
	public void executeBuildAsksForTheVariablesAndTheNewBuildIsListed() throws Exception {
		IViewPart explorer = view(EXPLORER);
		IConsole console = connectedConsole("Job8", explorer);
		Table table = showBuilds(console, "Web Shop", 7);
		// The first combo of the Run Build dialog is set to profile, and the last dialog answered
		// must mention TARGET.
		expectDialog("Run Build", shell -> {
			find(shell, CCombo.class).get(0).setText("profile");
			OK.accept(shell);
		});
		action(explorer, "Execute Build").run();
		assertTrue(waitFor(() -> table.getItemCount() == 8, 10000));
		assertTrue(answered.get(answered.size() - 1).contains("TARGET"));
		// Rows follow the table's current sort, so the new build is found by the highest build id
		// rather than by position.
		IBuildRecord newest = (IBuildRecord)table.getItem(0).getData();
		for (int i = 1; i < table.getItemCount(); i++) {
			IBuildRecord row = (IBuildRecord)table.getItem(i).getData();
			newest = row.getBuildId() > newest.getBuildId() ? row : newest;
		}
		IStepDetailRecord step = (IStepDetailRecord)newest.getStepDetailRecords()[0];
		// The log is loaded on demand before the step details are read.
		step.populateLogInfo(console);
		IStepDetailTypeInfo env = (IStepDetailTypeInfo)step.getDetails().getDetailTypes()[0];
		// The first detail type of the new build's first step must hold the TARGET value chosen in
		// the dialog and BUILD_LABEL=nightly.
		assertEquals(Arrays.asList(" TARGET=profile", " BUILD_LABEL=nightly"), Arrays.asList(env.getInfo()));

		// a project without variables builds at once
		Table docs = showBuilds(console, "Docs", 0);
		action(explorer, "Execute Build").run();
		assertTrue(waitFor(() -> docs.getItemCount() == 1, 10000));
	}

	@Test
	public void theDebugFilterPrintsTheTraceOfItsClassOrOfAll() throws Exception {
		BundleContext context = CorePlugin.getDefault().getBundle().getBundleContext();
		ServiceReference<DebugOptions> ref = context.getServiceReference(DebugOptions.class);
		DebugOptions options = context.getService(ref);
		// Debug enablement and System.out are saved here and restored in finally, since both are
		// global to the running platform.
		boolean wasEnabled = options.isDebugEnabled();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			options.setDebugEnabled(true);
			// With the filter set to a.Traced, only the trace that names that class is printed;
			// the wildcard then lets a.Other through.
			options.setOption("com.brinonix.buildmodel.core/debug/filter", "a.Traced");
			System.setOut(new PrintStream(printed, true));
			Log.trace("one", "a.Traced");
			Log.trace("two", "a.Other");
			options.setOption("com.brinonix.buildmodel.core/debug/filter", "*");
			Log.trace("three", "a.Other");
		} finally {
			System.setOut(out);
			options.setDebugEnabled(wasEnabled);
		}
		String lines = printed.toString();
		assertTrue(lines.contains("one") && lines.contains("three"));
		assertFalse(lines.contains("two"));
	}
}
