package com.ibm.streamsx.document.extract.core.extractors;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.infra.Message;

/**
 * Thrown by an extractor that fails to write its results.
 */
public class FailCreateExtractionResultsException extends ExtractionException {

	private static final long serialVersionUID = -2238504474339196514L;

	private static final String MSG_KEY = "T0006E.EXTRACT_DOCUMENT_ERROR";

	public FailCreateExtractionResultsException(String extractorName, Throwable cause) {
		super(new Message(MSG_KEY, extractorName, String.valueOf(cause)), cause);
	}
}
