/*
 * Holds one file signature: a byte pattern, the offset where it must appear in a file's data, and
 * a name and MIME type to report on a match. FileSignatureMatcher reads getSignature, getStart and
 * getLength to compare these bytes against the start of a document. The string setters ignore null
 * or empty input, so they can be fed optional configuration values directly. setSignature turns
 * space-separated hex text into bytes, and signatureToString turns them back into hex text.
 */
package com.ibm.streamsx.document.extract.core.contentDetection;

import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.util.logging.Logger;

public class MagicNumber
{
	private static final Logger s_logger = new DECoreLogger( MagicNumber.class.getName() );
	
    private String name = null;
    private String mimeType = null;
    /**
     * Stays null until a signature is set by a constructor or by setSignature.
     */
    private byte[] signature = null;
    /**
     * A zero start sends the signature to the trie in FileSignatureMatcher; any other start is
     * checked one by one against the data.
     */
    private int start = 0;

    /**
     * Constructor
     */
    public MagicNumber()
    {
    }

    /**
     * Constructor
     */
    public MagicNumber(String name, byte[] signature, int start, int length)
    {
        this.name = name;
        this.signature = signature;
        this.start = start;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name)
    {
        // Null or empty input keeps the current name instead of clearing it.
        if ((name == null) || (name.length() == 0)) return;
        this.name = name;
    }

    /**
     * @param mime
     *            the mime type to set
     */
    public void setMimeType(String mime)
    {
        if ((mime == null) || (mime.length() == 0)) return;
        mimeType = mime;
    }
    
    public String getMimeType() {
        return mimeType;
    }
    
    
    /**
     * @return the signature
     */
    public byte[] getSignature()
    {
        return signature;
    }

    /**
     * @param signature
     *            the signature to set
     * @throws ExtractorConfigurationException 
     */
    public void setSignature(String signature) throws ExtractorConfigurationException
    {
        if ((signature == null) || (signature.length() == 0)) return;

        // Splits on single spaces, so "4D 5A" gives two bytes, while a double space yields an
        // empty token that fails to parse.
        String[] hexes = signature.split(" ");
        this.signature = new byte[hexes.length];

        for (int i = 0; i < hexes.length; i++)
        {
            try {
                // The cast wraps values above 7F, e.g. "FF" becomes -1, the same value a data byte
                // 0xFF has in the comparison.
                this.signature[i] = (byte) Integer.parseInt(hexes[i], 16);
            } catch (Exception e) {
                Message msg = new Message("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", ExtractionConstants.BINARY_RECOGNIZER_CONFIG_FILE_NAME, "illegal magicNumber character for signature '" + name + "'");
                ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
                s_logger.severe(ee.getFormattedText());
                throw ee;
            }
        }
    }

    /**
     * @return the start
     */
    public int getStart()
    {
        return start;
    }

    /**
     * @param start
     *            the start to set
     */
    public void setStart(String start)
    {
        if ((start == null) || (start.length() == 0)) return;
        // Non-numeric text throws NumberFormatException here rather than a configuration
        // exception.
        this.start = Integer.parseInt(start);
    }

    /**
     * @return the length
     */
    public int getLength()
    {
        // Derived from the signature array, so a signature must be set first.
        return signature.length;
    }

    /**
     * 
     * @return signature represented as string of hex values
     */
    public String signatureToString() {
        if (signature== null ) return null;
        StringBuilder out = new StringBuilder();
        for (int i=0; i<signature.length; i++) {
              // Masking prints bytes as 0-255 without padding, e.g. 0x0A gives "a", and each byte
              // is followed by a space.
              out.append(Integer.toHexString(0xFF & signature[i]));
              out.append(' ');
        }
        return out.toString();
    }
    
}
