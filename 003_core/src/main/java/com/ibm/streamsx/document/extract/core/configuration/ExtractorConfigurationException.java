/*
 * Wraps configuration failures in the extraction exception hierarchy, passing a Message, a cause,
 * or both straight to the superclass.
 */
package com.ibm.streamsx.document.extract.core.configuration;

import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.infra.Message;

/**
 * Defines exceptions in extraction configuration.
 */
public class ExtractorConfigurationException extends ExtractionException {

    private static final long serialVersionUID = 6942139655408102364L;

    public ExtractorConfigurationException(Message message, Throwable cause) {
        super(message, cause);
    }

    public ExtractorConfigurationException(Message message) {
        super(message);
    }

    /**
     * Takes just the cause, for failures that have no message code of their own.
     */
    public ExtractorConfigurationException(Throwable cause) {
        super(cause);
    }

}
