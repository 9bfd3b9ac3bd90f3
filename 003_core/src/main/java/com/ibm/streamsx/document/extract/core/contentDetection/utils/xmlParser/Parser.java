/*
 * SAX handler that walks a `ParseTree` in step with the document and calls methods and rules on
 * target objects. A start tag whose name matches a child of `currentNode` makes that child current
 * and pushes it. It then runs the optional start method against the object on top of `objectStack`
 * and calls each rule's `begin`. Text collects in `buffer`. At the matching end tag, the rules get
 * `chars` and then `end`, and the end method receives the text converted to the node's parameter
 * type. Unmatched elements leave the position unchanged, and `matched` keeps one flag per open
 * element so their end tags are skipped.
 */
package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.rule.Rule;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A XML parser for which we can provide rule base handling of the XML document
 *
 */
public class Parser extends DefaultHandler {

	
	/**
	 * Nodes of the currently open matched elements, innermost on top; it is empty when only the
	 * root is current.
	 */
	private Stack<ParseTreeNode> stack;
	/** one entry per open element, true where its start tag was matched */
	private Stack<Boolean> matched;
	/**
	 * Stack shared with rules through `push`, `pop` and `peek`, seeded with the parse target.
	 */
	private Stack<Object> targets = new Stack<Object>();

	private ParseTreeNode currentNode;
	/**
	 * within a element, may have text as contents of the element, which
	 * could be split in multiple blocks for parsing
	 */
	private StringBuilder buffer;
	private SAXParser parser;
	private ParseTree tree;

	/**
	 * While true, every start and end tag is copied into `buffer` as bare "<name>" or "</name>"
	 * text, with no attributes.
	 */
	private boolean includeElementName = false;
	/** element name to be included if includeElementName is set to true */
	private String triggeredIncludedElementName = null;
	
	/**
	 * Objects receiving method calls. Each matched start pushes one entry and each matched end
	 * pops one, so an element's children act on the object its start method returned.
	 */
	private Stack<Object> objectStack = new Stack<Object>();

