/*
 * Reads a whole HDFS file for each incoming tuple and emits the tuple's attributes plus the file
 * bytes as a blob. initialize loads core-site.xml and hdfs-site.xml from $HADOOP_HOME/conf into a
 * shared Configuration. It then sets the Hadoop login user from the two optional parameters: a
 * named remote user in simple mode, or a keytab login in kerberos mode. process reuses that
 * Configuration and login user for every tuple, so it depends on initialize having run, and read
 * failures are logged rather than thrown.
 */
package com.ibm.sifs.voice;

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
import com.ibm.streams.operator.types.Blob;
import com.ibm.streams.operator.types.ValueFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

// The annotations below explain the operator model for this operator.
@PrimitiveOperator(name="CustomHDFSRead", namespace="com.ibm.sifs.voice",
description="Java Operator CustomHDFSRead")

@InputPorts({@InputPortSet(description="Port that ingests tuples", cardinality=1, optional=false, windowingMode=InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode=InputPortSet.WindowPunctuationInputMode.Oblivious), @InputPortSet(description="Optional input ports", optional=true, windowingMode=InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode=InputPortSet.WindowPunctuationInputMode.Oblivious)})
@OutputPorts({@OutputPortSet(description="Port that produces tuples", cardinality=1, optional=false, windowPunctuationOutputMode=OutputPortSet.WindowPunctuationOutputMode.Generating), @OutputPortSet(description="Optional output ports", optional=true, windowPunctuationOutputMode=OutputPortSet.WindowPunctuationOutputMode.Generating)})
@Libraries({ "./impl/java/lib/*"})
public class CustomHDFSRead extends AbstractOperator {
	// Built once in initialize and shared by every process call to obtain the FileSystem; it is
	// null until then.
	Configuration configuration = null;
	// Keytab path and principal come from the optional operator parameters through the setters
	// below. When they are not supplied they are null, and the keytab login is skipped.
	String authKeyTab;
	String authKeyPrincipal;
	

	@Override
	public synchronized void initialize(OperatorContext context)
			throws Exception {
		super.initialize(context);
		Logger.getLogger(this.getClass()).trace(
				"Operator " + context.getName() + " initializing in PE: "
						+ context.getPE().getPEId() + " in Job: "
						+ context.getPE().getJobId());
		

		configuration = new Configuration();

		String hadoopHome = System.getenv("HADOOP_HOME");

		configuration.addResource(new Path(hadoopHome + File.separator + "conf"
				+ File.separator + "core-site.xml"));
		configuration.addResource(new Path(hadoopHome + File.separator + "conf"
				+ File.separator + "hdfs-site.xml"));
				
		// This value picks how the login user is set up. Values other than simple or kerberos
		// (compared case-insensitively) leave UserGroupInformation untouched.
		String hadoopSecurityAuthentication = configuration
				.get("hadoop.security.authentication");
		if (hadoopSecurityAuthentication.equalsIgnoreCase("simple")) {
			Logger.getLogger(this.getClass()).trace(
					"Using simple authentication to connect HDFS.");
			// Simple mode trusts the name it is given: the authKeyPrincipal parameter becomes the
			// remote user (when unset, the current user stays), and authKeyTab is ignored here.
			UserGroupInformation ugi = getAuthKeyPrincipal() == null ? UserGroupInformation.getCurrentUser()
					: UserGroupInformation.createRemoteUser(getAuthKeyPrincipal());
			// The configuration is installed before the login user is replaced, and every later
			// getLoginUser call in process returns this ugi.
			UserGroupInformation.setConfiguration(configuration);
			UserGroupInformation.setLoginUser(ugi);
		}
		if (hadoopSecurityAuthentication.equalsIgnoreCase("kerberos")) {
			// Using Kerberos, you need to set up specific
			// properties in configuration class
			UserGroupInformation.setConfiguration(configuration);
			// A keytab login needs both parameters. If either is missing, no explicit login
			// happens and the login user is whatever UGI resolves by default.
			if (getAuthKeyPrincipal() != null && getAuthKeyTab() != null) {
				UserGroupInformation.loginUserFromKeytab((getAuthKeyPrincipal()),
						getAuthKeyTab());
				
			}
		}
	}

