/*
 * Builds a tree of element-name paths that `Parser` walks while reading XML, with each path ending
 * in a node that holds method names or rules. Each `addPath` variant splits the path on "/",
 * reuses the child whose element name equals each token, and appends a new node when none does.
 * The last node of the path gets the work for that element. Paths that share a prefix share nodes,
 * so "a/b" and "a/c" hang under one "a" node below the "$ROOT$" node.
 */
package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule.CallMethodRule;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule.Rule;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule.SetAttributeRule;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule.SubComponentRule;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class ParseTree {
	/**
	 * Synthetic top node and the starting point for every path; its name never matches a document
	 * element because `Parser` only compares names of its children.
	 */
	private ParseTreeNode root = new ParseTreeNode("$ROOT$");

	public ParseTreeNode getRoot() {
		return root;
	}

	/**
	 * Registers only an end-element method, which receives the element text as a `String`.
	 */
	public void addPath(String path, String methodName) throws ParseException {
		addPath(path, null, methodName, String.class);

	}

  public void addPath(String path, String startElementMethodName, String endElementMethodName) throws ParseException {
    addPath(path, startElementMethodName, endElementMethodName, String.class);
  }

	public void addPath(String path, String endElementMethodName, Class parameterType) throws ParseException {
		addPath(path, null, endElementMethodName, parameterType);
	}

	/**
	 * `StringTokenizer` skips empty tokens, so "/a//b/" walks the same nodes as "a/b". The
	 * parameter type is applied only to nodes created by this call. A node that already exists,
	 * including each intermediate node, keeps the type it was given first.
	 */
	public void addPath(String path, String startElementMethodName, String endElementMethodName, Class parameterType) throws ParseException {
		StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
		ParseTreeNode current = root;
		while (tokenizer.hasMoreTokens()) {
			String token = (String) tokenizer.nextElement();
			Vector<ParseTreeNode> children = current.getChildren();
			ParseTreeNode match = null;
			int index = 0;
			// Linear scan of the children in insertion order; `addPath` never creates two children
			// with the same name, so the first match is the only one.
			while (match == null && index < children.size()) {
				ParseTreeNode node = children.elementAt(index);
				if (node.getElementName().equals(token)) {
					match = node;
				} else
					index++;
			}
			if (match == null) {
				current = current.addNode(new ParseTreeNode(token, parameterType));
			} else
				current = match;
		}
		// Only a non-null end method counts as already registered, so a path given earlier with
		// just a start method can still be registered here. Its start method is then overwritten.
		if (current.getEndElementMethodName() != null)
			throw new ParseException("Duplicated path specification");
		// Both names are set together, so a null start name clears any earlier start method on
		// this node.
		current.setMethodNames(startElementMethodName, endElementMethodName);
	}

	/**
	 * Unlike the method-name variants, this never rejects a repeated path. Each call appends
	 * another rule to the node, and `Parser` runs them in the order they were added. Nodes created
	 * here get the default `String` parameter type.
	 */
	public void addPath(String path, Rule rule, boolean processContents) {
		StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
		ParseTreeNode current = root;
		while (tokenizer.hasMoreTokens()) {
			String token = (String) tokenizer.nextElement();
			Vector<ParseTreeNode> children = current.getChildren();
			ParseTreeNode match = null;
			int index = 0;
			while (match == null && index < children.size()) {
				ParseTreeNode node = children.elementAt(index);
				if (node.getElementName().equals(token)) {
					match = node;
				} else
					index++;
			}
			if (match == null) {
				current = current.addNode(new ParseTreeNode(token));
			} else
				current = match;
		}

		// Can only switch the flag on; passing false leaves an earlier true in place.
		if(processContents)
			current.setProcessContents(processContents); 
		current.addRule(rule);
	}

	public String toString() {
		return toStringHelper(0, root);
	}

	/**
	 * A node without children prints its name and end method on its own indented line. A node with
	 * children prints its own name and method once before each child's subtree, indented five more
	 * spaces. So a root with two children shows "$ROOT$[null]" twice.
	 */
	public String toStringHelper(int indentation, ParseTreeNode node) {

		StringBuffer buffer = new StringBuffer();
		Vector<ParseTreeNode> children = node.getChildren();
		if (children.size() == 0) {
			buffer.append("\n");
			for (int j = 0; j < indentation; j++) {
				buffer.append(" ");
			}
			buffer.append(node.getElementName());
			String endElementMethodName = node.getEndElementMethodName();
			buffer.append("[" + endElementMethodName + "]");
		} else {
			for (int i = 0; i < children.size(); i++) {
				ParseTreeNode child = children.elementAt(i);
				buffer.append("\n");
				for (int j = 0; j < indentation; j++) {
					buffer.append(" ");
				}
				buffer.append(node.getElementName());
				String methodName = node.getEndElementMethodName();
				buffer.append("[" + methodName + "]");
				buffer.append(toStringHelper(indentation + 5, child));
			}
		}

		return new String(buffer);

	}

	/**
	 * All rule helpers below route through the rule variant of `addPath` with content inclusion
	 * off, except the one that takes `bProcessContents`.
	 */
	public void addCallMethod(String pattern, String methodName, String[] params, Object[] objectToInvoke) {
		addPath(pattern, new CallMethodRule(methodName, params, objectToInvoke), false);
	}

	public void addCallMethod(String pattern, String methodName) {
		addPath(pattern, new CallMethodRule(methodName), false);
	}

	public void addCallMethod(String pattern, String methodName, boolean bProcessContents) {
		addPath(pattern, new CallMethodRule(methodName), bProcessContents);
	}

	public void addSetSubcomponent(String pattern, String methodName) {
		addPath(pattern, new SubComponentRule(methodName), false);
	}

	public void addSetSubcomponent(String pattern, String methodName, String[] objectNames, Object[] objectToInvoke) {
		addPath(pattern, new SubComponentRule(methodName, objectNames, objectToInvoke), false);
	}

	public void addAttributesRule(String pattern) {
		addPath(pattern, new SetAttributeRule(), false);
	}

	public void addAttributesRule(String pattern, Map<String, String> attributeMap) {
		addPath(pattern, new SetAttributeRule(attributeMap), false);
	}
}
