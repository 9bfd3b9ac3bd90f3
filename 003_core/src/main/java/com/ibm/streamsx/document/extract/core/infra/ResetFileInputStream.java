package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class wraps a stream with support for rewind.<br/>
 * It provides the additional service of preserving stream data in a temporary file, which is created only
 * if the stream returns more than X bytes, where X is the specified buffer size, in which case up to X bytes
 * are cached in a buffer and the rest are cached on a temporary file.
 */ 
public class ResetFileInputStream extends InputStream
{
    private static final Logger logger = new DECoreLogger(ResetFileInputStream.class.getName());

    private final static int TMP_BUF_SIZE = 8 * 1024;                       // size of temp buffer used to access underlying stream
	private static final int FALLBACK_CACHE_SIZE = 4 * 1024;                // default size of cache
    protected int bufferSize;                                               // size of data buffer
    protected long maxBytesToRead     = 0;                                  // how many bytes to read before an exception is thrown. zero is unlimited
    protected long lastAvailablePosition = 0;                               // position of what has been cached so far
    protected long currentPosition = 0;                                     // position of read pointer
    protected InputStream inputStream = null;                                          // source input stream
    protected long mark = 0;
    protected boolean isClosed = false;
    protected boolean reachedEOF = false;                                   // flag set by the extractFromStream() helper method that end-of-file has been reached
    protected String tempFolder = null;                                     // path to temp folder
    protected byte[] dataBuffer = null;                                     // buffer of cached data
	protected byte[] tmpBuffer = new byte[TMP_BUF_SIZE];                	// buffer temporarily used to access input stream
    protected String m_path = null;                                         // path to the temp file
    protected BufferedRandomAccessFile m_file = null;		                // file used to store cached data when we exceed the size of the buffer

    /**
     * A cache size of zero or less falls back to 4 KB. The data buffer is allocated up front, but
     * the temporary file is created only once the buffer overflows.
     */
    public ResetFileInputStream(InputStream in, String tempFolder, int cacheSizeBytes) {
		if (cacheSizeBytes <= 0)
			cacheSizeBytes = FALLBACK_CACHE_SIZE;
        inputStream = in;
		this.tempFolder = tempFolder;
        bufferSize = cacheSizeBytes;
        dataBuffer = new byte[bufferSize];
    }

    /**
     * Set the max allowable bytes on this stream.
     * This threshold causes a throw
     * @param maxBytesToRead The max allowable size. Set to zero to disable.
     */
    public void setMaxBytesToRead(long maxBytesToRead) {
        this.maxBytesToRead = maxBytesToRead;
    }

	@Override
	public synchronized int read() throws IOException {
		byte[] buff = new byte[1];  // this could be optimized
		int ret = read(buff, 0, 1);
		// The mask returns the byte as 0..255, so a data byte of 0xFF is not confused with -1 (end
		// of stream).
		return (ret == 1 ? (buff[0] & 0xFF) : -1);
	}

