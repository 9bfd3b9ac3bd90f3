package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.OutputOptions;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * The state of one document's extraction: the document and output options, the extractors
 * chosen and tried, the messages, the position in a collection, the output accounting and the
 * temporary files. It crosses to an out of process extractor and its state comes back.
 */
public class DocumentContext implements Serializable {

	private static final long serialVersionUID = 2150734093311853417L;

	private static final DECoreLogger s_logger = new DECoreLogger(DocumentContext.class.getName());

	/**
	 * A message of the document with its level (ERROR, WARNING, INFO or DEBUG).
	 */
	public static class DocumentMessage implements Serializable {

		private static final long serialVersionUID = -6263335311587906338L;

		private String m_level;
		private Message m_message;

		public DocumentMessage(String level, Message message) {
			m_level = level;
			m_message = message;
		}

		public String getLevel() {
			return m_level;
		}

		public Message getMessage() {
			return m_message;
		}
	}

	private Document m_document = null;
	private OutputOptions m_outputOptions = null;
	private boolean m_isRoot = false;

	// null until the extractors are first identified
	private List<String> m_extractors = null;
	/**
	 * Names in the order tried; the contains checks keep each name once.
	 */
	private List<String> m_triedExtractors = new LinkedList<String>();
	private boolean m_fallbackInvoked = false;

	private boolean m_isPartOfCollection = false;
	private int m_sequenceInCollection = 0;
	private int m_numberOfDocsInCollection = 0;

	private List<DocumentMessage> m_messages = new LinkedList<DocumentMessage>();
	/**
	 * Null until saveMessagesAsOriginalErrorMessages or the setter fills it.
	 */
	private List<DocumentMessage> m_originalErrorMessages = null;
	private ResultsBuilder m_originalErrorBuilder = null;

	private boolean m_truncated = false;
	private int m_numberOfCharsWritten = 0;

	private List<String> m_tempFilesAndFolders = new LinkedList<String>();
	/**
	 * Transient, so these objects are never sent out of process. On a deserialized copy the list
	 * is null and cleanTempFiles closes nothing.
	 */
	private transient List<Closeable> m_objectsToClose = null;

	public DocumentContext() {
	}

	public DocumentContext(Document document, OutputOptions outputOptions, boolean isRoot) {
		m_document = document;
		m_outputOptions = outputOptions;
		m_isRoot = isRoot;
	}

	public Document getDocument() {
		return m_document;
	}

	public OutputOptions getOutputOptions() {
		return m_outputOptions;
	}

	public boolean isRoot() {
		return m_isRoot;
	}

	public String getDocumentPath() {
		// Needs a document; the default constructor leaves it null.
		return m_document.getFilePath();
	}

	/**
	 * @return the markable stream of a stream document after resetDocument, null for a file document
	 */
	public InputStream getDocumentInputStream() {
		return m_document.getResetableInputStream();
	}

	/**
	 * Makes a stream document readable from its start. The first call wraps the stream in a
	 * markable one and marks its start; later calls rewind it to the mark.
	 */
	public void resetDocument(String tempFolder, int flushToDiskThresholdMB) throws IOException {
		InputStream in = m_document.getResetableInputStream();
		if (in != null) {
			// Rewinds to the mark set by the first call.
			in.reset();
			return;
		}
		// A file document has no stream to wrap.
		if (m_document.getInputStream() == null)
			return;
		InputStreamData data = ResetFileInputStream.markableInputStreamWrapper(m_document.getInputStream(), flushToDiskThresholdMB, tempFolder);
		in = data.getInputStream();
		// The Integer.MAX_VALUE limit keeps reset valid however far the stream is read.
		in.mark(Integer.MAX_VALUE);
		m_document.setResetableInputStream(in);
		m_document.setCustomMetadata(ExtractionConstants.MD_RESETABLE_INPUT_SIZE, Integer.toString(data.getInputStreamSize()));
	}

