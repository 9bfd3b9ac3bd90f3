package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

import java.io.CharArrayWriter;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * 
 * Element tracker for the <code>SAXXMLToObjectMapper</code>
 * Basically it tracks the processing of elements and the mapper calls into the tracker as elements are found.
 * In turn, the tracker may deligate other elements to be tracked.
 * 
 */
public interface ISAXElementTracker {
  public void onStart(String namespaceURI, String localName, String qName, Attributes attributes);

  public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter contents);

  public void onDeactivate();

  public void onReactivate();

  /**
   * Called on the tracker at the top of tagStack; an implementation pushes exactly one tracker,
   * either itself, a skip tracker or a delegate, so that endElement can pop it.
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes attributes, Stack<ISAXElementTracker> tagStack);

  /**
   * Called on the tracker at the top of tagStack; it must pop the entry its matching startElement
   * pushed.
   */
  public void endElement(String namespaceURI, String localName, String qName, CharArrayWriter contents, Stack<ISAXElementTracker> tagStack);

  /**
   * tagName may be a slash-separated path such as "a/b", in which case intermediate trackers are
   * created on demand.
   */
  public void trackElement(String tagName, ISAXElementTracker tracker);
}
