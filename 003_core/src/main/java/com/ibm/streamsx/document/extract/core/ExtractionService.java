package com.ibm.streamsx.document.extract.core;

import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.infra.ExtractionServiceHelper;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

/**
 * The document text extraction service. It is started from a configuration folder, extracts
 * documents into results XML streams and is shut down when no longer needed.
 */
public class ExtractionService {

	private ExtractionServiceHelper m_helper = null;

	/**
	 * Loads the configuration from the folder and starts the service. Its configuration can't be
	 * changed until shutdown.
	 */
	public ExtractionService(String configurationFolder) throws ExtractorConfigurationException, ExtractionException {
		m_helper = new ExtractionServiceHelper(new ExtractionServiceConfiguration(configurationFolder));
	}

	/**
	 * @return the results XML of the document (UTF-8); failures found while it is written reach
	 *         the reader as an IOException caused by an ExtractionException
	 */
	public InputStream extractDocument(Document document, OutputOptions outputOptions) throws ExtractionException {
		return m_helper.extractDocument(document, outputOptions);
	}

	/**
	 * @return one results XML holding the documents in the given order
	 */
	public InputStream extractMultiContentDocument(Document[] documents, OutputOptions outputOptions) throws ExtractionException {
		return m_helper.extractMultiContentDocument(documents, outputOptions);
	}

	/**
	 * @param force if false, first waits a short while for the running extractions to end
	 */
	public void shutdown(boolean force) {
		m_helper.shutdown(force);
	}

	public ExtractionServiceConfiguration getConfiguration() {
		return m_helper.getGlobalConfig();
	}

	/**
	 * @return the threads that parse results for ResultIterator; stopped by shutdown
	 */
	public ExecutorService getResultsIterationThreadPool() {
		return m_helper.getResultsIterationThreadPool();
	}

	/**
	 * Sends the service's logging to java.util.logging. Either this or setLogger may be called,
	 * once.
	 */
	public static void enableDefaultLogging() {
		ExtractionServiceHelper.enableDefaultLogging();
	}

	/**
	 * Sends the service's logging to the given logger.
	 */
	public static void setLogger(Logger logger) {
		ExtractionServiceHelper.setLogger(logger);
	}
}
