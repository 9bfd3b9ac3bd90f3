package com.ibm.streamsx.document.extract.core;

import java.io.Serializable;

/**
 * Tells the extraction service what to write into the results of a document.
 */
public class OutputOptions implements Serializable {

	private static final long serialVersionUID = -7001938218395232514L;

	/**
	 * The lowest level of the messages written into the results.
	 */
	public enum TraceInfoLevel { ERROR, WARNING, INFO, DEBUG }

	private boolean m_returnContent = true;
	private boolean m_returnExtractedText = true;
	private boolean m_returnEmbeddedDocuments = true;
	private boolean m_returnProperties = true;
	private boolean m_returnFileDetails = true;
	private TraceInfoLevel m_traceInfoLevel = TraceInfoLevel.WARNING;

	public OutputOptions() {
	}

	public boolean getReturnContent() {
		return m_returnContent;
	}

	public void setReturnContent(boolean returnContent) {
		m_returnContent = returnContent;
	}

	public boolean getReturnExtractedText() {
		return m_returnExtractedText;
	}

	public void setReturnExtractedText(boolean returnExtractedText) {
		m_returnExtractedText = returnExtractedText;
	}

	public boolean getReturnEmbeddedDocuments() {
		return m_returnEmbeddedDocuments;
	}

	public void setReturnEmbeddedDocuments(boolean returnEmbeddedDocuments) {
		m_returnEmbeddedDocuments = returnEmbeddedDocuments;
	}

	public boolean getReturnProperties() {
		return m_returnProperties;
	}

	public void setReturnProperties(boolean returnProperties) {
		m_returnProperties = returnProperties;
	}

	public boolean getReturnFileDetails() {
		return m_returnFileDetails;
	}

	public void setReturnFileDetails(boolean returnFileDetails) {
		m_returnFileDetails = returnFileDetails;
	}

	public TraceInfoLevel getTraceInfoLevel() {
		return m_traceInfoLevel;
	}

	public void setTraceInfoLevel(TraceInfoLevel traceInfoLevel) {
		m_traceInfoLevel = traceInfoLevel;
	}
}
