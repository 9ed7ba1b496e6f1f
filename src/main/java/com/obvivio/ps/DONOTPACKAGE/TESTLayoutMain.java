/*
 * Builds a Layout in code, writes it to an XML file with JAXB, reads it back, and then unmarshals
 * an equivalent hand-written XML string. It prints both results. The layout is marked Locked and
 * has two sections on the same master page. The first section holds two components in row 1,
 * columns 1 and 2, and the second section is empty.
 */
package com.obvivio.ps.DONOTPACKAGE;

import com.obvivio.ps.mybirt.data.impl.Component;
import com.obvivio.ps.mybirt.data.impl.Layout;
import com.obvivio.ps.mybirt.data.impl.Section;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class TESTLayoutMain {

	private static final String filename = "./file.xml";

	public static void main(String[] args) throws JAXBException, IOException {

		ArrayList<Component> components = new ArrayList<Component>();

		Component c1 = new Component();
		c1.setRow(1);
		c1.setColumn(1);
		c1.setElementName("CurrentDetails");
		c1.setParameters("parm1");
		c1.setAlignment("TL");
		components.add(c1);

		Component c2 = new Component();
		c2.setRow(1);
		c2.setColumn(2);
		c2.setElementName("CurrentDetails");
		c2.setParameters("parm2");
		components.add(c2);

		Layout l = new Layout();
		// The enum constant is written by name, appearing as <status>Locked</status> in the string
		// below.
		l.setStatus(Layout.Status.Locked);

		Section s1 = new Section();
		s1.setMasterpage("Standard Layout");
		s1.setSequence(1);
		s1.setComponents(components);

		// This section gets no components, so in the string it has only a sequence and a master
		// page.
		Section s2 = new Section();
		s2.setMasterpage("Standard Layout");
		s2.setSequence(2);

		ArrayList<Section> sl = new ArrayList<Section>();
		sl.add(s1);
		sl.add(s2);

		l.setSections(sl);

		// marshal the layout object into xml document
		JAXBContext context = JAXBContext.newInstance(Layout.class);
		Marshaller m = context.createMarshaller();
		// FALSE produces single-line XML, the same shape as the literal string below.
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
		// The writer is closed in finally, and any exception thrown while closing is ignored.
		Writer w = null;
		try {
			w = new FileWriter(filename);
			m.marshal(l, w);
		} finally {
			try {
				w.close();
			} catch (Exception e) {
			}
		}

		// Unmarshall document from xml file
		System.out.println();
		System.out.println("Output from our XML File: ");
		Unmarshaller um = context.createUnmarshaller();
		Layout ss;
		// The same context serves both directions; try-with-resources closes the reader.
		try (FileReader fr = new FileReader(filename)) {
			ss = (Layout) um.unmarshal(fr);
		}
		System.out.println(ss);

		// Unmarshall document from string
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><layout xmlns=\"http://com.obvivio.ps\"><status>Locked</status><sections><section><sequence>1</sequence><masterpage>Standard Layout</masterpage><component><row>1</row><column>1</column><elementName>CurrentDetails</elementName><parameters>parm1</parameters></component><component><row>1</row><column>2</column><elementName>CurrentDetails</elementName><parameters>parm2</parameters></component></section><section><sequence>2</sequence><masterpage>Standard Layout</masterpage></section></sections></layout>";
		// The text is plain ASCII, so the default charset yields the same bytes as the declared
		// UTF-8.
		ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
		Layout l2 = (Layout) um.unmarshal(bais);
		System.out.println(l2);
	}
}
