/*
 * Checks StructureChanger against a one-section layout parsed from XML. Each change is an
 * @-separated string. As these tests use it, the fields are the target kind (Component, Section or
 * Layout), the action, the section, the row and the column, then values that depend on the action.
 * updateLayout returns whether it applied the change. Results are read from the changed Layout,
 * either directly or after a marshal and parse round trip.
 */
package com.obvivio.ps.mybirt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.ps.mybirt.data.impl.Layout;
import com.obvivio.ps.mybirt.data.impl.LayoutMarshaller;
import com.obvivio.ps.mybirt.data.impl.Section;

import java.util.logging.Logger;

import org.junit.Test;

public class StructureChangerTest {

	static final Logger LOG = Logger.getLogger("test");
	/**
	 * One unlocked section on master page Page1 holding component A at row 1, column 1; every test
	 * parses a fresh Layout from it.
	 */
	static final String XML = "<layout xmlns=\"http://com.obvivio.ps\"><template>t</template><status>Unlocked</status>"
			+ "<sections><section><sequence>1</sequence><masterpage>Page1</masterpage>"
			+ "<component><row>1</row><column>1</column><elementName>A</elementName></component></section></sections></layout>";

	@Test
	public void layoutChangedAndWrittenBack() {
		Layout layout = LayoutMarshaller.unmarshallLayout(XML, LOG);
		StructureChanger ch = new StructureChanger(layout, LOG);
		assertTrue(ch.updateLayout("Component@insert@1@2@3@B"));
		assertTrue(ch.updateLayout("Section@insert@2@1@1@Page2"));

		// Marshalling and parsing again shows that the inserts survive the XML form, not only the
		// objects in memory.
		Layout back = LayoutMarshaller.unmarshallLayout(LayoutMarshaller.marshallLayout(ch.getLayout(), LOG), LOG);
		assertEquals(Layout.Status.Unlocked, back.getStatus());
		assertEquals(2, back.getSectionList().size());
		assertEquals("Page2", back.getSection(2).getMasterpage());
		Section s = back.getSection(1);
		assertEquals(2, s.getComponentList().size());
		// B was inserted at row 2, column 3, so it is the second component after A and keeps
		// column 3.
		assertEquals("B", s.getComponentList().get(1).getElementName());
		assertEquals(3, s.getComponentList().get(1).getColumn());
	}

	@Test
	public void malformedChangeLeavesLayout() {
		Layout layout = LayoutMarshaller.unmarshallLayout(XML, LOG);
		StructureChanger ch = new StructureChanger(layout, LOG);
		// Marshalled text captured before the bad commands; comparing it afterwards proves that
		// none of them touched the layout.
		String before = LayoutMarshaller.marshallLayout(layout, LOG);
		// Refused in turn: a row that is not a number, too few fields, an unknown target kind, and
		// an insert with no element name.
		assertFalse(ch.updateLayout("Component@insert@1@x@1@B"));
		assertFalse(ch.updateLayout("Component@insert@1"));
		assertFalse(ch.updateLayout("Nothing@insert@1@1@1@B"));
		assertFalse(ch.updateLayout("Component@insert@1@1@1"));
		assertEquals(before, LayoutMarshaller.marshallLayout(layout, LOG));
	}

	@Test
	public void componentAndSectionCommands() {
		Layout layout = LayoutMarshaller.unmarshallLayout(XML, LOG);
		StructureChanger ch = new StructureChanger(layout, LOG);
		Section s = layout.getSection(1);
		assertTrue(ch.updateLayout("Component@update@1@1@1@C"));
		assertEquals("C", s.getComponentList().get(0).getElementName());
		assertTrue(ch.updateLayout("Component@setprm@1@1@1@p=1"));
		assertEquals("p=1", s.getComponentList().get(0).getParameters());
		// With x as the first value, the last two numbers give the new row and column: the
		// component moves from 1,1 to 2,2.
		assertTrue(ch.updateLayout("Component@move@1@1@1@x@2@2"));
		assertEquals(2, s.getComponentList().get(0).getRow());
		// Moving a component onto the cell it already holds still succeeds and leaves a single
		// component.
		assertTrue(ch.updateLayout("Component@move@1@2@2@x@2@2"));
		assertEquals(1, s.getComponentList().size());
		assertTrue(ch.updateLayout("Component@delete@1@2@2"));
		assertTrue(s.getComponentList().isEmpty());
		assertTrue(ch.updateLayout("Component@insert@1@1@1@D"));
		assertTrue(ch.updateLayout("Component@delall@1@0@0"));
		assertTrue(s.getComponentList().isEmpty());
		assertTrue(ch.updateLayout("Layout@update@0@0@0@Dark"));
		assertEquals("Dark", layout.getTheme());
		assertTrue(ch.updateLayout("Section@update@1@0@0@Landscape"));
		assertEquals("Landscape", s.getMasterpage());
		assertTrue(ch.updateLayout("Section@insert@2@0@0@Portrait"));
		assertTrue(ch.updateLayout("Section@delete@1@0@0"));
		assertEquals("Portrait", layout.getSection(1).getMasterpage());
		// Deleting all sections leaves one section on master page _Default rather than none.
		assertTrue(ch.updateLayout("Section@delall@0@0@0"));
		assertEquals(1, layout.getSectionList().size());
		assertEquals("_Default", layout.getSection(1).getMasterpage());
	}

	@Test
	public void everyComponentMeetingAClaimedCellIsDropped() {
		Layout layout = LayoutMarshaller.unmarshallLayout(XML, LOG);
		StructureChanger ch = new StructureChanger(layout, LOG);
		ch.updateLayout("Component@insert@1@1@2@B");
		ch.updateLayout("Component@insert@1@1@3@C");
		ch.updateLayout("Component@insert@1@2@1@E");
		// Alignment TL, 3 wide and 1 high, makes A claim row 1, columns 1 to 3. That covers B at
		// 1,2 and C at 1,3, while E at 2,1 stays outside.
		assertTrue(ch.updateLayout("Component@layout@1@1@1@TL@3@1"));
		assertTrue(ch.removeOverlappedComponents());
		Section s = layout.getSection(1);
		assertEquals(2, s.getComponentList().size());
		assertEquals("A", s.getComponentList().get(0).getElementName());
		assertEquals("E", s.getComponentList().get(1).getElementName());
		// With nothing left overlapping, a second pass reports no change.
		assertFalse(ch.removeOverlappedComponents());
	}
}
