/*
 * Makes a method call whose non-null result is pushed onto the parser stack, so rules for nested
 * elements act on that result. end pops it again. The override catches the deferred body-text call
 * as well.
 */
package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SubComponentRule extends CallMethodRule {

	/**
	 * Lets end pop only an object this rule pushed.
	 */
	private boolean pushed;
	
	public SubComponentRule(String method, String[] args, Object[] defaults) {
		super(method, args, defaults);
	}
	
	public SubComponentRule(String method) {
		super(method);
	}
	
	protected Object invokeMethod(Method m, Object object, Object[] args) throws IllegalAccessException, InvocationTargetException {
		Object obj = super.invokeMethod(m, object, args);
		if (obj != null) {
			pushed = true;
			getParser().push(obj);
		}
		return obj;
	}
	
	public void end() {
		if (pushed) {
			pushed = false;
			getParser().pop();
		}
	}
}
