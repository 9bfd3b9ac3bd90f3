package com.ibm.streamsx.document.extract.core.infra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A reader blocked on a missed wakeup fails the test after 30 seconds instead of hanging the
 * build.
 */
@Timeout(30)
class BufferedInputOutputStreamTest
{
    @TempDir
    Path m_temp;

    /** The writer runs ahead of the reader past the memory size, before and after crossing the pipe. */
    @Test
    void spillsPastMemoryKeepingOrder() throws Exception
    {
        BufferedInputOutputStream stream = new BufferedInputOutputStream(1000, m_temp.toString());
        byte[] data = new byte[20000];
        new Random(7).nextBytes(data);
        InputStream in = stream.getInputStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buf = new byte[700];
        // Each round writes 1500 bytes and reads at most 700, so the unread backlog grows by at
        // least 800 per round. It passes the 1000-byte memory size by the second of the 14 rounds.
        for (int i = 0; i < data.length; i += 1500)
        {
            stream.write(data, i, Math.min(1500, data.length - i));
            // The read returns whatever is buffered up to 700 bytes, so it never waits to fill the
            // buffer.
            read.write(buf, 0, in.read(buf));
        }

        // These are the bytes consumed before serializing. The copy must hold exactly the bytes
        // after them.
        int readBefore = read.size();
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        new ObjectOutputStream(serialized).writeObject(stream);
        // Closing ends the stream, so readAllBytes stops at the last written byte instead of
        // waiting for more.
        stream.close();
        read.write(in.readAllBytes());
        assertArrayEquals(data, read.toByteArray());
        // Once the stream is drained and closed, the temp folder is empty. The copy read below
        // cannot rely on the original's files.
        assertEquals(0, m_temp.toFile().list().length);

        BufferedInputOutputStream copy = (BufferedInputOutputStream) new ObjectInputStream(
                new ByteArrayInputStream(serialized.toByteArray())).readObject();
        // The copy is closed before reading for the same reason: with no writer, readAllBytes must
        // end at its last byte.
        copy.close();
        assertArrayEquals(Arrays.copyOfRange(data, readBefore, data.length), copy.getInputStream().readAllBytes());
    }

    /** A reader waiting for data gets the writer's failure as the cause of an IOException. */
    @Test
    void exceptionReachesWaitingReader() throws Exception
    {
        BufferedInputOutputStream stream = new BufferedInputOutputStream(100, m_temp.toString());
        ExtractionException failure = new ExtractionException("failed");
        Thread writer = new Thread(() -> {
            try
            {
                stream.write(new byte[10]);
                // The pause lets the reader take the 10 bytes and block on its next read before
                // the failure is set.
                Thread.sleep(200);
                stream.setException(failure);
            }
            catch (Exception e)
            {
            }
        });
        writer.start();
        InputStream in = stream.getInputStream();
        // The read returns the 10 available bytes without waiting to fill all 50.
        assertEquals(10, in.read(new byte[50]));
        IOException e = assertThrows(IOException.class, () -> in.read(new byte[50]));
        assertSame(failure, e.getCause());
        writer.join();
    }
}
