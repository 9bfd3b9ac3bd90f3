// Stands in for the Streams runtime API: the blob attribute type.
package com.ibm.streams.operator.types;

public interface Blob {

	byte[] getData();
}
