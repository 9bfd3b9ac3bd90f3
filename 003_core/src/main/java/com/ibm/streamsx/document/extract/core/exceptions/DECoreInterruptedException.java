/*
 * Wraps a cause under one fixed message key that takes no detail argument.
 */
package com.ibm.streamsx.document.extract.core.exceptions;

import com.ibm.streamsx.document.extract.core.infra.Message;

public class DECoreInterruptedException extends ExtractionException {
	
	private static final String MSG_KEY = "T0061E.INTERRUPTED_EXCEPTION";

	private static final long serialVersionUID = -1808436170832528365L;

	public DECoreInterruptedException(Throwable cause) {
		super(new Message(MSG_KEY), cause);
	}	
}
