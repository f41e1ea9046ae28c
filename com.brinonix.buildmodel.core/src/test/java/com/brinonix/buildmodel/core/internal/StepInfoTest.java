/*
 * Tests how step details are grouped into types by the text before their first colon, and how log
 * entries become lines.
 */
package com.brinonix.buildmodel.core.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brinonix.buildmodel.core.IStepDetailTypeInfo;

import org.junit.Test;

public class StepInfoTest {

	@Test
	public void detailsAreGroupedByTheTextBeforeTheFirstColon() {
		// Only adjacent details share a group. The last "Env" opens a fourth group, "no colon"
		// falls under the localized details folder, and "Path:x:y" splits only at its first colon.
		StepDetailInfo info = new StepDetailInfo(new String[] {"Env: A=1", "Env: B=2", "no colon", "Path:x:y", "Env: C=3"}, null);
		info.generateTypeLists();
		Object[] types = info.getDetailTypes();
		assertEquals(4, types.length);
		assertEquals("Env", types[0].toString());
		assertArrayEquals(new String[] {" A=1", " B=2"}, ((IStepDetailTypeInfo)types[0]).getInfo());
		assertEquals(Messages.getString("StepDetailInfo.DETAILS_FOLDER_NAME_LABEL"), types[1].toString());
		assertArrayEquals(new String[] {"x:y"}, ((IStepDetailTypeInfo)types[2]).getInfo());
		assertEquals("Env", types[3].toString());

		// a first detail with an empty type opens its own group
		info = new StepDetailInfo(new String[] {":bare", ":more", "Env: A=1"}, null);
		info.generateTypeLists();
		types = info.getDetailTypes();
		assertEquals(2, types.length);
		assertArrayEquals(new String[] {"bare", "more"}, ((IStepDetailTypeInfo)types[0]).getInfo());
	}

	@Test
	public void logLinesAreSplitAndHaveNoEmptySlot() {
		String nl = System.getProperty("line.separator");
		// Each entry is split on the line separator and the null entry is skipped, which leaves
		// three lines.
		StepLogInfo log = new StepLogInfo(new String[] {"one" + nl + "two", null, "three"}, null);
		assertArrayEquals(new String[] {"one", "two", "three"}, log.getInfo());
	}
}
