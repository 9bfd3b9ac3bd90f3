/*
 * Exception using a fixed key with a details argument, or else the caller's own Message. In that
 * case, the error code comes from that message's key.
 */
package com.ibm.streamsx.document.extract.core.exceptions;

import com.ibm.streamsx.document.extract.core.infra.Message;

public class DECoreIOException extends ExtractionException {
	
	private static final long serialVersionUID = 6825482031282572575L;
	
	private static final String MSG_KEY = "T0067E.IO_ERROR";

	public DECoreIOException(String details) {
		super(new Message(MSG_KEY, details));
	}

	public DECoreIOException(String details, Throwable cause) {
		super(new Message(MSG_KEY, details), cause);
	}
	
	public DECoreIOException(Message msg, Throwable cause) {
		super(msg, cause);
	}
}
