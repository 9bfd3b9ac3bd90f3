// Stands in for the Streams runtime API: the punctuation marks a stream carries between tuples.
package com.ibm.streams.operator;

public interface StreamingData {

	/**
	 * Empty here; the Streams API's Punctuation has WINDOW_MARKER and FINAL_MARKER.
	 */
	enum Punctuation {
	}
}
