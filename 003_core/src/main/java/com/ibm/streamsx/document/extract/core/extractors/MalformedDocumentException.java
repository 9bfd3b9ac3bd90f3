package com.ibm.streamsx.document.extract.core.extractors;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.infra.Message;

/**
 * Thrown by an extractor for a document whose content is broken.
 */
public class MalformedDocumentException extends ExtractionException {

	private static final long serialVersionUID = 3394263524387816717L;

	private static final String MSG_KEY = "T0073E.MALFORMED_DOCUMENT";

	/**
	 * The message is looked up by MSG_KEY with the extractor name as its only argument. The cause
	 * keeps the failure that showed the content to be broken.
	 */
	public MalformedDocumentException(String extractorName, Throwable cause) {
		super(new Message(MSG_KEY, extractorName), cause);
	}

	/**
	 * Carries a message received from an out of process extractor.
	 */
	public MalformedDocumentException(Message msg) {
		super(msg);
	}
}
