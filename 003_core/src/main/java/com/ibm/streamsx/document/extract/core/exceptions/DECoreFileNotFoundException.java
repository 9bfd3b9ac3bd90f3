/*
 * Exception whose message uses a fixed key with the resource name as its argument, plus an
 * optional cause. The key becomes the error code.
 */
package com.ibm.streamsx.document.extract.core.exceptions;

import com.ibm.streamsx.document.extract.core.infra.Message;

public class DECoreFileNotFoundException extends ExtractionException {

	
	private static final long serialVersionUID = 6942139655408102364L;

	private static final String MSG_KEY = "T0001E.FILE_NOT_EXIST";

	public DECoreFileNotFoundException(String resource) {
		super(new Message(MSG_KEY, resource));
	}
	
	public DECoreFileNotFoundException(String resource, Throwable cause) {
		super(new Message(MSG_KEY, resource), cause);
	}
	
}
