/*
 * Signals that no further content items are left, using a keyed message with no arguments passed
 * to ExtractionException.
 */
package com.ibm.streamsx.document.extract.core.extractionResults;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

public class NoMoreContentItemsException extends ExtractionException{

	private static final long serialVersionUID = -946636367652474672L;
	private static final String MSG_KEY = "T0070E.NO_MORE_CONTENT_ITEMS";

	public NoMoreContentItemsException() {   
		super (new com.ibm.streamsx.document.extract.core.infra.Message(MSG_KEY));
	}


}
