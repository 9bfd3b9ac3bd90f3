package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

/** Exception to handle a failure to set up or parse a rule based XML document */
public class ParseException extends Exception {
  private static final long serialVersionUID = 4469411406386361035L;

  public ParseException(String message) {
    super(message);
  }

  public ParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
