/*
 * Extracts the text of a plain-text document. The character encoding comes from the document's
 * detected-encoding metadata when present; otherwise it is detected from the document's bytes. The
 * document is then decoded from its file path or in-memory stream into a BufferedCharIOStream, and
 * a ResultsBuilder turns that into ExtractionResults. Encoding and decoding problems come back as
 * error results, while other I/O failures are rethrown. init must run before extract, because it
 * sets the name, the configurations, the temp folder and the output size limit that extract relies
 * on.
 */
package com.ibm.streamsx.document.extract.plugins.PlainText;

import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.contentDetection.EncodingRecognizer;
import com.ibm.streamsx.document.extract.core.exceptions.DECoreIOException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.extractors.FailCreateExtractionResultsException;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.extractors.ProtectedOrEncryptedException;
import com.ibm.streamsx.document.extract.core.infra.BufferedCharIOStream;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.ExtractionUtils;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.infra.ResultsBuilder;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.xml.sax.SAXException;

public class PlainTextExtractror implements IExtractor {
	private static final DECoreLogger s_logger = new DECoreLogger(PlainTextExtractror.class.getName());

	private String m_name;
	private String m_tempFolderPath;
	
	/**
	 * Number of chars copied from the reader into the parsed text on each read call.
	 */
	private static final int DEFAULT_BUFFER_SIZE=2048;
	/**
	 * Passed as the size argument of BufferedCharIOStream; 5*1024*1024 = 5242880.
	 */
	private static final int MAX_BUFFER_SIZE=5*1024*1024; //5mb 
	

	/**
	 * Both fields are set by init; the global configuration also supplies the flush threshold,
	 * detection confidence and detection buffer size.
	 */
	ExtractorConfiguration m_extractorConf = null;
	ExtractionServiceConfiguration m_globalConf = null;
	
    /**
	 * max number of text characters in result.
	 */
	private int m_outputSizeLimit = 0;
	
	
	@Override
    public ExtractionResults extract(DocumentContext input) throws ExtractionException, ProtectedOrEncryptedException {
		// One builder serves both the error paths and the final result, so every result carries
		// the same output limit and temp folder.
		ResultsBuilder resultsBuilder = new ResultsBuilder(input, m_outputSizeLimit, m_tempFolderPath);
		BufferedCharIOStream parsedText = null;
		Reader reader = null;
		InputStream istreamDoc = null;
		int len; 
		StringBuilder errorsLog = new StringBuilder();
		ExtractionResults extractionResults = new ExtractionResults(m_tempFolderPath);
		String encoding = null;
		EncodingRecognizer.EncodingTypeResult encRes = null;
		try {
			//first check if the detected_encoding is already in the SDO
			if(input.getDocument().getCustomMetadataValue(ExtractionConstants.MD_DETECTED_ENCODING)!=null) {
				encoding =  input.getDocument().getCustomMetadataValue(ExtractionConstants.MD_DETECTED_ENCODING);
			} else {
				//detect encoding
				encRes = detectEncoding(input);
				// No detection result means no reader is opened, so the finally block has nothing
				// to close on this early return.
				if(encRes==null) {
					Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR",m_name,new Message("T0052E.NO_ENCODING_DETECTED").getFormattedText());
					s_logger.severe(err.getFormattedText());
					ExtractionResults res = new ExtractionResults(m_tempFolderPath);
					resultsBuilder.buildErrorXML(err,res);
					return res;
				}
				encoding = encRes.getEncoding();
				// A result with a null or empty encoding is an error; any detector comments are
				// added to the message to explain why.
				if(encoding==null || encoding.length()==0) {
					Message errMsg = new Message("T0052E.NO_ENCODING_DETECTED");
					if(encRes.getComments()!=null && encRes.getComments().length()>0) {
						errMsg.addArgument(encRes.getComments());
					}
					s_logger.severe(input.getDocument().getId(),errMsg.getFormattedText());
					ExtractionResults res = new ExtractionResults(m_tempFolderPath);
					resultsBuilder.buildErrorXML(errMsg,res);
					return res;
				}
			}
			// Text is decoded only when both content and extracted text are requested; otherwise
			// parsedText stays null and the result carries no text.
			if(input.getOutputOptions().getReturnContent() &&
				input.getOutputOptions().getReturnExtractedText()) {
			    if( input.getDocumentPath()!=null && input.getDocumentPath().length()>0) {
                           // A file path takes precedence over the in-memory stream. Closing reader
                           // releases this stream, or it is closed itself if no reader was made.
                           istreamDoc = new FileInputStream(new File(input.getDocumentPath()));
                           reader = new InputStreamReader(istreamDoc, encoding);
                    }
                    else {
      					// detectEncoding reads from the same stream returned by
      					// getDocumentInputStream, so the document is reset here before it is read
      					// again.
      					input.resetDocument(m_tempFolderPath, m_globalConf.getFlushToDiskThresholdMB());
                   			reader = new InputStreamReader(input.getDocumentInputStream(),encoding);
                    	}
				// Text is copied in 2048-char chunks; close_writer must follow the last write
				// before the stream is handed to the results.
				parsedText = new BufferedCharIOStream(MAX_BUFFER_SIZE, m_tempFolderPath, true);
				char[] buffer = new char[DEFAULT_BUFFER_SIZE];
				if (reader!=null) {
					while((len = reader.read(buffer))!=-1) {
						parsedText.write(buffer, 0,len);
					}
				}
				parsedText.close_writer();
			}
		} catch(UnsupportedEncodingException e) {
			Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR",m_name,e.getMessage());
			s_logger.severe(input.getDocument().getId(),err.getFormattedText());
			ExtractionResults res = new ExtractionResults(m_tempFolderPath);
			resultsBuilder.buildErrorXML(err,res);
			return res;
		} catch(IOException e) {
			// An ExtractionException wrapped inside an IOException is unwrapped and rethrown as
			// is; the ExtractionException handler below does not see it, because it is thrown from
			// a catch block.
			if (e.getCause() instanceof ExtractionException)
				throw (ExtractionException)e.getCause();
			else
				throw new DECoreIOException(e.getMessage(),e);

		} catch (ExtractionException e) {
			// Extraction errors raised while reading become an error result rather than
			// propagating.
			Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR",m_name,e.getErrorMessage().getFormattedText());
			s_logger.severe(input.getDocument().getId(),err.getFormattedText());
			ExtractionResults res = new ExtractionResults(m_tempFolderPath);
			resultsBuilder.buildErrorXML(err,res);
			return res;			
		}
		finally {	
		// A return from this block replaces any return value or exception still pending from the
		// try block.
		if (reader != null) {
			try {
				reader.close();
			} 
			catch (IOException e) {
				Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR",m_name,e.getMessage());
				s_logger.severe(input.getDocument().getId(),err.getFormattedText());
				ExtractionResults res = new ExtractionResults(m_tempFolderPath);
				resultsBuilder.buildErrorXML(err,res);
				return res;	
			}
		} else if (istreamDoc != null) {
			try {
				istreamDoc.close();
			} 
			catch (IOException e) {
				// nothing was read from it
			}
		} 
		}
		
		try {
			// Reached only when no earlier path returned; parsedText is null when text was not
			// requested.
			extractionResults = createResultXML(resultsBuilder, parsedText, input);
		} catch (IOException e) {
			// Both failure types are reported the same way, under this extractor's name.
			throw new FailCreateExtractionResultsException(m_name,e);
		} catch (SAXException e) {
			throw new FailCreateExtractionResultsException(m_name,e);
		}
			
		return extractionResults;
	}

	

