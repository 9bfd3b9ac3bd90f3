/*
 * Binds an XML element to a reflective method call on the object at the top of the parser stack.
 * In begin, it finds a public method by name (ignoring case) and argument count, and fills the
 * arguments from defaults and from converted attribute values. If no argument name is null, it
 * calls the method at once. Otherwise it stores the call, and chars later fills the trimmed
 * element body into the first null-named slot and invokes it.
 */
package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule;

import java.lang.reflect.Method;

import org.xml.sax.Attributes;

public class CallMethodRule extends MethodRule {
	
	/**
	 * Attribute names for each argument in order; a null entry takes its value from the element
	 * body instead.
	 */
	private String[] args;
	private Object[] defaults;
	private Object obj;
	/**
	 * method, obj and tmpargs hold a call deferred from begin until chars runs it.
	 */
	private Method method;
	private Object[] tmpargs;
	
	public CallMethodRule(String method, String[] args, Object[] defaults) {
		super(method);
		if (args != null) {
			this.args = new String[args.length];
			System.arraycopy(args, 0, this.args, 0, args.length);
		}
		if (defaults != null) {
			this.defaults = new Object[defaults.length];
			System.arraycopy(defaults, 0, this.defaults, 0, defaults.length);
		}
	}
	
	public CallMethodRule(String method) {
		this(method, null, null);
	}
	
	public void begin(Attributes attributes) throws Exception {
		// After this line args is never null, which lets chars tell an empty argument list from
		// one with declared arguments.
		if (args == null) {
			args = new String[0];
		}

		// Defaults are copied only when their count equals args' count; otherwise each unfilled
		// slot stays null.
		Object[] arguments = new Object[args.length];
		// 请设置默认值数组
		if (this.defaults != null && this.defaults.length == args.length) {
			System.arraycopy(this.defaults, 0, arguments, 0, arguments.length);
		}

		Object object = getParser().peek();

		// With no public method of this name and arity, the element is silently skipped.
		Method m = getMethod(object.getClass().getMethods(), getMethod(), arguments.length);
		if (m == null)
			return;

		Class[] params = m.getParameterTypes();
		int i = 0;
		boolean needBody = false;
		for (String argName : args) {
			if (argName == null) {
				needBody = true;
			}
			String value = attributes.getValue(argName);
			Class cls = params[i];

			if (value != null) {
				arguments[i] = convert(value, cls);
			}
			i++;
		}

		if (!needBody) {
			invokeMethod(m, object, arguments);
		} else {
			// a null argument name takes the element body; defer the call until chars()
			method = m;
			this.obj = object;
			tmpargs = arguments;
		}
	}

	public void chars(String value) throws Exception {
		if (value == null)
			return;
		value = value.trim();

		if (method != null) {
			try {
				Object[] arguments = tmpargs;
				tmpargs = null;
				Class[] params = method.getParameterTypes();

				int i = 0;
				// For args {"name", null} and body "  42 ", slot 0 is skipped and slot 1 receives
				// "42" converted to its parameter type.
				for (String argName : args) {
					if (argName != null) {
						i++;
						continue;
					}
					Class cls = params[i];
					if (value != null) {
						arguments[i] = convert(value, cls);
					}
					break;
				}
				invokeMethod(method, this.obj, arguments);
			} finally {
				// Cleared even if the call throws, so a later element cannot reuse stale
				// arguments.
				method = null;
				this.obj = null;
				this.tmpargs = null;
			}
		} else if (this.args != null && this.args.length > 0) {
			// Arguments were declared but no call is pending, so the body text is dropped.
			return;
		} else {
			// With no arguments, the trimmed body goes to a one-argument method of the same name.
			invokeMethod(getParser().peek(), getMethod(), value);
		}
	}

}
