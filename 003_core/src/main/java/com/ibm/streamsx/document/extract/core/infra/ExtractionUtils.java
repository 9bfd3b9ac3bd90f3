package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.contentDetection.PatternFinder;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utilities
 */
public class ExtractionUtils
{
	private static final Logger s_logger = new DECoreLogger(ExtractionUtils.class.getName());
	/**
	 * Read once at class load; every platform check below matches substrings of these lowercased
	 * values.
	 */
	private static final String osName = System.getProperty("os.name").toLowerCase();
	private static final String osArch = System.getProperty("os.arch").toLowerCase();
	/**
	 * Must equal the 4 bytes produced by intToByteArray and read by byteArrayToInt.
	 */
	private static final int MESSAGE_SIZE = 4;		// size of a message in bytes
	static final int BUFF_SIZE = 100000;
	
	
	/**
	 * isWindows
	 */
	public static final boolean isWindows()
	{
		return osName.contains("windows");
	}
	
	/**
	 * isWindows64
	 */
	public static final boolean isWindows64()
	{		
		if (osName.contains("windows") && osArch.contains("amd64"))
			return true;
		
		return false;
	}
	
	
	/**
	 * isAIX
	 */
	public static final boolean isAIX()
	{
		// OS/400 is treated as AIX as well.
		if (osName.contains("aix") || osName.contains("os/400"))
			return true;
		
		return false;
	}
	
	
	
	/**
	 * isHPUX
	 */
	public static final boolean isHPUX()
	{
		return osName.contains("hp-ux");
	}
	
	
	
	/**
	 * iszLinux
	 */
	public static final boolean iszLinux()
	{
		if (osName.contains("linux") && osArch.contains("390"))
			return true;
		
		return false;
	}
	
	
	/**
	 * isSolaris
	 */
	public static final boolean isSolaris()
	{
		if (osName.contains("sunos") && osArch.contains("sparc"))
			return true;
		
		return false;
	}
	

	/**
	 * isLinux
	 */
	public static final boolean isLinux()
	{
		return osName.contains("linux");
	}
	
	
	
	/**
	 * isLinux64
	 */
	public static final boolean isLinux64()
	{
		if (osName.contains("linux") && osArch.contains("amd64"))
			return true;
		
		return false;
	
	}
	
	
	
	
	/**
	 * is64bit
	 */
	public static final boolean is64bit()
	{
		// Any architecture containing "64", such as amd64 or ppc64, counts as 64-bit.
		if (osArch.indexOf("64") != -1)
			return true;
		
		return false;
	}
		
		
	/**
	 * Send a message to a binary stream
	 */
	public static final void sendMessage(int sentMessage, OutputStream out) throws RemoteProcessException
	{
		try
		{
			// Every message is exactly 4 bytes; the flush pushes it to the peer immediately.
			byte [] b = intToByteArray(sentMessage);
			
			out.write(b);
			out.flush();
		}
		catch (IOException ioe)
		{
			Message message = new Message("T0048E.CHILD_PROCESS_COMMUNICATION_FAILED", ExtractionConstants.OutOfProcessStr);
			throw new RemoteProcessException(message, ioe);
		}
	}
	
	/**
	 * read a message from a binary stream
	 */
	public static final int readMessage(InputStream is) throws RemoteProcessException
	{
		int retVal = 1; //Just to avoid compilation error.
		byte [] messageBuf = new byte[MESSAGE_SIZE];
		byte [] tempBuf = new byte[MESSAGE_SIZE];
		
		try
		{
			//Read MESSAGE_SIZE bytes into messageBuf.
			int len = is.read(messageBuf, 0, MESSAGE_SIZE); //The number of bytes read into the buffer. A value of -1 indicates an end of stream.
			
			if ( len < 0 )
			{
				throw new RemoteProcessException(new Message("T0048E.CHILD_PROCESS_COMMUNICATION_FAILED"));
			}
			for ( int offset = len; offset < MESSAGE_SIZE; offset += len )
			{
				// Reads only the bytes still missing; for example, after 1 byte, it asks for 3.
				len = is.read(tempBuf, 0, MESSAGE_SIZE - offset);
				
				if ( len < 0 )
				{
					throw new RemoteProcessException(new Message("T0048E.CHILD_PROCESS_COMMUNICATION_FAILED", ExtractionConstants.OutOfProcessStr));					
				}
				
				//Note: if we'd want to make the MESSAGE_SIZE configurable at runtime, we shouldn't reuse the tempBuf (e.g. if MESSAGE_SIZE gets bigger at runtime).
				System.arraycopy(tempBuf, 0, messageBuf, offset, len);
			}
		}
		catch (IOException ioe)
		{
			Message message = new Message("T0048E.CHILD_PROCESS_COMMUNICATION_FAILED", ExtractionConstants.OutOfProcessStr);
			throw new RemoteProcessException(message, ioe);
		}
		retVal = ExtractionUtils.byteArrayToInt(messageBuf);
		if (s_logger.isLoggable(Level.FINEST))
		{
			Message msg = new Message("T0002I.TRACE_MESSAGE");
			msg.addArgument("Message was received :" + retVal);
			s_logger.finest(msg.toString());
		}
		return retVal;
	}

	
	/**
	* Copy the content of the given source InputStream to the given
	* destination OutputStream.
	* 
	* @param   source      The source stream.
	* @param   destination The destination stream.
	* 
	* @throws  IOException
	*/
	public static void copy(InputStream source, OutputStream destination) throws IOException {
		// A null source copies nothing, and the destination is not flushed.
		if (source == null) {
			return; 
		}
		
		byte[] buffer = new byte[BUFF_SIZE];
		int amountRead;
		boolean moreToCopy = true;
		while (moreToCopy) {
			amountRead = source.read(buffer);
			if (amountRead == -1) {
				moreToCopy = false;
			} else {
				destination.write(buffer, 0, amountRead);
			}
		}
		destination.flush();
		// Rewinds to the last mark so the caller can read the source again; reset throws if no
		// mark was set.
		if (source.markSupported()) {
			source.reset();
		}
	}
	

