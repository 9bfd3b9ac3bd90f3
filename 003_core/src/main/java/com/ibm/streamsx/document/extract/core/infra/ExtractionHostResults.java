/*
 * Carries one extraction outcome as a Serializable object: the ExtractionResults passed to the
 * constructor plus optional details added through setters. Those details are a detected mime type,
 * an error ResultsBuilder with its messages, temp file and folder paths, a truncation flag and a
 * written character count. Until a setter runs, these fields keep their defaults of null, false
 * and 0, so readers must handle null.
 */
package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;

import java.io.Serializable;
import java.util.List;

public class ExtractionHostResults implements Serializable
{
	/**
	 * Changing this fixed serialVersionUID makes data serialized with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -2751950826998812175L;

	/**
	 * Default serialization writes every non-transient field, so each object referenced here must
	 * itself be serializable whenever it is non-null, or writing fails.
	 */
	private ExtractionResults m_extractionResults = null;
	private String m_detectedMimeType = null;
	private ResultsBuilder m_originalErrorResultsBuilder = null;
	private List<DocumentContext.DocumentMessage> m_originalErrorMessages = null;
	private List<String> m_tempFilesAndFolders = null;
	private boolean m_isTruncated = false;
	private int m_numberOfCharsWritten = 0;
	
	public ExtractionHostResults(ExtractionResults extractionResults)
	{
		m_extractionResults = extractionResults;
	}

	public ExtractionResults getExtractionResults()
	{
		return m_extractionResults;
	}

	public String getDetectedMimeType()
	{
		return m_detectedMimeType;
	}

	public void setDetectedMimeType(String detectedMimeType)
	{
		m_detectedMimeType = detectedMimeType;
	}

	public ResultsBuilder getOriginalErrorResultsBuilder()
	{
		return m_originalErrorResultsBuilder;
	}

	public void setOriginalErrorResultsBuilder(
			ResultsBuilder originalErrorResultsBuilder)
	{
		m_originalErrorResultsBuilder = originalErrorResultsBuilder;
	}

	public List<DocumentContext.DocumentMessage> getOriginalErrorMessages()
	{
		return m_originalErrorMessages;
	}

	public void setOriginalErrorMessages(List<DocumentContext.DocumentMessage> originalErrorMessages)
	{
		m_originalErrorMessages = originalErrorMessages;
	}

	public List<String> getTempFilesAndFolders()
	{
		return m_tempFilesAndFolders;
	}

	/**
	 * The list is stored as given, not copied, so later changes made through the caller's
	 * reference show through here.
	 */
	public void setTempFilesAndFolders(List<String> tempFilesAndFolders)
	{
		m_tempFilesAndFolders = tempFilesAndFolders;
	}

	public boolean isTruncated()
	{
		return m_isTruncated;
	}

	public void setTruncated(boolean isTruncated)
	{
		m_isTruncated = isTruncated;
	}

	public int getNumberOfCharsWritten()
	{
		return m_numberOfCharsWritten;
	}

	public void setNumberOfCharsWritten(
			int numberOfCharsWritten)
	{
		m_numberOfCharsWritten = numberOfCharsWritten;
	}
}
