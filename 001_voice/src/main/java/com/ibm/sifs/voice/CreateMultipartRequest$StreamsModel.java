package com.ibm.sifs.voice;

import com.ibm.streams.operator.AbstractOperator;
import com.ibm.streams.operator.internal.model.MethodParameters;
import com.ibm.streams.operator.internal.model.ShadowClass;
import com.ibm.streams.operator.model.InputPortSet;
import com.ibm.streams.operator.model.InputPorts;
import com.ibm.streams.operator.model.Libraries;
import com.ibm.streams.operator.model.OutputPortSet;
import com.ibm.streams.operator.model.OutputPorts;
import com.ibm.streams.operator.model.Parameter;
import com.ibm.streams.operator.model.PrimitiveOperator;

/**
 * Operator model for CreateMultipartRequest.
 * <P>
 * The following event methods from the Operator interface can be called:
 * </p>
 * <ul>
 * <li><code>initialize()</code> to perform operator initialization</li>
 * <li>allPortsReady() notification indicates the operator's ports are ready to process and submit tuples </li> 
 * <li>process() handles a tuple arriving on an input port 
 * <li>processPunctuation() handles a punctuation marker arriving on an input port 
 * <li>shutdown() to shutdown the operator. A shutdown request may occur at any time, 
 * such as a request to stop a PE or cancel a job. 
 * Thus the shutdown() may occur while the operator is processing tuples, punctuation marks, 
 * or even during one of the other event methods.
 * </ul>
 * <P>
 * The functionality for a complete operator is defined by the collection of event methods.
 * </P>
 *
 */
@PrimitiveOperator(name="CreateMultipartRequest", namespace="com.ibm.sifs.voice",
description="Java Operator CreateMultipartRequest")
@InputPorts(value={@InputPortSet(description="Port that ingests tuples", cardinality=1, optional=false, windowingMode=InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode=InputPortSet.WindowPunctuationInputMode.Oblivious), @InputPortSet(description="Optional input ports", optional=true, windowingMode=InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode=InputPortSet.WindowPunctuationInputMode.Oblivious)})
@OutputPorts(value={@OutputPortSet(description="Port that produces tuples", cardinality=1, optional=false, windowPunctuationOutputMode=OutputPortSet.WindowPunctuationOutputMode.Generating), @OutputPortSet(description="Optional output ports", optional=true, windowPunctuationOutputMode=OutputPortSet.WindowPunctuationOutputMode.Generating)})
@Libraries(value = { "./impl/java/lib/*" } )
@ShadowClass("com.ibm.sifs.voice.CreateMultipartRequest")
public class CreateMultipartRequest$StreamsModel extends AbstractOperator {

	/**
	 * 
	 * export all URL
	 * Url for export service REST API.Multiple URLs separated by ;
	 *
	 * 
	 */
	@Parameter(name = "exportAllURL", optional = true)
	@MethodParameters("exportAllURL")
	public void setExportAllURL(String exportAllURL) {
	}

	/**
	 * 
	 * export metadata URL
	 * Url for export service REST API.Multiple URLs separated by ;
	 *
	 * 
	 */
	@Parameter(name = "exportMetadataURL", optional = true)
	@MethodParameters("exportMetadataURL")
	public void setExportMetadataURL(String exportMetadataURL) {
	}

	/**
	 * 
	 * export transcript URL
	 * Url for export service REST API.Multiple URLs separated by ;
	 *
	 * 
	 */
	@Parameter(name = "exportTranscriptURL", optional = true)
	@MethodParameters("exportTranscriptURL")
	public void setExportTranscriptURL(String exportTranscriptURL) {
	}

	/**
	 * 
	 * export audio URL
	 * Url for export service REST API.Multiple URLs separated by ;
	 *
	 * 
	 */
	@Parameter(name = "exportAudioURL", optional = true)
	@MethodParameters("exportAudioURL")
	public void setExportAudioURL(String exportAudioURL) {
	}



	/**
	 * 
	 * keytab file
	 * Add HDFS keytab file if using Kerberos authentication.
	 *
	 * 
	 */
	@Parameter(name = "authKeyTab", optional = true)
	@MethodParameters("authKeyTab")
	public void setAuthKeyTab(String authKeyTab) {
	}

        /**
	 * 
	 * HDFS Principal
         * Add HDFS Principal if using Kerberos authentication.
	 *
	 * 
	 */
	@Parameter(name = "authKeyPrincipal", optional = true)
	@MethodParameters("authKeyPrincipal")
	public void setAuthKeyPrincipal(String authKeyPrincipal) {
	}

}
