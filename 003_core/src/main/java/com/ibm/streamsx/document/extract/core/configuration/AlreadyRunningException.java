/*
 * Signals a configuration change attempted during the runtime state, always with one fixed
 * message.
 */
package com.ibm.streamsx.document.extract.core.configuration;

import com.ibm.streamsx.document.extract.core.infra.Message;

public class AlreadyRunningException extends ExtractorConfigurationException {
    
    private static final long serialVersionUID = 8702041861302359657L;
    public static final String MESSAGE_CODE = "T0045E.ALREADY_IN_RUNTIME_STATE";
    
    public AlreadyRunningException(){        
        // No arguments are taken, so every instance reports the same message code.
        super(new Message(MESSAGE_CODE));            
    }
}