	@Override
    public synchronized int read(byte[] bytes, int offset, int length) throws IOException
    {
        if (isClosed)
        	return -1;
    	// Invariant: bytes [0, lastAvailablePosition) are cached. The first bufferSize bytes are
    	// in dataBuffer, the rest in m_file at offset (position - bufferSize).
    	long newPosition = currentPosition + length;
        // The limit is checked against the requested end, not the data actually present. A request
        // crossing the limit throws even if the stream would have ended earlier.
        if (maxBytesToRead > 0 && newPosition > maxBytesToRead )
           	throwError("permitted input size has been exceeded");
        // Only the shortfall is pulled from the source. For example, position 100, length 50 and
        // 120 cached bytes read 30 more.
        if (newPosition > lastAvailablePosition) {
            int bytesToRead = (int)(newPosition - lastAvailablePosition);
        	extractFromStream(bytesToRead);
        }
        int count = 0;
        // first let's copy from the buffer
        if (currentPosition < bufferSize) {
        	if (currentPosition >= lastAvailablePosition)
        		return -1;  // nothing left to read
            // bytes remaining in the buffer
            int lastInBuffer = lastAvailablePosition < bufferSize ? (int)lastAvailablePosition : bufferSize;
            int bytesToCopy = lastInBuffer - (int)currentPosition;
            // more than we need?
            if (bytesToCopy > length)
                bytesToCopy = length;
            System.arraycopy(dataBuffer, (int)currentPosition, bytes, offset, bytesToCopy);
            count += bytesToCopy;
            offset += bytesToCopy;
            length -= bytesToCopy;
            // advance current position for next operation
            currentPosition += bytesToCopy;
     	}
        // are we still missing data?
        if (length > 0 && currentPosition < lastAvailablePosition) {
        	// let's read from the disk
            long fileOffset = currentPosition - bufferSize;
            int nRead = m_file.read(fileOffset, bytes, offset, length);
            if (nRead > 0) {
            	count += nRead;
                currentPosition += nRead;
            }
        }
        // A call that copies nothing reports -1.
        return count > 0 ? count : -1;
    }
    /**
     * This method always throws an IOException reporting an input size limitation violation
     * @param err	error description (not embedded)
     * @throws IOException
     */
    private void throwError(String err) throws IOException {
        IOException e = new IOException(new ExtractionException( new Message("T0064E.INPUT_SIZE_LIMITATION_VIOLATION")) );
        logger.log(Level.SEVERE, "ResetFileInputStream error", e);
        throw e;
	}
    /**
     * This method copies bytesToRead from our dataStream into our intermediate buffer and then calls addToCache() to complete the transaction.
     * It stops when it reads bytesToRead bytes or reaches EOF (returns -1)
     * @param bytesToRead
     * @return
     * @throws IOException
     */
    private int extractFromStream(int bytesToRead) throws IOException {
	    // Once end of stream is seen, the underlying stream is never read again.
	    if (reachedEOF)
	    	return 0;   // don't bother
	    int count = 0;
	    while (bytesToRead > 0) {
	    	// Reads in chunks of at most 8 KB. Short reads keep looping; only -1 ends the loop
	    	// early.
	    	int nRead = bytesToRead < tmpBuffer.length ? bytesToRead : tmpBuffer.length;
	    	nRead = inputStream.read(tmpBuffer, 0, nRead);
	    	if (nRead == -1) {
	    		reachedEOF = true;
	    		break;
	    	} else {
	    		bytesToRead -= nRead;
	    		count += nRead;
	    		// Each chunk is cached at once because tmpBuffer is overwritten by the next read.
	    		addToCache(nRead);
	        }
        }
        return count;
    }
    /**
     * Add bytes we just read to our data buffer, using a temporary file only if and when necessary
     * @param leftToCopy
     * @throws IOException
     */
    private void addToCache(int leftToCopy) throws IOException {
        int copiedToBuffer = 0;
        // add to data buffer only if we haven't exceeded it yet
        if (lastAvailablePosition < bufferSize) {
        	int maxBytesToCopy = bufferSize - (int)lastAvailablePosition;
        	copiedToBuffer = leftToCopy < maxBytesToCopy ? leftToCopy : maxBytesToCopy;
        	System.arraycopy(tmpBuffer, 0, dataBuffer, (int)lastAvailablePosition, copiedToBuffer);
    		leftToCopy -= copiedToBuffer;
    		lastAvailablePosition += copiedToBuffer;
    	}
    	// write remaining bytes to file 
    	if (leftToCopy > 0) {
            addToFile(copiedToBuffer, leftToCopy);
    	}
    }
    /**
     * Write the last chunk of bytes to the temporary file (create it first if necessary)
     * @param copiedToBuffer	# of bytes in the source buffer already written to the cache
     * @param leftToCopy		# of remaining bytes in the source buffer to write to the temporary file
     * @throws IOException
     */
    private void addToFile(int copiedToBuffer, int leftToCopy) throws IOException {
    	if (m_file == null) {
        	// Mode "rwd" makes each file content write reach the storage device synchronously.
        	File f = File.createTempFile("ccc", "ddd", new File(tempFolder));
    		m_path = f.getAbsolutePath(); 
     		m_file = new BufferedRandomAccessFile(m_path, "rwd");
    		if (logger.isLoggable(Level.FINE))
    			logger.fine("Saving document stream to temporary file "+m_path);
    	}
        m_file.append(tmpBuffer, copiedToBuffer, leftToCopy);
    	// lastAvailablePosition advances on both paths, so it always equals the total bytes
    	// cached.
    	lastAvailablePosition += leftToCopy;
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		// readlimit is ignored: all data read so far stays cached, so any mark remains valid.
		mark = currentPosition;
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}

	@Override
	public synchronized void reset()
	{
		// The mark starts at 0, so reset() without mark() rewinds to the start. It can be repeated
		// any number of times.
		currentPosition = mark;
	}

