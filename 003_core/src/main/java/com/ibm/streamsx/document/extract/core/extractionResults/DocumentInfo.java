/*
 * Holds the properties and messages reported for one extracted document. The constructor scans the
 * messages once to derive an error flag and a document ID, and the getters return these without
 * further work.
 */
package com.ibm.streamsx.document.extract.core.extractionResults;

import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class DocumentInfo {

	private static Logger s_logger = new DECoreLogger(DocumentInfo.class.getName());

	private List<Message> m_messages = new LinkedList<Message>();
	private Properties m_properties = new Properties();
	private String m_documentId = null;
	private boolean m_hasError = false;

	public DocumentInfo(Properties properties, List<Message> messages) {
		m_properties = properties;
		m_messages = messages;
		// The messages list must not be null, since it is iterated here; any error-level message
		// sets the flag.
		for (Message msg: m_messages) {
			if (msg.getLevel().equals(ExtractionConstants.MESSAGE_LEVEL_ERROR)) {
				m_hasError = true;
			}
			// If several document-ID messages carry arguments, the last one wins because each
			// match overwrites the ID.
			if (msg.getCode().equals("T0055I.DOCUMENT_ID") && msg.getArguments()!=null && msg.getArguments().size()>0) {
				m_documentId = msg.getArguments().get(0);
			}
		}
	}

	public Properties getProperties() {
		return m_properties;
	}

	public List<Message> getMessages() {
		return m_messages;
	}

	public String getDocumentId() {
		return m_documentId;
	}
	
	public boolean hasError() {
		return m_hasError;
	}



}
