/*
 * Runs as a child JVM process that hosts one extractor and serves requests from a parent process
 * over standard input and output. main takes a configuration path, an extractor name and a host
 * id. The constructor loads the global configuration, sets up logging, looks up the named
 * extractor configuration, forces it in-process and gets an initialised extractor through
 * ExtractorFactory. run reads one request code at a time. EXTRACT reads a serialized
 * DocumentContext and replies with SUCCESS plus a serialized ExtractionHostResults, or FAILURE
 * plus a serialized Message. HEARTBEAT answers ALIVE, and TERMINATE ends the loop. The m_stop flag
 * links these steps: setup failures set it so main exits, and run checks it before each request.
 */
package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.ExtractionService;
import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.extractors.ExtractorInstantiationException;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.extractors.MalformedDocumentException;
import com.ibm.streamsx.document.extract.core.extractors.ProtectedOrEncryptedException;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.logging.Level;

/**
 * This class hosts out of process extractors in it's main();
 * 
 * 
 */
public class ExtractorHost {
	private static DECoreLogger s_logger = new DECoreLogger(ExtractorHost.class.getName());
	/**
	 * Set by the constructor on any setup failure, by run on TERMINATE or after two failed reads,
	 * and by extractDocument when a request document cannot be read. main checks it before calling
	 * run, and run checks it at the top of each iteration.
	 */
	private boolean m_stop = false;
	private IExtractor m_extractor = null;
	ExtractionServiceConfiguration m_globalConfig = null;
	private String m_extractorID = null;
	/**
	 * Absolute temporary folder, used when a document is reset and when an ExtractionResults is
	 * created.
	 */
	private String m_tempFolderPath = null;

	/**
	 * Constructor
	 * 
	 * @param configPath
	 *            config path for Global Configuration
	 * @param extractorName
	 *            name of the extractor (by the configuration file)
	 * @param extractorID
	 *            id of this extractor host, used for logging
	 */
	public ExtractorHost(String configPath, String extractorName, String extractorID) {
		// If this block throws ExtractorConfigurationException, the host logs it, marks itself
		// stopped and returns with no extractor. main then exits with -1.
		try {
			m_globalConfig = new ExtractionServiceConfiguration(configPath);
			m_tempFolderPath = m_globalConfig.getAbsolutePath(m_globalConfig.getTemporaryFolder());
			m_extractorID = extractorID;

			// Set the logging
			DECoreLogger.loadJavaLoggingConfiguration(configPath, extractorID);
			ExtractionService.enableDefaultLogging();

			s_logger.info("Starting ExtractionHost ExtractorID = " + m_extractorID);
		} catch (ExtractorConfigurationException e) {
			s_logger.severe(e.getLocalizedMessage());
			setShouldStop(true);
			return;
		}

		// Each later setup step follows the same pattern: log as severe, set the stop flag and
		// return early, so main never calls run.
		if (m_globalConfig == null) {
			s_logger.severe(new Message("T0027E.INTERNAL_ERROR").getFormattedTextWithDisplayKey());
			setShouldStop(true);
			return;
		}

		ExtractorConfiguration extractorConf = null;
		try {
			extractorConf = m_globalConfig.getPluginExtractorConfiguration(extractorName);
		} catch (ExtractorConfigurationException e) {
			s_logger.severe(e.getFormattedText());
			setShouldStop(true);
			return;
		}

		if (extractorConf == null) {
			s_logger.severe(new Message("T0027E.INTERNAL_ERROR").getFormattedTextWithDisplayKey());
			setShouldStop(true);
			return;
		}

		/**
		 * Set the execMode to IN_PROCESS this is critical as we try to instantiate an extractor in the current JVM. If
		 * config is out of proc it should still work but massively inefficient as it will create a new extractor
		 * process in the ExtractorFactory.
		 */
		try {
			// The mode must be set before the factory is created, because getInstance reads it to
			// choose between loading the class here and creating a client.
			extractorConf.setExecMode(ExtractorConfiguration.EXECUTION_MODE.IN_PROCESS);
		} catch (ExtractorConfigurationException e) {
			// we cannot get this configuration error as extractorConf is not null and IN_PROCESS is a valid exec mode
		}

		ExtractorFactory extractorFactory = null;
		try {
			extractorFactory = new ExtractorFactory(extractorConf, m_globalConfig);
		} catch (ExtractorConfigurationException e) {
			s_logger.severe(e.getFormattedText());
			setShouldStop(true);
			return;
		} catch (ExtractorInstantiationException e) {
			s_logger.severe(e.getFormattedText());
			setShouldStop(true);
			return;
		}
		if (extractorFactory == null) {
			s_logger.severe(new Message("T0027E.INTERNAL_ERROR").getFormattedTextWithDisplayKey());
			setShouldStop(true);
			return;
		}

		try {
			// getInstance also calls init, so m_extractor is ready for extract calls once the
			// constructor returns without stopping.
			m_extractor = extractorFactory.getInstance();
		} catch (ExtractionException e) {
			s_logger.severe(e.getFormattedText());
			setShouldStop(true);
			return;
		}
	}