	/**
	 * Convert an int to a big-endian byte array
	 */
	public static final byte[] intToByteArray( final int i )
	{
		byte[] b = new byte[4];
		
		b[0] = (byte) (i >>> 24);
		b[1] = (byte) (i >>> 16);
		b[2] = (byte) (i >>> 8);
		b[3] = (byte) i;
		
		return b;
	}

	

	/**
	 * Convert a byte array to an int
	 */
	public static final int byteArrayToInt(byte[] b)
	{
		// The mask is left off b[0] because its sign becomes the sign of the int; for example,
		// bytes 00 00 01 02 give 258, and FF FF FF FF give -1.
		return ((b[0] << 24) + ((b[1] & 0x000000FF) << 16) + ((b[2] & 0x000000FF) << 8) + (b[3] & 0x000000FF));
	}
	
	/**
	 * Return true if debug was manually turned on
	 */
	public static boolean checkDebugOn()
	{
		String val = null;
		boolean retVal = false;
		
		// manually turn on 
		if ( (val = System.getProperty("debug") ) != null && val.equalsIgnoreCase("true"))
			retVal = true;
		
		return retVal;
	}
	

	/**
	 * @param filePath				path of the file to read from
	 * @param numberOfBytes			how many bytes to read - read the entire file if file is smaller
	 * @return byte array holding the bytes read
	 */
	public static byte[] getBytesFromFile(String filePath, int numberOfBytes) throws IOException
	{
		File file = new File(filePath);
		InputStream is = new FileInputStream(file);

		// Reads min(file length, numberOfBytes) bytes; for example, a 50-byte file with
		// numberOfBytes 100 returns 50 bytes.
		long toRead = Math.min(file.length(), numberOfBytes);
		byte[] bytes = new byte[(int) toRead];

		int offset = 0;
		int numRead = 0;
		
		try {
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
			{
				offset += numRead;
			}
		} finally {
			is.close();
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length)
			throw new IOException("Could not completely read from file "
					+ file.getName());
		
		return bytes;
	}
	
	
	// pattern that indicates a CDATA html prefix
	static String PREFIX_CDATA = "<![cdata[";
	static String PREFIX_CDATA_HTML = PREFIX_CDATA + "<html";
	
	/**
	 * cleanupCdataHtml
	 * 
	 * Cleanup the input stream of a CDATA prefix that may appear before an HTML file.
	 * 
	 * If the stream begins with the CDATA prefix followed by the html opening tag, the prefix is skipped
	 * so the stream begins with the opening tag (<html)
	 * 
	 * @param input
	 */
	public static void cleanupCdataHtml(InputStream input)
	{
		// Precondition: the stream supports mark/reset and was marked by the caller, because reset
		// is called right after the peek.
		byte[] buf = new byte[PREFIX_CDATA_HTML.length()];
		try
		{
			// read the first few bytes. check for CDATA+html
			int numRead = input.read(buf);
			input.reset();
			
			if (numRead == PREFIX_CDATA_HTML.length())
			{
				PatternFinder cdataPrefixFinder = new PatternFinder();
				cdataPrefixFinder.parse(buf, PREFIX_CDATA_HTML);
				
				if (cdataPrefixFinder.isMatch())
				{				
					// Skips only "<![cdata[" so that "<html" stays as the first bytes of the
					// stream.
					input.skip(PREFIX_CDATA.length());
					
					// once we've reached the end of the prefix -> mark the stream so we won't read this part anymore
					input.mark(input.available());
				}				
			}
		}
		catch (IOException e)
		{
			s_logger.warning(e.getMessage());
		}
	}	
}
