package com.ibm.speech;

import com.ibm.streams.operator.AbstractOperator;
import com.ibm.streams.operator.OperatorContext;
import com.ibm.streams.operator.StreamingInput;
import com.ibm.streams.operator.Tuple;
import com.ibm.streams.operator.model.InputPortSet;
import com.ibm.streams.operator.model.InputPorts;
import com.ibm.streams.operator.model.Parameter;
import com.ibm.streams.operator.model.PrimitiveOperator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@PrimitiveOperator(name = "SpeechFileSink", namespace = "com.ibm.speech", description = "Java Operator SpeechFileSink")
@InputPorts(value = { @InputPortSet(description = "Port that ingests tuples", cardinality = 1, optional = false, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious) })
public class SpeechFileSink extends AbstractOperator {

	// One buffer per stream, keyed by source IP and destination port; ScheduledActionRunner
	// holds this map's lock while it evicts idle buffers.
	final Map<String, IStreamBuffer> streamBuffers = new HashMap<String, IStreamBuffer>();
	String directory;
	int idleTimeoutSeconds = 30;
	ScheduledExecutorService scheduler;

	/**
	 * Initialize this operator. Called once before any tuples are processed.
	 * @param context OperatorContext for this operator.
	 * @throws Exception Operator failure, will cause the enclosing PE to terminate.
	 */
	@Override
	public synchronized void initialize(OperatorContext context)
			throws Exception {
		// Must call super.initialize(context) to correctly setup an operator.
		super.initialize(context);
		Logger.getLogger(this.getClass()).trace("Operator " + context.getName() + " initializing in PE: " + context.getPE().getPEId() + " in Job: " + context.getPE().getJobId());

		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleWithFixedDelay(new ScheduledActionRunner(this), 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * Appends the tuple as one line "ipSrc_addr,dstPort,hex of netflowMessage" to its stream's
	 * file, opening a new file for a stream that has none.
	 * @param inputStream Port the tuple is arriving on.
	 * @param tuple Object representing the incoming tuple.
	 * @throws Exception Operator failure, will cause the enclosing PE to terminate.
	 */
	@Override
	public final void process(StreamingInput<Tuple> inputStream, Tuple tuple)
			throws Exception {
		String ipAddress = tuple.getString("ipSrc_addr");
		// dstPort is an int16; ports above 32767 are read back unsigned.
		int port = Short.toUnsignedInt(tuple.getShort("dstPort"));
		String key = ipAddress + "_" + port;
		String line = ipAddress + "," + port + "," + HexFormat.of().formatHex(tuple.getBlob("netflowMessage").getData());

		synchronized (streamBuffers) {
			IStreamBuffer streamBuffer = streamBuffers.get(key);
			if (streamBuffer == null) {
				File file = new File(directory, key + "_" + System.currentTimeMillis() + ".txt");
				Logger.getLogger(this.getClass()).debug("New speech file:" + file);
				streamBuffer = new FileStreamBuffer(file);
				streamBuffers.put(key, streamBuffer);
			}
			streamBuffer.write(line);
		}
	}

	/**
	 * Shutdown this operator: stops the eviction and closes every open file.
	 * @throws Exception Operator failure, will cause the enclosing PE to terminate.
	 */
	@Override
	public synchronized void shutdown() throws Exception {
		OperatorContext context = getOperatorContext();
		Logger.getLogger(this.getClass()).trace("Operator " + context.getName() + " shutting down in PE: " + context.getPE().getPEId() + " in Job: " + context.getPE().getJobId());

		scheduler.shutdownNow();
		synchronized (streamBuffers) {
			for (IStreamBuffer streamBuffer : streamBuffers.values())
				streamBuffer.close();
			streamBuffers.clear();
		}

		// Must call super.shutdown()
		super.shutdown();
	}

	/**
	 * Set the value of the parameter 'directory', the folder the speech files are written to.
	 */
	@Parameter(name = "directory", optional = false)
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * Set the value of the parameter 'idleTimeoutSeconds': a stream's file is closed once it has
	 * had no tuple for longer than this.
	 */
	@Parameter(name = "idleTimeoutSeconds", optional = true)
	public void setIdleTimeoutSeconds(int idleTimeoutSeconds) {
		this.idleTimeoutSeconds = idleTimeoutSeconds;
	}

	static class FileStreamBuffer implements IStreamBuffer {

		private final BufferedWriter writer;
		private long lastTupleTimestamp;

		FileStreamBuffer(File file) throws IOException {
			writer = new BufferedWriter(new FileWriter(file));
		}

		public void write(String line) throws IOException {
			writer.write(line);
			writer.newLine();
			lastTupleTimestamp = System.currentTimeMillis() / 1000L;
		}

		public long getLastTupleTimestamp() {
			return lastTupleTimestamp;
		}

		public void close() {
			try {
				writer.close();
			} catch (IOException e) {
				Logger.getLogger(this.getClass()).error("Error closing the speech file:" + e);
			}
		}
	}
}
