/*
 * Exception carrying one fixed message key, with an optional details argument or cause.
 * ExtractionException also reports that key as the error code.
 */
package com.ibm.streamsx.document.extract.core.exceptions;

import com.ibm.streamsx.document.extract.core.infra.Message;

public class AlreadyShutdownException extends ExtractionException {
	
	private static final String MSG_KEY = "T0062E.ALREADY_SHUTDOWN";

	private static final long serialVersionUID = -1808436170832528365L;

	public AlreadyShutdownException() {
		super(new Message(MSG_KEY));
	}

	public AlreadyShutdownException(String details) {
		super(new Message(MSG_KEY, details));
	}

	public AlreadyShutdownException(Throwable cause) {
		super(new Message(MSG_KEY), cause);
	}	
}