	/**
	 * @return the live list of the extractors to try, null before they are identified
	 */
	public List<String> getExtractors() {
		return m_extractors;
	}

	public void setExtractors(List<String> extractors) {
		m_extractors = extractors;
	}

	/**
	 * @return the first listed extractor not tried yet, now marked as tried; null when none is left
	 */
	public String getNextExtractorName() {
		// With no list yet, there is nothing to try.
		if (m_extractors == null)
			return null;
		for (String name : m_extractors) {
			// Marking the name here means it is never returned twice, even if it is listed twice.
			if (!m_triedExtractors.contains(name)) {
				m_triedExtractors.add(name);
				return name;
			}
		}
		return null;
	}

	public List<String> getTriedExtractorList() {
		return m_triedExtractors;
	}

	public void addTriedExtractor(String name) {
		if (!m_triedExtractors.contains(name))
			m_triedExtractors.add(name);
	}

	public void addFailedExtractor(String name) {
		// A failed extractor counts as tried, so getNextExtractorName skips it.
		addTriedExtractor(name);
	}

	public boolean isFallbackInvoked() {
		return m_fallbackInvoked;
	}

	public void setFallbackInvoked() {
		m_fallbackInvoked = true;
	}

	public boolean getIsPartOfCollection() {
		return m_isPartOfCollection;
	}

	public void setIsPartOfCollection(boolean isPartOfCollection) {
		m_isPartOfCollection = isPartOfCollection;
	}

	/**
	 * @param sequence 1-based position of the document in its collection
	 */
	public void setSequenceInCollection(int sequence) {
		m_sequenceInCollection = sequence;
	}

	public void setNumberOfDocsInCollection(int numberOfDocs) {
		m_numberOfDocsInCollection = numberOfDocs;
	}

	public boolean isFirstInCollection() {
		// Outside a collection, a document is both first and last. Inside one, 3 of 3 is last.
		return !m_isPartOfCollection || m_sequenceInCollection == 1;
	}

	public boolean isLastInCollection() {
		return !m_isPartOfCollection || m_sequenceInCollection == m_numberOfDocsInCollection;
	}

	public void addWarningMessage(Message msg) {
		m_messages.add(new DocumentMessage(ExtractionConstants.MESSAGE_LEVEL_WARNING, msg));
	}

	public void addErrorMessage(Message msg) {
		m_messages.add(new DocumentMessage(ExtractionConstants.MESSAGE_LEVEL_ERROR, msg));
	}

	public void changeErrorsToWarnings() {
		for (int i = 0; i < m_messages.size(); i++) {
			DocumentMessage dm = m_messages.get(i);
			// DocumentMessage cannot be changed, so the entry is replaced in place with a warning.
			if (dm.getLevel().equals(ExtractionConstants.MESSAGE_LEVEL_ERROR))
				m_messages.set(i, new DocumentMessage(ExtractionConstants.MESSAGE_LEVEL_WARNING, dm.getMessage()));
		}
	}

	/**
	 * @return a copy of the messages, which the caller may extend
	 */
	public List<DocumentMessage> getMessagesList() {
		// Callers may add to the copy without changing the context's messages.
		return new LinkedList<DocumentMessage>(m_messages);
	}

	/**
	 * Adds the info messages of the document to the given list: its id, read back by DocumentInfo.
	 */
	public void addInfoMessagesToList(String extractorName, List<DocumentMessage> messages) {
		// Without an id, nothing is added.
		if (m_document.getId() != null)
			messages.add(new DocumentMessage(ExtractionConstants.MESSAGE_LEVEL_INFO, new Message("T0055I.DOCUMENT_ID", m_document.getId())));
	}

	public void saveMessagesAsOriginalErrorMessages() {
		// The saved list holds new DocumentMessage objects, so later level changes by
		// changeErrorsToWarnings leave it as it was.
		m_originalErrorMessages = new LinkedList<DocumentMessage>();
		for (DocumentMessage dm : m_messages)
			m_originalErrorMessages.add(new DocumentMessage(dm.getLevel(), dm.getMessage()));
	}

