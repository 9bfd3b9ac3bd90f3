// Stands in for the Streams runtime API: makes attribute values.
package com.ibm.streams.operator.types;

public class ValueFactory {

	public static Blob newBlob(byte[] data) {
		return () -> data;
	}
}
