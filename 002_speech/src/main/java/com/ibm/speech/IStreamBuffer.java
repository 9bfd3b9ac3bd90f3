package com.ibm.speech;

import java.io.IOException;

/**
 * The buffer of one stream of the SpeechFileSink: it writes the stream's tuples to its own file.
 */
interface IStreamBuffer
{

	void write(String line) throws IOException;

	/** Seconds since the epoch at the last write. */
	long getLastTupleTimestamp();

	void close();

}
