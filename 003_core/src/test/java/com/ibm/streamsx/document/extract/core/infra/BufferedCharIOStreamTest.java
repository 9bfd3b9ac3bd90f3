package com.ibm.streamsx.document.extract.core.infra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BufferedCharIOStreamTest
{
    @TempDir
    Path m_temp;

    /** Text past the memory size, invalid XML chars cleaned, crossing the pipe, then truncated. */
    @Test
    void spillsCleansSerializesAndTruncates() throws Exception
    {
        BufferedCharIOStream text = new BufferedCharIOStream(10, m_temp.toString(), true);
        Writer writer = text.getWriter();
        writer.write("first\u0001part, ");
        writer.write("then \uD83D\uDE00 the rest that goes to the file\uD800");
        writer.close();
        String expected = "first part, then \uD83D\uDE00 the rest that goes to the file ";
        assertEquals(expected.length(), text.getCharsWritten());
        assertEquals(expected, readAll(text));

        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        new ObjectOutputStream(serialized).writeObject(text);
        BufferedCharIOStream copy = (BufferedCharIOStream) new ObjectInputStream(
                new ByteArrayInputStream(serialized.toByteArray())).readObject();
        assertEquals(expected, readAll(copy));

        text.truncateData(20);
        assertEquals(expected.substring(0, 20), readAll(text));
        text.truncateData(4);
        assertEquals("firs", readAll(text));
    }

    private static String readAll(BufferedCharIOStream text) throws IOException
    {
        text.reset_reader();
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[7];
        int n;
        while ((n = text.read(buf, 0, buf.length)) > 0)
            sb.append(buf, 0, n);
        return sb.toString();
    }
}
