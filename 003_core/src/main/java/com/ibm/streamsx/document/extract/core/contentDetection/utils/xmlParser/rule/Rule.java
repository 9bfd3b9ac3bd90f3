/*
 * Base for rules driven by a parser's begin, end and chars callbacks. It holds the parser and
 * provides helpers. These helpers find a public method by case-insensitive name and parameter
 * count, convert a string to that method's parameter type, and invoke it reflectively. Subclasses
 * can override invokeMethod(Method, Object, Object[]) to change every reflective call, because the
 * single-argument helpers route through it too.
 */
package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule;

import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.Parser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xml.sax.Attributes;

public abstract class Rule {
	
	/**
	 * Must be set through setParser before any callback, since subclasses call getParser().peek().
	 */
	private Parser parser;

	public abstract void begin(Attributes attributes) throws Exception;

	public void end() throws Exception {
		
	}

	public void chars(String value) throws Exception {
		
	}
	

	protected Parser getParser() {
		return parser;
	}
	
	public void setParser(Parser parser) {
		this.parser = parser;
	}

	protected void invokeMethod(Object object, String method, String value)
			throws IllegalAccessException, InvocationTargetException {
		// Any null input, or no matching one-argument method, makes the call a silent no-op.
		if (object == null || method == null || value == null)
			return;
		invokeMethod(object, object.getClass().getMethods(), method, value);
	}

	protected void invokeMethod(Object object, Method[] methods, String method, String value)
			throws IllegalAccessException, InvocationTargetException {
		if (object == null || methods == null || method == null || value == null)
			return;
		Method m = getMethod(methods, method, 1);
		if (m == null)
			return;

		Class cls = m.getParameterTypes()[0];
		invokeMethod(m, object, new Object[] { convert(value, cls) });
	}

	
	protected Object invokeMethod(Method m, Object object, Object[] args) throws IllegalAccessException,
			InvocationTargetException {
		return m.invoke(object, args);
	}

	/**
	 * Numeric parse failures throw NumberFormatException, and Boolean.parseBoolean yields false
	 * for anything but "true" in any case. Any other target type is printed and yields null.
	 */
	protected Object convert(String value, Class cls) {
		if (cls == String.class || cls == Object.class) {
			return value;
		} else if (cls == int.class || cls == Integer.class) {
			return Integer.parseInt(value);
		} else if (cls == long.class || cls == Long.class) {
			return Long.parseLong(value);
		} else if (cls == boolean.class || cls == Boolean.class) {
			return Boolean.parseBoolean(value);
		} else if (cls == short.class || cls == Short.class) {
			return Short.parseShort(value);
		} else if (cls == float.class || cls == Float.class) {
			return Float.parseFloat(value);
		} else if (cls == double.class || cls == Double.class) {
			return Double.parseDouble(value);
		} else {
			System.out.println(value + " " + cls.getName());
			return null;
		}
	}

	/**
	 * Returns the first public method whose name matches ignoring case and whose parameter count
	 * equals numArgs. getMethods order is unspecified, so same-arity overloads are chosen
	 * arbitrarily.
	 */
	protected Method getMethod(Method[] methods, String method, int numArgs) {
		for (Method m : methods) {
			if (m.getName().equalsIgnoreCase(method) && m.getParameterTypes() != null
					&& m.getParameterTypes().length == numArgs) {
				return m;
			}
		}
		return null;
	}

}
