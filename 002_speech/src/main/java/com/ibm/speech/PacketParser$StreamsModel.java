/*
 * Declares the PacketParser operator model on an empty AbstractOperator subclass. It has one
 * required non-windowed input port, one required output port that generates window punctuation,
 * and optional extra ports of each kind. The ShadowClass annotation names
 * com.ibm.speech.PacketParser as the class that holds the processing code.
 */
package com.ibm.speech;

import com.ibm.streams.operator.AbstractOperator;
import com.ibm.streams.operator.internal.model.ShadowClass;
import com.ibm.streams.operator.model.InputPortSet;
import com.ibm.streams.operator.model.InputPorts;
import com.ibm.streams.operator.model.Libraries;
import com.ibm.streams.operator.model.OutputPortSet;
import com.ibm.streams.operator.model.OutputPorts;
import com.ibm.streams.operator.model.PrimitiveOperator;

@PrimitiveOperator(name = "PacketParser", namespace = "com.ibm.speech", description = "Java Operator PacketParser")
@InputPorts(value = { @InputPortSet(description = "Port that ingests tuples", cardinality = 1, optional = false, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious), @InputPortSet(optional = true, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious, description = "Optional input ports") })
@OutputPorts(value = { @OutputPortSet(description = "Port that produces tuples", cardinality = 1, optional = false, windowPunctuationOutputMode = OutputPortSet.WindowPunctuationOutputMode.Generating), @OutputPortSet(optional = true, windowPunctuationOutputMode = OutputPortSet.WindowPunctuationOutputMode.Generating, description = "Optional output ports") })
@Libraries(value = { "./impl/java/lib/*" })
@ShadowClass("com.ibm.speech.PacketParser")
public class PacketParser$StreamsModel extends AbstractOperator
{

}
