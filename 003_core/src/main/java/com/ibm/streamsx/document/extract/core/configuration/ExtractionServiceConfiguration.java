package com.ibm.streamsx.document.extract.core.configuration;

import com.ibm.streamsx.document.extract.core.contentDetection.MimeTypeExtractorMap;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.FileUtils;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.infra.VersionUtils;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The global configuration class of the document text extraction solution.
 *
 */
public class ExtractionServiceConfiguration {
	
	private static final Logger s_logger = new DECoreLogger(ExtractionServiceConfiguration.class.getName());
	//Default values for configuration parameters  
	private static final int DEFAULT_NUM_WORKER_THREADS = 200;
	private static final int DEFAULT_CONTENT_DETECTION_BUFFER_SIZE_BYTES = 2000;
	private static final int DEFAULT_ENCODING_DETECTION_CONFIDENCE = 15;
	private static final int DEFAULT_FLUSH_TO_DISK_THRESHOLD_MB = 5;
	private static final int DEFAULT_OUTPUT_SIZE_LIMIT_CHARS = 0;
	private static final String DEFAULT_PLUGIN_EXTRACTORS_FOLDER = "extractors";
	private static final String DEFAULT_EXTRACTOR_MAPPING_FILE_NAME = "extractor_mapping_tika.xml";
	private static final String DEFAULT_TEMP_FOLDER = "../temp";
	private static final int DEFAULT_TEMP_FOLDER_CLEAN_INTERVAL_SEC  =  10*60;
	private static final int DEFAULT_TEMP_FILE_EXPIRATION_TIMEOUT_SEC = 15*60;
	private static final ExtractorConfiguration.EXECUTION_MODE DEFAULT_PLUGIN_EXECUTION_MODE = ExtractorConfiguration.EXECUTION_MODE.IN_PROCESS;
	private static final int DEFAULT_PLUGIN_MIN_POOL_SIZE = 0;
	private static final int DEFAULT_PLUGIN_MAX_POOL_SIZE = 0;
	private static final int DEFAULT_PLUGIN_IDLE_TIMEOUT_SEC = 60;
	private static final int DEFAULT_PLUGIN_EXTRACT_TIMEOUT_SEC = 120;
	private static final int DEFAULT_PLUGIN_RECYCLE_RATE = 100;
	private static final int DEFAULT_PLUGIN_INPUT_SIZE_LIMIT_BYTES = 60*1024*1024; // 60 MB
	private static final int DEFAULT_PLUGIN_HEARTBEAT_FREQUENCY_SEC = 20;
	private static final int DEFAULT_PLUGIN_HEARTBEAT_TIMEOUT_SEC = 30;
	private static final int DEFAULT_PLUGIN_HEAP_SIZE_MB = 1500;
	
    // private class that defines the global configuration XML element.
	@SuppressWarnings("unused")
	private class GlobalConfigStruct {
		private String pluginExtractorsFolder;
		private String extractorMappingFileName;
		private Integer flushToDiskThresholdMB;
		private Integer outputSizeLimitChars;
		private String temporaryFolder;
		private Integer encodingDetectionConfidence;
		private Integer contentDetectionBufferSizeBytes;
		private Integer numWorkerThreads;
		private Integer tempFolderCleanIntervalSec;
		private Integer tempFileExpirationTimeoutSec;
		private ExtractorConfiguration.ExtractorConfigStruct pluginExtractorDefaults;
		/**
		 * @return the pluginExtractorsFolder
		 */
		public String getPluginExtractorsFolder() {
			return pluginExtractorsFolder;
		}
		/**
		 * @param pluginExtractorsFolder the pluginExtractorsFolder to set
		 */
		public void setPluginExtractorsFolder(String pluginExtractorsFolder) {
			this.pluginExtractorsFolder = pluginExtractorsFolder;
		}
		/**
		 * @return the extractorMappingFileName
		 */
		public String getExtractorMappingFileName() {
			return extractorMappingFileName;
		}
		/**
		 * @param extractorMappingFileName the extractorMappingFileName to set
		 */
		public void setExtractorMappingFileName(String extractorMappingFileName) {
			this.extractorMappingFileName = extractorMappingFileName;
		}
		/**
		 * @return the flushToDiskThresholdMB
		 */
		public Integer getFlushToDiskThresholdMB() {
			return flushToDiskThresholdMB;
		}
		/**
		 * @param flushToDiskThresholdMB the flushToDiskThresholdMB to set
		 */
		public void setFlushToDiskThresholdMB(int flushToDiskThresholdMB) {
			this.flushToDiskThresholdMB = flushToDiskThresholdMB;
		}
		/**
		 * @return the outputSizeLimitChars
		 */
		public Integer getOutputSizeLimitChars() {
			return outputSizeLimitChars;
		}
		/**
		 * @param outputSizeLimitChars the outputSizeLimitChars to set
		 */
		public void setOutputSizeLimitChars(int outputSizeLimitChars) {
			this.outputSizeLimitChars = outputSizeLimitChars;
		}
		/**
		 * @return the temporaryFolder
		 */
		public String getTemporaryFolder() {
			return temporaryFolder;
		}
		/**
		 * @param temporaryFolder the temporaryFolder to set
		 */
		public void setTemporaryFolder(String temporaryFolder) {
			this.temporaryFolder = temporaryFolder;
		}
		/**
		 * @return the encodingDetectionConfidence
		 */
		public Integer getEncodingDetectionConfidence() {
			return encodingDetectionConfidence;
		}
		/**
		 * @param encodingDetectionConfidence the encodingDetectionConfidence to set
		 */
		public void setEncodingDetectionConfidence(int encodingDetectionConfidence) {
			this.encodingDetectionConfidence = encodingDetectionConfidence;
		}
		/**
		 * @return the contentDetectionBufferSizeBytes
		 */
		public Integer getContentDetectionBufferSizeBytes() {
			return contentDetectionBufferSizeBytes;
		}
		/**
		 * @param contentDetectionBufferSizeBytes the contentDetectionBufferSizeBytes to set
		 */
		public void setContentDetectionBufferSizeBytes(
				int contentDetectionBufferSizeBytes) {
			this.contentDetectionBufferSizeBytes = contentDetectionBufferSizeBytes;
		}
		/**
		 * @return the numWorkerThreads
		 */
		public Integer getNumWorkerThreads() {
			return numWorkerThreads;
		}
		/**
		 * @param numWorkerThreads the numWorkerThreads to set
		 */
		public void setNumWorkerThreads(Integer numWorkerThreads) {
			this.numWorkerThreads = numWorkerThreads;
		}
		/**
		 * @return the tempFolderCleanIntervalSec
		 */
		public Integer getTempFolderCleanIntervalSec() {
			return tempFolderCleanIntervalSec;
		}
		/**
		 * @param tempFolderCleanIntervalSec the tempFolderCleanIntervalSec to set
		 */
		public void setTempFolderCleanIntervalSec(Integer tempFolderCleanIntervalSec) {
			this.tempFolderCleanIntervalSec = tempFolderCleanIntervalSec;
		}
		
		/**
		 * @return the tempFileExpirationTimeoutSec
		 */
		public Integer getTempFileExpirationTimeoutSec() {
			return tempFileExpirationTimeoutSec;
		}

