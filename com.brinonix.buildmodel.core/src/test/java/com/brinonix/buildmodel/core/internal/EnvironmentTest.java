/*
 * Tests environment groups, delimited environment values and their serialization: a group orders
 * its entries by position and places new ones after the largest position, and a value splits a
 * '|'-delimited string into options with the first as its default.
 */
package com.brinonix.buildmodel.core.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.Test;

public class EnvironmentTest {

	private static Environment env(String name, int position) {
		Environment e = new Environment();
		e.setName(name);
		e.setPosition(position);
		return e;
	}

	@Test
	public void newEntriesGoAfterTheGreatestPositionAndTheGroupStaysOrdered() {
		EnvironmentGroup group = new EnvironmentGroup();
		group.addEnv(env("C", 4));
		group.addEnv(env("A", 0));
		group.addEnv(env("B", 1));
		// With positions 4, 0 and 1 already present, D gets 4 + 1 = 5, and its value "x|y" splits
		// into two options.
		group.newEnvironmentEntry("D", "x|y", "S", "N");

		// The list handle is read once and reused after the reordering below, so it reflects later
		// sorting of the same group.
		List list = group.getList();
		assertEquals("A", ((Environment)list.get(0)).getName());
		assertEquals("C", ((Environment)list.get(2)).getName());
		Environment d = (Environment)list.get(3);
		assertEquals(5, d.getPosition());
		assertArrayEquals(new String[] {"x", "y"}, d.getValueOptions());

		group.setChoice("D", "y");
		assertEquals("y", group.getEnv("D").getChoice());
		// Replacing A with position 9 needs orderByPosition before A moves from first to last.
		group.replaceEnv("A", env("A", 9));
		group.orderByPosition();
		assertEquals("A", ((Environment)list.get(3)).getName());
	}

	@Test
	public void aDelimitedValueGivesOptionsAndItsFirstChoice() {
		// Empty segments between and after the '|' delimiters are dropped, so this string gives
		// three options.
		EnvironmentValue options = new EnvironmentValue("a||b|c|");
		assertArrayEquals(new String[] {"a", "b", "c"}, options.getOptions());
		assertEquals("a", options.getValue());
		assertEquals("a|b|c", options.getOptionsAsDelimitedString());

		EnvironmentValue plain = new EnvironmentValue("plain");
		assertNull(plain.getOptions());
		assertEquals("plain", plain.getValue());
		// A non-String argument yields null rather than a value.
		assertNull(EnvironmentValue.getEnvironmentValue(Integer.valueOf(1)));
	}

	@Test
	public void aChosenValueSurvivesSerialization() throws Exception {
		EnvironmentValue value = new EnvironmentValue("a|b|c");
		value.setValue("b");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(value);
		out.close();
		EnvironmentValue read = (EnvironmentValue)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("b", read.getValue());
		assertArrayEquals(new String[] {"a", "b", "c"}, read.getOptions());
	}
}
