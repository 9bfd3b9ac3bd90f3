/*
 * Signals malformed extraction-results XML by turning a detail string into a keyed message, with
 * or without an underlying cause.
 */
package com.ibm.streamsx.document.extract.core.extractionResults;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

public class InvalidXMLFormatException extends ExtractionException{

	private static final long serialVersionUID = -7371100964299038323L;
	private static final String MSG_KEY = "T0068E.INVALID_RESULTS_XML_FORMAT";
        
	public InvalidXMLFormatException(String details) {   
		super(new com.ibm.streamsx.document.extract.core.infra.Message(MSG_KEY, details));
	}
	/**
	 * Builds the same message as the one-argument form, but keeps the throwable so its stack trace
	 * is not lost.
	 */
	public InvalidXMLFormatException(String details, Throwable cause) {   
		super(new com.ibm.streamsx.document.extract.core.infra.Message(MSG_KEY, details), cause);
	}

}