		/**
		 * @param tempFileExpirationTimeoutSec the tempFileExpirationTimeoutSec to set
		 */
		public void setTempFileExpirationTimeoutSec(Integer tempFileExpirationTimeoutSec) {
			this.tempFileExpirationTimeoutSec = tempFileExpirationTimeoutSec;
		}
		
		/**
		 * @return the pluginExtractorDefaults
		 */
		public ExtractorConfiguration.ExtractorConfigStruct getPluginExtractorDefaults() {
			return pluginExtractorDefaults;
		}		
	}
	private List<String> m_pluginExtractorsNameList = null;
	// the configuration file absolute path as a class member for easy access.
	private String m_configFilePath = null;	
	private boolean m_inRuntimeState = false;
	private GlobalConfigStruct m_configStruct;
	private MimetypeNormalizer m_mimetypeNormalizer = null;
	private String m_configurationFolder;
	private MimeTypeExtractorMap m_mimeTypeExtractorMap = null;
	// Maps plugin extractor name to a class that abstracts its configuration
	private Hashtable<String, ExtractorConfiguration> m_pluginsConfiguration = null;
	/**
	 * Main Constructor
	 * @param  configurationFolder the path to the configuration files of the extraction solution.
	 * @throws ExtractorConfigurationException in case configuration parsing exception occurs.
	 */
	public ExtractionServiceConfiguration(String configurationFolder) throws ExtractorConfigurationException{

		XStream xstream = new XStream(new DomDriver());
		xstream.alias("ExtractionGlobalConfiguration", GlobalConfigStruct.class);
		// The global configuration file always sits directly in the given folder. Other relative
		// paths are resolved against the same folder by getAbsolutePath.
		m_configFilePath = configurationFolder + File.separator + ExtractionConstants.GLOBAL_EXTRACTION_CONFIG_FILE_NAME;
		try (FileReader fr = new FileReader(m_configFilePath)) {
			// A missing root element or wrong type ends up as XStreamException or a cast failure.
			// Only the former is reported as a format error.
			m_configStruct = (GlobalConfigStruct)xstream.fromXML(fr);
		} catch (FileNotFoundException e) {
			Message msg = new Message("T0002E.CONFIGURATION_FILE_DOES_NOT_EXIST", m_configFilePath);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		} catch (XStreamException e) {
			Message msg = new Message("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", m_configFilePath,e.getMessage());
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		} catch (IOException e) {
			// only closing the file failed, after it was read
		}
		m_configurationFolder = configurationFolder;
		// The plugin name list must exist before validation, because validateConfiguration re-sets
		// the mapping file name, and that setter builds a MimeTypeExtractorMap from
		// getPluginExtractorNames().
		setPluginExtractorsNameList();
		// Validation runs each setter on its own getter. This fills missing entries with their
		// defaults and rejects out-of-range values read from the file, so a bad file fails here
		// and not later.
		validateConfiguration();
		// The normalizer and extractor map are built only after validation, so they see the
		// completed folder and mapping file values.
		m_mimetypeNormalizer = new MimetypeNormalizer(m_configurationFolder);
		m_mimeTypeExtractorMap = new MimeTypeExtractorMap(this,getPluginExtractorNames());
		m_pluginsConfiguration = new Hashtable<String, ExtractorConfiguration>();
		// Each ExtractorConfiguration is built from this object, so it must come after the global
		// plugin defaults have been validated and filled in.
		for(String name : m_pluginExtractorsNameList){
			ExtractorConfiguration extractorConfig = new ExtractorConfiguration(name,this);
			m_pluginsConfiguration.put(name, extractorConfig);
		}
		// Log the resulting configuration
		s_logger.info("Current configuration: \n"+this.toString());
		// This reads build_info.properties from the configuration folder. A missing file only logs
		// an error and yields an empty string, so construction still succeeds.
		s_logger.info("Extraction Service Version: "+this.getExtractionServiceVersion());
	}

