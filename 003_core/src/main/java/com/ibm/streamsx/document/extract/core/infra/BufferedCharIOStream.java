package com.ibm.streamsx.document.extract.core.infra;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.Writer;

/**
 * A text store that is written first and then read, from its start, as often as needed. The first
 * maxCharsInMemory chars are kept in memory, the rest in a temporary file (two bytes a char).
 * Optionally chars that are invalid in XML are replaced by spaces as they are written.
 * Serialization carries the text.
 */
public class BufferedCharIOStream implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * This is the size of the pending block written to the file in one go: 8192 chars become 16384
     * bytes. It is also the starting memory size and the serialization chunk.
     */
    private static final int FILE_BUFFER_CHARS = 8192;

    private int m_maxCharsInMemory;
    private String m_tempFolder;
    private boolean m_cleanInvalidXmlChars;
    private boolean m_textTruncated = false;

    // the first chars
    private transient char[] m_memory;
    private transient int m_memoryCount;

    // the chars past the memory: in the file, then the ones not yet written to it
    private transient File m_file;
    private transient RandomAccessFile m_raf;
    private transient long m_fileChars;
    private transient char[] m_pending;
    private transient int m_pendingCount;

    private transient long m_readPos;
    private transient char m_lastChar;

    public BufferedCharIOStream(int maxCharsInMemory, String tempFolder, boolean cleanInvalidXmlChars)
    {
        // A negative limit is treated as zero, so every char goes to the file.
        m_maxCharsInMemory = Math.max(0, maxCharsInMemory);
        m_tempFolder = tempFolder;
        m_cleanInvalidXmlChars = cleanInvalidXmlChars;
        init();
    }

    /**
     * Called from the constructor and from readObject, because the transient buffers are null
     * after deserialization.
     */
    private void init()
    {
        // The memory array starts small and grows in store up to the limit. For example, a limit
        // of 100000 starts at 8192 chars.
        m_memory = new char[Math.min(m_maxCharsInMemory, FILE_BUFFER_CHARS)];
        m_pending = new char[FILE_BUFFER_CHARS];
    }

    public void write(String str) throws IOException
    {
        write(str.toCharArray(), 0, str.length());
    }

    public void write(char[] cbuf, int off, int len) throws IOException
    {
        if (len <= 0)
            return;
        if (m_cleanInvalidXmlChars)
        {
            // Cleaning works on a copy so that the caller's array is never changed.
            char[] copy = new char[len];
            System.arraycopy(cbuf, off, copy, 0, len);
            // m_lastChar lets the check see the char that came before this chunk in an earlier
            // write.
            XMLTagger.escapeInvalidCharacters(copy, len, m_lastChar, false);
            cbuf = copy;
            off = 0;
        }
        // This is the last char after cleaning; close_writer looks at it.
        m_lastChar = cbuf[off + len - 1];
        store(cbuf, off, len);
    }

    private void store(char[] cbuf, int off, int len) throws IOException
    {
        // the memory fills up before anything goes to the file
        int toMemory = Math.min(len, m_maxCharsInMemory - m_memoryCount);
        if (toMemory > 0)
        {
            // The array doubles, or grows to what is needed if that is more, but never past the
            // limit. For example, 8192 growing to fit 10000 becomes 16384 when the limit allows
            // it.
            if (m_memoryCount + toMemory > m_memory.length)
            {
                char[] bigger = new char[Math.min(m_maxCharsInMemory, Math.max(m_memoryCount + toMemory, 2 * m_memory.length))];
                System.arraycopy(m_memory, 0, bigger, 0, m_memoryCount);
                m_memory = bigger;
            }
            System.arraycopy(cbuf, off, m_memory, m_memoryCount, toMemory);
            m_memoryCount += toMemory;
            off += toMemory;
            len -= toMemory;
        }
        // The rest goes to m_pending, which is flushed only when full and more chars follow. So
        // after a write, any char past memory is still in m_pending.
        while (len > 0)
        {
            if (m_pendingCount == m_pending.length)
                flushPending();
            int n = Math.min(len, m_pending.length - m_pendingCount);
            System.arraycopy(cbuf, off, m_pending, m_pendingCount, n);
            m_pendingCount += n;
            off += n;
            len -= n;
        }
    }

    private void flushPending() throws IOException
    {
        if (m_pendingCount == 0)
            return;
        openFile();
        // Each char is stored big-endian, 'A' (0x0041) as 0x00 0x41, so char i of the file starts
        // at byte 2*i.
        byte[] bytes = new byte[2 * m_pendingCount];
        for (int i = 0; i < m_pendingCount; i++)
        {
            bytes[2 * i] = (byte) (m_pending[i] >> 8);
            bytes[2 * i + 1] = (byte) m_pending[i];
        }
        // Seek first, because reads move the shared file pointer.
        m_raf.seek(2 * m_fileChars);
        m_raf.write(bytes);
        m_fileChars += m_pendingCount;
        m_pendingCount = 0;
    }

    private void openFile() throws IOException
    {
        // The file is created only when chars pass the memory limit. closeFile releases the handle
        // but keeps the file.
        if (m_file == null)
            m_file = File.createTempFile("chario", ".tmp", new File(m_tempFolder));
        if (m_raf == null)
            m_raf = new RandomAccessFile(m_file, "rw");
    }

    private void closeFile() throws IOException
    {
        if (m_raf != null)
        {
            m_raf.close();
            m_raf = null;
        }
    }

    /**
     * @return a writer into this store; its close() is close_writer()
     */
    public Writer getWriter()
    {
        return new Writer()
        {
            @Override
            public void write(char[] cbuf, int off, int len) throws IOException
            {
                BufferedCharIOStream.this.write(cbuf, off, len);
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close() throws IOException
            {
                close_writer();
            }
        };
    }

    /**
     * Ends the writing: a high surrogate left as the last char becomes a space.
     */
    public void close_writer() throws IOException
    {
        // This relies on the write rule above: the last char is in m_pending when anything passed
        // memory, otherwise it is the last char of m_memory. The count check keeps the index from
        // going negative.
        if (m_cleanInvalidXmlChars && XMLTagger.isHighSurrogate(m_lastChar) && getCharsWritten() > 0)
        {
            m_lastChar = ' ';
            if (m_pendingCount > 0)
                m_pending[m_pendingCount - 1] = ' ';
            else
                m_memory[m_memoryCount - 1] = ' ';
        }
        flushPending();
        closeFile();
    }

    public long getCharsWritten()
    {
        // For example, a limit of 10 with 25 chars written and nothing flushed gives 10 + 0 + 15.
        return m_memoryCount + m_fileChars + m_pendingCount;
    }

    /**
     * The next read starts at the first char.
     */
    public void reset_reader()
    {
        m_readPos = 0;
    }

    /**
     * @return the number of chars read, or -1 at the end
     */
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        // One call never crosses from memory into the file, so it may return fewer than len chars.
        if (m_readPos < m_memoryCount)
        {
            int n = (int) Math.min(len, m_memoryCount - m_readPos);
            System.arraycopy(m_memory, (int) m_readPos, cbuf, off, n);
            m_readPos += n;
            return n;
        }
        // Pending chars must reach the file before the file part is read.
        flushPending();
        long filePos = m_readPos - m_memoryCount;
        if (filePos >= m_fileChars)
        {
            // At the end the handle is released; the file stays so reset_reader can read it again.
            closeFile();
            return -1;
        }
        openFile();
        int n = (int) Math.min(len, m_fileChars - filePos);
        byte[] bytes = new byte[2 * n];
        m_raf.seek(2 * filePos);
        m_raf.readFully(bytes);
        for (int i = 0; i < n; i++)
            cbuf[off + i] = (char) (((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff));
        m_readPos += n;
        return n;
    }

    /**
     * Keeps only the first n chars.
     */
    public void truncateData(int n) throws IOException
    {
        if (n >= getCharsWritten())
            return;
        flushPending();
        // Cutting inside memory drops the whole file. Otherwise the file is shortened to 2*(n -
        // memory) bytes; with 10 chars in memory and n = 15, it becomes 10 bytes.
        if (n <= m_memoryCount)
        {
            m_memoryCount = Math.max(0, n);
            m_fileChars = 0;
            closeFile();
            if (m_file != null)
            {
                m_file.delete();
                m_file = null;
            }
        }
        else
        {
            m_fileChars = n - m_memoryCount;
            openFile();
            m_raf.setLength(2 * m_fileChars);
            closeFile();
        }
        // Keeps the read position inside the shortened text.
        m_readPos = Math.min(m_readPos, getCharsWritten());
    }

    public boolean isTextTruncated()
    {
        return m_textTruncated;
    }

    public void setTextTruncated(boolean textTruncated)
    {
        m_textTruncated = textTruncated;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        long total = getCharsWritten();
        // The stream format is the char count followed by two bytes per char.
        out.writeLong(total);
        long savedPos = m_readPos;
        // Serialization always reads from the start and then restores the reader's position.
        m_readPos = 0;
        char[] chunk = new char[FILE_BUFFER_CHARS];
        for (long left = total; left > 0;)
        {
            int n = read(chunk, 0, (int) Math.min(chunk.length, left));
            // Fails instead of looping when the file holds fewer chars than counted.
            if (n <= 0)
                throw new EOFException("Temporary file " + m_file + " is shorter than written");
            for (int i = 0; i < n; i++)
                out.writeChar(chunk[i]);
            left -= n;
        }
        closeFile();
        m_readPos = savedPos;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // The text is refilled through store, not write, so cleaning is not applied a second time.
        // The split between memory and file follows the restored m_maxCharsInMemory.
        init();
        char[] chunk = new char[FILE_BUFFER_CHARS];
        for (long left = in.readLong(); left > 0;)
        {
            int n = (int) Math.min(chunk.length, left);
            for (int i = 0; i < n; i++)
                chunk[i] = in.readChar();
            store(chunk, 0, n);
            left -= n;
        }
        flushPending();
        closeFile();
    }
}
