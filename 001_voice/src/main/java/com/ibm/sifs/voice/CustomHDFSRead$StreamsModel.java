/*
 * Declares the CustomHDFSRead operator model for the Streams tooling: one required non-windowed
 * input port plus optional ones, the same shape for output ports, libraries from ./impl/java/lib,
 * and two optional string parameters. The class carries no behaviour, and @ShadowClass names
 * com.ibm.sifs.voice.CustomHDFSRead as the class that implements it.
 */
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

// The annotations below explain the operator model for this operator.
@PrimitiveOperator(name="CustomHDFSRead", namespace="com.ibm.sifs.voice",
description="Java Operator CustomHDFSRead")

@InputPorts({@InputPortSet(description="Port that ingests tuples", cardinality=1, optional=false, windowingMode=InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode=InputPortSet.WindowPunctuationInputMode.Oblivious), @InputPortSet(description="Optional input ports", optional=true, windowingMode=InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode=InputPortSet.WindowPunctuationInputMode.Oblivious)})
@OutputPorts({@OutputPortSet(description="Port that produces tuples", cardinality=1, optional=false, windowPunctuationOutputMode=OutputPortSet.WindowPunctuationOutputMode.Generating), @OutputPortSet(description="Optional output ports", optional=true, windowPunctuationOutputMode=OutputPortSet.WindowPunctuationOutputMode.Generating)})
@Libraries({ "./impl/java/lib/*"})
@ShadowClass("com.ibm.sifs.voice.CustomHDFSRead")
public class CustomHDFSRead$StreamsModel extends AbstractOperator {

	// The body is empty because only the annotations matter here: they declare the optional
	// authKeyTab parameter, whose value is stored by the matching setter in CustomHDFSRead.
	@Parameter(name = "authKeyTab", optional = true)
	@MethodParameters("authKeyTab")
	public void setAuthKeyTab(String authKeyTab) {}

	// Declares the optional authKeyPrincipal parameter the same way, matching the annotated setter
	// of the same name in CustomHDFSRead.
	@Parameter(name = "authKeyPrincipal", optional = true)
	@MethodParameters("authKeyPrincipal")
	public void setAuthKeyPrincipal(String authKeyPrincipal) {}
}
