package com.ibm.sifs.voice;

import com.ibm.json.java.JSONObject;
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.log4j.Logger;

/**
 * Operator that builds multipart messages from incoming voice tuples
 * (metadata, transcript and audio) and posts them to the configured export URLs.
 * <P>
 * The following event methods from the Operator interface can be called:
 * </p>
 * <ul>
 * <li><code>initialize()</code> to perform operator initialization</li>
 * <li>allPortsReady() notification indicates the operator's ports are ready to process and submit tuples </li> 
 * <li>process() handles a tuple arriving on an input port 
 * <li>processPunctuation() handles a punctuation marker arriving on an input port 
 * <li>shutdown() to shutdown the operator. A shutdown request may occur at any time, 
 * such as a request to stop a PE or cancel a job. 
 * Thus the shutdown() may occur while the operator is processing tuples, punctuation marks, 
 * or even during one of the other event methods.
 * </ul>
 * <P>
 * The functionality for a complete operator is defined by the collection of event methods.
 * </P>
 *
 */
@PrimitiveOperator(name="CreateMultipartRequest", namespace="com.ibm.sifs.voice",
description="Java Operator CreateMultipartRequest")
@InputPorts(value={@InputPortSet(description="Port that ingests tuples", cardinality=1, optional=false, windowingMode=InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode=InputPortSet.WindowPunctuationInputMode.Oblivious), @InputPortSet(description="Optional input ports", optional=true, windowingMode=InputPortSet.WindowMode.NonWindowed, windowPunctuationInputMode=InputPortSet.WindowPunctuationInputMode.Oblivious)})
@OutputPorts(value={@OutputPortSet(description="Port that produces tuples", cardinality=1, optional=false, windowPunctuationOutputMode=OutputPortSet.WindowPunctuationOutputMode.Generating), @OutputPortSet(description="Optional output ports", optional=true, windowPunctuationOutputMode=OutputPortSet.WindowPunctuationOutputMode.Generating)})
@Libraries(value = { "./impl/java/lib/*" } )
public class CreateMultipartRequest extends AbstractOperator {

	/**
	 * 
	 * Name of the metadata part of the multipart message
	 * 
	 */
	static final String METADATA_PART = "metadata";
	/**
	 * 
	 * Name of the transcript part of the multipart message
	 * 
	 */
	static final String UTTERANCE_PART  ="transcript";


	/**
	 * 
	 * Name of the audio file part of the multipart message
	 * 
	 */
	static final String AUDIOFILE_PART  ="audiofile";

	/**
	 * HDFS Configuration.
	 * 
	 */
	Configuration configuration = null;

	

   /**
     * Initialize this operator. Called once before any tuples are processed.
     * @param context OperatorContext for this operator.
     * @throws Exception Operator failure, will cause the enclosing PE to terminate.
     */
    @Override
    public synchronized void initialize(OperatorContext context) throws Exception {
    	// Must call super.initialize(context) to correctly setup an operator.
        super.initialize(context);
        Logger.getLogger(this.getClass()).trace("Operator " + context.getName() + " initializing in PE: " + context.getPE().getPEId() + " in Job: " + context.getPE().getJobId() );
        

        //Setup HDFS configuration.
		configuration = new Configuration();
		final String hadoopHome = System.getenv("HADOOP_HOME");
		configuration.addResource(new Path(hadoopHome + File.separator + "conf" + File.separator + "core-site.xml"));
		configuration.addResource(new Path(hadoopHome + File.separator + "conf" + File.separator + "hdfs-site.xml"));
		// When the site files do not set this key, Hadoop's core-default.xml supplies "simple".
		String hadoopSecurityAuthentication = configuration.get("hadoop.security.authentication");
		
		// With simple authentication the principal acts as a remote user with no credentials.
		// setLoginUser makes later HDFS calls run as that user.
		if (hadoopSecurityAuthentication.equalsIgnoreCase("simple")) {
            //Deal with Simple authentication
			Logger.getLogger(this.getClass()).trace("Using simple authentication to connect HDFS.");
			if (getAuthKeyPrincipal() != null){
				UserGroupInformation ugi =  UserGroupInformation.createRemoteUser (getAuthKeyPrincipal());
				UserGroupInformation.setConfiguration(configuration);                            
				UserGroupInformation.setLoginUser(ugi);
			}
        }
		if (hadoopSecurityAuthentication.equalsIgnoreCase("kerberos")) {
            //Deal with Kerberos authentication
            UserGroupInformation.setConfiguration(configuration);
            // A keytab login happens only when both the principal and the keytab are set;
            // otherwise no explicit login is done here.
            if(getAuthKeyPrincipal() != null && getAuthKeyTab() != null)
            	UserGroupInformation.loginUserFromKeytab(getAuthKeyPrincipal(),getAuthKeyTab());
        }
    }

