// Stands in for the Streams runtime API: a tuple to submit; it holds what is set or assigned.
package com.ibm.streams.operator;

import com.ibm.streams.operator.types.Blob;

public class OutputTuple extends Tuple {

	public void assign(Tuple tuple) {
		values.putAll(tuple.values);
	}

	public void setString(String name, String value) {
		values.put(name, value);
	}

	public void setInt(String name, int value) {
		values.put(name, value);
	}

	public void setBlob(String name, Blob value) {
		values.put(name, value);
	}
}