	@Override
	public synchronized void allPortsReady() throws Exception {
		// This method is called when all the input and output ports
		// are ready. Perform any application initialization.
		OperatorContext context = getOperatorContext();
		Logger.getLogger(this.getClass()).trace(
				"Operator " + context.getName() + " all ports are ready in PE: "
						+ context.getPE().getPEId() + " in Job: "
						+ context.getPE().getJobId());
	}

	public final void process(StreamingInput<Tuple> inputStream, Tuple tuple)
			throws Exception {
		StreamingOutput<OutputTuple> outStream = getOutput(0);
		OutputTuple outTuple = outStream.newTuple();
		// Copies the input attributes into the output tuple, so AudioFileName and the other fields
		// travel with the speech blob.
		outTuple.assign(tuple);
		FSDataInputStream fileDataStream  =null;
		ByteArrayOutputStream outputStream  =  null;
		
		try {
			// For keytab logins, the ticket is renewed from the keytab when it nears expiry, so a
			// long-running job keeps reading; simple-mode users skip this.
			UserGroupInformation ugi = UserGroupInformation.getLoginUser();
			if (ugi.isFromKeytab()) {
					ugi.checkTGTAndReloginFromKeytab();				
			}
			FileSystem fs = FileSystem.get(configuration);
			// The input tuple's AudioFileName attribute is used as the HDFS path to read.
			Path dataFile = new Path(tuple.getString("AudioFileName"));
			fileDataStream   = fs.open(dataFile);
			 outputStream = new ByteArrayOutputStream();
			int bytesRead = 0;
            byte[] buffer = new byte[4096];
            // Copies the file in 4096-byte chunks until read returns -1 at end of stream; for
            // example, a 10000-byte file arrives as 4096, 4096 and 1808 bytes.
            while ((bytesRead = fileDataStream.read(buffer)) > 0) {
            	outputStream.write(buffer, 0, bytesRead);          
            }
			
			
			// The whole file is held in memory before it becomes the blob, and the tuple is
			// submitted only after the full read succeeds.
			Blob blobValue = ValueFactory.newBlob(outputStream.toByteArray());         
			outTuple.setBlob("speech", blobValue);
			outStream.submit(outTuple);
			
				
		} catch (Exception e) {
			// Any failure is logged here, so no tuple is submitted for this input and the operator
			// moves on to the next one.
			Logger.getLogger(this.getClass()).error(
					"VDPJ0004E Stream ingestion Error :" + e.getMessage(), e);
		}
		finally {
			// Closing in finally releases the HDFS handle even after a failed read. Both streams
			// are null-checked because the failure may come before they are opened.
			if(outputStream!=null){
				outputStream.close();
			}
			if(fileDataStream!=null){
				fileDataStream.close();
			}
		}

		
	}

	@Override
	public void processPunctuation(StreamingInput<Tuple> stream,
			StreamingData.Punctuation mark) throws Exception {
		// For window markers, punctuate all output ports 
		super.processPunctuation(stream, mark);
	}

	@Override
	public synchronized void shutdown() throws Exception {
		OperatorContext context = getOperatorContext();
		Logger.getLogger(this.getClass()).trace(
				"Operator " + context.getName() + " shutting down in PE: "
						+ context.getPE().getPEId() + " in Job: "
						+ context.getPE().getJobId());

		// Must call super.shutdown()
		super.shutdown();
	}

	public String getAuthKeyTab() {
		return authKeyTab;
	}

	@Parameter(name = "authKeyTab", optional = true)
	public void setAuthKeyTab(String authKeyTab) {
		this.authKeyTab = authKeyTab;
	}

	public String getAuthKeyPrincipal() {
		return authKeyPrincipal;
	}

	@Parameter(name = "authKeyPrincipal", optional = true)
	public void setAuthKeyPrincipal(String authKeyPrincipal) {
		this.authKeyPrincipal = authKeyPrincipal;
	}
}