    /**
     * Notification that initialization is complete and all input and output ports 
     * are connected and ready to receive and submit tuples.
     * @throws Exception Operator failure, will cause the enclosing PE to terminate.
     */
    @Override
    public synchronized void allPortsReady() throws Exception {
    	OperatorContext context = getOperatorContext();
    	Logger.getLogger(this.getClass()).trace("Operator " + context.getName() + " all ports are ready in PE: " + context.getPE().getPEId() + " in Job: " + context.getPE().getJobId() );
    }

    /**
     * Process an incoming tuple that arrived on the specified port.
     * @param inputStream Port the tuple is arriving on.
     * @param tuple Object representing the incoming tuple.
     * @throws Exception Operator failure, will cause the enclosing PE to terminate.
     */
    @Override
    public final void process(StreamingInput<Tuple> inputStream, Tuple tuple)
            throws Exception {
    	Logger.getLogger(this.getClass()).debug("In process , create multipart content");
    	StreamingOutput<OutputTuple> outStream = getOutput(0);
    	OutputTuple outTuple = outStream.newTuple();
    	String metadataJson = tuple.getString("metadata");

    	String utterancesJson = tuple.getString("utterances");
    	Blob audioBytes = null;
    	ByteArrayOutputStream wavAudioBytes = null;

    	try{

    		// The HDFS path takes precedence when the schema has both attributes. HDFS bytes are
    		// sent as they are, while local-file audio gets a WAV header added.
    		if(tuple.getStreamSchema().getAttribute("audiofilepath") != null){
    			// Renews the Kerberos ticket from the keytab before each HDFS read so that a
    			// ticket obtained in initialize does not expire during a long job. This only
    			// applies when the login came from a keytab.
    			UserGroupInformation ugi = UserGroupInformation.getLoginUser();
				if (ugi.isFromKeytab()){
					ugi.checkTGTAndReloginFromKeytab();
			}

    			// The HDFS file is copied into the stream unchanged, with no WAV header added.
    			audioBytes = getHDFSFileContents(tuple.getString("audiofilepath"));
    			if(audioBytes != null){
    				wavAudioBytes = new ByteArrayOutputStream();
    				wavAudioBytes.write(audioBytes.getData());
    			}
    		}else if(tuple.getStreamSchema().getAttribute("audioLocalFile") != null){
    			audioBytes = getLocalFileContents(tuple.getString("audioLocalFile"));
    			if(audioBytes != null){
    				// Local-file audio is raw samples, so a WAV header is put in front of it.
    				wavAudioBytes = transformRawToWave(audioBytes.getData());
    				Logger.getLogger(this.getClass()).debug("Add wav headers to raw audio.");
    			}

    		}
    	}catch(Exception excp){
    		// Any audio failure is only logged. The tuple is still exported, but without an audio
    		// part.
    		Logger.getLogger(this.getClass()).error("VDPJ0005E Stream voice export error :" + excp.getMessage(), excp);
    	}
    	
    	// form-data with name="metadata" and Content-Type: application/json
    	Logger.getLogger(this.getClass()).debug("Create Metadata multipart content");
    	FormBodyPart metadataPart = FormBodyPartBuilder.create().setName(METADATA_PART)
    			.setField("Content-Disposition", "form-data; name=\""+METADATA_PART+"\"") 
    			.setBody(new StringBody(metadataJson, ContentType.APPLICATION_JSON))
    			.build();

    	// form-data with name="transcript" and Content-Type: application/json
    	Logger.getLogger(this.getClass()).debug("Create Utterances multipart content");
    	// The explicit Content-Disposition is the header that is sent, so the server sees this
    	// part as "transcript". The builder name "utterances" does not appear on the wire.
    	FormBodyPart utterancesPart = FormBodyPartBuilder.create().setName("utterances")
    			.setField("Content-Disposition", "form-data; name=\""+UTTERANCE_PART+"\"") 
    			.setBody(new StringBody(utterancesJson, ContentType.APPLICATION_JSON))
    			.build();
    	FormBodyPart audioPart = null;
    	// The audio part exists only when audio bytes were read without error.
    	if(wavAudioBytes != null) {
    		Logger.getLogger(this.getClass()).debug("Create Audio multipart content");
    		// As with the other parts, the explicit Content-Disposition replaces the generated
    		// one, so the name "file" and the empty filename are not sent.
    		audioPart = FormBodyPartBuilder.create().setName("file")
    				.setField("Content-Disposition", "form-data; name=\""+AUDIOFILE_PART+"\"") 
    				.setBody(new ByteArrayBody(wavAudioBytes.toByteArray(), ContentType.APPLICATION_OCTET_STREAM,""))
    				.build();
    	}
    	
    	// Each configured URL parameter leads to its own POST, and the same part objects are
    	// reused for each one. The all URL gets metadata, transcript and audio. The transcript URL
    	// gets metadata and transcript. The audio URL gets metadata plus audio when audio is
    	// present.
    	if (getExportAllURL() != null) {
    		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();  

    		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);  
    		// build() adds a generated boundary to this content type, and postMultipartContent
    		// copies it into the request header.
    		entityBuilder.setContentType(ContentType.MULTIPART_FORM_DATA);  
    		
    		entityBuilder.addPart(metadataPart);
    		entityBuilder.addPart(utterancesPart);

    		if(audioPart != null)
    			entityBuilder.addPart(audioPart);
    		
    		buildMultipartContent(entityBuilder,getExportAllURL());
    	}
    	if (getExportMetadataURL() != null) {
    		
    		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();  

    		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);  
    		entityBuilder.setContentType(ContentType.MULTIPART_FORM_DATA);  
    		
