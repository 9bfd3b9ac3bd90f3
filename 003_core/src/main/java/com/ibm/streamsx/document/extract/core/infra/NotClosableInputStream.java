package com.ibm.streamsx.document.extract.core.infra;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Hands a stream to code that closes it, while keeping it open for its owner.
 */
public class NotClosableInputStream extends FilterInputStream
{
    public NotClosableInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * Closing does nothing, so the owner must close the wrapped stream itself.
     */
    @Override
    public void close()
    {
    }
}
