package com.ibm.streamsx.document.extract.plugins.Junrar;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Represents a document stored inside a rar archive.
 */
public class ExtractedDocument {
	private static String s_className = ExtractedDocument.class.getName();
	private static final Logger s_logger = new DECoreLogger(s_className);

	private Archive archive;
	private FileHeader rarEntry;

	public ExtractedDocument(Archive rar, FileHeader entry) {
		this.archive = rar;
		this.rarEntry = entry;
	}

	/*
	 * Get a new InputStream over the contents of this document.
	 * 
	 * @throws ExtractionException
	 */
	public InputStream newStream() throws ExtractionException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			archive.extractFile(rarEntry, out);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new ExtractionException(e);
		}
	}

	/**
	 * @return the full path to the document in the rar archive.
	 */
	public String getDocumentName() {
		return rarEntry.getFileNameString();
	}

	/**
	 * @return the packed size in bytes of the document in the rar archive.
	 */
	public long getDocumentSize() {
		return rarEntry.getFullPackSize();
	}

	/**
	 * Does nothing; the archive is closed by its owner.
	 */
	public void close() {
	}

}
