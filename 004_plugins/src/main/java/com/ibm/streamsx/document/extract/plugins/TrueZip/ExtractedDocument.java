package com.ibm.streamsx.document.extract.plugins.TrueZip;

import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Holds a TrueZip file and opens its input stream lazily. At most one stream is open at a time.
 */
public class ExtractedDocument {
	private static String s_className = ExtractedDocument.class.getName();

	private TFile tfile;
	private TFileInputStream inputStream = null;
	private final static Logger s_logger =  new DECoreLogger(s_className);

	public ExtractedDocument(TFile file) {
		this.tfile = file;
		inputStream = null;
	}

	public ExtractedDocument(TFile file, TFileInputStream inputStream) {
		this.tfile = file;
		this.inputStream = inputStream;
	}

	/**
	 * Returns an InputStream stream of the current document
	 * 
	 * @return InputStream stream of the current document
	 */
	public InputStream stream() throws IOException {
		// Create the inputStream only if necessary.
		if (this.inputStream == null) {
			// The stream is reused on later calls until closeStream is called, so reads continue
			// from where the last one stopped.
			this.inputStream = new TFileInputStream(tfile);
		}
		return this.inputStream;
	}

	public void closeStream() throws IOException{

		if(this.inputStream != null){
			this.inputStream.close();
			// Clearing the field makes the next stream() call reopen the file from its start.
			this.inputStream = null;
		}
	}

	public String getDocumentName() {
		return tfile.getName();
	}

	/**
	 * Returns the internal TrueZip Entry
	 * 
	 * @return the TrueZip file of this document
	 */
	public TFile getEntry() {
		return tfile;
	}

	/**
	 * Returns the document size.
	 * 
	 * @return the length of the TrueZip file
	 */
	public long getDocumentSize() {
		return tfile.length();
	}

	/**
	 * This does nothing; the open stream is released through closeStream.
	 */
	public void close() {		 
	}
}
