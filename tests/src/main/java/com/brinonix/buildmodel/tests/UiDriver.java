package com.brinonix.buildmodel.tests;

import static org.junit.Assert.assertTrue;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IProjectNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Drives the workbench as a user does: runs view actions, answers dialogs in the order they
 * are expected, expands tree items and waits while the UI thread keeps running.
 */
class UiDriver {

	static final String HOST = System.getProperty("brinonix.console");

	/** Texts of the labels of every dialog answered so far, one string per dialog. */
	static final List<String> answered = new ArrayList<String>();

	private static final LinkedList<Object[]> expected = new LinkedList<Object[]>();

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static IViewPart view(String id) throws Exception {
		IViewPart view = page().showView(id);
		page().activate(view);
		return view;
	}

	static StructuredViewer viewer(IViewPart view) {
		return (StructuredViewer)view.getSite().getSelectionProvider();
	}

	static void select(IViewPart view, Object element) {
		page().activate(view);
		viewer(view).setSelection(new StructuredSelection(element), true);
		spin(200);
	}

	/** The action of the view's menu or tool bar with this text. */
	static IAction action(IViewPart view, String text) {
		List<IContributionItem> items = new ArrayList<IContributionItem>();
		items.addAll(java.util.Arrays.asList(view.getViewSite().getActionBars().getMenuManager().getItems()));
		items.addAll(java.util.Arrays.asList(view.getViewSite().getActionBars().getToolBarManager().getItems()));
		for (IContributionItem item : items) {
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem)item).getAction().getText())) {
				return ((ActionContributionItem)item).getAction();
			}
		}
		throw new AssertionError("no action " + text);
	}

	/** Answers the next dialog whose title starts with the prefix, after the ones expected before it. */
	static void expectDialog(String titlePrefix, Consumer<Shell> answer) {
		if (expected.isEmpty()) {
			display().timerExec(100, UiDriver::answerDialogs);
		}
		expected.add(new Object[] {titlePrefix, answer});
	}

	private static void answerDialogs() {
		if (expected.isEmpty()) {
			return;
		}
		display().timerExec(100, UiDriver::answerDialogs);
		for (Shell shell : display().getShells()) {
			if (shell.isVisible() && shell.getParent() != null && shell.getText().startsWith((String)expected.getFirst()[0])) {
				Consumer<Shell> answer = (Consumer<Shell>)expected.removeFirst()[1];
				answered.add(shell.getText() + ": " + String.join(" ", labels(shell)));
				answer.accept(shell);
				return;
			}
		}
	}

	/** Forgets the dialogs a failed test still expected, so they do not hold up the next test. */
	static void forgetDialogs() {
		expected.clear();
	}

	private static final java.util.Map<Shell, Long> opened = new java.util.WeakHashMap<Shell, Long>();

	/** Closes a dialog that nobody answered within 30 seconds, so a failing run ends. */
	static void closeForgottenDialogs() {
		display().timerExec(1000, UiDriver::closeForgottenDialogs);
		for (Shell shell : display().getShells()) {
			if (shell.isVisible() && shell.getParent() != null) {
				opened.putIfAbsent(shell, Long.valueOf(System.currentTimeMillis()));
				if (System.currentTimeMillis() - opened.get(shell).longValue() > 30000) {
					System.out.println("closing a dialog nobody answered: " + shell.getText());
					shell.close();
				}
			}
		}
	}

	static boolean allDialogsAnswered() {
		return expected.isEmpty();
	}

	static void press(Shell shell, int buttonId) {
		for (Button b : find(shell, Button.class)) {
			if (Integer.valueOf(buttonId).equals(b.getData())) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + buttonId + " in " + shell.getText());
	}

	static final Consumer<Shell> OK = shell -> press(shell, IDialogConstants.OK_ID);
	static final Consumer<Shell> CANCEL = shell -> press(shell, IDialogConstants.CANCEL_ID);

	static <T extends Control> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite)root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	static List<String> labels(Control root) {
		List<String> texts = new ArrayList<String>();
		for (Label label : find(root, Label.class)) {
			texts.add(label.getText());
		}
		return texts;
	}

	/** Expands the item the way a click on its arrow does. */
	static TreeItem[] expand(TreeItem item) {
		Event e = new Event();
		e.item = item;
		item.getParent().notifyListeners(SWT.Expand, e);
		item.setExpanded(true);
		spin(100);
		return item.getItems();
	}

	static void spin(long millis) {
		waitFor(() -> false, millis);
	}

	/** Keeps the UI thread running until the condition holds or the time is up. */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		Display display = display();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		return true;
	}

	/** A console of the stand-in, logged in, with its projects, shown in the Console Explorer. */
	static IConsole connectedConsole(String name, IViewPart explorer) throws Exception {
		IConsole console = CorePlugin.getConsoleList().addConsole(name, HOST, 80, "admin", "admin");
		console.setLdapDomain("");
		console.setAuthEnabled(true);
		assertTrue(console.authenticate());
		console.update();
		viewer(explorer).refresh();
		return console;
	}

	static IProjectNode project(IConsole console, String name) {
		for (Object node : console.getProjects()) {
			if (name.equals(((IProjectNode)node).getName())) {
				return (IProjectNode)node;
			}
		}
		throw new AssertionError("no project " + name);
	}
}
