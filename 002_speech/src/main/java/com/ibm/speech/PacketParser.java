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
import com.ibm.streams.operator.model.Libraries;
import com.ibm.streams.operator.model.OutputPortSet;
import com.ibm.streams.operator.model.OutputPorts;
import com.ibm.streams.operator.model.PrimitiveOperator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

@PrimitiveOperator(name = "PacketParser", namespace = "com.ibm.speech", description = "Java Operator PacketParser")
@InputPorts(value = { @InputPortSet(description = "Port that ingests tuples", cardinality = 1, optional = false, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious), @InputPortSet(optional = true, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious, description = "Optional input ports") })
@OutputPorts(value = { @OutputPortSet(description = "Port that produces tuples", cardinality = 1, optional = false, windowPunctuationOutputMode = OutputPortSet.WindowPunctuationOutputMode.Generating), @OutputPortSet(optional = true, windowPunctuationOutputMode = OutputPortSet.WindowPunctuationOutputMode.Generating, description = "Optional output ports") })
@Libraries("./impl/java/lib/*")

public class PacketParser extends AbstractOperator {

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
	 * Parses a SIP INVITE or a 200 OK with an SDP body and submits the
	 * extracted call details to the output port.
	 * </P>
	 * @param inputStream Port the tuple is arriving on.
	 * @param tuple Object representing the incoming tuple.
	 * @throws Exception Operator failure, will cause the enclosing PE to terminate.
	 */
	@Override
	public final void process(StreamingInput<Tuple> inputStream, Tuple tuple)
			throws Exception {
		// Create a new tuple for output port 0

		Logger.getLogger(this.getClass()).trace("In PacketParser process() ");

		// Every failure below, including index, number and MIME errors, is caught at the end, so a
		// malformed SIP packet is logged and dropped.
		try {

			StreamingOutput<OutputTuple> outStream = getOutput(0);

			byte[] dataNetFlow = tuple.getBlob("netflowMessage").getData();

			String callID="";
			String deviceId="";
			String sessionID="";
			String srcIP="";
			String destIP="";
			// -1 marks a port that was not found in the body.
			int srcPort=-1;
			int destPort=-1;

			// The same output tuple is shared by the INVITE and 200 OK branches. If both flags are
			// set, the second submit carries the fields set by the first.
			OutputTuple outTuple = outStream.newTuple();

			ByteArrayInputStream bais = new ByteArrayInputStream(dataNetFlow);
			// The raw packet is parsed as a MIME message, so the SIP start line and headers are
			// read as MIME headers.
			MimeMessage netFlowMsg = new MimeMessage(null, bais);

			
			Object body = netFlowMsg.getContent();


			boolean isInvite=false;
			boolean isOk=false;


		    // The SIP request line is treated as a header named "INVITE sip", so the check depends
		    // on how the start line is tokenised into a header name.
		    if (netFlowMsg.getHeader("INVITE sip", ",") != null)
		            isInvite = true;

	
			// This matches only a 200 OK whose content type is exactly application/sdp.
			// getContentType is called only when the 200 OK header is present, which avoids a null
			// dereference on other messages.
			if (netFlowMsg.getHeader("SIP/2.0 200 OK") != null && netFlowMsg.getContentType().equalsIgnoreCase("application/sdp"))
		            isOk = true;
	





			if(isInvite){
				// Only the first Call-ID header is used. A missing header makes getHeader return
				// null, and the array access throws.
				callID=netFlowMsg.getHeader("Call-ID")[0];
				Logger.getLogger(this.getClass()).debug("In Invite Message CallID:"+callID);

				if (body instanceof MimeMultipart) {
					MimeMultipart bodyMultipart = (MimeMultipart) body;
					int bodyCount = bodyMultipart.getCount();
					for (int i = 0; i < bodyCount; i++) {
						BodyPart bodyPart = bodyMultipart.getBodyPart(i);
						InputStream in = bodyPart.getInputStream();
						
						// available() is taken as the full part length, and a single read() is
						// assumed to fill the buffer.
						int contentLen = in.available();
						byte[] dataBytes = new byte[contentLen];
						in.read(dataBytes, 0, contentLen);
						
						String[] lines=new String(dataBytes).split("\r\n");





						if(isInvite){
							// The first body part is expected to carry the device and session on
							// its second line, as DEV=<deviceId>_<sessionId>"/.
							if( i==0){
								// line 1 holds DEV=<deviceId>_<sessionId>"/
								int startIndex = lines[1].indexOf("DEV=")+4;
								int endIndex = lines[1].indexOf("_");
								deviceId=lines[1].substring(startIndex,endIndex);
								Logger.getLogger(this.getClass()).debug("deviceId:"+deviceId);

								// The session ID runs from after the first underscore up to the
								// closing quote-slash pair.
								sessionID =lines[1].substring(lines[1].indexOf("_")+1,lines[1].indexOf("\"/"));
								Logger.getLogger(this.getClass()).debug("sessionid in deviceId:"+sessionID);
							}
							// In the second body part, line 5 is split on spaces and its second
							// token is the port. Line 6 is split the same way and its third token
							// is the IP address.
							if( i==1){
								String[] parts = lines[4].split(" ");
								srcPort = Integer.parseInt(parts[1]);
								parts = lines[5].split(" ");
								srcIP = parts[2];
	
								Logger.getLogger(this.getClass()).debug("PORT in INVITE REQ : "+ srcPort);
								Logger.getLogger(this.getClass()).debug("IP in INVITE REQ : "+ srcIP);					
							}
						}

					
					}
				}


				outTuple.setString("sourceIP", srcIP);
				outTuple.setInt("srcPort", srcPort);
				outTuple.setString("deviceIdentifier", deviceId);
				outTuple.setString("sessionID", sessionID);
				outTuple.setString("callID", callID);

				outStream.submit(outTuple);

			}



			if(isOk){
				callID=netFlowMsg.getHeader("Call-ID")[0];
				Logger.getLogger(this.getClass()).debug("In ACK message, CallID:"+callID);


				// For a 200 OK the body is not multipart; the SDP is read directly from the
				// message body.
				InputStream in = netFlowMsg.getInputStream();


				int contentLen = in.available();
				byte[] dataBytes = new byte[contentLen];
				in.read(dataBytes, 0, contentLen);
				
				String[] lines=new String(dataBytes).split("\r\n");

				// These use the same fixed line positions as the INVITE's second part: line 6
				// gives the IP and line 5 gives the port.
				String[] parts = lines[5].split(" ");
				destIP = parts[2];
													


				parts = lines[4].split(" ");
				destPort = Integer.parseInt(parts[1]);

				Logger.getLogger(this.getClass()).debug("PORT in SIP ACK : "+ destPort);
				Logger.getLogger(this.getClass()).debug("IP in SIP ACK : "+ destIP);					

				outTuple.setString("destIP", destIP);
				outTuple.setInt("destPort", destPort);
				outTuple.setString("callID", callID);


				outStream.submit(outTuple);

			}










		} catch (Exception excp) {

			Logger.getLogger(this.getClass()).error(
					"VDPJ0007E " + "Stream ingestion Error, "
							+ "Error while parsing the SIP Message :" + excp);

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
