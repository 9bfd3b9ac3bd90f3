package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * A pipe between one writer and one reader thread. The writer never waits: past the memory size
 * of unread data the bytes go to a temporary file until the reader has drained it. The reader
 * (getInputStream) waits for data, gets end of stream after close, or an IOException whose cause
 * is the exception given to setException. Serialization carries the unread data.
 */
public class BufferedInputOutputStream extends OutputStream implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The starting buffer size and the chunk size used when copying the file during serialization.
     */
    private static final int COPY_BUFFER_SIZE = 8192;

    private int m_memoryBytes;
    private String m_tempFolder;

    // unread bytes in memory are m_buffer[m_start..m_end)
    private transient byte[] m_buffer;
    private transient int m_start;
    private transient int m_end;

    // unread bytes in the file are [m_fileReadPos..m_fileWritePos); while m_spilled every write
    // goes to the file, so that the order is kept
    private transient File m_file;
    private transient RandomAccessFile m_raf;
    private transient long m_fileReadPos;
    private transient long m_fileWritePos;
    private transient boolean m_spilled;

    private transient boolean m_closed;
    private transient boolean m_readerClosed;
    private transient ExtractionException m_exception;
    private transient InputStream m_inputStream;

    public BufferedInputOutputStream(int memoryBytes, String tempFolder)
    {
        m_memoryBytes = memoryBytes;
        m_tempFolder = tempFolder;
        init();
    }

    private void init()
    {
        // A zero or negative memory size gives an empty buffer, so every write goes to the file.
        m_buffer = new byte[Math.max(0, Math.min(m_memoryBytes, COPY_BUFFER_SIZE))];
        // The reader is created here so a deserialized object gets its own reader too.
        m_inputStream = new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                byte[] b = new byte[1];
                int n = readData(b, 0, 1);
                // Returns 0..255 for a byte, or -1 at the end, as InputStream requires.
                return n < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                return readData(b, off, len);
            }

            @Override
            public void close()
            {
                closeReader();
            }
        };
    }

    /**
     * @return the reader side; the same object on every call
     */
    public InputStream getInputStream()
    {
        return m_inputStream;
    }

    /**
     * Makes the reader fail with an IOException whose cause is e.
     */
    public synchronized void setException(ExtractionException e)
    {
        m_exception = e;
        notifyAll();
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        if (m_closed)
            throw new IOException("Stream closed");
        // nobody reads any more
        if (m_readerClosed || len == 0)
            return;
        int unread = m_end - m_start;
        // Memory is used only while the file holds nothing unread. Otherwise bytes written later
        // would be read before older bytes in the file.
        if (!m_spilled && unread + len <= m_memoryBytes)
        {
            // Unread bytes move to index 0, in the same array if they fit, else in one doubled up
            // to m_memoryBytes. For example, with start 6000, end 8000 and len 1000 in an 8192
            // array, the 3000 bytes fit in place.
            if (m_end + len > m_buffer.length)
            {
                byte[] target = m_buffer;
                if (unread + len > m_buffer.length)
                    target = new byte[Math.min(m_memoryBytes, Math.max(unread + len, 2 * m_buffer.length))];
                System.arraycopy(m_buffer, m_start, target, 0, unread);
                m_buffer = target;
                m_start = 0;
                m_end = unread;
            }
            System.arraycopy(b, off, m_buffer, m_end, len);
            m_end += len;
        }
        else
        {
            if (m_raf == null)
            {
                // The file is created on the first spill and reused from its start once it is
                // drained.
                m_file = File.createTempFile("bios", ".tmp", new File(m_tempFolder));
                m_raf = new RandomAccessFile(m_file, "rw");
            }
            // The reader seeks on the same file; both sides hold this monitor.
            m_raf.seek(m_fileWritePos);
            m_raf.write(b, off, len);
            m_fileWritePos += len;
            m_spilled = true;
        }
        // Wakes a reader waiting in readData.
        notifyAll();
    }

    @Override
    public synchronized void close()
    {
        // Closing keeps unread data; the reader gets it all before -1.
        m_closed = true;
        notifyAll();
    }

    private synchronized int readData(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        while (true)
        {
            if (m_readerClosed)
                throw new IOException("Stream closed");
            // The exception is checked before the data, so the reader fails even with bytes left.
            if (m_exception != null)
                throw new IOException(m_exception.getMessage(), m_exception);
            if (m_end > m_start)
            {
                int n = Math.min(len, m_end - m_start);
                System.arraycopy(m_buffer, m_start, b, off, n);
                m_start += n;
                // Back to index 0 when empty, so the next writes need no compaction.
                if (m_start == m_end)
                    m_start = m_end = 0;
                return n;
            }
            if (m_fileReadPos < m_fileWritePos)
            {
                m_raf.seek(m_fileReadPos);
                int n = m_raf.read(b, off, (int) Math.min(len, m_fileWritePos - m_fileReadPos));
                if (n <= 0)
                    throw new EOFException("Temporary file " + m_file + " is shorter than written");
                m_fileReadPos += n;
                return n;
            }
            // all read: the next writes go to memory again, and the file is reused from its start
            m_spilled = false;
            m_fileReadPos = m_fileWritePos = 0;
            // End of stream comes only once both memory and file are drained.
            if (m_closed)
            {
                releaseFile();
                return -1;
            }
            try
            {
                // The loop checks every condition again after waking, which also covers spurious
                // wakeups.
                wait();
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored for the caller.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for data");
            }
        }
    }

    /**
     * Closing the reader drops unread data and turns later writes into no-ops, so the writer never
     * blocks or keeps filling the file.
     */
    private synchronized void closeReader()
    {
        m_readerClosed = true;
        m_buffer = new byte[0];
        m_start = m_end = 0;
        m_fileReadPos = m_fileWritePos = 0;
        releaseFile();
        notifyAll();
    }

    private void releaseFile()
    {
        if (m_raf != null)
        {
            try
            {
                m_raf.close();
            }
            catch (IOException e)
            {
                // the file is deleted anyway
            }
            m_file.delete();
            m_raf = null;
            m_file = null;
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        out.writeBoolean(m_closed);
        out.writeObject(m_exception);
        // Unread bytes in memory and in the file; for example, 100 + 5000 = 5100.
        out.writeLong((m_end - m_start) + (m_fileWritePos - m_fileReadPos));
        out.write(m_buffer, m_start, m_end - m_start);
        byte[] chunk = new byte[COPY_BUFFER_SIZE];
        // The loop runs only while the file holds unread bytes, and m_raf is open then.
        for (long pos = m_fileReadPos; pos < m_fileWritePos;)
        {
            m_raf.seek(pos);
            int n = m_raf.read(chunk, 0, (int) Math.min(chunk.length, m_fileWritePos - pos));
            if (n <= 0)
                throw new EOFException("Temporary file " + m_file + " is shorter than written");
            out.write(chunk, 0, n);
            pos += n;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        boolean closed = in.readBoolean();
        ExtractionException exception = (ExtractionException) in.readObject();
        // init comes before the writes, because write needs the buffer.
        init();
        byte[] chunk = new byte[COPY_BUFFER_SIZE];
        for (long left = in.readLong(); left > 0;)
        {
            int n = (int) Math.min(chunk.length, left);
            in.readFully(chunk, 0, n);
            // Data is replayed through write, so anything past memory spills to a new temporary
            // file. The closed flag is set only afterwards, because write fails on a closed
            // stream.
            write(chunk, 0, n);
            left -= n;
        }
        m_closed = closed;
        m_exception = exception;
    }
}
