/*
 * Drives Console, Projects, EnvironmentGroup and the build and step records over HTTP against a
 * ConsoleStub. The stub starts once for the whole class and stops after the last test. Before each
 * test a fresh console logs in and loads its projects. The tests then check login, steps and
 * environment, build records and step details, firing builds with chosen values, and logging off
 * and back in again.
 */
package com.brinonix.buildmodel.core.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.IStep;
import com.brinonix.stub.ConsoleStub;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client classes against the console stand-in, as a console uses them.
 */
public class ConsoleProtocolTest {

	private static ConsoleStub stub;
	private static String host;
	private Console console;

	@BeforeClass
	public static void startConsole() throws Exception {
		stub = new ConsoleStub(new File(System.getProperty("java.io.tmpdir"), "brinonix-test-uploads"));
		// The host string is built from whatever port getPort reports after start, so no fixed
		// port is assumed.
		stub.start(0);
		host = "localhost:" + stub.getPort();
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		stub.stop();
	}

	@Before
	public void logIn() throws Exception {
		// setAuthEnabled(true) must come before authenticate, which returns false at once while
		// auth is off. The empty LDAP domain makes authenticate skip setDomain.
		console = new Console("Test", host, 80, "admin", "admin");
		console.setLdapDomain("");
		console.setAuthEnabled(true);
		assertTrue(console.authenticate());
		// update fills console.getProjects(), which project() searches.
		console.update();
	}

	/**
	 * Searches by name and throws AssertionError rather than returning null, so a missing project
	 * fails the test at once.
	 */
	private IProjectNode project(String name) {
		for (int i = 0; i < console.getProjects().size(); i++) {
			IProjectNode node = (IProjectNode)console.getProjects().get(i);
			if (name.equals(node.getName())) {
				return node;
			}
		}
		throw new AssertionError("no project " + name);
	}

	@Test
	public void loginGivesTokenVersionAndProjects() throws Exception {
		assertTrue(console.isConnected());
		// The version is set by queryConsoleForVersion, which authenticate calls.
		assertEquals("7.0", console.getVersion());
		assertEquals(3, console.getProjects().size());
		assertTrue(console.verifiedConnection());
	}

	@Test
	public void stepsAndEnvironmentOfAProject() throws Exception {
		IStep[] steps = project("Web Shop").getSteps();
		assertEquals(3, steps.length);
		// Index 1 is the second step, and its identifier is "1-2".
		assertEquals("1-2", steps[1].getStepUniqueIdentifier());
		assertEquals("Compile", steps[1].getName());

		EnvironmentGroup env = console.getEnvironmentGroup(project("Web Shop").getProjectID());
		List list = env.getList();
		assertEquals(2, list.size());
		Environment target = env.getEnv("TARGET");
		// The value "debug|release|profile" is split into its three options.
		assertArrayEquals(new String[] {"debug", "release", "profile"}, target.getValueOptions());
		assertEquals("S", target.getAction());
		assertEquals("nightly", env.getEnv("BUILD_LABEL").getValue());

		// a console of unknown version is asked with the generic query, its clause hex-encoded too
		Projects older = new Projects();
		assertTrue(older.authenticate("admin", "admin", host));
		older.setConsoleVersion("");
		env = new EnvironmentGroup(older, project("Web Shop").getProjectID());
		// The error flag is checked after the group is built, so the generic query must have
		// succeeded.
		assertFalse(older.isHasError());
		assertEquals("release", env.getEnv("TARGET").getValueOptions()[1]);
	}

	@Test
	public void buildsStepResultsAndDetails() {
		IBuildRecord[] builds = project("Web Shop").getBuildRecs();
		// The stub holds nine builds for this project, which is why a newly fired build must get
		// an id above 9.
		assertEquals(9, builds.length);
		IBuildRecord first = project("Web Shop").getBuildRecordById(1);
		assertEquals("WebShop_1", first.getBuildTag());
		assertEquals("C", first.getStatus());
		assertEquals("admin", first.getOwner());

		Object[] steps = first.getStepDetailRecords();
		assertEquals(3, steps.length);
		StepDetailRecord compile = (StepDetailRecord)steps[1];
		assertEquals("Compile", compile.getStepName());
		assertEquals('P', compile.getResultsStatus());
		// populateLogInfo must run before getDetails or getLogInfo is read.
		compile.populateLogInfo(console);
		Object[] groups = compile.getDetails().getDetailTypes();
		assertEquals("Agent", groups[0].toString());
		assertEquals("Env", groups[1].toString());
		assertArrayEquals(new String[] {"run Compile", "Compile started", "Compile finished"}, compile.getLogInfo().getInfo());
	}

	@Test
	public void aFiredBuildCarriesTheChosenEnvironment() {
		IProjectNode shop = project("Web Shop");
		EnvironmentGroup env = console.getEnvironmentGroup(shop.getProjectID());
		// Choices are set on the group before execBuild(id, env), and the Env detail lists them as
		// " NAME=value" in this order.
		env.setChoice("TARGET", "profile");
		env.setChoice("BUILD_LABEL", "nightly");
		int id = console.execBuild(shop.getProjectID(), env);
		assertTrue(id > 9);

		// Called for its effect on shop before the new id is looked up; the return value is
		// unused.
		shop.getBuildIdRecords();
		StepDetailRecord step = (StepDetailRecord)shop.getBuildRecordById(id).getStepDetailRecords()[0];
		step.populateLogInfo(console);
		Object[] groups = step.getDetails().getDetailTypes();
		assertEquals("Env", groups[0].toString());
		assertArrayEquals(new String[] {" TARGET=profile", " BUILD_LABEL=nightly"},
				((com.brinonix.buildmodel.core.IStepDetailTypeInfo)groups[0]).getInfo());
		assertTrue(console.execBuild(project("Docs").getProjectID()) > id);

		// a build the console refuses does not mark the builds after it as failed
		assertEquals(-1, console.execBuild(99));
		// After the refused build returned -1, a later build still gets an id above the earlier
		// one.
		assertTrue(console.execBuild(project("Docs").getProjectID()) > id);
	}

	@Test
	public void loggingOffEndsTheSessionAndAForgottenSessionLogsInAgain() {
		// other carries the console's own token, so logging off through it ends the console's
		// session, and the token is then emptied.
		Projects other = new Projects();
		other.setHost(host);
		other.setToken(console.getAuthenticationTokens());
		String oldToken = console.getAuthenticationTokens();
		assertTrue(other.logOff());
		assertEquals("", other.getToken());

		// a command on the forgotten session fails, and says so, though the login it set off succeeds
		Projects stale = new Projects();
		stale.setHost(host);
		stale.setUserName("admin");
		stale.setPassword("admin");
		stale.setToken(oldToken);
		stale.postQuery("&Command=" + String.valueOf(BrinoNixConnection.hexEncode("PluginListProjects")));
		assertTrue(stale.isHasError());
		// repost is a package-visible field of Projects, read directly here.
		assertTrue(stale.repost);

		// the console has forgotten the session: the next query logs in again and is sent again
		console.getProjects().clear();
		console.update();
		assertEquals(3, console.getProjects().size());
		// A token different from the one logged off shows that a new login happened.
		assertNotEquals(oldToken, console.getAuthenticationTokens());
		assertFalse(console.getAuthenticationTokens().isEmpty());
	}
}
