package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

import java.io.CharArrayWriter;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * 
 * Special tracker for skipping elements during SAX processing.
 * This way we don't need any object creation for NOT SAX tracked elements
 *
 */
class SAXSkipElementTracker extends SAXElementTracker {

  /**
   * Pushes itself so that any nested elements are skipped as well; endElement pops exactly that
   * entry.
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes attr, Stack<ISAXElementTracker> tagStack) {
    tagStack.push(this);
  }

  public void endElement(String namespaceURI, String localName, String qName, CharArrayWriter contents, Stack<ISAXElementTracker> tagStack) {
    tagStack.pop();
  }

}
