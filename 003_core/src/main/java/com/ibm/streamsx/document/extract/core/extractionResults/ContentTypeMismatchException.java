/*
 * Reports that content has a different type than expected, passing the expected and actual type
 * strings as arguments of a keyed message to ExtractionException.
 */
package com.ibm.streamsx.document.extract.core.extractionResults;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

public class ContentTypeMismatchException extends ExtractionException {

	private static final long serialVersionUID = -946636367652474672L;
	private static final String MSG_KEY = "T0069E.CONTENT_TYPE_MISMATCH";

	public ContentTypeMismatchException(String expected, String exists) {   
		super (new com.ibm.streamsx.document.extract.core.infra.Message(MSG_KEY, expected, exists));
	}


}
