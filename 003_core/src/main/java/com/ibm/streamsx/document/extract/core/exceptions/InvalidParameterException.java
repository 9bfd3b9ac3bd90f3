package com.ibm.streamsx.document.extract.core.exceptions;

import com.ibm.streamsx.document.extract.core.infra.Message;

/**
 * 
 * <p>
 * Generic helper class - used for throwing exception upon invalid parameter.
 *
 */
public class InvalidParameterException extends ExtractionException {

	private static final long serialVersionUID = 6942139655408102364L;

	public InvalidParameterException(Message msg) {
		super(msg);
	}
}
