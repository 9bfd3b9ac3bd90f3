package com.ibm.speech;

import com.ibm.streams.operator.AbstractOperator;
import com.ibm.streams.operator.OperatorContext;
import com.ibm.streams.operator.OutputTuple;
import com.ibm.streams.operator.StreamingData;
import com.ibm.streams.operator.StreamingInput;
import com.ibm.streams.operator.StreamingOutput;
import com.ibm.streams.operator.Tuple;
import com.ibm.streams.operator.model.InputPortSet;
import com.ibm.streams.operator.model.InputPorts;
import com.ibm.streams.operator.model.OutputPortSet;
import com.ibm.streams.operator.model.OutputPorts;
import com.ibm.streams.operator.model.PrimitiveOperator;

import org.apache.log4j.Logger;

@PrimitiveOperator(name = "LoggedOnPacketParser", namespace = "com.ibm.speech", description = "Java Operator LoggedOnPacketParser")
@InputPorts(value = { @InputPortSet(description = "Port that ingests tuples", cardinality = 1, optional = false, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious), @InputPortSet(optional = true, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious, description = "Optional input ports") })
@OutputPorts(value = { @OutputPortSet(description = "Port that produces tuples", cardinality = 1, optional = false, windowPunctuationOutputMode = OutputPortSet.WindowPunctuationOutputMode.Generating), @OutputPortSet(optional = true, windowPunctuationOutputMode = OutputPortSet.WindowPunctuationOutputMode.Generating, description = "Optional output ports") })
public class LoggedOnPacketParser extends AbstractOperator {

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
	}

	/**
	 * Notification that initialization is complete and all input and output ports 
	 * are connected and ready to receive and submit tuples.
	 * @throws Exception Operator failure, will cause the enclosing PE to terminate.
	 */
	@Override
	public synchronized void allPortsReady() throws Exception {
		// This method is commonly used by source operators. 
		// Operators that process incoming tuples generally do not need this notification. 
		OperatorContext context = getOperatorContext();
		Logger.getLogger(this.getClass()).trace("Operator " + context.getName() + " all ports are ready in PE: " + context.getPE().getPEId() + " in Job: " + context.getPE().getJobId());
	}

	/**
	 * Process an incoming tuple that arrived on the specified port.
	 * <P>
	 * Parses the logon session XML for the device identifier and, for a left
	 * handset, the session ID, and submits them to the output port.
	 * </P>
	 * @param inputStream Port the tuple is arriving on.
	 * @param tuple Object representing the incoming tuple.
	 * @throws Exception Operator failure, will cause the enclosing PE to terminate.
	 */
	@Override
	public final void process(StreamingInput<Tuple> inputStream, Tuple tuple)
			throws Exception {
		// Create a new tuple for output port 0
		StreamingOutput<OutputTuple> outStream = getOutput(0);
        // One output tuple is created per input tuple, even when nothing is submitted; it is
        // filled and submitted only for XML payloads.
        OutputTuple outTuple = outStream.newTuple();
        String httpPacketData=null;
        
        try {

			// The blob is decoded with the platform default charset; a missing netflowMessage
			// attribute throws and lands in the catch below.
			byte[] dataNetFlow = tuple.getBlob("netflowMessage").getData();

			httpPacketData=new String(dataNetFlow);
			// Payloads that do not begin with an XML declaration are dropped silently, with no
			// output and no log entry.
			if (httpPacketData.startsWith("<?xml")){
				
				String deviceID="";
				String LRSessionId="";


				// The 17 is the length of "deviceIdentifier>", so the start lands just after the
				// tag. If the tag is absent, indexOf returns -1, the start becomes 16 and the ID stays empty.
				int devIDstart=httpPacketData.indexOf("deviceIdentifier>")+17;
				// The value ends at the next '<', which is normally the closing tag. A missing '<'
				// gives -1, and substring then throws.
				int devIDend=httpPacketData.indexOf("<",devIDstart);

				if(devIDstart>16) deviceID=httpPacketData.substring(devIDstart,devIDend);

				Logger.getLogger(this.getClass()).debug("Device ID:"+deviceID);

				// The search starts at index 1, so a match at index 0 is skipped. The second
				// search starts 5 characters past the first match, so it finds the closing tag's
				// "RecordProfile>" rather than the opening one.
				int recordProfStart=httpPacketData.indexOf("RecordProfile>",1);
				int recordProfEnd=httpPacketData.indexOf("RecordProfile>",recordProfStart+5);

				// This slice runs from the opening tag name up to the closing tag name. Handset
				// and SessionID are searched only inside it, so values from other profiles are not
				// picked up.
				String recordProfile=recordProfStart<0 ? "" : httpPacketData.substring(recordProfStart,recordProfEnd);

				// A session ID is taken only from a left-handset profile; otherwise sessionID is
				// submitted as an empty string.
				if(recordProfile.indexOf("Handset>Left<")>-1){
				
				// The 10 is the length of "SessionID>"; without the tag the start is 9 and the ID stays empty.
				int sessStart=recordProfile.indexOf("SessionID>")+10;
				int sessEnd=recordProfile.indexOf("<",sessStart);

				if(sessStart>9) LRSessionId=recordProfile.substring(sessStart,sessEnd);

				Logger.getLogger(this.getClass()).debug("sessionID :"+LRSessionId);
	
				
				}

				outTuple.setString("deviceIdentifier", deviceID);
				outTuple.setString("sessionID", LRSessionId);

				outStream.submit(outTuple);


			}





		} catch (Exception excp) {

			// Any parse failure is logged and the tuple is dropped. The operator keeps running
			// instead of terminating the PE.
			Logger.getLogger(this.getClass()).error(
					"VDPJ0007E " + "Stream ingestion Error, "
							+ "Error parsing the Logon Session XML:" + excp);

			// The raw payload is logged as well; it is null if the blob read itself failed.
			Logger.getLogger(this.getClass()).error(httpPacketData);

		}

        }

	/**
	 * Process an incoming punctuation that arrived on the specified port.
	 * @param stream Port the punctuation is arriving on.
	 * @param mark The punctuation mark
	 * @throws Exception Operator failure, will cause the enclosing PE to terminate.
	 */
	@Override
	public void processPunctuation(StreamingInput<Tuple> stream,
			StreamingData.Punctuation mark) throws Exception {
		// For window markers, punctuate all output ports 
		super.processPunctuation(stream, mark);
	}

	/**
	 * Shutdown this operator.
	 * @throws Exception Operator failure, will cause the enclosing PE to terminate.
	 */
	@Override
	public synchronized void shutdown() throws Exception {
		OperatorContext context = getOperatorContext();
		Logger.getLogger(this.getClass()).trace("Operator " + context.getName() + " shutting down in PE: " + context.getPE().getPEId() + " in Job: " + context.getPE().getJobId());

		// Must call super.shutdown()
		super.shutdown();
	}
}
