package com.ibm.streamsx.document.extract.core.extractors;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.infra.Message;

/**
 * Thrown when an extractor instance or its host process can't be created.
 */
public class ExtractorInstantiationException extends ExtractionException {

	private static final long serialVersionUID = 5286411318707355921L;

	private static final String MSG_KEY = "T0006E.EXTRACT_DOCUMENT_ERROR";

	public ExtractorInstantiationException(Throwable cause, String extractorName) {
		super(new Message(MSG_KEY, extractorName, String.valueOf(cause)), cause);
	}
}
