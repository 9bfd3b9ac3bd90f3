package com.ibm.streamsx.document.extract.core.extractionResults;

import com.ibm.streamsx.document.extract.core.ExtractionService;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Thin facade that forwards every call to ResultIteratorHelper, which owns the stream and the
 * iteration state.
 */
public class ResultIterator {

	/**
	 * NONE is used when the current element carries neither text nor document info.
	 */
	public static enum CONTENT_TYPE {TEXT, DOCUMENT, NONE};

	private static Logger s_logger = new DECoreLogger(ResultIterator.class.getName());
	
	private ResultIteratorHelper m_helper = null;

	
	/**
	 * Creates a ResultIterator that enables an iteration over the results of 
	 * an extraction operation. 
	 * 
	 * @param extractionResults  an input stream that delivers the output of an extraction operation
	 * 
	 * @param extractionService the ExtractionService that produced the extractionResults input stream
	 * @throws ExtractionException
	 */
	public ResultIterator(InputStream extractionResults, ExtractionService extractionService) throws ExtractionException {

		// The helper takes over the input stream; reading it elsewhere at the same time would
		// disturb iteration.
		m_helper = new ResultIteratorHelper(extractionResults, extractionService);
		
		
	}

	/**
	 * Returns true if the iterator currently points to an element.
	 * 
	 * @throws ExtractionException 
	 */
	public boolean hasCurrentElement() throws ExtractionException {
		return m_helper.hasCurrentElement();
	}


	/**
	 * Returns a value indicating how nested the current element is.
	 * 
	 * @return The level of the current element
	 * @throws ExtractionException 
	 */
	public long getCurrentElementLevel() throws ExtractionException {
		return m_helper.getCurrentElementLevel();
	}
	
	/**
	 * Returns an array listing the indices of each level that lead to the current element from the
	 * top level object. 
	 * @return An array listing the indices of each level that lead to the current element from the
	 * top level object. 
	 * @throws ExtractionException 
	 */
	public int[] getCurrentElementPath() throws ExtractionException {
		return m_helper.getCurrentElementPath();
	}

	/**
	 * Returns a document info object for the current element.
	 * @return document info object for the current element
	 * @throws ExtractionException 
	 * 
	 */
	public DocumentInfo getCurrentDocumentElement() throws ExtractionException {
		return m_helper.getCurrentDocumentElement();
	}
	

	/**
	 * Gets the current text element as an input stream.
	 * @return an input stream delivering the text of the current element
	 * @throws ExtractionException 
	 */
	public InputStream getCurrentTextElement() throws ExtractionException {
		// The returned stream reads from the shared results stream, so finish with it before
		// calling advance.
		return m_helper.getCurrentTextElement();
	}

	/**
	 * Gets the current text element as an input stream.
	 * @param bufferSize the size of the internal buffer to use
	 * @return an input stream delivering the text of the current element
	 * @throws ExtractionException 
	 */
	public InputStream getCurrentTextElement(int bufferSize) throws ExtractionException {
		// The buffer size only affects how the text is read, not what text is returned.
		return m_helper.getCurrentTextElement(bufferSize);
	}
	
	/**
	 * 
	 * @return type of the current element
	 * @throws ExtractionException 
	 */
	public CONTENT_TYPE getCurrentElementType() throws ExtractionException {
		return m_helper.getCurrentElementType();
	} 
	
	/**
	 * Advances the iteration.
	 * @throws ExtractionException 
	 */
	public void advance() throws ExtractionException {
		// Moves to the next element in document order, which may change the current level and
		// path.
		m_helper.advance();
	}
	
}