	public Parser() throws ParseException {
		try {
			/* now create SAX parser */
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external DTDs and entities are not loaded
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Validation, external DTD loading and both kinds of external entity are switched off;
			// a parser that rejects a feature ends in a `ParseException`.
			factory.setFeature("http://xml.org/sax/features/validation", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser=factory.newSAXParser();
		} catch (ParserConfigurationException pce) {
			throw new ParseException("Cannot create parser", pce);
		}catch (SAXException e) {
			throw new ParseException("Cannot create parser", e);
		}
	}

	/**
	 * `stack` and `matched` are recreated on each call, but `objectStack` and `targets` are not
	 * cleared, so each call pushes `target` on top of whatever an earlier parse left.
	 */
	public void parse(InputStream is, ParseTree tree, Object target) throws ParseException, ExtractorConfigurationException {
		this.tree = tree;
		currentNode = tree.getRoot();
		stack = new Stack<ParseTreeNode>();
		matched = new Stack<Boolean>();
		objectStack.push(target);
		

		targets.push(target);

		try {
			parser.parse(is, this);
		} catch (IOException ioe) {
			throw new ParseException("Cannot parse document ", ioe);
		} catch (SAXException saxE) {
			
			// An `ExtractorConfigurationException` wrapped by the handler is rethrown as itself;
			// every other failure becomes a `ParseException`.
			if(saxE.getException()  instanceof ExtractorConfigurationException)
				throw (ExtractorConfigurationException) saxE.getException();
			
			throw new ParseException("Cannot parse document ", saxE);
		}
	}

	public void startDocument() throws SAXException {

		super.startDocument();
	}

	// ignores namespaces
	public void startElement(String uri, String localname, String qName, Attributes attributes) throws SAXException {
		// The children are taken from the node that is current before this tag, and `parent` is
		// kept to tell afterwards whether this tag matched.
		Vector<ParseTreeNode> children = currentNode.getChildren();
		ParseTreeNode parent = currentNode;

		/* to get rid of namespace */
		qName = stripNameSpace(qName);

		if (includeElementName) {
			// Runs before the match loop, so the element that switches inclusion on does not copy
			// its own start tag. `buffer` already exists here because that element created it.
			buffer.append("<" + qName + ">");
		}

		for (ParseTreeNode node : children) {
			if (node.getElementName().equals(qName)) {
				// Each matched element starts a fresh buffer. An enclosing element's end therefore
				// sees only the text gathered since its innermost matched descendant started.
				buffer = new StringBuilder();
				currentNode = node;
				if (currentNode.isProcessContents()) {
					includeElementName = true;
					triggeredIncludedElementName = qName;
				}
				// The node is pushed before its start method runs, so a failing start method still
				// leaves it on `stack`.
				stack.push(currentNode);
				try {
          dispatchStartElementMethod(currentNode);
        } catch (ParseException e1) {
          throw new SAXException("Cannot parse configuration ", e1);
        } catch (UnsupportedTypeException e1) {
          throw new SAXException("Cannot parse configuration ", e1);
        }
				
				List<Rule> rules = node.getRules();
				if (rules != null) {
					Rule rule = null;
					try {
						/* call begin */
						for (Iterator<Rule> i = rules.iterator(); i.hasNext();) {
							rule = i.next();
							// Gives each rule access to the shared `targets` stack before `begin`.
							rule.setParser(this);
							rule.begin(attributes);
						}
					} catch (Exception e) {
						// An `ExtractionException` thrown inside a reflected call is wrapped as
						// the cause rather than the `InvocationTargetException`.
						if(e instanceof InvocationTargetException){
							InvocationTargetException ite = (InvocationTargetException) e;
							Throwable cause = ite.getTargetException();
							if(cause instanceof ExtractionException)
								throw new SAXException((ExtractionException) cause);
						}
						throw new SAXException(e);
					}
				}
			}
		}
		// Example: inside matched "a", an unlisted "x" leaves `currentNode` unchanged and pushes
		// false, so the "</x>" tag later pops false and does nothing to the tree position.
		matched.push(currentNode != parent);
	}

  /**
   * Example: "ns:item" becomes "item"; a name starting with ":" (index 0) is left as it is.
   */
  private String stripNameSpace(String qName) {
    int i = qName.indexOf(':');
		if (i>0)
			qName = qName.substring(i + 1);
    return qName;
  }

	// ignores namespaces
	public void endElement(String uri, String localname, String qName) throws SAXException {
		// End tags of unmatched elements, and those that arrive while no matched element is open,
		// are ignored (apart from being copied as text).
		boolean wasMatched = matched.pop();
		// Popping before this check keeps `matched` in step with every start tag, even when no
		// matched element is open.
		if (stack.size() == 0)
			return;

		ParseTreeNode node = stack.peek();

		/* to get rid of namespace */
		qName = stripNameSpace(qName);

		// Inclusion is switched off before the closing tag is appended, so the triggering
		// element's own end tag is never copied.
		if (wasMatched && triggeredIncludedElementName!=null && qName.equals(triggeredIncludedElementName) ){
			triggeredIncludedElementName = null;
    	includeElementName = false;
    }

		if (includeElementName) {
			buffer.append("</" + qName + ">");
		}

		// Both the flag and the name must agree, so an unmatched element whose name equals the
		// open node's name does not close that node.
		if (wasMatched && node.getElementName().equals(qName)) {
			List<Rule> rules = node.getRules();
			if (rules != null) {
				Rule rule = null;
				
				
				try {
					
					// Every rule receives the same complete text, taken once.
					String value = buffer.toString();
					
					/* call chars */
					for (Iterator<Rule> i = rules.iterator(); i.hasNext();) {
						rule =  i.next();
						
						rule.chars(value);
					}
						
					/* call end in reverse call to chars */
					for (int i = rules.size() - 1; i >= 0; i--) {
						rules.get(i).end();
					}
				} catch (Exception e) {
					if(e instanceof InvocationTargetException){
						InvocationTargetException ite = (InvocationTargetException) e;
						Throwable cause = ite.getTargetException();
						if(cause instanceof ExtractionException)
							throw new SAXException((ExtractionException) cause);
					}
					throw new SAXException(e);
				}
			}

			// `currentNode` is the same node as `node` here. A node with an end method pops
			// `objectStack` inside `dispatchMethod`; otherwise it is popped here, so each matched
			// element pops exactly one entry.
			if (currentNode.isTreeLeaf() && currentNode.getEndElementMethodName() != null) { // reached a leaf
				try {
					dispatchMethod(node);
				} catch (ParseException pe) {
					throw new SAXException("Cannot parse configuration ", pe);
				} catch (UnsupportedTypeException pe) {
					throw new SAXException("Cannot parse configuration ", pe);
				}
				
			} else
				objectStack.pop();
			

			stack.pop();

			// Moves the position back to the enclosing matched element, or to the root.
			if (stack.isEmpty())
				currentNode = tree.getRoot();
			else
				currentNode = stack.peek();
		}

	}

	/**
	 * Text arriving before the first matched element is dropped because `buffer` is still null.
	 * Text inside unmatched nested elements is appended to the open buffer.
	 */
	public void characters(char[] ch, int start, int length) {
		if (buffer != null) {
			StringBuilder chars = new StringBuilder();
			chars.append(ch, start, length);
			buffer.append(chars);
		}
	}

	private void dispatchStartElementMethod(ParseTreeNode node) throws ParseException,UnsupportedTypeException {
		
	  Method m;
    String methodName = node.getStartElementMethodName();
    if(methodName==null){
      objectStack.push(objectStack.peek());
      return;
    }
    
    Class[] parameterTypes = new Class[1];
    parameterTypes[0] =  Object.class;
    
    Object o = objectStack.peek();
    
    try {
      m = o.getClass().getMethod(methodName, parameterTypes);
        } catch (SecurityException e) {
           throw new ParseException ("Cannot access method to set property ", e);
        } catch (NoSuchMethodException e) {
           throw new ParseException ("Cannot find method "+methodName+" to set property", e);
        }

    Object[] parameters = new Object[1];
	
		  parameters[0] = o;
		  try {
		    Object resultObject =  m.invoke(o, parameters);
		    if(resultObject ==null)
		      resultObject  = objectStack.peek();
		    objectStack.push(resultObject); 
		    
		  } catch (IllegalArgumentException e) {
        throw new ParseException ("Illegal argument for method "+methodName+" to set property", e);
      } catch (IllegalAccessException e) {
        throw new ParseException ("Illegal access for method "+methodName+" to set property", e);
      } catch (InvocationTargetException e) {
        throw new ParseException ("Invocation target for method "+methodName+" to set property", e);
      }
  }
	
	/**
	 * Pops the receiver pushed at the start tag, looks up `methodName(parameterType)` on it, and
	 * passes the text converted to that type. Example: type `Integer.TYPE` and text "42" calls the
	 * method with 42. The text is not trimmed, so " 42" makes `parseInt` throw
	 * `NumberFormatException`. A boolean is true only for "true" in any letter case.
	 */
	private  void dispatchMethod(ParseTreeNode node) throws ParseException,UnsupportedTypeException  {
		Method m;
		String methodName = node.getEndElementMethodName();
		Class[] parameterTypes = new Class[1];
		parameterTypes[0] = node.getParameterType();
		
		// The pop balances the push from the start dispatch; endElement pops for elements without
		// an end method.
		Object o = objectStack.pop();
		try {
			m = o.getClass().getMethod(methodName, parameterTypes);
      } catch (SecurityException e) {
         throw new ParseException ("Cannot access method to set property ", e);
      } catch (NoSuchMethodException e) {
         throw new ParseException ("Cannot find method "+methodName+" to set property", e);
      }

	  Object[] parameters = new Object[1];
			
	  if (node.getParameterType() == String.class)
			parameters[0] = buffer.toString();
		else if (node.getParameterType() == Integer.TYPE)
			parameters[0] = new Integer(Integer.parseInt(buffer.toString()));
		else if (node.getParameterType() == Double.TYPE)
			parameters[0] = new Double(Double.parseDouble(buffer.toString()));
		else if (node.getParameterType() == Long.TYPE)
			parameters[0] = new Long(Long.parseLong(buffer.toString()));
		else if (node.getParameterType() == Boolean.TYPE)
			parameters[0] = new Boolean(Boolean.parseBoolean(buffer.toString()));
		else{
		  // Any other parameter type stops the parse, even if the method itself exists.
		  throw new UnsupportedTypeException("does not support type "+node.getParameterType().toString());
		}

		try {
			m.invoke(o, parameters);
		} catch (IllegalArgumentException e) {
		  throw new ParseException ("Illegal argument for method "+methodName+" to set property", e);
    } catch (IllegalAccessException e) {
      throw new ParseException ("Illegal access for method "+methodName+" to set property", e);
    } catch (InvocationTargetException e) {
      throw new ParseException ("Invocation target for method "+methodName+" to set property", e);
    }
			
	}

	/**
	 * Gives rules a shared stack of objects alongside the parser's own `objectStack`.
	 */
	public void push(Object object) {
		targets.push(object);

	}

	public Object pop() {
		return targets.pop();
	}

	public Object peek() {
		return targets.peek();
	}
}
