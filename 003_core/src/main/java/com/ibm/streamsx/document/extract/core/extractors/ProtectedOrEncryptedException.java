package com.ibm.streamsx.document.extract.core.extractors;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.infra.Message;

/**
 * Thrown by an extractor for a document it can't read because it is protected or encrypted.
 */
public class ProtectedOrEncryptedException extends ExtractionException {

	private static final long serialVersionUID = -4312270163521915640L;

	private static final String MSG_KEY = "T0004E.PROTECTED_OR_ENCRYPTED_DOCUMENT";

	/**
	 * This builds the same keyed message as the other constructor but has no cause, for when the
	 * extractor detects protection itself.
	 */
	public ProtectedOrEncryptedException(String extractorName) {
		super(new Message(MSG_KEY, extractorName));
	}

	public ProtectedOrEncryptedException(String extractorName, Throwable cause) {
		super(new Message(MSG_KEY, extractorName), cause);
	}
}
