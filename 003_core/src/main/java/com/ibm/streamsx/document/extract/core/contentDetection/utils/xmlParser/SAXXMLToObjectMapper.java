package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.Reader;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * The purpose of this class is to use SAX parser to map xmlinto java object.
 * Mapping is defined with series of SAX Element Trackers
 * 
 * @see ISAXElementTracker
 *
 */
public abstract class SAXXMLToObjectMapper extends DefaultHandler {

	/**
	 * One shared factory; external general and parameter entities are turned off when the
	 * implementation supports those features.
	 */
	static private SAXParserFactory saxParserFactory;
	static {
		saxParserFactory = SAXParserFactory
				.newInstance();
		saxParserFactory.setValidating(false);
		try {
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser implementations without these features keep their defaults
		}
	}
	
	private Stack<ISAXElementTracker> elementTrackerStack;
	 

	private SAXParser saxParser;
	private XMLReader xr;

	private CharArrayWriter contentCharBuffer;
	
	public SAXXMLToObjectMapper() {

		try {
			elementTrackerStack = new Stack<ISAXElementTracker>();
			contentCharBuffer = new CharArrayWriter();
			saxParser = saxParserFactory.newSAXParser();
			xr = saxParser.getXMLReader();
		} catch (Exception e) {
			throw new RuntimeException("sax initialization failed", e);
		}
		// The root tracker stays at the bottom of the stack for the mapper's whole life and
		// handles all top-level elements.
		elementTrackerStack.push( createSAXElementTrackerNetwork() );
	}

 

	/**
	 * Must implement this method and build up tracker network for the desired mapping 
	 * @return root element tracker
	 */
	public abstract ISAXElementTracker createSAXElementTrackerNetwork();
	
	/**
	 * Must implement this method to return the produced document (mapped) java object.
	 * This can be implemented as a simple getter
	 * @return constructed root object from the document mapping.
	 */
	public abstract Object getObject();
	
	/**
	 * Helper method to map from <code>reader<code>.
	 * Users may use this in order to set up custom parsing stream when imbedding this method.
	 * @param in
	 * @return mapped java object (in case of error return <code>null<code>)
	 */
	public final Object mapXMLFrom(Reader  in) {
		try{
			return mapXMLFrom(new InputSource(in));
		}catch(Exception e){
			return null;
		}
	}
	

	/**
	 * Helper method to map from local XML file or URL
	 * @param url - may be path or full url
	 * @return mapped java object (in case of error return <code>null<code>)
	 */
	public final Object mapXMLFrom(String url) {
		try{
			return mapXMLFrom(new InputSource(url));
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Helper method to map from <code>InputStream<code>.
	 * Users may use this in order to set up custom parsing stream when imbedding this method.
	 * @param in
	 * @return mapped java object (in case of error return <code>null<code>)
	 */
	public final Object mapXMLFrom(InputStream in) {
		try{
			return mapXMLFrom(new InputSource(in));
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Use this with caution as this can throw exceptions.
	 * Users should catch all exceptions. The nature of the exceptions would be SAXException 
	 * @param in (either local path, full url or input stream)
	 * @return mapped java object
	 * @throws Exception
	 */
	
	public final synchronized Object mapXMLFrom(InputSource in) throws Exception {
		xr.setContentHandler(this);
		xr.setErrorHandler(this);
		try {
			xr.parse(in);
		} finally {
			// a parse stopped part way leaves its trackers above the root tracker
			elementTrackerStack.setSize(1);
		}
		return getObject();
	}

	/**
	 * Calls appropriate SAX element tracker as we encounter tags
	 */

	
	public final void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {

		String eName = localName; // element name
		if ("".equals(eName))
			eName = qName; 
		
		// The buffer is cleared at every start tag, so on end it holds only the text that came
		// after the last start tag, for example only the text after a nested child for a
		// mixed-content parent.
		contentCharBuffer.reset();

		ISAXElementTracker activeTracker = elementTrackerStack.peek();
		activeTracker.startElement(namespaceURI,eName,qName,attr,elementTrackerStack);


	}

	public final void characters(char[] ch, int start, int length) throws SAXException {
		contentCharBuffer.write(ch, start, length); 
	}

	public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		String eName = localName; // element name
		if ("".equals(eName))
			eName = qName;

		ISAXElementTracker activeTracker = elementTrackerStack.peek();
		activeTracker.endElement(namespaceURI,eName,qName,contentCharBuffer,elementTrackerStack);
	}

	/**
	 * Rethrows so that fatal errors stop the parse rather than being swallowed by DefaultHandler.
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		
		throw e;
	}

}