	/**
	 * Main program for extractor host.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String extractorName = null;
		String configPath = null;
		String extractorID = null;

		// The arguments are positional: args[0] is the configuration path, args[1] the extractor
		// name and args[2] the host id. Any other count exits with -1.
		if (args.length != 3) {
			s_logger.severe("Wrong number of parameters: " + args.length + ". Usage: ExtractorHost <extractor name> <configuration folder path>");
			System.exit(-1);
		} else {
			configPath = args[0];
			extractorName = args[1];
			extractorID = args[2];
		}

		ExtractorHost extractorHost = new ExtractorHost(configPath, extractorName, extractorID);
		// Only a host whose constructor finished without setting the stop flag enters the loop.
		// Anything thrown out of run is logged as an internal error, and main then returns without
		// calling System.exit.
		if (extractorHost != null && !extractorHost.getShouldStop()) {
			try {
				extractorHost.run();
			} catch (OutOfMemoryError oom) {
				Message msg = new Message("T0027E.INTERNAL_ERROR", oom.getMessage());
				ExtractionException ee = new ExtractionException(msg, oom);
				s_logger.severe("OutOfMemoryError: " + ee.getFormattedText());
			} catch (Exception e) {
				Message msg = new Message("T0027E.INTERNAL_ERROR", e.getMessage());
				ExtractionException ee = new ExtractionException(msg, e);
				s_logger.severe(ee.getFormattedText());
			} catch (Throwable t) {
				Message msg = new Message("T0027E.INTERNAL_ERROR", t.getMessage());
				ExtractionException ee = new ExtractionException(msg, t);
				s_logger.severe(ee.getFormattedText());
			}
		} else {
			System.exit(-1);
		}
	}

	/**
	 * Called to start the run loop blocking on StandardInput. Loop breaks when receiving a terminate request or when
	 * communication with the parent fails.
	 */
	private void run() {
		while (true) {
			if (m_stop) {
				s_logger.info("Terminated ExtractionHost ExtractorID = " + m_extractorID);
				return;
			}

			// The code starts at -1, so a read that fails twice falls into the default branch and
			// is logged as an illegal code. The next iteration then sees m_stop set and returns.
			int incomeMsg = -1;
			try {
				// read the next request from the parent
				incomeMsg = ExtractionUtils.readMessage(System.in);
			} catch (RemoteProcessException e2) {
				// read once more before giving up
				try {
					// A single retry. A second failure stops the host instead of throwing.
					incomeMsg = ExtractionUtils.readMessage(System.in);
				} catch (RemoteProcessException e) {
					s_logger.severe("failed communicating with extraction service - shutting down.");
					m_stop = true;
				}
			}

			// now process the request
			switch (incomeMsg) {
			case ExtractionConstants.EXTRACT: // extract request
				// Extraction runs before the log line, so the line is written after the reply has
				// been sent.
				extractDocument();
				s_logger.info("Extract document with " + m_extractorID);
				break;

			case ExtractionConstants.TERMINATE: // terminate request
				s_logger.info("Terminate request recieved ExtractorID = " + m_extractorID);
				m_stop = true;
				break;

			case ExtractionConstants.HEARTBEAT: // is-alive request
				try {
					// A failed ALIVE reply is only logged. The loop keeps running.
					ExtractionUtils.sendMessage(ExtractionConstants.ALIVE, System.out);
				} catch (RemoteProcessException e) {
					RemoteProcessException rpe = new RemoteProcessException(new Message("T0049E.PARENT_PROCESS_COMMUNICATION_FAILED"));
					s_logger.severe(rpe.getMessage());
				}
				break;

			default:// this should not happen
				s_logger.severe("illegel request code:" + incomeMsg);
			}
		}
	}

