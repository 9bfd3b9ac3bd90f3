/*
 * Copies every attribute of an element into the object at the top of the parser stack through
 * one-argument setters. Each name is first mapped through the names table, then its first letter
 * is capitalised and "set" is prefixed. For example, "maxSize" calls setMaxSize, and with
 * {"class": "type"} the attribute class calls setType. Attributes without a matching setter are
 * ignored.
 */
package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class SetAttributeRule extends Rule {

	/**
	 * Maps an attribute qname to the property name used in its place; unmapped names are used as
	 * they are.
	 */
	private Map<String, String> names;

	// map of special names
	public SetAttributeRule(Map<String, String> names) {
		this.names = names;
		if (names == null) {
			this.names = new HashMap<String, String>(0);
		}
	}

	public SetAttributeRule() {
		this.names = new HashMap<String, String>(0);
	}

	public void begin(Attributes attributes) throws Exception {
		Object object = getParser().peek();
		int length = attributes.getLength();
		Method[] methods = object.getClass().getMethods();
		for (int i = 0; i < length; i++) {
			String qname = attributes.getQName(i);
			String value = attributes.getValue(i);
			String name = names.get(qname);
			if (name == null)
				name = qname;

			// Only a leading lowercase letter is raised; the rest of the name is kept.
			if (Character.isLowerCase(name.charAt(0))) {
				name = name.substring(0, 1).toUpperCase() + name.substring(1);
			}
			name = "set" + name;
			invokeMethod(object, methods, name, value);
		}
	}
}
