/*
 * Stores the method name that subclasses resolve reflectively, matched ignoring case.
 */
package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule;

public abstract class MethodRule extends Rule {
	
	private String method;

	public MethodRule(String method) {
		this.method = method;
	}
	
	public String getMethod() {
		return method;
	}
}
