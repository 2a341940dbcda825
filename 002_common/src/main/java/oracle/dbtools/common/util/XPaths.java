/*
 * Parses a stream into a DOM Document through a new DocumentBuilderFactory on each call, using the
 * JAXP defaults: no namespace awareness and no validation.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XML helpers.
 */
public final class XPaths {

  private XPaths() {
  }

  /**
   * Parses the stream into a DOM document.
   */
  public static Document parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
  }
}
