/*
 * Signals that a property value could not be converted, keeping the underlying exception as the
 * cause.
 */
package com.ibm.streamsx.document.extract.core.extractionResults;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

public class IllegalPropertyValueException extends ExtractionException{

	private static final long serialVersionUID = -7371100964299038323L;
	private static final String MSG_KEY = "T0071E.ILLEGAL_PROPERTY_VALUE";
        
	public IllegalPropertyValueException(String propName, String propVal, Exception cause) {   
		// The value comes before the name in the message arguments.
		super(new com.ibm.streamsx.document.extract.core.infra.Message(MSG_KEY, propVal, propName), cause);
	}

}
