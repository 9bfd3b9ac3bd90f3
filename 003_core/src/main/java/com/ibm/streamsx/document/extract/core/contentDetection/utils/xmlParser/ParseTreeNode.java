/*
 * One node of the element-path tree, holding its element name, its children in insertion order,
 * optional start and end method names, the parameter type used to convert element text, a list of
 * rules and a content-inclusion flag. `ParseTree` creates and links the nodes, and `Parser` reads
 * them while matching start and end tags.
 */
package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule.Rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**@see ParseTree
 * Represents a node in the tree
 *
 */
public class ParseTreeNode {

	private String elementName;
	private String startElementMethodName;
	/**
	 * A non-null value marks the node as a leaf, and `ParseTree` also treats it as a sign that the
	 * path is already registered.
	 */
	private String endElementMethodName;
	private Vector<ParseTreeNode> children;

	/**
	 * `Parser` uses this both to look up the end method's signature and to choose how to convert
	 * the collected text.
	 */
	private Class parameterType;
	
	/** when set to true, will pass the entire content of the element to the targetObject */
	private boolean processContents = false;
	
	private List<Rule> rules = new ArrayList<Rule>();

	/**
	 * 
	 * @param processContents when sets to true, will pass the entire content of the element to the targetObject
	 */
	public void setProcessContents(boolean processContents) {
		this.processContents = processContents;
	}

	
  /**
   * Defaults the parameter type to `String`, as the rule-based paths expect.
   */
  public ParseTreeNode(String elementName) {
    this.elementName = elementName;
    children = new Vector<ParseTreeNode>();
    this.parameterType = String.class;
  }

	public ParseTreeNode(String elementName, Class parameterType) {
		this.elementName = elementName;
		children = new Vector<ParseTreeNode>();
		this.parameterType = parameterType;
	}
  

  public boolean isProcessContents() {
    return processContents;
  }

	/**
	 * Sets both names at once; passing null for either clears it.
	 */
	public void setMethodNames(String startElementMethodName, String endElementMethodName) {
		this.startElementMethodName = startElementMethodName;
    this.endElementMethodName = endElementMethodName;
    
    
	}

	public void setParameterType(Class clz) {
		this.parameterType = clz;
	}

  public String getEndElementMethodName() {
    return endElementMethodName;
  }
  
  public String getStartElementMethodName() {
    return startElementMethodName;
  }
  
	public String getElementName() {
		return elementName;
	}

	public Class getParameterType() {
		return parameterType;
	}

	public ParseTreeNode addNode(ParseTreeNode node) {
		children.addElement(node);
		return node;
	}

	/**
	 * Returns the live vector, so changes made through it alter the tree.
	 */
	public Vector<ParseTreeNode> getChildren() {
		return children;
	}

	/**
	 * True whenever an end method is set, even if the node also has children.
	 */
	public boolean isTreeLeaf() {
		if (endElementMethodName != null)
			return true;
		else
			return false;
	}

	public void addRule(Rule rule) {
		rules .add(rule);
	}

	/**
	 * Returns the live list.
	 */
	public List<Rule> getRules() {
		return rules;
	}

}
