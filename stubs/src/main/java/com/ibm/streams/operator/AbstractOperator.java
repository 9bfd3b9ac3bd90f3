// Stands in for the Streams runtime API: the base class of a Java primitive operator.
package com.ibm.streams.operator;

import java.util.List;

public abstract class AbstractOperator {

	private OperatorContext context;
	// Connected output ports, set by the host (OperatorRunner) before initialize.
	List<StreamingOutput<OutputTuple>> outputs = List.of();

	public void initialize(OperatorContext context) throws Exception {
		this.context = context;
	}

	public void allPortsReady() throws Exception {
	}

	public void process(StreamingInput<Tuple> stream, Tuple tuple) throws Exception {
	}

	public void processPunctuation(StreamingInput<Tuple> stream, StreamingData.Punctuation mark) throws Exception {
	}

	public void shutdown() throws Exception {
	}

	public OperatorContext getOperatorContext() {
		return context;
	}

	public StreamingOutput<OutputTuple> getOutput(int port) {
		return outputs.get(port);
	}
}
