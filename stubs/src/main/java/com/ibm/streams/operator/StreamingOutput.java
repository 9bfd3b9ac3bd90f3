// Stands in for the Streams runtime API: an output port.
package com.ibm.streams.operator;

public interface StreamingOutput<T> {

	T newTuple();

	void submit(T tuple);
}
