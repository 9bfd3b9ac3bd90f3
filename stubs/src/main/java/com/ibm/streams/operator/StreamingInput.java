// Stands in for the Streams runtime API: an input port, known by its stream's name.
package com.ibm.streams.operator;

public interface StreamingInput<T> {

	String getName();
}