    @Override
    public synchronized int available() throws IOException {
    	// The sum of cached-but-unread bytes and what the source reports, capped at
    	// Integer.MAX_VALUE.
    	int unread = inputStream.available();
    	long cachedBytes = (lastAvailablePosition - currentPosition);
    	long total = unread + cachedBytes;
    	return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)total;
    }
    /**
     * Skip forward, pulling data from the underlying stream into the cache when needed
     */
    @Override
    public synchronized long skip(long count) throws IOException {
        if (isClosed || count <= 0)
        	return 0;
        long newPosition = currentPosition + count;
        if (maxBytesToRead > 0 && newPosition > maxBytesToRead )
           	throwError("permitted input size has been exceeded");
        // Inside the cache only the read pointer moves.
        if (newPosition <= lastAvailablePosition) {
        	currentPosition = newPosition;
        	return count;
        }
        int bytesToRead = (int)(newPosition - lastAvailablePosition);
    	extractFromStream(bytesToRead);
    	// Returns the bytes actually skipped, which is fewer than count if end of stream was
    	// reached.
    	long diff = (lastAvailablePosition - currentPosition);
        currentPosition = lastAvailablePosition;
    	return diff;
    }
    /**
     * Get the current position of the stream (the offset from the beginning where the next read will start)
     * @return
     */
    public long getPosition() {
        return currentPosition;
    }
    /**
     * Set the position to start reading the stream
     * @param position The offset from the beginning of the stream (0 based)
     * @return          actual position set
     */
    public long setPosition(long position) throws IOException {
    	if (position < 0)
    		position = 0;
        // A position beyond the cache reads ahead through skip(). The result can fall short at end
        // of stream, and the size limit can throw.
        if (position <= lastAvailablePosition) {
        	currentPosition = position;
        } else {
        	currentPosition = lastAvailablePosition;
            skip(position - lastAvailablePosition);
        }
        return currentPosition;
    }
    /**
     * Closes the temporary file, deletes it and closes the underlying input stream.
     * @throws IOException
     */
	@Override
	public synchronized void close() throws IOException {
		// Each cleanup step has its own try block, so a failure in one still lets the others run.
		// Failures are logged, not thrown.
		try {
    		if (m_file != null)
    			m_file.close();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to close temporary file", e);
		} finally {
			m_file = null;
		}
		try {
	        if (m_path != null) {
		        File f = new File(m_path);
		        f.delete();
	        }
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to delete temporary file", e);
		} finally {
			m_path = null;
		}
    	try {
            // The isClosed guard closes the source only once, even if close() is called
            // repeatedly.
            if (!isClosed)
                inputStream.close();
        } catch (Exception e) {
        	logger.log(Level.WARNING, "Failed to close input stream", e);
        } finally {
        	isClosed = true;
        }
    }
    /**
     * Alias for close()
     * @throws IOException
     */
    public synchronized void dispose() throws IOException {
    	close();
    }
    /**
     * Simplified interface to the fully featured ctor.<br/>
     * An existing ResetFileInputStream is rewound and reused; a markable stream smaller than the threshold is used as is;
     * otherwise a new ResetFileInputStream is wrapped around the input stream.
     * @param in							input stream
     * @param flushToDiskThresholdMB		if we need to allocate a new buffer, this is the size
     * @param tempFolderPath				temporary file location
     * @return
     * @throws IOException
     */
    public static InputStreamData markableInputStreamWrapper(InputStream in, int flushToDiskThresholdMB, String tempFolderPath) throws IOException {
    	// Megabytes to bytes: 2 gives 2,097,152. A value of 0 makes the constructor fall back to 4
    	// KB.
    	int flushToDiskThreshold = flushToDiskThresholdMB * 1024 * 1024;
        // An existing wrapper is rewound to its mark and reused, not wrapped again.
        if (in instanceof ResetFileInputStream) {
            in.reset();
            return new InputStreamData(in, in.available());
        }
        // A markable stream that reports fewer bytes than the threshold is passed through
        // unwrapped.
        if (in.markSupported() && in.available() < flushToDiskThreshold)
        	return new InputStreamData(in, in.available());
        // if we got this far, we need to create a new ResetFileInputStream wrapper with a temporary file backing it
		ResetFileInputStream resetableInputStream = new ResetFileInputStream(in, tempFolderPath, flushToDiskThreshold); 
        return new InputStreamData(resetableInputStream, resetableInputStream.available());
    }
}
