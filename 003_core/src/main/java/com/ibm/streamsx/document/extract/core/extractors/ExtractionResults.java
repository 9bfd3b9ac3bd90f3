package com.ibm.streamsx.document.extract.core.extractors;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.infra.BufferedInputOutputStream;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * What an extractor returns: the results XML of the document (written by a ResultsBuilder), its
 * status and the embedded documents to extract next.
 */
public class ExtractionResults implements Serializable {

	private static final long serialVersionUID = 6316394585017893744L;

	private String m_tempFolderPath;
	private ExtractionConstants.Status m_status = ExtractionConstants.Status.OK;
	private List<Document> m_embeddedDocuments = null;
	// created on first use, since many results are created and dropped unused
	private BufferedInputOutputStream m_extractedContent = null;

	public ExtractionResults(String tempFolderPath) {
		m_tempFolderPath = tempFolderPath;
	}

	public BufferedInputOutputStream getExtractedContent() {
		if (m_extractedContent == null)
			m_extractedContent = new BufferedInputOutputStream(ExtractionConstants.BUFFER_SIZE_LIMIT, m_tempFolderPath);
		return m_extractedContent;
	}

	public ExtractionConstants.Status getStatus() {
		return m_status;
	}

	public void setStatus(ExtractionConstants.Status status) {
		m_status = status;
	}

	/**
	 * @return the embedded documents in the order of their placeholders, null if none was added
	 */
	public List<Document> getEmbeddedDocuments() {
		return m_embeddedDocuments;
	}

	/**
	 * Adds a document found inside the parent's document; its id is derived from the parent's.
	 */
	public void addEmbeddedDocument(Document doc, DocumentContext parent) {
		if (m_embeddedDocuments == null)
			m_embeddedDocuments = new LinkedList<Document>();
		String parentId = parent.getDocument().getId();
		if (parentId != null)
			doc.setId(parentId + ExtractionConstants.EMBEDDED_DOCUMENT_ID_POSTFIX);
		m_embeddedDocuments.add(doc);
	}
}
