/*
 * Holds three int codes, 0, 1 and 2, named COMPLETE, FAIL and TERMINATE.
 */
package com.ibm.streamsx.document.extract.core.infra;

public class Messages {
	
    public static final int COMPLETE = 0; 
	public static final int FAIL = 1; 
	public static final int TERMINATE = 2;

	
}
