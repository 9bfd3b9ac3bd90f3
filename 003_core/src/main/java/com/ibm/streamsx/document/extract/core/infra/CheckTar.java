package com.ibm.streamsx.document.extract.core.infra;

import java.io.IOException;

/**
 * Recognizes a tar archive by its first 512-byte header: either the "ustar" magic or, for
 * classic (V7) archives, a valid header checksum.
 */
public class CheckTar
{
    private static final int HEADER_SIZE = 512;
    private static final int MAGIC_OFFSET = 257;
    private static final int CHKSUM_OFFSET = 148;
    private static final int CHKSUM_LENGTH = 8;

    public static boolean isTar(String fileName)
    {
        try
        {
            // A missing or unreadable file counts as not a tar.
            return isTar(ExtractionUtils.getBytesFromFile(fileName, HEADER_SIZE));
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static boolean isTar(byte[] header)
    {
        if (header == null || header.length < HEADER_SIZE)
            return false;
        // The "ustar" magic is accepted without checking the checksum.
        if (header[MAGIC_OFFSET] == 'u' && header[MAGIC_OFFSET + 1] == 's' && header[MAGIC_OFFSET + 2] == 't'
                && header[MAGIC_OFFSET + 3] == 'a' && header[MAGIC_OFFSET + 4] == 'r')
            return true;

        // the stored checksum: octal digits, ended by a NUL or a space
        long stored = 0;
        int digits = 0;
        int i = CHKSUM_OFFSET;
        while (i < CHKSUM_OFFSET + CHKSUM_LENGTH && header[i] == ' ')
            i++;
        for (; i < CHKSUM_OFFSET + CHKSUM_LENGTH && header[i] >= '0' && header[i] <= '7'; i++, digits++)
            stored = stored * 8 + (header[i] - '0');
        // The field needs at least one octal digit, and the digits must fill it or end with NUL or
        // a space.
        if (digits == 0 || (i < CHKSUM_OFFSET + CHKSUM_LENGTH && header[i] != 0 && header[i] != ' '))
            return false;

        // the checksum field itself counts as eight spaces; old tars summed signed bytes
        long unsigned = 0;
        long signed = 0;
        for (int j = 0; j < HEADER_SIZE; j++)
        {
            byte b = (j >= CHKSUM_OFFSET && j < CHKSUM_OFFSET + CHKSUM_LENGTH) ? (byte) ' ' : header[j];
            unsigned += b & 0xff;
            signed += b;
        }
        // The header is accepted when the stored value matches either sum.
        return stored == unsigned || stored == signed;
    }
}
