package com.ibm.streamsx.document.extract.core.infra;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A random access file with appending and positional reads, each a single call.
 */
public class BufferedRandomAccessFile extends RandomAccessFile
{
    public BufferedRandomAccessFile(String path, String mode) throws IOException
    {
        super(path, mode);
    }

    /**
     * Writes the bytes at the end of the file.
     */
    public synchronized void append(byte[] b, int off, int len) throws IOException
    {
        // Seek and write run under one lock, so another append or positional read cannot move the
        // pointer in between.
        seek(length());
        write(b, off, len);
    }

    /**
     * Reads up to len bytes starting at filePos.
     * @return the number of bytes read, or -1 at or past the end of the file
     */
    public synchronized int read(long filePos, byte[] b, int off, int len) throws IOException
    {
        // Seek and read are one locked step for the same reason.
        seek(filePos);
        return read(b, off, len);
    }
}
