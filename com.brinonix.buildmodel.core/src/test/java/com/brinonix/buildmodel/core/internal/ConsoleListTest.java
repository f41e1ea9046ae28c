package com.brinonix.buildmodel.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinonix.buildmodel.core.IConsole;

import org.junit.Test;

public class ConsoleListTest {

	/** The save data read back as CorePlugin reads the file: line by line, joined without breaks. */
	private static ConsoleList readBack(String saveData) {
		ConsoleList list = new ConsoleList();
		list.initializeConsoleListWithSaveData(saveData.replace(System.getProperty("line.separator"), ""));
		return list;
	}

	@Test
	public void saveDataRoundTripsThroughTheJoinedFile() {
		ConsoleList list = new ConsoleList();
		IConsole first = list.addConsole("Main", "localhost:8080", 80, "admin", "secret");
		first.setLdapDomain("corp");
		first.setVersion("7.0");
		IConsole second = list.addConsole("Backup", "http://backup", 8081, "ops", "pw");
		second.setLdapDomain("");
		second.setVersion("");

		ConsoleList read = readBack(list.getConsoleListSaveData());

		assertEquals(2, read.getConsoles().length);
		IConsole main = read.getConsoleByName("Main");
		assertEquals("localhost:8080", main.getHost());
		assertEquals("admin", main.getUser());
		assertEquals("secret", main.getPassword());
		assertEquals("corp", main.getLdapDomain());
		assertEquals("7.0", main.getVersion());
		assertEquals(8081, read.getConsoleByName("Backup").getPortNumber());
	}

	@Test
	public void oldRecordsGetDefaultsAndAShortRecordStopsTheLoad() {
		String old = "Old\u0007host\u000780\u0007me\u0007pw\u0006";
		ConsoleList list = readBack(old + "Broken\u0007host\u0006" + "Later\u0007h\u000780\u0007u\u0007p\u0006");
		assertEquals(1, list.getConsoles().length);
		assertEquals("", list.getConsoleByName("Old").getLdapDomain());
		assertEquals("3.8", list.getConsoleByName("Old").getVersion());
		assertNull(list.getConsoleByName("Later"));
	}

	@Test
	public void newConsolesGetUniqueNames() {
		ConsoleList list = new ConsoleList();
		String base = Messages.getString("ConsoleList.NEW_CONSOLE_LABEL");
		assertEquals(base, list.createEmptyConsoleEntry().getName());
		assertEquals(base + "1", list.createEmptyConsoleEntry().getName());
		list.removeConsole(list.getConsoleByName(base));
		assertEquals(base, list.createEmptyConsoleEntry().getName());
		assertEquals(base + "2", list.createEmptyConsoleEntry().getName());
	}
}
