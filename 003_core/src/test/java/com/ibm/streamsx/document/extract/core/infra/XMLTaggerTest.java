package com.ibm.streamsx.document.extract.core.infra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class XMLTaggerTest
{
    /** Only the requested chars are copied, and the last of them ends the text. */
    @Test
    void copiesOnlyTheRequestedChars() throws Exception
    {
        StringWriter out = new StringWriter();
        // The limit counts chars: "abc" plus the first half of the surrogate pair. That half is
        // invalid on its own and comes out as a space.
        XMLTagger.escapeInvalidCharacters(new StringReader("abc\uD83D\uDE00def"), out, 4);
        assertEquals("abc ", out.toString());
    }
}
