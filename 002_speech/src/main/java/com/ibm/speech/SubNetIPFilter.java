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
import com.ibm.streams.operator.model.Parameter;
import com.ibm.streams.operator.model.PrimitiveOperator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.log4j.Logger;

@PrimitiveOperator(name = "SubNetIPFilter", namespace = "com.ibm.speech", description = "Java Operator SubNetIPFilter")
@InputPorts(value = { @InputPortSet(description = "Port that ingests tuples", cardinality = 1, optional = false, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious), @InputPortSet(optional = true, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious, description = "Optional input ports"), @InputPortSet(description = "Port that updates IP ", cardinality = 1, optional = true, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious), @InputPortSet(optional = true, windowingMode = InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode = InputPortSet.WindowPunctuationInputMode.Oblivious, description = "Optional input ports") })
@OutputPorts(value = { @OutputPortSet(description = "Port that produces tuples", cardinality = 1, optional = false, windowPunctuationOutputMode = OutputPortSet.WindowPunctuationOutputMode.Generating), @OutputPortSet(optional = true, windowPunctuationOutputMode = OutputPortSet.WindowPunctuationOutputMode.Generating, description = "Optional output ports") })
@Libraries("impl/java/lib/*")
public class SubNetIPFilter extends AbstractOperator {

	// These are the CIDR entries from the subnets parameter, matched against the source IP
	// regardless of port.
	ArrayList<SubnetUtils> subnetsList;
	// This maps an IP to an allowed destination port; "*" allows any port.
	Properties ipTable;
	String subnets;
	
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

		// The parameter is required, so it is non-null here. Entries are separated by commas.
		String filtersListString=this.getSubnets();
		subnetsList= new ArrayList<SubnetUtils>();
		ipTable=new Properties();
	
		//construct the subnet utilities list & ip table
		//subnet entry contains "/"
		//single IP filtering list has ipaddress and destPort separated by ":" 
		// if the port is "*", all ports are allowed.
		// else discard.
		String[] filters=filtersListString.split(",");
		for(String filter:filters){
			filter=filter.trim();
			int pos;
			if( (pos=filter.indexOf("/"))>=0){
				SubnetUtils subnet=new SubnetUtils(filter);
				// count the network and broadcast addresses too, so /31 and /32 entries match
				subnet.setInclusiveHostCount(true);
				subnetsList.add(subnet);
			}
			else if( (pos=filter.indexOf(":"))>=0){
					ipTable.setProperty(filter.substring(0,pos),filter.substring(pos+1));
			}
			else		
					ipTable.setProperty(filter,"*");
			
		}	
		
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
	 * Copy the incoming tuple to a new output tuple and submit to the output port. 
	 * </P>
	 * @param inputStream Port the tuple is arriving on.
	 * @param tuple Object representing the incoming tuple.
	 * @throws Exception Operator failure, will cause the enclosing PE to terminate.
	 */
	@Override
	public final void process(StreamingInput<Tuple> inputStream, Tuple tuple)
			throws Exception {

		// The port is identified by its stream name, so the update stream must be named
		// UpdateIPFilterList.
		String portName = inputStream.getName();
		//if IPupdate, add it to the Properties table return
		if (portName.equalsIgnoreCase("UpdateIPFilterList")){ 
			// Updates add or overwrite a single IP entry; there is no way to remove one or to add
			// a subnet.
			Logger.getLogger(this.getClass()).debug("IP to be added to IP filter:"+tuple.getString("IPAddress")+" and port:"+tuple.getString("port"));
			String port=tuple.getString("port");
			// -1 and 0 are treated as meaning any port.
			if(port.equalsIgnoreCase("-1") || port.equalsIgnoreCase("0")) port="*";
			ipTable.setProperty(tuple.getString("IPAddress"),port);
			
		}	
		else{			
		
			// Create a new tuple for output port 0
			StreamingOutput<OutputTuple> outStream = getOutput(0);
				
			String ipAddress= tuple.getString("ipSrc_addr");
			// The port arrives as a short and is read unsigned, so ports above 32767 match too.
			int port=Short.toUnsignedInt(tuple.getShort("dstPort"));
			boolean validIPFlag=false;
			

			//check on the single ip list
			String validPort=ipTable.getProperty(ipAddress);
			// The exact-IP table is checked first; the port must match, or the entry must be "*".
			if(validPort != null && (validPort.equals("*") || validPort.equals(String.valueOf(port)))){
					validIPFlag=true;
			}
			
			
			//check on the subnets list
			Iterator<SubnetUtils> it=subnetsList.iterator();
			// Subnet matching runs only when the table did not already accept the IP.
			while(!validIPFlag && it.hasNext()){
				SubnetUtils.SubnetInfo info=it.next().getInfo();
				if(info.isInRange(ipAddress)){
					validIPFlag=true;
					break;
				}
			}	
	
			// submit, if packet has a valid IP , discard otherwise.
			if(validIPFlag){
				// Tuples that do not match are discarded without a log entry.
				OutputTuple outTuple = outStream.newTuple();
				// Copy across all matching attributes.
				outTuple.assign(tuple);
	
				// Submit a new tuple to output port 0
				outStream.submit(outTuple);
			}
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
	
	/**
	 * Get the value of the parameter 'subnets'
	 * @return subnets
	 */
	public String getSubnets() {
		return subnets;
	}

	/**
	 * Set the value of the parameter 'subnets'
	 */
	@Parameter(name = "subnets", optional = false)
	public void setSubnets(String subnets) {
		this.subnets = subnets;
	}

}
