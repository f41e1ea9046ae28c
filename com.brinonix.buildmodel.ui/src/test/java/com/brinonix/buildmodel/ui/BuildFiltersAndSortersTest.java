/*
 * Checks the build-record filters and column sorters without a live viewer, passing null for the
 * viewer and parent element. Each filter is run over one record per state, and the states that
 * pass are joined into a string. Each sorter orders a copy of three records, and the resulting
 * build ids are compared.
 */
package com.brinonix.buildmodel.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brinonix.buildmodel.core.internal.BuildRecord;
import com.brinonix.buildmodel.ui.filters.ArchivedStateFilter;
import com.brinonix.buildmodel.ui.filters.CompletedStateFilter;
import com.brinonix.buildmodel.ui.filters.LockedStateFilter;
import com.brinonix.buildmodel.ui.filters.RunningStateFilter;
import com.brinonix.buildmodel.ui.filters.WaitStateFilter;
import com.brinonix.buildmodel.ui.sorters.BuildRecordIdSorter;
import com.brinonix.buildmodel.ui.sorters.BuildRecordOwnerSorter;
import com.brinonix.buildmodel.ui.sorters.BuildRecordResultSorter;
import com.brinonix.buildmodel.ui.sorters.BuildRecordStateSorter;

import java.util.Arrays;

import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.junit.Test;

public class BuildFiltersAndSortersTest {

	/**
	 * One entry per filtered state letter, plus the empty string and null, so the tests also show
	 * how filters treat missing states.
	 */
	private static final String[] STATES = {"C", "W", "R", "A", "L", "", null};

	private static BuildRecord build(int id, String state, String owner, String result) {
		return new BuildRecord("T" + id, id, 1, state, owner, result);
	}

	/** The states that pass the filter, in STATES order. */
	private static String shown(ViewerFilter filter) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < STATES.length; i++) {
			if (filter.select(null, null, build(i, STATES[i], "o", "P"))) {
				// A null state appends as the text "null" and the empty state adds nothing before
				// its comma, so "L,,null," means L, empty and null all passed.
				sb.append(STATES[i]).append(',');
			}
		}
		return sb.toString();
	}

	@Test
	public void eachFilterHidesOnlyItsState() {
		assertEquals("W,R,A,L,,null,", shown(new CompletedStateFilter()));
		// The wait filter is expected to hide the empty state as well as W, so this string has no
		// double comma.
		assertEquals("C,R,A,L,null,", shown(new WaitStateFilter()));
		assertEquals("C,W,A,L,,null,", shown(new RunningStateFilter()));
		assertEquals("C,W,R,L,,null,", shown(new ArchivedStateFilter()));
		assertEquals("C,W,R,A,,null,", shown(new LockedStateFilter()));
		// An element that is not a build record passes the wait filter.
		assertEquals(true, new WaitStateFilter().select(null, null, "not a build"));
	}

	private static int[] sorted(final ViewerComparator sorter, BuildRecord[] builds) {
		// Sorting a clone keeps the shared array in its original order for every assertion.
		BuildRecord[] copy = (BuildRecord[])builds.clone();
		Arrays.sort(copy, (a, b) -> sorter.compare(null, a, b));
		int[] ids = new int[copy.length];
		for (int i = 0; i < copy.length; i++) {
			ids[i] = copy[i].getBuildId();
		}
		return ids;
	}

	@Test
	public void sortersOrderByTheirColumnAndReverse() {
		BuildRecord[] builds = {build(2, "W", "bob", "F"), build(10, "C", "amy", "P"), build(1, null, "carl", null)};
		// true asks for descending order
		assertArrayEquals(new int[] {10, 2, 1}, sorted(new BuildRecordIdSorter(true), builds));
		assertArrayEquals(new int[] {1, 2, 10}, sorted(new BuildRecordIdSorter(false), builds));
		// States W, C and null give 2, 10, 1 descending and 1, 10, 2 ascending, so null sorts
		// lowest.
		assertArrayEquals(new int[] {2, 10, 1}, sorted(new BuildRecordStateSorter(true), builds));
		assertArrayEquals(new int[] {1, 10, 2}, sorted(new BuildRecordStateSorter(false), builds));
		// Owners carl, bob and amy give 1, 2, 10 in descending order.
		assertArrayEquals(new int[] {1, 2, 10}, sorted(new BuildRecordOwnerSorter(true), builds));
		assertArrayEquals(new int[] {10, 2, 1}, sorted(new BuildRecordOwnerSorter(false), builds));
		assertArrayEquals(new int[] {10, 2, 1}, sorted(new BuildRecordResultSorter(true), builds));
	}
}
