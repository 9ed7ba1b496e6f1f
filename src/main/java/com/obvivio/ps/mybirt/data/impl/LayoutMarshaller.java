/*
 * Converts a Layout to and from XML text with JAXB, using UTF-8 for the byte conversion in both
 * directions. Both methods create a new JAXBContext on each call and turn any validation event
 * into a thrown exception. They catch every failure, log it at SEVERE and return null rather than
 * throwing, so a null result means the conversion failed.
 */
package com.obvivio.ps.mybirt.data.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

public class LayoutMarshaller {

  /**
   * Returns null when parsing, validation or binding fails. The result is assigned only after
   * unmarshal completes, so a partly bound object is never returned.
   */
  public static Layout unmarshallLayout(String xml, Logger logger) {
    Layout layout = null;
    try {
      JAXBContext context = JAXBContext.newInstance(Layout.class);
      Unmarshaller um = context.createUnmarshaller();
      // Throwing from the handler aborts unmarshalling at the first validation event instead of
      // letting it continue, and the exception ends up in the Throwable catch below.
      um.setEventHandler(new ValidationEventHandler() {
        @Override
        public boolean handleEvent(ValidationEvent event) {
          throw new RuntimeException(event.getMessage(), event.getLinkedException());
        }
      });

      // Parse through a reader that does not resolve external entities or DTDs
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Namespace awareness is needed because the package declares a qualified namespace for every
      // bound element.
      spf.setNamespaceAware(true);
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      // The parser reads bytes, so the string is encoded as UTF-8 here.
      ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));
      SAXSource source = new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(bais));
      layout = (Layout) um.unmarshal(source);

    } catch (JAXBException ex) {
      logger.log(Level.SEVERE, "JAXB error", ex);
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "JAXB error", t);
    }
    return layout;
  }

  /**
   * Returns null on any failure. The output is unformatted, with no indentation or line breaks
   * added between elements.
   */
  public static String marshallLayout(Layout layout, Logger logger) {
    String xml = null;

    try {
      JAXBContext context = JAXBContext.newInstance(Layout.class);
      Marshaller m = context.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
      m.setEventHandler(new ValidationEventHandler() {
        @Override
        public boolean handleEvent(ValidationEvent event) {
          throw new RuntimeException(event.getMessage(), event.getLinkedException());
        }
      });
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      m.marshal(layout, baos);
      // Decoded as UTF-8 to match the marshaller's default output encoding.
      xml = baos.toString("UTF-8");
    } catch (JAXBException ex) {
      logger.log(Level.SEVERE, "JAXB error", ex);
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "JAXB error", t);
    }
    return xml;
  }


}