	/**
	 * write the configuration to file
	 * @throws ExtractorConfigurationException in case an error occur during configuration saving
	 */
	public void save() throws ExtractorConfigurationException{
		try{		
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("ExtractionGlobalConfiguration", GlobalConfigStruct.class);
			File configFile = new File(m_configFilePath);
			// FileOutputStream would create the file anyway. An existing file is truncated and
			// overwritten with the current in-memory struct, defaults included.
			if(!configFile.exists()){
				configFile.createNewFile();
			}			
			// If toXML throws, the file may be left partly written.
			try (OutputStream outputStream = new FileOutputStream(configFile)) {
				xstream.toXML(m_configStruct, outputStream);
			}
		}
		catch (XStreamException e) {
			Message msg = new Message("T0027E.INTERNAL_ERROR");
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		} catch (IOException e) {
				Message msg = new Message("T0030E.FAILED_SAVING_CONFIGURATION_FILE", m_configFilePath);
				ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e);
				s_logger.severe(ee.getFormattedText());
				throw ee;
		}
	}

	/**
	 * Validates and completes the configuration
	 * @throws ExtractorConfigurationException in case of configuration error.
	 */
	private void validateConfiguration() throws ExtractorConfigurationException{		
		// Order matters here. Plugin folder and mapping file are checked against the file system,
		// and the temporary folder setter may create directories as a side effect.
		setPluginExtractorsFolder(getPluginExtractorsFolder());
		setExtractorMappingFileName(getExtractorMappingFileName());
		setFlushToDiskThresholdMB(getFlushToDiskThresholdMB());
		setOutputSizeLimitChars(getOutputSizeLimitChars());
		setTemporaryFolder(getTemporaryFolder());
		setTempFolderCleanIntervalSec(getTempFolderCleanIntervalSec());
		setTempFileExpirationTimeoutSec(getTempFileExpirationTimeoutSec());
		setEncodingDetectionConfidence(getEncodingDetectionConfidence());
		setContentDetectionBufferSizeBytes(getContentDetectionBufferSizeBytes());
		setNumWorkerThreads(getNumWorkerThreads());		
		
		// plugin extractor defaults; a file without the element gets an empty one, filled below
		if (m_configStruct.getPluginExtractorDefaults() == null) {
			m_configStruct.pluginExtractorDefaults = new ExtractorConfiguration.ExtractorConfigStruct();
		}
		innerSetDefaultPluginMinPoolSize(getDefaultPluginMinPoolSize());
		innerSetDefaultPluginMaxPoolSize(getDefaultPluginMaxPoolSize());
		// This repeats the min/max check after both values are stored, since each setter only
		// compares with the value stored at that moment.
		if(getDefaultPluginMaxPoolSize() < getDefaultPluginMinPoolSize()){
			Message msg = new Message("T0028E.MIN_POOL_LARGER_THAN_MAX_POOL","default value for all extractors");
			ExtractorConfigurationException ece = new ExtractorConfigurationException(msg);
			s_logger.severe(ece.getFormattedText());
			// Validation stops at the first bad value, so later parameters are left unfilled when
			// this is thrown.
			throw ece;
		}			
		innerSetDefaultPluginIdleTimeoutSec(getDefaultPluginIdleTimeoutSec());
		innerSetDefaultPluginExtractTimeoutSec(getDefaultPluginExtractTimeoutSec());		
		innerSetDefaultPluginRecycleRate(getDefaultPluginRecycleRate());
		innerSetDefaultPluginHeartbeatFrequencySec(getDefaultPluginHeartbeatFrequencySec());
		innerSetDefaultPluginHeartbeatTimeoutSec(getDefaultPluginHeartbeatTimeoutSec());
		innerSetDefaultPluginHeapSizeMB(getDefaultPluginHeapSizeMB());		
		// A null execMode is replaced by IN_PROCESS through the getter, so after validation the
		// struct always holds a non-null mode.
		innerSetDefaultPluginExecMode(getDefaultPluginExecMode());		
	}

	/**
	 * Returns the full path of the configuration folder
	 * @return The configuration path
	 */
	public String getConfigurationFolder() {
		return m_configurationFolder;
	}

	/**
	 * Returns a list containing all plugin extractor names
	 * @return List of plugin extractor names
	 */
	public List<String> getPluginExtractorNames(){
		return m_pluginExtractorsNameList;
	}

	/**
	 * Set the list of plugin extractor names
	 * @throws ExtractorConfigurationException  In case plugin extraction folder does not exist.
	 */
	private void setPluginExtractorsNameList() throws ExtractorConfigurationException{
		m_pluginExtractorsNameList = new LinkedList<String>();
		// Relative folder values are resolved against the configuration folder. For example
		// "extractors" under "/opt/cfg" becomes "/opt/cfg/extractors".
		File extractorsDir = new File(getAbsolutePath(getPluginExtractorsFolder()));
		if(extractorsDir.exists() && extractorsDir.isDirectory()){
			File[] extractorSubFolders = extractorsDir.listFiles();
			// Every direct subdirectory counts as one plugin extractor, named by the folder name.
			// Plain files are ignored, and the order is whatever listFiles returns.
			for(int i=0;i<extractorSubFolders.length;i++){
				if(extractorSubFolders[i].isDirectory()){
					m_pluginExtractorsNameList.add(extractorSubFolders[i].getName());
				}
			}			
		}else{
			// The message uses the raw struct value, which may be null when the default folder was
			// used.
			ExtractorConfigurationException e = new ExtractorConfigurationException(new Message("T0024E.CONFIGURATION_FOLDER_MISSING",m_configStruct.getPluginExtractorsFolder(),"pluginExtractorsFolder"));
			s_logger.severe(e.getFormattedText());
			throw e;
		}
	}

	/**
	 * Return the plugin extractor's folder
	 * @return location relative to config folder
	 */
	public String getPluginExtractorsFolder() {
		return getStringValue("pluginExtractorsFolder",m_configStruct.getPluginExtractorsFolder(),DEFAULT_PLUGIN_EXTRACTORS_FOLDER);
	}	

	/**
	 * Set the plugin extractors folder
	 * @param folderPath a relative location to config folder
	 * @throws ExtractorConfigurationException In case folderPath equals/is null, or the folderPath doesn't exist.
	 * @throws AlreadyRunningException In case this method is called and the extraction service is already running.
	 */
	public void setPluginExtractorsFolder(String folderPath) throws ExtractorConfigurationException{
		verifyNotInRunTimeState();
		if(folderPath == null || folderPath.trim().length() == 0){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER","pluginExtractorsFolder",folderPath);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		File fullFolderPath = new File(getAbsolutePath(folderPath));
		// The isDirectory test alone would already fail for a missing path, so both conditions
		// reject the same cases.
		if(!fullFolderPath.isDirectory() || !fullFolderPath.exists()){
			Message msg = new Message("T0024E.CONFIGURATION_FOLDER_MISSING",folderPath,"pluginExtractorsFolder");
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		m_configStruct.setPluginExtractorsFolder(folderPath);		
	}

	/**
	 * Return the name of the mime type discovery file (extractor_mapping_tika.xml)
	 * @return The mimetype mapping file name
	 */
	public String getExtractorMappingFileName() {
		return getStringValue("extractorMappingFileName",m_configStruct.getExtractorMappingFileName(),DEFAULT_EXTRACTOR_MAPPING_FILE_NAME);
	}

	/**
	 * Sets the name of the mime type discovery file
	 * @param extractorMappingFileName A relative path of the configuration folder)
	 * @throws ExtractorConfigurationException In case extractorMappingFileName is null, or not exist.
	 * @throws AlreadyRunningException In case extraction service is already started and this method is trying to be called.
	 */
	public void setExtractorMappingFileName(String extractorMappingFileName) throws ExtractorConfigurationException {
		verifyNotInRunTimeState();
		if(extractorMappingFileName == null || extractorMappingFileName.trim().length() == 0){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER","extractorMappingFileName",extractorMappingFileName);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}

		File fullPath = new File(this.getAbsolutePath(extractorMappingFileName));
		if(!fullPath.exists()){
			Message msg = new Message("T0002E.CONFIGURATION_FILE_DOES_NOT_EXIST",extractorMappingFileName);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText() + " File does not exist.");
			throw ee;
		}
		m_configStruct.setExtractorMappingFileName(extractorMappingFileName);
		// Changing the mapping file rebuilds the mime type map at once, so lookups after this call
		// use the new file.
		m_mimeTypeExtractorMap = new MimeTypeExtractorMap(this,getPluginExtractorNames());
	}

	/**
	 * Return the size in MB of the output, after which document text will be flushed to disk
	 * (applies all extractors)
	 * @return The disk flush threshold
	 */
	public int getFlushToDiskThresholdMB() {
		return getIntValue("flushToDiskThresholdMB", m_configStruct.getFlushToDiskThresholdMB(), DEFAULT_FLUSH_TO_DISK_THRESHOLD_MB);
	}

	/**
	 * Sets the size threshold of the output, after which document text will be flushed to disk
	 * (applies all extractors)
	 * @param flushToDiskThresholdMB The size threshold. value must be between 0 to 2,147,483,647
	 * @throws ExtractorConfigurationException In case flushToDiskThresholdMB value is not between 0 to 2,147,483,647
	 * @throws AlreadyRunningException In case extraction service is already started and this method is trying to be called.
	 */
	public void setFlushToDiskThresholdMB(int flushToDiskThresholdMB)
			throws ExtractorConfigurationException {
		verifyNotInRunTimeState();
		// An int can never exceed Integer.MAX_VALUE, so only the negative check can reject here.
		// The same holds for the other upper bounds written as Integer.MAX_VALUE.
		if(flushToDiskThresholdMB < 0 || flushToDiskThresholdMB > Integer.MAX_VALUE){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER","flushToDiskThresholdMB",flushToDiskThresholdMB);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		m_configStruct.setFlushToDiskThresholdMB(flushToDiskThresholdMB);
	}

	/**
	 * Get the output size limit (in characters)
	 * @return The output size limit
	 */
	public int getOutputSizeLimitChars() {
		return getIntValue("outputSizeLimitChars",  m_configStruct.getOutputSizeLimitChars(), DEFAULT_OUTPUT_SIZE_LIMIT_CHARS);
	}

	/**
	 * Sets the output size limit in characters (applies to all extractors).
	 * @param outputSizeLimitChars The size of output chars limit. value must be 0 to 2,147,483,647
	 * @throws ExtractorConfigurationException In case outputSizeLimitChars value is not 0 to 2,147,483,647
	 * @throws AlreadyRunningException In case the document extraction service is already started and this method is trying to be called.
	 */
	public void setOutputSizeLimitChars(int outputSizeLimitChars)
	throws ExtractorConfigurationException {
		verifyNotInRunTimeState();
		if(outputSizeLimitChars < 0 || outputSizeLimitChars > Integer.MAX_VALUE){
			// The parameter is reported as "outputSizeLimitMB" even though the field counts
			// characters.
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER","outputSizeLimitMB",outputSizeLimitChars);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		m_configStruct.setOutputSizeLimitChars(outputSizeLimitChars);
	}

	/**
	 * Gets the value of the temporary folder that is used as a temporary disk location.
	 * to temporary hold the document output text.
	 * @return The temporary folder. 
	 */
	public String getTemporaryFolder() {
		return getStringValue("temporaryFolder", m_configStruct.getTemporaryFolder(), DEFAULT_TEMP_FOLDER);
	}

	/**
	 * Sets a new value for the temporary folder
	 * @param tempFolder The new temporary folder
	 * @throws ExtractorConfigurationException In case of the tempFolder's path is wrong format, or doesn't exists and cannot be created.
	 */
	public void setTemporaryFolder(String tempFolder)
			throws ExtractorConfigurationException {
		// This setter does not call verifyNotInRunTimeState, so the temporary folder can be
		// changed while running.
		if(tempFolder == null || tempFolder.trim().length() == 0){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER","tempFolder",tempFolder);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		File fullFolderPath = new File(getAbsolutePath(tempFolder));
		// A missing folder is created with its parents. An existing path that is a file is
		// rejected. mkdirs failing, for example for lack of permission, is reported as a creation
		// failure.
		if((!fullFolderPath.exists() && !fullFolderPath.mkdirs()) || !fullFolderPath.isDirectory()){
			Message msg = new Message("T0026E.FAIL_CREAT_FOLDER", tempFolder, "tempFolder");
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}

		m_configStruct.setTemporaryFolder(tempFolder);
	}

	/**
	 * Get the minimum confidence for character set detection (between 0 to 100, the default is 15)
	 * @return the configured minimum confidence.
	 */
	public int getEncodingDetectionConfidence() {
		return getIntValue("encodingDetectionConfidence", m_configStruct.getEncodingDetectionConfidence(), DEFAULT_ENCODING_DETECTION_CONFIDENCE);
	}

	/**
	 * Sets the minimum confidence for character set detection (between 0 to 100)
	 * @param encodingDetectionConfidence minimum confidence for character set detection (between 0 to 100 inclusive )
	 * @throws ExtractorConfigurationException In case encodingDetectionConfidence is exceeded the limits.
	 * @throws AlreadyRunningException In case the document extraction service is already started and this method is trying to be called.
	 */
	public void setEncodingDetectionConfidence(int encodingDetectionConfidence)
	throws ExtractorConfigurationException {
		verifyNotInRunTimeState();
		if(encodingDetectionConfidence < ExtractionConstants.LOWER_ENCODING_DETECTION_CONFIDENCE || encodingDetectionConfidence > ExtractionConstants.UPPER_ENCODING_DETECTION_CONFIDENCE){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER","encodingDetectionConfidence",encodingDetectionConfidence);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		m_configStruct.setEncodingDetectionConfidence(encodingDetectionConfidence);
	}
	
	/**
	 * Get the buffer size in bytes used for content detection.
	 * @return the configured buffer size.
	 */
	public int getContentDetectionBufferSizeBytes(){
		return getIntValue("contentDetectionBufferSizeBytes",m_configStruct.getContentDetectionBufferSizeBytes(), DEFAULT_CONTENT_DETECTION_BUFFER_SIZE_BYTES);
	}

	/**
	 * Set the buffer size in bytes used for content detection (at least 100).
	 * @param contentDetectionBufferSizeBytes
	 * @throws ExtractorConfigurationException
	 * @throws AlreadyRunningException
	 */
	public void setContentDetectionBufferSizeBytes(int contentDetectionBufferSizeBytes)
	throws ExtractorConfigurationException {
		verifyNotInRunTimeState();
		// A buffer below 100 bytes is rejected. The default is 2000.
		if(contentDetectionBufferSizeBytes < ExtractionConstants.LOWER_CONTENT_DETECTION_BUFFER_SIZE_BYTES || contentDetectionBufferSizeBytes > Integer.MAX_VALUE){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER","contentDetectionBufferSizeBytes",contentDetectionBufferSizeBytes);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		m_configStruct.setContentDetectionBufferSizeBytes(contentDetectionBufferSizeBytes);
	}

	/**
	 * Get the configured number of worker threads
	 * @return the number of the configured worker threads
	 */
	public Integer getNumWorkerThreads() {		
		return getIntValue("numWorkerThreads",m_configStruct.getNumWorkerThreads(),DEFAULT_NUM_WORKER_THREADS);
	}

	/**
	 * Set the number of worker threads.
	 * @param numWorkerThreads the number of worker threads
	 * @throws ExtractorConfigurationException In case of number of worker threads
	 * is not between 1 to 1000.
	 * @throws AlreadyRunningException In case the document extraction service is already started and this method is trying to be called.
	 */
	public void setNumWorkerThreads(Integer numWorkerThreads)
			throws ExtractorConfigurationException {		
		verifyNotInRunTimeState();
		// A null Integer would throw NullPointerException here. The getter never returns null,
		// because it substitutes the default of 200.
		if (numWorkerThreads.intValue() < ExtractionConstants.LOWER_NUM_WORKER_THREADS || numWorkerThreads.intValue() > ExtractionConstants.UPPER_NUM_WORKER_THREADS) {
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER","numWorkerThreads",numWorkerThreads);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		m_configStruct.setNumWorkerThreads(numWorkerThreads);
	}

	/**
	 * Get the specific extractor configuration object that holds the configration entries of the specified 
	 * plugin extractor.
	 * @param name name of the plugin extractor
	 * @return The specific extractor ExtractorConfiguration object
	 * @throws ExtractorConfigurationException In case the name of the extractor is not a valid existing extractor name.
	 */
	public ExtractorConfiguration getPluginExtractorConfiguration(String name) throws ExtractorConfigurationException {
		// Lookup is exact and case-sensitive on the subfolder name collected at construction.
		ExtractorConfiguration ec = m_pluginsConfiguration.get(name);		
		if(ec == null){
			throw new ExtractorConfigurationException(new Message("T0025E.EXTRACTOR_NOT_EXIST",name));
		}
		return ec;
	}

	/**
	 * Get the global default plugin extractor execution mode
	 * @return the default execution mode
	 */
	public ExtractorConfiguration.EXECUTION_MODE getDefaultPluginExecMode(){
		// validateConfiguration creates getPluginExtractorDefaults() when the file has no
		// pluginExtractorDefaults element.
		ExtractorConfiguration.EXECUTION_MODE execMode = m_configStruct.getPluginExtractorDefaults().getExecMode();
		if (execMode == null) {
			s_logger.warning("pluginExtractorDefaults/execMode configuration parameter is missing. Default value '" +
					DEFAULT_PLUGIN_EXECUTION_MODE+"' is used");
			return DEFAULT_PLUGIN_EXECUTION_MODE;
		}
		return execMode;
	}

	/**
	 * Set the global default plugin extractor execution mode
	 * @param execMode in process or out of process
	 * @throws ExtractorConfigurationException 
	 * @throws AlreadyRunningException if called while the document extraction service is already started.
	 */
	private void innerSetDefaultPluginExecMode(ExtractorConfiguration.EXECUTION_MODE execMode) throws ExtractorConfigurationException{
		verifyNotInRunTimeState();
		m_configStruct.getPluginExtractorDefaults().setExecMode(execMode);
	}
	/**
	 * The new mode is stored without any check; null is accepted and later read back as IN_PROCESS
	 * by the getter.
	 */
	public void setDefaultPluginExecMode(ExtractorConfiguration.EXECUTION_MODE execMode) throws ExtractorConfigurationException{
		innerSetDefaultPluginExecMode(execMode);
		refreshPluginsConfiguration();
	}

	/**
	 * Get a new configuration object for each plugin extractor configuration.
	 * @throws ExtractorConfigurationException
	 */
	private  void refreshPluginsConfiguration() throws ExtractorConfigurationException{
		// This replaces every ExtractorConfiguration object with a new one. References held
		// elsewhere to the old objects keep the old values.
		for(String name : m_pluginExtractorsNameList){
			ExtractorConfiguration extractorConfig = new ExtractorConfiguration(name,this);
			m_pluginsConfiguration.put(name, extractorConfig);
		}
	}

	/**
	 * Get the specified default plugin extractor minimum pool size.
	 */
	public int getDefaultPluginMinPoolSize(){
		return getIntValue("pluginExtractorDefaults/minPoolSize",
				m_configStruct.getPluginExtractorDefaults().getMinPoolSize(),
				DEFAULT_PLUGIN_MIN_POOL_SIZE);
	}

	/**
	 * Set the specified default plugin extractor minimum pool size.
	 * 
	 * @param minPoolSize the minimum pool size to set (between 0 and 200 inclusive)
	 * @throws ExtractorConfigurationException
	 */
	private void innerSetDefaultPluginMinPoolSize(int minPoolSize) throws ExtractorConfigurationException{
		verifyNotInRunTimeState();
		// The minimum range is 0..200, while the maximum may go up to 1000.
		if(minPoolSize < ExtractionConstants.LOWER_PLUGIN_MIN_POOL_SIZE || minPoolSize > ExtractionConstants.UPPER_PLUGIN_MIN_POOL_SIZE){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER",
					"pluginExtractorDefaults/minPoolSize",minPoolSize);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}	
		// The default max is 0, so raising the min first needs the max to be raised beforehand.
		if(getDefaultPluginMaxPoolSize() < minPoolSize){
			Message msg = new Message("T0028E.MIN_POOL_LARGER_THAN_MAX_POOL","default value for all extractors");
			ExtractorConfigurationException ece = new ExtractorConfigurationException(msg);
			s_logger.severe(ece.getFormattedText());
			throw ece;
		}
		m_configStruct.getPluginExtractorDefaults().setMinPoolSize(minPoolSize);
	}

	public void setDefaultPluginMinPoolSize(int minPoolSize) throws ExtractorConfigurationException{
		innerSetDefaultPluginMinPoolSize(minPoolSize);
		refreshPluginsConfiguration();
	}
	
	/**
	 * Get the specified default plugin extractor maximum pool size.
	 */
	public int getDefaultPluginMaxPoolSize(){
		return getIntValue("pluginExtractorDefaults/maxPoolSize",
				m_configStruct.getPluginExtractorDefaults().getMaxPoolSize(),
				DEFAULT_PLUGIN_MAX_POOL_SIZE);
	}

	/**
	 * Set the specified default plugin extractor maximum pool size.
	 * 
	 * @param maxPoolSize the maximum pool size to set (between 0 and 1000 inclusive)
	 * @throws ExtractorConfigurationException
	 */
	private void innerSetDefaultPluginMaxPoolSize(int maxPoolSize) throws ExtractorConfigurationException{
		verifyNotInRunTimeState();
		if(maxPoolSize < ExtractionConstants.LOWER_PLUGIN_MAX_POOL_SIZE || maxPoolSize > ExtractionConstants.UPPER_PLUGIN_MAX_POOL_SIZE){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER",
					"pluginExtractorDefaults/maxPoolSize",maxPoolSize);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		// Lowering the max below the current min is refused; lower the min first.
		if(maxPoolSize < getDefaultPluginMinPoolSize()){
			Message msg = new Message("T0028E.MIN_POOL_LARGER_THAN_MAX_POOL","default value for all extractors");
			ExtractorConfigurationException ece = new ExtractorConfigurationException(msg);
			s_logger.severe(ece.getFormattedText());
			throw ece;
		}

		m_configStruct.getPluginExtractorDefaults().setMaxPoolSize(maxPoolSize);
	}
	public void setDefaultPluginMaxPoolSize(int maxPoolSize) throws ExtractorConfigurationException{
		innerSetDefaultPluginMaxPoolSize(maxPoolSize);
		refreshPluginsConfiguration();
	}
	
	/**
	 * Get the specified default plugin extractor idle timeout in seconds.
	 */
	public int getDefaultPluginIdleTimeoutSec(){
		return getIntValue("pluginExtractorDefaults/idleTimeoutSec",
				m_configStruct.getPluginExtractorDefaults().getIdleTimeoutSec(),
				DEFAULT_PLUGIN_IDLE_TIMEOUT_SEC);
	}

	/**
	 * Set the specified default plugin extractor idle timeout in seconds.
	 * @param idleTimeoutSec the idle timeout in seconds (between 0 to 2,147,483,647 inclusive). 
	 * @throws ExtractorConfigurationException
	 */
	private void innerSetDefaultPluginIdleTimeoutSec(int idleTimeoutSec) throws ExtractorConfigurationException{
		verifyNotInRunTimeState();
		if(idleTimeoutSec < 0 || idleTimeoutSec > Integer.MAX_VALUE){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER",
					"pluginExtractorDefaults/idleTimeoutSec",idleTimeoutSec);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}		
		m_configStruct.getPluginExtractorDefaults().setIdleTimeoutSec(idleTimeoutSec);
	}
	
	/**
	 * Set the specified default plugin extractor idle timeout in seconds.
	 * @param idleTimeoutSec the idle timeout in seconds (between 0 to 2,147,483,647 inclusive). 
	 * @throws ExtractorConfigurationException
	 */
	public void setDefaultPluginIdleTimeoutSec(int idleTimeoutSec) throws ExtractorConfigurationException{
		innerSetDefaultPluginIdleTimeoutSec(idleTimeoutSec);
		refreshPluginsConfiguration();
	}

    /**
     * Get the specified default plugin extractor input size limit in Bytes.
     */       
    public int getDefaultPluginInputSizeLimitBytes(){
        // The inputSizeLimitBytes default is not checked in validateConfiguration; its setter is
        // never called there, so an out-of-range file value passes through.
        return getIntValue("pluginExtractorDefaults/inputSizeLimitBytes",
        		m_configStruct.getPluginExtractorDefaults().getInputSizeLimitBytes(),
        		DEFAULT_PLUGIN_INPUT_SIZE_LIMIT_BYTES);
    }       
    
    
    /**
     * Set the specified default plugin extractor input size limit in Bytes.
     * @param inputSizeLimitBytes the input size limit in bytes (between 0 to 2,147,483,647 inclusive). 
     * @throws ExtractorConfigurationException
     */
    private void innerSetDefaultPluginInputSizeLimitBytes(int inputSizeLimitBytes) throws ExtractorConfigurationException{
            verifyNotInRunTimeState();
            if(inputSizeLimitBytes < 0 || inputSizeLimitBytes > Integer.MAX_VALUE){
                    Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER",
                                    "pluginExtractorDefaults/inputSizeLimitBytes",inputSizeLimitBytes);
                    ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
                    s_logger.severe(ee.getFormattedText());
                    throw ee;
            }               
            m_configStruct.getPluginExtractorDefaults().setInputSizeLimitBytes(inputSizeLimitBytes);
    }
    
    /**
     * Set the specified default plugin extractor input size limit in Bytes.
     * @param inputSizeLimitBytes the input size limit in bytes (between 0 to 2,147,483,647 inclusive). 
     * @throws ExtractorConfigurationException
     */
    public void setDefaultPluginInputSizeLimitBytes(int inputSizeLimitBytes) throws ExtractorConfigurationException{
            innerSetDefaultPluginInputSizeLimitBytes(inputSizeLimitBytes);
            refreshPluginsConfiguration();
    }	

	/**
	 * Get the specified default plugin extractor extraction timeout in seconds.
	 */
	public int getDefaultPluginExtractTimeoutSec(){
		return getIntValue("pluginExtractorDefaults/extractTimeoutSec",
				m_configStruct.getPluginExtractorDefaults().getExtractTimeoutSec(),
				DEFAULT_PLUGIN_EXTRACT_TIMEOUT_SEC);
	}

	/**
	 * Set the specified default plugin extractor extraction timeout in seconds.
	 * @param extractTimeoutSec the extraction timeout in seconds (between 1 to 86,000 inclusive) 
	 * @throws ExtractorConfigurationException
	 */
	private void innerSetDefaultPluginExtractTimeoutSec(int extractTimeoutSec) throws ExtractorConfigurationException{
		verifyNotInRunTimeState();
		// The range is 1..86000 seconds; 0 is not allowed as "no timeout".
		if(extractTimeoutSec < ExtractionConstants.LOWER_PLUGIN_EXTRACT_TIMEOUT_SEC || extractTimeoutSec > ExtractionConstants.UPPER_PLUGIN_EXTRACT_TIMEOUT_SEC){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER",
					"pluginExtractorDefaults/extractTimeoutSec",extractTimeoutSec);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		m_configStruct.getPluginExtractorDefaults().setExtractTimeoutSec(extractTimeoutSec);
	}
	
	/**
	 * Set the specified default plugin extractor extraction timeout in seconds.
	 * @param extractTimeoutSec the extraction timeout in seconds (between 1 to 86,000 inclusive) 
	 * @throws ExtractorConfigurationException
	 */
	public void setDefaultPluginExtractTimeoutSec(int extractTimeoutSec) throws ExtractorConfigurationException{
		innerSetDefaultPluginExtractTimeoutSec(extractTimeoutSec);
		refreshPluginsConfiguration();
	}
	/**
	 * Get the specified default plugin extractor recycle rate.
	 */
	public int getDefaultPluginRecycleRate(){
		return getIntValue("pluginExtractorDefaults/recycleRate",
				m_configStruct.getPluginExtractorDefaults().getRecycleRate(),
				DEFAULT_PLUGIN_RECYCLE_RATE);
	}

	/**
	 * Set the specified default plugin extractor recycle rate.
	 * @param recycleRate the recycling rate 
	 * @throws ExtractorConfigurationException
	 */
	private void innerSetDefaultPluginRecycleRate(int recycleRate) throws ExtractorConfigurationException{
		verifyNotInRunTimeState();
		if(recycleRate < 0 || recycleRate > Integer.MAX_VALUE){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER",
					"pluginExtractorDefaults/recycleRate",recycleRate);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}

		m_configStruct.getPluginExtractorDefaults().setRecycleRate(recycleRate);
	}
	
	/**
	 * Set the specified default plugin extractor recycle rate.
	 * @param recycleRate the recycling rate 
	 * @throws ExtractorConfigurationException
	 */
	public void setDefaultPluginRecycleRate(int recycleRate) throws ExtractorConfigurationException{
		innerSetDefaultPluginRecycleRate(recycleRate);
		refreshPluginsConfiguration();
	}

	/**
	 * 	Getter for the specified default heartbeat frequency in seconds.
	 */
	public int getDefaultPluginHeartbeatFrequencySec(){
		return getIntValue("pluginExtractorDefaults/heartbeatFrequencySec",
				m_configStruct.getPluginExtractorDefaults().getHeartbeatFrequencySec(),
				DEFAULT_PLUGIN_HEARTBEAT_FREQUENCY_SEC);
	}

	/**
	 * 	Getter for the specified default heartbeat timeout in seconds.
	 */
	public int getDefaultPluginHeartbeatTimeoutSec(){
		return getIntValue("pluginExtractorDefaults/heartbeatTimeoutSec",
				m_configStruct.getPluginExtractorDefaults().getHeartbeatTimeoutSec(),
				DEFAULT_PLUGIN_HEARTBEAT_TIMEOUT_SEC);
	}	

	/**
	 * 	Getter for the specified default process heap size in MB.
	 */
	public int getDefaultPluginHeapSizeMB(){
		// The heap size default of 1500 MB is only filled in by validation and is not checked
		// against the heartbeat or pool settings.
		return getIntValue("pluginExtractorDefaults/heapSizeMB",
				m_configStruct.getPluginExtractorDefaults().getHeapSizeMB(),
				DEFAULT_PLUGIN_HEAP_SIZE_MB);
	}

	/**
	 * Setter for the specified default heartbeat frequency in seconds.
	 */
	private void innerSetDefaultPluginHeartbeatFrequencySec(int heartbeatFrequency) throws ExtractorConfigurationException{
		verifyNotInRunTimeState();
		if(heartbeatFrequency < 0 || heartbeatFrequency > Integer.MAX_VALUE){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER",
					"pluginExtractorDefaults/heartbeatFrequencySec",heartbeatFrequency);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}

		m_configStruct.getPluginExtractorDefaults().setHeartbeatFrequencySec(heartbeatFrequency);
	}
	
	/**
	 * Setter for the specified default heartbeat frequency in seconds.
	 */
	public void setDefaultPluginHeartbeatFrequencySec(int heartbeatFrequency) throws ExtractorConfigurationException{
		innerSetDefaultPluginHeartbeatFrequencySec(heartbeatFrequency);
		refreshPluginsConfiguration();
	}

	/**
	 * Setter for the specified default heartbeat timeout in seconds.
	 */
	private void innerSetDefaultPluginHeartbeatTimeoutSec(int heartbeatTimeout) throws ExtractorConfigurationException{
		verifyNotInRunTimeState();
		// Unlike the frequency, which accepts 0, the heartbeat timeout must be at least 1.
		if(heartbeatTimeout < 1 || heartbeatTimeout > Integer.MAX_VALUE){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER",
					"pluginExtractorDefaults/heartbeatTimeoutSec",heartbeatTimeout);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}

		m_configStruct.getPluginExtractorDefaults().setHeartbeatTimeoutSec(heartbeatTimeout);
	}	
	
	/**
	 * Setter for the specified default heartbeat timeout in seconds.
	 */
	public void setDefaultPluginHeartbeatTimeoutSec(int heartbeatTimeout) throws ExtractorConfigurationException{
		innerSetDefaultPluginHeartbeatTimeoutSec(heartbeatTimeout);
		refreshPluginsConfiguration();
	}	

	/**
	 * 	Setter for the specified default process heap size in MB.
	 */
	private void innerSetDefaultPluginHeapSizeMB(int heapSizeMB) throws ExtractorConfigurationException{
		verifyNotInRunTimeState();
		// The heap size must be at least 1 MB.
		if(heapSizeMB < 1 || heapSizeMB > Integer.MAX_VALUE){
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER",
					"pluginExtractorDefaults/heapSizeMB",heapSizeMB);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}

		m_configStruct.getPluginExtractorDefaults().setHeapSizeMB(heapSizeMB);
	}	

	/**
	 * 	Setter for the specified default process heap size in MB.
	 */
	public void setDefaultPluginHeapSizeMB(int heapSizeMB) throws ExtractorConfigurationException{
		innerSetDefaultPluginHeapSizeMB(heapSizeMB);
		refreshPluginsConfiguration();
	}

	/**
	 * Get the clean temporary folder interval
	 * @return Seconds between temporary folder cleanups
	 */
	public Integer getTempFolderCleanIntervalSec() {
		// The clean interval default is 10*60 = 600 seconds.
		return getIntValue("tempFolderCleanIntervalSec", m_configStruct.getTempFolderCleanIntervalSec(), DEFAULT_TEMP_FOLDER_CLEAN_INTERVAL_SEC);
	}
	/**
	 * Set the clean temporary folder interval
	 * @param tempFolderCleanIntervalSec seconds between cleanups (at least 1)
	 * @throws ExtractorConfigurationException
	 * @throws AlreadyRunningException
	 */
	public void setTempFolderCleanIntervalSec(int tempFolderCleanIntervalSec)
			throws ExtractorConfigurationException {
		verifyNotInRunTimeState();
		// Both temporary folder timing values must be at least 1 second.
		if (tempFolderCleanIntervalSec < 1 || tempFolderCleanIntervalSec > Integer.MAX_VALUE) {
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER","tempFolderCleanIntervalSec",tempFolderCleanIntervalSec);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		m_configStruct.setTempFolderCleanIntervalSec(tempFolderCleanIntervalSec);
	}
	/**
	 * Get the temporary file expiration timeout in seconds 
	 * @return timeout in seconds
	 */
	public Integer getTempFileExpirationTimeoutSec() {
		// The expiration default is 15*60 = 900 seconds, longer than the 600 second clean
		// interval.
		return getIntValue("tempFileExpirationTimeoutSec", m_configStruct.getTempFileExpirationTimeoutSec(), DEFAULT_TEMP_FILE_EXPIRATION_TIMEOUT_SEC);
	}
	/**
	 * Set the temporary file expiration timeout
	 * @param tempFileExpirationTimeoutSec the timeout in seconds to set (at least 1)
	 * @throws ExtractorConfigurationException
	 * @throws AlreadyRunningException
	 */
	public void setTempFileExpirationTimeoutSec(int tempFileExpirationTimeoutSec)
			throws ExtractorConfigurationException {
		verifyNotInRunTimeState();
		if (tempFileExpirationTimeoutSec < 1 || tempFileExpirationTimeoutSec > Integer.MAX_VALUE) {
			Message msg = new Message("T0040E.ILLEGAL_CONFIGURATION_PARAMETER","tempFileExpirationTimeoutSec",tempFileExpirationTimeoutSec);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
		m_configStruct.setTempFileExpirationTimeoutSec(tempFileExpirationTimeoutSec);
	}	
	
	/**
	 * Get the default value if configuration entry missing
	 * @param parameterName
	 * @param configValue
	 * @param defaultValue
	 * @return the configured value, or the default value if missing
	 */
	private Integer getIntValue(String parameterName,Integer configValue, Integer defaultValue){
		// Only null counts as missing. A value that is present is returned without range checks;
		// the setters do that.
		if (configValue == null) {
			// Each call on a missing value logs a warning. After validation stores the defaults,
			// later calls no longer warn.
			s_logger.warning(parameterName+" configuration parameter is missing. Default value '" +
					defaultValue + "' will be used");
			return defaultValue;
		}
		return configValue;
	}

	/**
	 * Get the default value if configuration entry missing
	 * @param parameterName
	 * @param configValue
	 * @param defaultValue
	 * @return the configured value, or the default value if missing
	 */
	private String getStringValue(String parameterName,String configValue, String defaultValue){
		// An empty but non-null string is returned unchanged here and rejected by the matching
		// setter.
		if (configValue == null) {
			s_logger.warning(parameterName+" configuration parameter is missing. Default value '" +
					defaultValue + "' will be used");
			return defaultValue;
		}
		return configValue;
	}

	/**
	 * Returns the full absolute path. 
	 * if given path is already absolute, then it is returned as is, otherwise the configuration folder is added as prefix.
	 * @param path a relative path of a folder/file
	 * @return the absolute path
	 */
	public String getAbsolutePath(String path){
		if(FileUtils.isAbsolutePath(path)){
			return path;
		}
		// A relative path is joined with the configuration folder by a plain separator and is not
		// normalized. For example "../temp" gives "<configFolder>/../temp".
		return m_configurationFolder+File.separator+path;
	}

	/**
	 * set the class to runtime state (*don't use*)
	 * @param inRuntimeState
	 * @throws ExtractorConfigurationException
	 */
	public void setRuntimeState(boolean inRuntimeState) throws ExtractorConfigurationException{
		// Once true, every setter that calls verifyNotInRunTimeState throws
		// AlreadyRunningException until this is set back to false.
		m_inRuntimeState = inRuntimeState;
	}

	/**
	 * Check if the extraction server is in the runtime state (extraction service is already run).
	 * @return true in case extraction service is running, otherwise false.
	 */
	public boolean getInRuntimeState(){
		return m_inRuntimeState;
	}

	/**
	 * verify that the class is not in a runtime status, otherwise AlreadyRunningException is thrown.
	 * @throws AlreadyRunningException in case the document extraction service is already started
	 */
	private void verifyNotInRunTimeState() throws AlreadyRunningException{
		if(m_inRuntimeState){
			throw new AlreadyRunningException();
		}
	}

	/**
	 * Retrieve the Map between mime type and and its list of corresponding extractors
	 * @return The Map between mime type and its list of corresponding extractors
	 */
	public MimeTypeExtractorMap getMimeTypeExtractorMap() {
		return m_mimeTypeExtractorMap;
	}

	/**
	 * Return the mime type normalizer
	 * @return the mime type normalizer
	 */
	public MimetypeNormalizer getMimetypeNormalizer() {
		return m_mimetypeNormalizer;
	}

	/**
	 * get a list of all mime types that are referenced by the mime type normalizer.
	 * @return a list of all mime types that are referenced by the mime type normalizer.
	 */
	public List<String> getAllReferencedMimeTypes(){
		// These lists come straight from the normalizer. Whether callers get a copy depends on
		// MimetypeNormalizer.
		return m_mimetypeNormalizer.getMimetypesList();
	}

	/**
	 * get list of all extensions that are referenced by the mime type normalizer.
	 * @return a list of all extensions that are referenced by the mime type normalizer.
	 */
	public List<String> getAllReferencedExtensions(){
		return m_mimetypeNormalizer.getExtensionsList();
	}

	/**
	 * get a list of all mime types that are not supported by any extractor.
	 *  @return a list of the unsupported mime types, as reported by the mime type extractor map.
	 */
	public List<String> getListOfUnsupportedMimetypes(){
		return m_mimeTypeExtractorMap.getunsupportedMimeTypes();
	}

	/**
	 * get a list of all the extensions, known to the mime type normalizer, whose mime types
	 * are not supported by any extractor.
	 * @return a list of unsupported extensions
	 */
	public List<String> getListOfUnsupportedExtensions(){
		// Extensions are appended in the order of the unsupported mime types, and duplicates are
		// kept when several mime types share an extension.
		List<String> unSupportedExt = new LinkedList<String>();
		List<String> unSupportedMime = getListOfUnsupportedMimetypes();
		for(String mime : unSupportedMime){
			List<String> extForMimetype = m_mimetypeNormalizer.getExtensionsFromMimetype(mime);
			// A mime type with no known extensions returns null and is skipped.
			if(extForMimetype != null){
				unSupportedExt.addAll(m_mimetypeNormalizer.getExtensionsFromMimetype(mime));
			}
		}
		return unSupportedExt;
	}


	/**
	 * This is used for the startup log. It calls the getters, so missing values produce warnings
	 * here too.
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();

		sb.append("pluginExtractorsFolder = ").append(getPluginExtractorsFolder()).append("\n");
		sb.append("extractorMappingFileName = ").append(getExtractorMappingFileName()).append("\n");
		sb.append("flushToDiskThresholdMB = ").append(getFlushToDiskThresholdMB()).append("\n");
		sb.append("outputSizeLimitChars = ").append(getOutputSizeLimitChars()).append("\n");
		sb.append("temporaryFolder = ").append(getTemporaryFolder()).append("\n");
		sb.append("encodingDetectionConfidence = ").append(getEncodingDetectionConfidence()).append("\n");
		sb.append("contentDetectionBufferSizeBytes = ").append(getContentDetectionBufferSizeBytes()).append("\n");
		sb.append("numWorkerThreads = ").append(getNumWorkerThreads()).append("\n");
		sb.append("tempFolderCleanIntervalSec = ").append(getTempFolderCleanIntervalSec()).append("\n");
		sb.append("tempFileExpirationTimeoutSec = ").append(getTempFileExpirationTimeoutSec()).append("\n\n");		
		
		/* Global Extractor Defaults */
		sb.append("pluginExtractorDefaults:\n");
		sb.append("\tdefaultPluginExecMode = ").append(getDefaultPluginExecMode()).append("\n");
		sb.append("\tdefaultPluginMinPoolSize = ").append(getDefaultPluginMinPoolSize()).append("\n");
		sb.append("\tdefaultPluginMaxPoolSize = ").append(getDefaultPluginMaxPoolSize()).append("\n");
		sb.append("\tdefaultPluginIdleTimeoutSec = ").append(getDefaultPluginIdleTimeoutSec()).append("\n");
		sb.append("\tdefaultPluginRecycleRate = ").append(getDefaultPluginRecycleRate()).append("\n");
		sb.append("\tdefaultPluginExtractTimeoutSec = ").append(getDefaultPluginExtractTimeoutSec()).append("\n");
		sb.append("\tdefaultPluginInputSizeLimitBytes = ").append(getDefaultPluginInputSizeLimitBytes()).append("\n");
		sb.append("\tdefaultPluginHeartbeatFrequencySec = ").append(getDefaultPluginHeartbeatFrequencySec()).append("\n");
		sb.append("\tdefaultPluginHeartbeatTimeoutSec = ").append(getDefaultPluginHeartbeatTimeoutSec()).append("\n");
		sb.append("\tdefaultPluginHeapSizeMB = ").append(getDefaultPluginHeapSizeMB()).append("\n\n");		
		
		/* Extractor Configurations */
		List<String> extractors = getPluginExtractorNames();
		for(String name:extractors){
			sb.append("Extractor = ").append(name).append("\n");
			ExtractorConfiguration extConfig = null;
			try {
				// The names come from the same list used to fill the map, so the lookup normally
				// succeeds. A failure only drops that extractor's details.
				extConfig = getPluginExtractorConfiguration(name);
			} catch (ExtractorConfigurationException e) {
				// Do nothing 
			}

			if(extConfig != null){
				sb.append(extConfig.toString()).append("\n");
			}
		}
		return sb.toString();
	}
	


	public String getExtractionServiceVersion() {
		String extractionServiceVersion = "";
		// The build file is read fresh on each call from the configuration folder.
		String buildProperties = getConfigurationFolder() + File.separator + "build_info.properties";
		Properties prop = new Properties();
		try (FileInputStream targetFile = new FileInputStream(buildProperties)) {
			prop.load(targetFile);
		} catch (FileNotFoundException e) {
			s_logger.severe("File not found: " + buildProperties);
			// A missing or unreadable build file gives an empty string, not an exception, and the
			// manifest version is not attempted.
			return "";
		} catch (IOException e) {
			s_logger.severe("Failed to load: " + buildProperties);
			return "";
		}
		// Properties missing from the file appear as "null" in the text.
		extractionServiceVersion = "\r\n    Build version = " + prop.getProperty("build.version");
		extractionServiceVersion += "\r\n    Build number = " + prop.getProperty("build.number");
		extractionServiceVersion += "\r\n    Build timestamp = " + prop.getProperty("build.timestamp");
		
		String serverVersionFromManifest;
		
		try {
			// If the manifest call throws IOException the version becomes "Unknown". A null return
			// would throw on trim instead.
			serverVersionFromManifest = VersionUtils.getManifestImplementationVersion().trim();
		} catch (IOException e) {
			serverVersionFromManifest = "Unknown";
		}
		extractionServiceVersion += "\r\n    Manifest Build version = " + serverVersionFromManifest;
		
		return extractionServiceVersion;
	}
}
