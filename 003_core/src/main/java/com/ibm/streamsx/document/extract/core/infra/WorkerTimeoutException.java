/*
 * Subtype of RemoteProcessException that adds no state; both constructors pass the Message, and
 * any cause, straight to the superclass.
 */
package com.ibm.streamsx.document.extract.core.infra;

public class WorkerTimeoutException extends RemoteProcessException
{
    private static final long serialVersionUID = 1L;

	public WorkerTimeoutException(Message message, Throwable cause)
	{
		super(message, cause);
	}

	public WorkerTimeoutException(Message message)
	{
		super(message);
	}

}
