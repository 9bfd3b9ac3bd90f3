package com.ibm.streamsx.document.extract.core;

import com.ibm.streamsx.document.extract.core.exceptions.DECoreFileNotFoundException;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A document to extract: a file given by its path, or a stream. Hints and state travel with it as
 * custom metadata.
 */
public class Document implements Serializable {

	private static final long serialVersionUID = -3286317815302917520L;

	private String m_id = null;
	private String m_filePath = null;
	private Map<String, String> m_customMetadata = new HashMap<String, String>();
	// the stream given by the caller, and its markable wrapper set by DocumentContext.resetDocument
	private transient InputStream m_inputStream = null;
	private transient InputStream m_resetableInputStream = null;

	public Document(String filePath) throws DECoreFileNotFoundException {
		File file = new File(filePath);
		if (!file.isFile())
			throw new DECoreFileNotFoundException(filePath);
		m_filePath = filePath;
		setCustomMetadata(ExtractionConstants.MD_FILE_NAME, file.getName());
		setCustomMetadata(ExtractionConstants.MD_FILE_LOCATION, file.getAbsoluteFile().getParent());
		setCustomMetadata(ExtractionConstants.MD_FILE_SIZE, Long.toString(file.length()));
	}

	public Document(InputStream in) {
		m_inputStream = in;
	}

	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		m_id = id;
	}

	/**
	 * @return the path of a file document, null for a stream document
	 */
	public String getFilePath() {
		return m_filePath;
	}

	public String getEncoding() {
		return getCustomMetadataValue(ExtractionConstants.MD_ENCODING);
	}

	public void setEncoding(String encoding) {
		setCustomMetadata(ExtractionConstants.MD_ENCODING, encoding);
	}

	public String getMimeType() {
		return getCustomMetadataValue(ExtractionConstants.MD_MIME_TYPE);
	}

	public void setMimeType(String mimeType) {
		setCustomMetadata(ExtractionConstants.MD_MIME_TYPE, mimeType);
	}

	/**
	 * @return the file extension hint, without the dot
	 */
	public String getExtension() {
		return getCustomMetadataValue(ExtractionConstants.MD_EXTENSION);
	}

	public void setExtension(String extension) {
		setCustomMetadata(ExtractionConstants.MD_EXTENSION, extension);
	}

	public String getRequestedExtractor() {
		return getCustomMetadataValue(ExtractionConstants.MD_EXTRACTOR);
	}

	/**
	 * @param extractorName the name of a configured extractor to use instead of content detection
	 */
	public void setRequestedExtractor(String extractorName) {
		setCustomMetadata(ExtractionConstants.MD_EXTRACTOR, extractorName);
	}

	public String getCustomMetadataValue(String name) {
		return m_customMetadata.get(name);
	}

	public void setCustomMetadata(String name, String value) {
		m_customMetadata.put(name, value);
	}

	/**
	 * @return the markable stream of a stream document once its context was reset, else null
	 */
	public InputStream getResetableInputStream() {
		return m_resetableInputStream;
	}

	public void setResetableInputStream(InputStream in) {
		m_resetableInputStream = in;
	}

	/**
	 * @return the stream the document was created with, null for a file document
	 */
	public InputStream getInputStream() {
		return m_inputStream;
	}

	/**
	 * The stream's bytes follow the fields in chunks, each preceded by its length, ended by -1. An
	 * IOException of the stream (such as the input size limit) is passed on.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		InputStream in = m_resetableInputStream != null ? m_resetableInputStream : m_inputStream;
		if (in != null) {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (n == 0)
					continue;
				out.writeInt(n);
				out.write(buffer, 0, n);
			}
		}
		out.writeInt(-1);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		ByteArrayOutputStream bytes = null;
		int n;
		while ((n = in.readInt()) != -1) {
			if (bytes == null)
				bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[n];
			in.readFully(chunk);
			bytes.write(chunk);
		}
		if (bytes != null)
			m_inputStream = new ByteArrayInputStream(bytes.toByteArray());
		else if (m_filePath == null)
			m_inputStream = new ByteArrayInputStream(new byte[0]);
	}
}