    		entityBuilder.addPart(metadataPart);
    		
    		buildMultipartContent(entityBuilder,getExportMetadataURL());
    	}
    	if (getExportTranscriptURL() != null) {
    		
    		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();  

    		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);  
    		entityBuilder.setContentType(ContentType.MULTIPART_FORM_DATA);  
    		
    		entityBuilder.addPart(metadataPart);
    		entityBuilder.addPart(utterancesPart);
    		
    		buildMultipartContent(entityBuilder,getExportTranscriptURL());
    	}
    	if (getExportAudioURL() != null) {
    		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();  

    		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);  
    		entityBuilder.setContentType(ContentType.MULTIPART_FORM_DATA);  
    		
    		entityBuilder.addPart(metadataPart);
    		
    		if(audioPart != null)
    			entityBuilder.addPart(audioPart);

    		buildMultipartContent(entityBuilder,getExportAudioURL());
    	
    	}

    	if(wavAudioBytes != null){
    		wavAudioBytes.close();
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
    	Logger.getLogger(this.getClass()).trace("Operator " + context.getName() + " shutting down in PE: " + context.getPE().getPEId() + " in Job: " + context.getPE().getJobId() );
        
        // Must call super.shutdown()
        super.shutdown();
    }

    /**
     * Get contents of HDFS path into a BLOB object.
     * @throws Exception if the HDFS file cannot be read.
     */
    private Blob getHDFSFileContents(String hdfsFilePath) throws Exception{

    	Logger.getLogger(this.getClass()).debug("getHDFSFileContents HDFS path is :" + hdfsFilePath);
    	
    				
    	// FileSystem.get returns a cached instance shared within the JVM, so it is not closed
    	// here.
    	FileSystem fs = FileSystem.get(configuration);
    	FSDataInputStream fileDataStream = null;
    	ByteArrayOutputStream outputStream = null;
    	
    	Path dataFile = new Path(hdfsFilePath);

    	fileDataStream = fs.open(dataFile);
    	outputStream = new ByteArrayOutputStream();

    	int bytesRead = 0;
    	byte[] buffer = new byte[4096];


    	try {
    		// read returns -1 at end of file, which ends the loop.
    		while ((bytesRead = fileDataStream.read(buffer)) > 0) {
    			outputStream.write(buffer, 0, bytesRead);
    		}
    	} finally {
    		// The HDFS stream is closed even when a read fails.
    		fileDataStream.close();
    	}

    	return ValueFactory.newBlob(outputStream.toByteArray());
    }


    /**
     * Get contents of local path into a BLOB object.
     * Each line holds the hex encoded audio in its third comma separated field.
     * The local file is deleted after reading.
     * @throws Exception if the local file cannot be read.
     */
    private Blob getLocalFileContents(String localFilePath) throws Exception{
    	
    	Logger.getLogger(this.getClass()).debug("getLocalFileContents  path is :" + localFilePath);
    			
    	ByteArrayOutputStream outputStream = null;

    	File speechFile = new File(localFilePath);
     	FileReader rdr = new FileReader(speechFile);
     	BufferedReader buffReader = new BufferedReader(rdr);
     	String lineData = null;
     	outputStream = new ByteArrayOutputStream();
     	
     	try {
     		while((lineData = buffReader.readLine())!= null){
     			// Takes the third comma-separated field. A line with fewer than three fields
     			// throws, and process then exports without audio.
     			String blobD = lineData.split(",")[2];
     			outputStream.write(hexStringToBytes(blobD));
     		}
     	} finally {
     		buffReader.close();
     	}
     	
     	outputStream.close();
    	Blob audioBlob = ValueFactory.newBlob(outputStream.toByteArray());

    	// The file is deleted only after every line has been read without error. The result of
    	// delete is ignored.
    	speechFile.delete();
    	return audioBlob;
    }   

    // Expects an even-length hex string; "3EA4" gives the bytes 0x3E and 0xA4. An odd length makes
    // charAt(i+1) throw on the last character.
    private byte[] hexStringToBytes(String hexString){
     	int strLength = hexString.length();
        byte[] hexArray = new byte[strLength/2];
        for (int i = 0; i < strLength; i += 2) 
        {
             hexArray[i / 2] = (byte) 
                       ((Character.digit(hexString.charAt(i), 16) << 4)
                     + Character.digit(hexString.charAt(i+1), 16));
        }

        return hexArray;
    }

    private ByteArrayOutputStream transformRawToWave(byte[] rawData)
    {
    	Logger.getLogger(this.getClass()).debug("In transformRawToWave rawData.length is :" + rawData.length);
    	ByteArrayOutputStream wavOutput = null;
    	
        try
        {
        	// The header declares 16-bit mono PCM at 8000 samples per second, and the raw bytes
        	// are appended unchanged, so the input must already be in that form. The header is 44
        	// bytes. The chunk size is 36 plus the data length; for example, 16000 raw bytes give
        	// a chunk size of 16036 and a 16044-byte file. The byte rate of 16000 is 8000 samples
        	// × 1 channel × 2 bytes, and the block align is 2.
        	wavOutput = new ByteArrayOutputStream();
            // WAVE header
            // chunk id
            wavOutput.write("RIFF".getBytes());
            // chunk size
            writeIntegerValue(wavOutput, 36 + rawData.length);
            // format
            wavOutput.write("WAVE".getBytes());
            // subchunk id 1
            wavOutput.write("fmt ".getBytes());
            // subchunk size 1
            writeIntegerValue(wavOutput, 16);
            // audio format
            writeShortValue(wavOutput, (short) 1); //Set PCM
            // # of channels    
            writeShortValue(wavOutput, (short) 1); // Mono
            // sample rate
            writeIntegerValue(wavOutput, 8000);
            // byte rate
            writeIntegerValue(wavOutput, 16000);
            // block align
            writeShortValue(wavOutput, (short) 2);
            // bitsPerSampleLow
            writeShortValue(wavOutput, (short) 16);
            // subchunk id 2
            wavOutput.write("data".getBytes());

            // subchunk size 2
            writeIntegerValue(wavOutput, rawData.length);
            
            short[] shorts = new short[rawData.length / 2];
            ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            ByteBuffer bytes = ByteBuffer.allocate(shorts.length * 2);
             
            for (short s : shorts)
            {
              bytes.putShort(s);
            }

            // The data chunk is the raw input exactly as given, so its size field above equals
            // rawData.length.
            wavOutput.write(rawData);
            
        }
        catch (Exception excp)
        {
        	
        	Logger.getLogger(this.getClass()).error("VDPJ0005E Stream voice export error , creating WAV wrapper :" + excp.getLocalizedMessage(), excp);

        }
        finally {
        	try {
        	if(wavOutput != null)
            	wavOutput.close();
        	} catch(Exception e){
        		// ignore
        	}
        	
        }
        // If writing fails partway, the stream returned still holds whatever header bytes were
        // written. Closing a ByteArrayOutputStream has no effect, so toByteArray still works on
        // it.
        return wavOutput;
    }

    private void writeIntegerValue(ByteArrayOutputStream outputStream, int intValue) throws IOException
    {
        // Writes the value in little-endian order, as WAV requires. write(int) keeps only the low
        // 8 bits of each shifted value, so 16036 (0x3EA4) becomes A4 3E 00 00.
        outputStream.write(intValue >> 0);
        outputStream.write(intValue >> 8);
        outputStream.write(intValue >> 16);
        outputStream.write(intValue >> 24);
    }

    private void writeShortValue(ByteArrayOutputStream outputStream, short shortValue) throws IOException
    {
        // The short is widened with its sign, but write(int) keeps only the low byte, so 16
        // becomes 10 00.
        outputStream.write(shortValue >> 0);
        outputStream.write(shortValue >> 8);
    }


	private String buildMultipartContent(MultipartEntityBuilder entityBuilder, String exportUrl) 
	{

		try{
			Logger.getLogger(this.getClass()).info("Voice ExportURL=" + exportUrl);
			// StringTokenizer drops empty tokens, so "a;;b;" yields two URLs. Whitespace around a
			// URL is not trimmed.
			StringTokenizer multiTokenizerURL = new StringTokenizer(exportUrl, ";");
    		
    		// The entity is built once and written to every URL in the list. This works because
    		// all of its parts hold their data in memory.
    		HttpEntity multiPartEntity = entityBuilder.build();
    		
    		while( multiTokenizerURL.hasMoreTokens()){

    			String url = multiTokenizerURL.nextToken();

    			Logger.getLogger(this.getClass()).debug("individual export URL=" + url);

    			// A failure for one URL is logged inside postMultipartContent and does not stop
    			// the remaining URLs.
    			String response = postMultipartContent(multiPartEntity, url);
    			Logger.getLogger(this.getClass()).debug("Response received from export service :" + response);

    		}
			
		} catch (Exception excp){ 
			Logger.getLogger(this.getClass()).error("error building multipart message : " + excp.getLocalizedMessage(), excp);
		}

		// Always returns null; responses are only logged.
		return null;
	}

	private String  postMultipartContent(HttpEntity multiPartEntity, String urlForExport){
		Logger.getLogger(this.getClass()).debug("export URL :" + urlForExport);

		HttpURLConnection conn = null; 
		String resultStr="";
		OutputStream outStr = null;
        InputStream responseStream = null;

		try {
			URL url = new URL(urlForExport);

			// This is a case-sensitive prefix test. A URL starting with "HTTPS" takes the plain
			// branch and does not get the TLSv1.2 socket factory.
			if(urlForExport.startsWith("https")){
				HttpsURLConnection httpsConn =(HttpsURLConnection) url.openConnection();

				SSLContext sslContext = new SSLContextBuilder()
		        .useProtocol("TLSv1.2")
                 .build();
        
		        httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
		        
				conn = httpsConn;

			}else{
				conn = (HttpURLConnection)url.openConnection();
			}


			conn.setRequestMethod("POST");
			// This must be the entity's content type, because it carries the boundary that
			// separates the parts.
			conn.setRequestProperty("content-type",multiPartEntity.getContentType().getValue());
			conn.setDoOutput(true);
			conn.connect();
			outStr =  conn.getOutputStream();
			multiPartEntity.writeTo(outStr); 
			
			// HttpURLConnection throws here for error status codes. In that case the error is
			// logged and an empty string is returned.
			responseStream = conn.getInputStream();

            InputStreamReader responseStreamReader = new InputStreamReader(responseStream);
            
            // The response body must be a JSON object; anything else fails to parse, and an empty
            // string is returned.
            JSONObject jsonResult = JSONObject.parse(responseStreamReader);            
            resultStr = jsonResult.toString();


		}catch(Exception excp){

			Logger.getLogger(this.getClass()).error("VDPJ0005E Stream voice export error : " + excp.getLocalizedMessage(), excp);
            
		}finally{
			try{
				if(outStr != null)
					outStr.close();
                if(responseStream !=  null)
                    responseStream.close();
			}catch(IOException ioexcpt){}
		}

        // Returns an empty string whenever the request or the parsing fails.
        return resultStr;
	}

    	// These stay null unless the parameter is set, and a null URL skips that export.
    	String exportAllURL =null;
    	String exportMetadataURL =null;
    	String exportTranscriptURL =null;
    	String exportAudioURL =null;
        String authKeyTab;
        String authKeyPrincipal;
	    /**
    	 * export all URL
    	 * Multiple URLs separated by ;
    	 * 
    	 * @return exportAllURL
    	 */
    	public String getExportAllURL() {
    		return exportAllURL;
    	}
    	/**
    	 * Export all URL
    	 * Url for export service REST API.Multiple URLs separated by ;
    	 *
    	 * 
    	 */
    	@Parameter(name = "exportAllURL", optional = true)
    	public void setExportAllURL(String exportAllURL) {
    		this.exportAllURL = exportAllURL;
    	}


    	/**
    	 * export metadata URL
    	 * Multiple URLs separated by ;
    	 * 
    	 * @return exportMetadataURL
    	 */
    	public String getExportMetadataURL() {
    		return exportMetadataURL;
    	}
    	/**
    	 * Export metadata URL
    	 * Url for export service REST API.Multiple URLs separated by ;
    	 *
    	 * 
    	 */
    	@Parameter(name = "exportMetadataURL", optional = true)
    	public void setExportMetadataURL(String exportMetadataURL) {
    		this.exportMetadataURL = exportMetadataURL;
    	}


    	/**
    	 * export transcript URL
    	 * Multiple URLs separated by ;
    	 * 
    	 * @return exportTranscriptURL
    	 */
    	public String getExportTranscriptURL() {
    		return exportTranscriptURL;
    	}
    	/**
    	 * Export transcript URL
    	 * Url for export service REST API.Multiple URLs separated by ;
    	 *
    	 * 
    	 */
    	@Parameter(name = "exportTranscriptURL", optional = true)
    	public void setExportTranscriptURL(String exportTranscriptURL) {
    		this.exportTranscriptURL = exportTranscriptURL;
    	}


    	/**
    	 * export Audio URL
    	 * Multiple URLs separated by ;
    	 * 
    	 * @return exportAudioURL
    	 */
    	public String getExportAudioURL() {
    		return exportAudioURL;
    	}
    	/**
    	 * Export audio URL
    	 * Url for export service REST API.Multiple URLs separated by ;
    	 *
    	 * 
    	 */
    	@Parameter(name = "exportAudioURL", optional = true)
    	public void setExportAudioURL(String exportAudioURL) {
    		this.exportAudioURL = exportAudioURL;
    	}

        /**
         * keytab file
         * Keytab file if HDFS security is configure for kerberos authentication method
         *
         * @return authKeyTab
         */
        public String getAuthKeyTab() {
			return authKeyTab;
		}
		/**
		 * Add HDFS keytab file if using Kerberos authentication.
		 *
		 * 
		 */
    	@Parameter(name = "authKeyTab", optional = true)
    	public void setAuthKeyTab(String authKeyTab) {
    		this.authKeyTab = authKeyTab;
    	}

        /**
         * HDFS Principal
         * Principal if HDFS security is configure for kerberos authentication method
         *
         * @return authKeyPrincipal
         */
        public String getAuthKeyPrincipal() {
			return authKeyPrincipal;
		}
		/**
		 * Add HDFS Principal if using Kerberos authentication.
		 *
		 * 
		 */
    	@Parameter(name = "authKeyPrincipal", optional = true)
    	public void setAuthKeyPrincipal(String authKeyPrincipal) {
    		this.authKeyPrincipal = authKeyPrincipal;
    	}

}
