/*
 * An ExtractionException whose two constructors pass a Message, and optionally a cause, straight
 * to the superclass.
 */
package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

public class RemoteProcessException extends ExtractionException {

	private static final long serialVersionUID = 1L;

	public RemoteProcessException(Message message, Throwable cause) {
		super(message, cause);
	}

	public RemoteProcessException(Message message) {
		super(message);
	}
}
