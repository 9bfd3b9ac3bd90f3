/*
 * Adapts an ExtractedDocument to an InputStream. Every read and skip is delegated to the
 * document's lazily opened stream, and bytes consumed are counted in position. That count drives
 * available(), which compares it with the document size, and mark/reset. When the underlying
 * stream cannot reset, reset closes it and skips a freshly opened stream forward to the mark. Read
 * failures are logged at FINEST and look like end of stream to callers.
 */
package com.ibm.streamsx.document.extract.plugins.TrueZip;

import com.ibm.streamsx.document.extract.core.exceptions.DECoreIOException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * A wrapper InputStream over the stream of a TrueZip document.
 * Read and skip failures are logged and not rethrown; reads return -1 on failure.
 *
 */
public class ExtractedInputStream  extends InputStream{

	private static final Logger logger = new DECoreLogger( ExtractedInputStream.class.getName() );
	private ExtractedDocument trueZipDocument = null;

	/**
	 * Construct an instance of this input stream.
	 * @param TrueZipDocumentPart the TrueZip document whose stream is wrapped
	 * @throws ExtractionException if the document is null
	 */
	public ExtractedInputStream( ExtractedDocument TrueZipDocumentPart ) throws ExtractionException{
		// Rejecting null here means every later delegation has a document to call.
		if ( TrueZipDocumentPart == null )
			throw new ExtractionException( new Message( "T0027E.INTERNAL_ERROR", "uninitialized TrueZip document" ) );

		this.trueZipDocument = TrueZipDocumentPart;
	}

	/**
	 * Returns the document's own stream, so reads made through it are not counted in position.
	 */
	public InputStream getInputStream() throws DECoreIOException
	{
		try {
			return trueZipDocument.stream();
		}catch (IOException e) {
			throw new DECoreIOException(e.getMessage(),e);
		}
	}




	/**
	 * Bytes read or skipped through this wrapper; reset moves it back to mark.
	 */
	protected int position;

	protected int mark;

	protected boolean isMarkSet;

	public void reset() throws IOException
	{
		isMarkSet = false;
		try{
			// Example: mark() at position 100, then the underlying reset throws. The stream is
			// closed, stream() reopens it, skip(100) runs, and position becomes 100.
			trueZipDocument.stream().reset();
			position = mark;
		}
		catch( IOException ioe )
		{
			// reopen the stream and skip to the mark
			try
			{
				try
				{
					trueZipDocument.closeStream();
				} 
				catch (IOException e){
					logger.log(Level.WARNING, "Failed to close the stream.", e);
				}
				try 
				{

					trueZipDocument.stream().skip(mark);
					position = mark;
				} 
				catch (IOException e) 
				{
					// If the reopened stream cannot be skipped, mark and position both fall back
					// to 0.
					mark = 0;
					position = mark;
					logger.log(Level.FINEST, "Failed to skip.", e);
				}

			}
			catch(Exception e){
				logger.log(Level.WARNING, "Failed to reset.", e);
			}
		}
	}	
	
	public int read()
	{
		int count = 0;
		try 
		{
			count =  trueZipDocument.stream().read();
			// End of stream (-1) leaves position unchanged.
			if (count != -1)
				position++;
			return count;
		} 
		catch (IOException e) 
		{
			logger.log(Level.FINEST, "Failed to read, stream is closed." , e);
		}
		return -1;
	}
	
	public int read(byte[] b) 
	{
		int count = 0;
		try 
		{
			count = trueZipDocument.stream().read(b);
			// A result of 0 or -1 leaves position unchanged.
			if (count > 0)
				position = position + count;
			return count;
		} 
		catch (IOException e) 
		{
			logger.log(Level.FINEST, "Failed to read, stream is closed." , e);
		}
		return -1;
	}
	
	public int available()
	{
		// Example: a 3,000,000,000-byte document at position 0 leaves more than Integer.MAX_VALUE,
		// so 2147483647 is returned.
		long left = (trueZipDocument.getDocumentSize() - position);
		if (left > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		else
			return (int)left;
	}
	
	public int read(byte[] b, int off, int len) 
	{
		int count =0;
		try {
			count =  trueZipDocument.stream().read(b, off, len);
			if (count > 0)
				position = position + count;
			return count;
		} 
		catch (IOException e) 
		{
			logger.log(Level.FINEST, "Failed to read, stream is closed." , e);
		}
		return -1;
	}
	
	public long skip(long n) throws IOException 
	{
		long skipped = 0;
		try
		{
			skipped =  trueZipDocument.stream().skip(n);
			// Position advances only by the bytes actually skipped; on failure 0 is returned.
			position = (int) (position + skipped);
		}
		catch( IOException e )
		{
			logger.log(Level.FINEST, "Failed to skip." , e);
		}
		return skipped;
	}
	
	public void close() throws IOException 
	{
		   // closeStream clears the stream, so a later stream() call opens a new TFileInputStream.
		   trueZipDocument.closeStream();
	}
	
	public void mark(int readlimit) 
	{
		isMarkSet = true;
		// The mark is recorded before delegating, and a failure to mark the underlying stream is
		// ignored.
		mark = position;
		try
		{
			trueZipDocument.stream().mark(readlimit);
		}
		catch( IOException e ){}//Nothing to do 
	}	
	
	public boolean markSupported() 
	{
		if(trueZipDocument == null)
		{
			try
			{
				return trueZipDocument.stream().markSupported();
			}
			catch( IOException e )
			{
				return false;
			}

		}
		return true;
	}
}
