package com.ibm.streamsx.document.extract.plugins.Junrar;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InputStream proxy over an ExtractedDocument.
 * 
 */
public class ExtractedInputStream extends InputStream {
	private static final Logger logger = new DECoreLogger(ExtractedInputStream.class.getName());

	private InputStream inputStream = null;
	private ExtractedDocument extractedDocument = null;
	protected int position;
	protected int mark;
	protected boolean isMarkSet;

	public ExtractedInputStream(InputStream is) {
		this.inputStream = is;
	}

	public ExtractedInputStream(ExtractedDocument extractedDoc) throws ExtractionException {
		this.extractedDocument = extractedDoc;

		if (extractedDoc != null) {
			inputStream = extractedDoc.newStream();
		}

	}

	/**
	 * Returns the wrapped {@link InputStream}.
	 * 
	 * @return the wrapped {@link InputStream}
	 *
	 * @throws ExtractionException
	 */
	public InputStream getInputStream() throws ExtractionException {
		return inputStream;
	}

	public void setInputStream(InputStream is) {
		this.inputStream = is;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public void reset() throws IOException {
		isMarkSet = false;
		try {
			inputStream.reset();
		} catch (IOException ioe) {
			try {
				if (extractedDocument != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						logger.log(Level.WARNING, "Failed to close the stream.", e);
					}

					inputStream = extractedDocument.newStream();

					try {
						inputStream.skip(mark);
						position = mark;
					} catch (IOException e) {
						mark = 0;
						position = mark;
						logger.log(Level.FINEST, "Failed to skip.", e);
					}

				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Failed to reset.", e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() {

		int count = 0;
		try {
			count = inputStream.read();
			if (count != -1)
				position++;
			return count;
		} catch (IOException e) {
			logger.log(Level.FINEST, "Failed to read, stream is closed.", e);
		}
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[] b)
	 */
	@Override
	public int read(byte[] b) {

		int count = 0;
		try {
			count = inputStream.read(b);
			if (count > 0)
				position = position + count;
			return count;
		} catch (IOException e) {
			logger.log(Level.FINEST, "Failed to read, stream is closed.", e);
		}
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[] b, int off, int len)
	 */
	@Override
	public int read(byte[] b, int off, int len) {

		int count = 0;
		try {
			count = inputStream.read(b, off, len);
			if (count > 0)
				position = position + count;
			return count;
		} catch (IOException e) {
			logger.log(Level.FINEST, "Failed to read, stream is closed.", e);
		}
		return -1;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#skip(long n)
	 */
	@Override
	public long skip(long n) throws IOException {

		long skipped = 0;
		try {
			skipped = inputStream.skip(n);
			position = (int) (position + skipped);
		} catch (IOException e) {
			logger.log(Level.FINEST, "Failed to skip.", e);
		}
		return skipped;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		if (extractedDocument == null) {
			return inputStream.available();
		} else {
			return inputStream.available();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		inputStream.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#mark(int readlimit)
	 */
	@Override
	public void mark(int readlimit) {
		isMarkSet = true;
		mark = position;
		inputStream.mark(readlimit);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		if (extractedDocument == null) {
			return inputStream.markSupported();
		}
		return true; // For document content markSupported is always TRUE.
	}

}
