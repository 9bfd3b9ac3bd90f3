/*
 * Signals an element parameter type that `Parser` cannot convert element text into.
 */
package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

/** Exception to handle Unsupported type */
public class UnsupportedTypeException extends ExtractionException {
  private static final long serialVersionUID = -7905177475078385202L;

  public UnsupportedTypeException(String message) {
    super(message);
  }
}
