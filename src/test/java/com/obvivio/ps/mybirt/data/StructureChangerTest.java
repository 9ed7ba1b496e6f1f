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
	static final String XML = "<layout xmlns=\"http://com.obvivio.ps\"><template>t</template><status>Unlocked</status>"
			+ "<sections><section><sequence>1</sequence><masterpage>Page1</masterpage>"
			+ "<component><row>1</row><column>1</column><elementName>A</elementName></component></section></sections></layout>";

	@Test
	public void layoutChangedAndWrittenBack() {
		Layout layout = LayoutMarshaller.unmarshallLayout(XML, LOG);
		StructureChanger ch = new StructureChanger(layout, LOG);
		assertTrue(ch.updateLayout("Component@insert@1@2@3@B"));
		assertTrue(ch.updateLayout("Section@insert@2@1@1@Page2"));

		Layout back = LayoutMarshaller.unmarshallLayout(LayoutMarshaller.marshallLayout(ch.getLayout(), LOG), LOG);
		assertEquals(Layout.Status.Unlocked, back.getStatus());
		assertEquals(2, back.getSectionList().size());
		assertEquals("Page2", back.getSection(2).getMasterpage());
		Section s = back.getSection(1);
		assertEquals(2, s.getComponentList().size());
		assertEquals("B", s.getComponentList().get(1).getElementName());
		assertEquals(3, s.getComponentList().get(1).getColumn());
	}

	@Test
	public void malformedChangeLeavesLayout() {
		Layout layout = LayoutMarshaller.unmarshallLayout(XML, LOG);
		StructureChanger ch = new StructureChanger(layout, LOG);
		String before = LayoutMarshaller.marshallLayout(layout, LOG);
		assertFalse(ch.updateLayout("Component@insert@1@x@1@B"));
		assertFalse(ch.updateLayout("Component@insert@1"));
		assertFalse(ch.updateLayout("Nothing@insert@1@1@1@B"));
		assertFalse(ch.updateLayout("Component@insert@1@1@1"));
		assertEquals(before, LayoutMarshaller.marshallLayout(layout, LOG));
	}
}