	/**
	 * Detects the encoding of the document, from its input stream or from the start of its file.
	 * @param input
	 * @return the detection result, or null if none
	 * @throws IOException 
	 */
	private EncodingRecognizer.EncodingTypeResult detectEncoding(DocumentContext input) throws IOException {
		EncodingRecognizer.EncodingTypeResult encodingResults = null;
		// Detection confidence and sample size both come from the global configuration.
		int encodingDetectionConfidence = m_globalConf.getEncodingDetectionConfidence();
		int bufferSize = m_globalConf.getContentDetectionBufferSizeBytes();
		
		EncodingRecognizer encodingRecognizer = new EncodingRecognizer(encodingDetectionConfidence,bufferSize);
		InputStream is = null;
		// The in-memory stream is preferred; otherwise only a sample of bufferSize bytes from the
		// file is wrapped. If neither exists, null is passed to the recognizer.
		if(input.getDocumentInputStream()!=null){
			is = input.getDocumentInputStream();
		} else if(input.getDocumentPath()!=null) {
			byte[] data = ExtractionUtils.getBytesFromFile(input.getDocumentPath(),bufferSize);
			is = new ByteArrayInputStream(data);
		}
		encodingResults = encodingRecognizer.determineEncoding(is, input);
		// Detector comments are logged only when FINER logging is enabled.
		if(encodingResults!=null && encodingResults.getComments()!=null && s_logger.isLoggable(Level.FINER)){
			s_logger.finer(input.getDocument().getId(),"encoding detection comments:"+encodingResults.getComments().toString());
		}
		return encodingResults;
	}

	/**
	 * creates the results holding the parsed text (if extracted)
	 * @param results
	 * @param parsedText
	 * @param docContext
	 * @return the extraction results
	 * @throws IOException 
	 * @throws SAXException 
	 */
	private ExtractionResults createResultXML(ResultsBuilder results, BufferedCharIOStream parsedText, DocumentContext docContext) throws IOException, SAXException {
		ExtractionResults extractionResults = new ExtractionResults(m_tempFolderPath);
		results.setExtractor(m_name);
		// Text is added only if at least one char was written, so an empty document yields results
		// without parsed text.
		if(parsedText!=null && parsedText.getCharsWritten()>0)
			results.addParsedText(parsedText);	
	
		results.buildXML(extractionResults);		
		return extractionResults;
	}
	
	/**
	 * Nothing is held between extract calls, so there is nothing to release.
	 */
	@Override
	public void release(boolean force) {		
	}

	@Override 
	public void init(ExtractionServiceConfiguration globalConf,ExtractorConfiguration extractorConf) {
		m_name = extractorConf.getName();		
		m_globalConf = globalConf;		
		m_extractorConf=extractorConf;
		// The absolute temp folder path is used by every ExtractionResults, ResultsBuilder and
		// BufferedCharIOStream this class creates.
		m_tempFolderPath = m_globalConf.getAbsolutePath(m_globalConf.getTemporaryFolder());
			
		// This char limit is passed to each ResultsBuilder in extract.
		this.m_outputSizeLimit = globalConf.getOutputSizeLimitChars();
			
	}

	
	@Override
	public String getName() {
		return m_name;
	}

}
