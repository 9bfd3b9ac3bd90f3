/*
 * Tracks elements by name for a stack-driven SAX mapper, delegating each child element to a
 * registered tracker or to a shared skip tracker. On a start tag, the tracker on top of the stack
 * looks up the element name. If a tracker is found, it deactivates itself, calls that tracker's
 * `onStart` and pushes it; otherwise it pushes the skip tracker. On the end tag, the element's own
 * tracker calls its `onEnd`, pops itself and reactivates the tracker below. The hook methods are
 * empty so that subclasses can override only what they need.
 */
package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * 
 * Base implementation for SAX element tracking.
 * Has built-in skipping of elements that are not tracked (all empty methods)
 * 
 *
 */
public class SAXElementTracker implements ISAXElementTracker {

  /**
   * One instance shared by all trackers for every untracked element.
   */
  private static ISAXElementTracker skipElementTracker = new SAXSkipElementTracker();

  /**
   * One tracker per direct child element name; registering the same name again replaces the
   * earlier tracker.
   */
  private Map<String, ISAXElementTracker> trackers = new HashMap<String, ISAXElementTracker>();

  public SAXElementTracker() {
    super();
  }

  public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
  }

  public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter contents) {
  }

  public void onDeactivate() {

  }

  public void onReactivate() {

  }

  /**
   * Uses the local name, falling back to the qualified name when the parser reports an empty local
   * name.
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes attr, Stack<ISAXElementTracker> tagStack) {
    String eName = localName; // element name
    if ("".equals(eName))
      eName = qName; // namespaceAware = false

    ISAXElementTracker tracker = trackers.get(eName);
    if (tracker == null) {
      tagStack.push(skipElementTracker);
    } else {
      onDeactivate();
      tracker.onStart(namespaceURI, eName, qName, attr);
      tagStack.push(tracker);
    }
  }

  /**
   * Runs on the tracker pushed for this element, so `onEnd` is that element's own hook.
   */
  public void endElement(String namespaceURI, String localName, String qName, CharArrayWriter contents, Stack<ISAXElementTracker> tagStack) {
    String eName = localName; // element name
    if ("".equals(eName))
      eName = qName;

    onEnd(namespaceURI, eName, qName, contents);
    tagStack.pop();
    ISAXElementTracker activeTracker = tagStack.peek();
    if (activeTracker != null)
      activeTracker.onReactivate();
  }

  /**
   * Example: "a/b/c" reuses or creates a plain tracker for "a", which registers "b/c" in turn,
   * until "c" maps to the given tracker. A leading "/" is stripped first.
   */
  public void trackElement(String tagName, ISAXElementTracker tracker) {
    int slashOffset = tagName.indexOf("/");

    if (slashOffset < 0) {
      trackers.put(tagName, tracker);
    } else if (slashOffset == 0) {
      trackElement(tagName.substring(1), tracker);
    } else {
      String topTagName = tagName.substring(0, slashOffset);
      String remainderOfTagName = tagName.substring(slashOffset + 1);
      ISAXElementTracker child = trackers.get(topTagName);
      if (child == null) {
        child = new SAXElementTracker();
        trackers.put(topTagName, child);
      }

      child.trackElement(remainderOfTagName, tracker);
    }
  }
}