	/**
	 * Extract a document from standard input and send resulting extraction document to standard output.
	 */
	private void extractDocument() {
		DocumentContext docContext = null;

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer("extraction request recieved");
		}
		try {
			// A read failure replies FAILURE with no document id and also sets the stop flag, so
			// the loop ends after this request. Failures later in this method only reply and keep
			// the host serving.
			docContext = readInputDocument();
		} catch (ClassNotFoundException e) {
			Message errMsg = new Message("T0014E.EXTERNAL_ERROR_MESSAGE", e.getMessage());
			sendError(errMsg, null);
			setShouldStop(true);
			return;
		} catch (IOException e) {
			Message errMsg = new Message("T0014E.EXTERNAL_ERROR_MESSAGE", e.getMessage());
			sendError(errMsg, null);
			setShouldStop(true);
			return;
		}

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer(docContext.getDocument().getId(), "done reading document");
			String docPath = docContext.getDocument().getFilePath();
			if (docPath != null && !(docPath.equals(""))) {
				s_logger.finer(docContext.getDocument().getId(), "document path - " + docPath);
			}

		}
		// set the document in output stream
		try {
			// readInputDocument has already reset the document with the same folder and threshold,
			// so this is a second reset. An IOException here replies FAILURE with the document id,
			// but the host does not stop.
			docContext.resetDocument(m_tempFolderPath, m_globalConfig.getFlushToDiskThresholdMB());
		} catch (IOException e2) {
			Message errMsg = new Message("T0014E.EXTERNAL_ERROR_MESSAGE", e2.getMessage());
			sendError(errMsg, docContext.getDocument().getId());
			return;
		}

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer(docContext.getDocument().getId(), "sending document to extract");
		}

		ExtractionResults extractionResults = new ExtractionResults(m_tempFolderPath);
		ObjectOutputStream oos;
		// Protected or encrypted documents map to T0004E, malformed ones to T0073E, and any other
		// ExtractionException to T0006E. Each sends a FAILURE reply and returns without stopping
		// the host.
		try {
			// extract the document
			extractionResults = m_extractor.extract(docContext);
		} catch (ProtectedOrEncryptedException e) {
			Message errMsg = new Message("T0004E.PROTECTED_OR_ENCRYPTED_DOCUMENT", e.getFormattedText());
			sendError(errMsg, docContext.getDocument().getId());
			return;
		} catch (MalformedDocumentException e) {
			Message errMsg = new Message("T0073E.MALFORMED_DOCUMENT", e.getFormattedText());
			sendError(errMsg, docContext.getDocument().getId());
			return;
		} catch (ExtractionException e1) {
			Message errMsg = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", e1.getFormattedText());
			sendError(errMsg, docContext.getDocument().getId());
			return;
		}
		try {
			if (s_logger.isLoggable(Level.FINER)) {
				s_logger.finer(docContext.getDocument().getId(), "sending success message");
			}
			// The success reply has two parts: the SUCCESS code, flushed, then one object on a new
			// ObjectOutputStream. Each reply opens its own stream and so writes a fresh stream
			// header.
			ExtractionUtils.sendMessage(ExtractionConstants.SUCCESS, System.out);
			System.out.flush();
			if (s_logger.isLoggable(Level.FINER)) {
				s_logger.finer(docContext.getDocument().getId(), "sending results");
			}
			oos = new ObjectOutputStream(System.out);

			ExtractionHostResults extractionHostResults = buildExtractionHostResults(extractionResults, docContext);
			oos.writeObject(extractionHostResults);
			if (s_logger.isLoggable(Level.FINER)) {
				s_logger.finer(docContext.getDocument().getId(), "done sending results");
			}
		} catch (RemoteProcessException e) {
			// A send failure is only logged. The parent gets nothing more for this request, and
			// the loop goes on.
			RemoteProcessException rpe = new RemoteProcessException(new Message("T0049E.PARENT_PROCESS_COMMUNICATION_FAILED"));
			s_logger.severe(rpe.getMessage());
		} catch (IOException e) {
			s_logger.severe(e.getMessage());
		}
	}

	/**
	 * @param extractionResults
	 * @param docContext
	 * @return
	 */
	private ExtractionHostResults buildExtractionHostResults(ExtractionResults extractionResults, DocumentContext docContext) {
		// now add the associated metadata.
		ExtractionHostResults extractionHostResults = new ExtractionHostResults(extractionResults);

		// Optional fields are copied only when present and non-empty: the detected MIME type from
		// custom metadata, the temporary files and folders, the original error builder and the
		// original error messages. The truncation flag and the character count are always set.
		String detectedMimeType = docContext.getDocument().getCustomMetadataValue(ExtractionConstants.MD_EXTRACTOR_DETECTED_MIME_TYPE);
		if (detectedMimeType != null && detectedMimeType.length() > 0) {
			extractionHostResults.setDetectedMimeType(detectedMimeType);
		}

		List<String> tempFilesAndFolders = docContext.getTempFilesAndFolders();
		if (tempFilesAndFolders != null && tempFilesAndFolders.size() > 0) {
			extractionHostResults.setTempFilesAndFolders(tempFilesAndFolders);
		}

		ResultsBuilder originalResultBuilder = docContext.getOriginalErrorBuilder();
		if (originalResultBuilder != null) {
			extractionHostResults.setOriginalErrorResultsBuilder(originalResultBuilder);
		}

		List<DocumentContext.DocumentMessage> originalErrMessages = docContext.getOriginalErrorMessages();
		if (originalErrMessages != null && originalErrMessages.size() > 0) {
			extractionHostResults.setOriginalErrorMessages(originalErrMessages);
		}

		extractionHostResults.setTruncated(docContext.isTruncated());
		extractionHostResults.setNumberOfCharsWritten(docContext.getNumberOfCharsWritten());

		return extractionHostResults;
	}

	/**
	 * send an error message to the parent process.
	 * 
	 * @param errMsg
	 */
	private void sendError(Message errMsg, String docId) {
		try {
			// The message is logged as severe before it is sent. docId is null for read failures
			// and is used only in the finer log lines.
			s_logger.severe(errMsg.getFormattedText());
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer(docId, "sending failure message");
			// Uses the same wire order as the success path: the FAILURE code, a flush, then the
			// Message as one object on a new ObjectOutputStream.
			ExtractionUtils.sendMessage(ExtractionConstants.FAILURE, System.out);
			System.out.flush();
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer(docId, "sending failure results");
			ObjectOutputStream oos = new ObjectOutputStream(System.out);
			oos.writeObject(errMsg);
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer(docId, "done sending failure message");
		} catch (IOException ioe) {
			s_logger.severe(ioe.getMessage());
		} catch (RemoteProcessException e) {
			RemoteProcessException rpe = new RemoteProcessException(new Message("T0049E.PARENT_PROCESS_COMMUNICATION_FAILED"));
			s_logger.severe(rpe.getMessage());
		}
	}

	/**
	 * Reads the document from System.in
	 * 
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private DocumentContext readInputDocument() throws IOException, ClassNotFoundException {
		// The placeholder is replaced by the deserialized object. A new ObjectInputStream is
		// opened for each request, and its constructor reads a stream header from standard input
		// before the object.
		DocumentContext docContext = new DocumentContext();
		ObjectInputStream ois = new ObjectInputStream(System.in);
		docContext = (DocumentContext) ois.readObject();
		// The document is reset against the host's own temporary folder and flush-to-disk
		// threshold.
		docContext.resetDocument(m_tempFolderPath, m_globalConfig.getFlushToDiskThresholdMB());
		return docContext;
	}

	/**
	 * @return the stop flag
	 */
	public boolean getShouldStop() {
		return m_stop;
	}

	/**
	 * @param stop
	 *            the stop to set
	 */
	public void setShouldStop(boolean stop) {
		this.m_stop = stop;
	}
}