	public List<DocumentMessage> getOriginalErrorMessages() {
		return m_originalErrorMessages;
	}

	public void setOriginalErrorMessages(List<DocumentMessage> originalErrorMessages) {
		m_originalErrorMessages = originalErrorMessages;
	}

	public ResultsBuilder getOriginalErrorBuilder() {
		return m_originalErrorBuilder;
	}

	public void setOriginalErrorBuilder(ResultsBuilder originalErrorBuilder) {
		m_originalErrorBuilder = originalErrorBuilder;
	}

	public boolean hasOriginalError() {
		return m_originalErrorBuilder != null;
	}

	/**
	 * @return new results holding the first error recorded for the document, null if there was none
	 */
	public ExtractionResults getOriginalError(String tempFolder) throws ExtractionException {
		if (m_originalErrorBuilder == null)
			return null;
		ExtractionResults res = new ExtractionResults(tempFolder);
		m_originalErrorBuilder.buildOriginalErrorXML(res);
		return res;
	}

	public boolean isTruncated() {
		return m_truncated;
	}

	public void setTruncated(boolean truncated) {
		m_truncated = truncated;
	}

	public int getNumberOfCharsWritten() {
		return m_numberOfCharsWritten;
	}

	public void setNumberOfCharsWritten(int numberOfCharsWritten) {
		m_numberOfCharsWritten = numberOfCharsWritten;
	}

	public void addNumberOfCharsWritten(int numberOfChars) {
		m_numberOfCharsWritten += numberOfChars;
	}

	public List<String> getTempFilesAndFolders() {
		return m_tempFilesAndFolders;
	}

	public void setTempFilesAndFolders(List<String> tempFilesAndFolders) {
		m_tempFilesAndFolders = tempFilesAndFolders;
	}

	/**
	 * Synchronized like cleanTempFiles, so a path is not added while the list is being cleared.
	 */
	public synchronized void addPathOfTempFileOrFolder(String path) {
		m_tempFilesAndFolders.add(path);
	}

	/**
	 * The object is closed by cleanTempFiles; it stays on this side of an out of process call.
	 */
	public synchronized void addObjectToClose(Closeable obj) {
		if (m_objectsToClose == null)
			m_objectsToClose = new LinkedList<Closeable>();
		m_objectsToClose.add(obj);
	}

	/**
	 * Closes the registered objects and the document's stream, and deletes the registered files
	 * and folders.
	 */
	public synchronized void cleanTempFiles() {
		// Objects are closed before files are deleted, so their handles are released first.
		if (m_objectsToClose != null) {
			for (Closeable obj : m_objectsToClose) {
				try {
					obj.close();
				} catch (IOException e) {
					// A failed close is only logged; the rest are still closed.
					s_logger.warning(m_document.getId(), "failed closing " + obj + ": " + e);
				}
			}
			// Reset so a second call closes nothing again.
			m_objectsToClose = null;
		}
		if (m_document != null && m_document.getResetableInputStream() != null) {
			try {
				m_document.getResetableInputStream().close();
			} catch (IOException e) {
				s_logger.warning(m_document.getId(), "failed closing the document stream: " + e);
			}
		}
		if (m_tempFilesAndFolders != null) {
			for (String path : m_tempFilesAndFolders)
				delete(new File(path));
			// Cleared so a second call deletes nothing twice.
			m_tempFilesAndFolders.clear();
		}
	}

	private static void delete(File file) {
		// listFiles is null for a plain or missing file, which ends the recursion. Children go
		// first, because a folder that is not empty cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		// A path that is already gone is not logged.
		if (file.exists() && !file.delete())
			s_logger.warning("failed deleting temporary file " + file.getPath());
	}
}
