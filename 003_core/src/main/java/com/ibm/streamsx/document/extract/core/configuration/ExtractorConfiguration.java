package com.ibm.streamsx.document.extract.core.configuration;

import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Encapsulates the structure of an extractor configuration.
 *
 */
public class ExtractorConfiguration {
    /**
     * A null mode in the extractor file means the service default; see getExecMode. setExecMode
     * bars OUT_OF_PROCESS for two named extractors.
     */
    public enum EXECUTION_MODE {
        IN_PROCESS,
        OUT_OF_PROCESS        
    }
    
    private final static Logger s_logger = new DECoreLogger(ExtractorConfiguration.class.getName());
    /**
     * Shape of the XML file as XStream reads and writes it, under the root element
     * ExtractorConfiguration. Numeric fields are Integer so an absent element stays null, which
     * the outer getters read as "use the service default". The setters take int, so once a field
     * is set it never returns to null.
     */
    public static class ExtractorConfigStruct {
        private String name;      
        private String className;
        private EXECUTION_MODE execMode;     
        private Integer minPoolSize;  
        private Integer maxPoolSize;   
        private Integer idleTimeoutSec;    
        /**
         * Starts at 100 in a struct created with new. getRecycleRate uses the service default only
         * when this field is null.
         */
        private Integer recycleRate = 100;
        private Integer extractTimeoutSec;
        private Integer inputSizeLimitBytes;
        private Integer heartbeatFrequencySec;
        private Integer heartbeatTimeoutSec;
        private Integer heapSizeMB;
        private Map<String,String> customSettings = new HashMap<>();

        
        public String getName() {
            return name;
        }
        
        public void setName(final String name) {
            this.name = name;
        }

        public EXECUTION_MODE getExecMode() {
            return execMode;
        }
        
        public void setExecMode(EXECUTION_MODE execMode) {
            this.execMode = execMode;
        }
        
        public Integer getMinPoolSize() {
            return minPoolSize;
        }

        public void setMinPoolSize(final int minPoolSize) {
            this.minPoolSize = minPoolSize;
        }

        public Integer getMaxPoolSize() {
            return maxPoolSize;
        }

        public void setMaxPoolSize(final int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
        }
        
        public String getClassName() {
            return className;
        }
        
        public void setClassName(final String className) {
            this.className = className;
        }
        
        public Integer getIdleTimeoutSec() {
            return idleTimeoutSec;
        }
        
        public void setIdleTimeoutSec(int idleTimeoutSec) {
            this.idleTimeoutSec = idleTimeoutSec;
        }
        
        public Integer getExtractTimeoutSec() {
            return extractTimeoutSec;
        }
        
        public void setExtractTimeoutSec(final int extractTimeoutSec) {
            this.extractTimeoutSec = extractTimeoutSec;
        }
        
        public Integer getHeartbeatFrequencySec() {
            return heartbeatFrequencySec;
        }
        
        public void setHeartbeatFrequencySec(final int heartbeatFrequencySec) {
            this.heartbeatFrequencySec = heartbeatFrequencySec;
        }
        
        public Integer getHeartbeatTimeoutSec() {
            return heartbeatTimeoutSec;
        }
        
        public void setHeartbeatTimeoutSec(int heartbeatTimeoutSec) {
            this.heartbeatTimeoutSec = heartbeatTimeoutSec;
        }
        
        public Integer getHeapSizeMB() {
            return heapSizeMB;
        }
        
        public void setHeapSizeMB(int heapSizeMB) {
            this.heapSizeMB = heapSizeMB;
        }
        
        public Integer getInputSizeLimitBytes() {
            return inputSizeLimitBytes;
        }
        
        public void setInputSizeLimitBytes(final int inputSizeLimitBytes) {
            this.inputSizeLimitBytes = inputSizeLimitBytes;
        }
        
        public Integer getRecycleRate() {
            return recycleRate;
        }
        
        public void setRecycleRate(final int recycleRate) {
            this.recycleRate = recycleRate;
        }
                
        public Map<String,String> getCustomSettings(){
            return customSettings;
        }
        
        /**
         * Stores the caller's map itself rather than a copy.
         */
        public void setCustomSettings(final Map<String,String> customSettings){
            this.customSettings = customSettings;
        }
        
        public void setCustomConfigSetting(final String settingName, final String value){
            // A struct read from a file without custom settings has no map yet.
            if (this.customSettings == null) {
                this.customSettings = new HashMap<>();
            }
            this.customSettings.put(settingName, value);
        }
        
        public String getCustomConfigSetting(final String settingName) {
            // A null map yields null here instead of failing.
            return customSettings == null ? null : customSettings.get(settingName);
        }
        
        public Set<String> getCustomConfigSettingsNames(){
            // Returns the map's live key view, or null when there is no map.
            return customSettings == null ? null : customSettings.keySet();
        }
    }

    /**
     * Assigned once by the constructor. It is then changed only through the setters below or
     * through the live map from getCustomSettings.
     */
    private ExtractorConfigStruct m_extractorConfigStruct = null;
    private String m_extractorConfigurationFolder = null;
    /**
     * Fixed in the constructor. save writes here even after setExtractorConfigurationFolder
     * changes the folder.
     */
    private String m_configFilePath = null;
    private ExtractionServiceConfiguration m_globalConfig = null;

    
    
    /**
     * Parse the content of the extractor configuration based on the following properties:
     * 
     * @param extractorName - String representing the name of the folder containing the extractors configuration information.
     * @param globalConfig - the global configuration of the extractor service.
     * 
     * @throws ExtractorConfigurationException  Configuration cannot be accessed and read.
     */
    public ExtractorConfiguration(String extractorName, ExtractionServiceConfiguration globalConfig) throws ExtractorConfigurationException {
        // Must be assigned first, because the path built below and every default lookup go through
        // the service configuration.
        m_globalConfig = globalConfig;
        XStream xstream = new XStream(new DomDriver());
        // The XML root element must be named ExtractorConfiguration. save registers the same
        // alias, so a saved file reads back.
        xstream.alias("ExtractorConfiguration", ExtractorConfigStruct.class);
        
        // Builds <plugin extractors folder>/<extractorName>. For example, "/opt/de/extractors" and
        // "PdfText" give "/opt/de/extractors/PdfText", and the config file name is appended below.
        // String.valueOf turns a null folder into the text "null" rather than throwing.
        m_extractorConfigurationFolder = new StringBuilder(String.valueOf(m_globalConfig.getAbsolutePath(m_globalConfig.getPluginExtractorsFolder()))).append(File.separator).append(extractorName).toString();
        m_configFilePath = new StringBuilder(String.valueOf(m_extractorConfigurationFolder)).append(File.separator).append(ExtractionConstants.EXTRACTOR_CONFIG_FILE_NAME).toString();
        
        try (FileReader fr = new FileReader(m_configFilePath)) {
            m_extractorConfigStruct = (ExtractorConfigStruct) xstream.fromXML(fr);
            
        } catch (FileNotFoundException e) {
            // Missing and unparsable files get distinct message codes. Both are logged as severe
            // and then rethrown.
            Message msg = new Message ("T0002E.CONFIGURATION_FILE_DOES_NOT_EXIST", m_configFilePath);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e); 
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }   
        catch (XStreamException e){
            Message msg = new Message ("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", m_configFilePath,  e.getMessage());
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e); 
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        catch (IOException e) {
            // only closing the file failed, after it was read
        }
        
        // Runs after parsing so defaults resolve against the loaded struct. It also writes the
        // resolved values into the struct. Every setter checks the runtime state, so constructing
        // while the service runs throws AlreadyRunningException.
        validateConfiguration();
    }
    
    /**
     * Validates that the values provided by the extractor configuration are legal and throws if not.
     */
    private void validateConfiguration() throws ExtractorConfigurationException{
        // Name
        if (getName() == null){
            // Name is checked first because the folder comparison and setExecMode both call
            // methods on it.
            Message msg = new Message ("T0078E.CONFIGURATION_PARAMETER_MISSING", "name", getExtractorConfigurationFolder());
            ExtractorConfigurationException ece = new ExtractorConfigurationException(msg);
            s_logger.severe(ece.getFormattedText());
            throw ece;
        }
        
        // Name is same as folder name
        File folder = new File(getExtractorConfigurationFolder());
        // The configured name must equal the folder's last path segment exactly. For example,
        // folder .../PdfText needs name PdfText, and a difference in case fails.
        String folderName = folder.getName();
        if (!folderName.equals(getName())){
            Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "name", getName() + " for extractor in folder " + folderName);
            ExtractorConfigurationException ece = new ExtractorConfigurationException(msg);
            s_logger.severe(ece.getFormattedText());
            throw ece;      
        }
        
        // Class name
        if (getClassName() == null){
            Message msg = new Message ("T0078E.CONFIGURATION_PARAMETER_MISSING", "className", getName());
            ExtractorConfigurationException ece = new ExtractorConfigurationException(msg);
            s_logger.severe(ece.getFormattedText());
            throw ece;
        }
        
        // Pool Size
        setMinPoolSize(getMinPoolSize());
        // Like every step in this method, this passes the resolved value (file value or service
        // default) back through its setter. The setter range-checks and stores it, so afterwards
        // no numeric field is null and save writes the defaults explicitly. The min step runs
        // before the max is stored, so it compares against the resolved max. For example, min 5
        // with an unset max whose default is 3 fails there with T0028E.
        setMaxPoolSize(getMaxPoolSize());
        if (getMaxPoolSize() < getMinPoolSize()) {
            Message msg = new Message ("T0028E.MIN_POOL_LARGER_THAN_MAX_POOL", m_extractorConfigStruct.getName());
            ExtractorConfigurationException ece = new ExtractorConfigurationException(msg);
            s_logger.severe(ece.getFormattedText());
            throw ece;
        }
        
        // Timeouts
        setIdleTimeoutSec(getIdleTimeoutSec());
        
        // Extract timeout
        setExtractTimeoutSec(getExtractTimeoutSec());
        
        // Heartbeat frequency
        setHeartbeatFrequencySec(getHeartbeatFrequencySec());
        
        // Heartbeat timeout
        setHeartbeatTimeoutSec(getHeartbeatTimeoutSec());
        
        // Heap size
        setHeapSizeMB(getHeapSizeMB());
        
        // RecycleRate
        setRecycleRate(getRecycleRate());
        
        // Input Size Limit
        setInputSizeLimitBytes(getInputSizeLimitBytes());
        
        // Execution Mode
        setExecMode(getExecMode());
    }
    
    /**
     * Replaces only the folder. The file path used by save keeps its constructor value, and
     * validation is not rerun.
     */
    public void setExtractorConfigurationFolder(String extractorConfigurationFolder) throws ExtractorConfigurationException{
        verifyNotInRunTimeState();
        m_extractorConfigurationFolder = extractorConfigurationFolder;
    }
    
    public String getExtractorConfigurationFolder(){
        return m_extractorConfigurationFolder;
    }
    
    /**
     * @return the extractorName
     */
    public String getName() {
        return m_extractorConfigStruct.getName();
    }
    /**
     * @return the execution mode
     */
    public EXECUTION_MODE getExecMode(){
        EXECUTION_MODE execMode = m_extractorConfigStruct.getExecMode();
        return execMode == null ? m_globalConfig.getDefaultPluginExecMode(): execMode;
    }

    /**
     * The minimum number of processes that will be pooled in the
     * execution process pool.
     * Default - Service  defaultPluginMinPoolSize
     * Range - 0 to 200
     * 
     * @return int representing minimum execution process pool size.
     */
    public int getMinPoolSize() {
        return getIntValue(m_extractorConfigStruct.getMinPoolSize(), m_globalConfig.getDefaultPluginMinPoolSize());
    }
    
    /**
     * The maximum number of processes that will be pooled in the
     * execution process pool.
     * Default - Service  defaultPluginMaxPoolSize
     * Range - 0 to 1000 
     * 
     * @return int representing maximum execution process pool size.
     */
    public int getMaxPoolSize() {
        return getIntValue(m_extractorConfigStruct.getMaxPoolSize(), m_globalConfig.getDefaultPluginMaxPoolSize());
    }
    
    /**
     * @return the className
     */
    public String getClassName() {
        return m_extractorConfigStruct.getClassName();
    }
        
    /**
     * Idle timeout for extractor after which extractor instance
     * is reclaimed if not used in a request.
     * Default - Service  
     * 
     * @return int representing idle timeout, in seconds, of an extractor. 
     */
    public int getIdleTimeoutSec() {
        return getIntValue(m_extractorConfigStruct.getIdleTimeoutSec(), m_globalConfig.getDefaultPluginIdleTimeoutSec());
    }
    
    /**
     * Size limit of input document.
     * Default - Service  
     * 
     * @return int representing size limit (in bytes) of input.
     */
    public int getInputSizeLimitBytes(){
        return getIntValue(m_extractorConfigStruct.getInputSizeLimitBytes(), m_globalConfig.getDefaultPluginInputSizeLimitBytes());
    }
    
    /**
     * Time allowed for an extract call.
     * Default - Service  
     * Range - 1 to 86000 seconds
     * 
     * @return int representing extract timeout, in seconds, of an extractor.
     */
    public int getExtractTimeoutSec(){
        return getIntValue(m_extractorConfigStruct.getExtractTimeoutSec(), m_globalConfig.getDefaultPluginExtractTimeoutSec());
    }
    
    /**
     * Timeout between heartbeat messages sent by execution process to main JVM.
     * Default - Service  
     * 
     * @return int representing heartbeat frequency of an extractor.
     */
    public int getHeartbeatFrequencySec(){
        return getIntValue(m_extractorConfigStruct.getHeartbeatFrequencySec(), m_globalConfig.getDefaultPluginHeartbeatFrequencySec());
    }
    
    /**
     * Timeout for heartbeat messages sent by execution process to main JVM.
     * Default - Service  
     * 
     * @return int representing heartbeat timeout of an extractor.
     */
    public int getHeartbeatTimeoutSec(){
        return getIntValue(m_extractorConfigStruct.getHeartbeatTimeoutSec(), m_globalConfig.getDefaultPluginHeartbeatTimeoutSec());
    }
    
    /**
     * JVM heap size in MB with which the execution process is launched.  
     * Default - Service  
     * Unit - MB  
     * 
     * @return int representing heap size in MB for JVM of execution process.
     */
    public int getHeapSizeMB(){
        return getIntValue(m_extractorConfigStruct.getHeapSizeMB(), m_globalConfig.getDefaultPluginHeapSizeMB());
    }
    
    
    /** 
     * The number of times an extractor can be simultaneously called on the 
     * same execution process. When this number is reached, 
     * the execution process will be recycled. Set to 
     * 1 to recycle the execution process after each call.
     * Default - Service  
     * 
     * @return int representing the number of times an extractor can be  
     *         simultaneously called on the same execution  process.
     */
    public int getRecycleRate(){
        // The service default applies only when the struct field is null.
        return getIntValue(m_extractorConfigStruct.getRecycleRate(), m_globalConfig.getDefaultPluginRecycleRate());
    }
    
    /**
     * @return Map containing all extractor configuration settings (name=value).
     */
    public Map<String, String> getCustomSettings(){
        // Returns the struct's own map, not a copy. Changes made through it bypass the
        // runtime-state check that setCustomConfigSetting applies.
        return m_extractorConfigStruct.getCustomSettings();
    }
    
    /**
     * @param settingName - String representing setting name.
     * 
     * @return String representing value of setting
     */
    public String getCustomConfigSetting(final String settingName) {
        return m_extractorConfigStruct.getCustomConfigSetting(settingName);
    }
    
    /**
     * @return String set of names of all custom settings defined
     * in extractor configuration.
     */
    public Set<String> getCustomConfigSettingsNames(){
        return m_extractorConfigStruct.getCustomConfigSettingsNames();
    }
    

    /********************** Setters ****************************/
    
    /**
     * Define execution mode. 
     * 
     * @param mode - execution mode.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first.
     * 
     */
    public void setExecMode(EXECUTION_MODE mode) throws ExtractorConfigurationException{
        // Checked before any value test, so a running service rejects even a legal value.
        verifyNotInRunTimeState();
        // mode must be non-null, since equals is called on it.
        if (mode.equals(EXECUTION_MODE.OUT_OF_PROCESS)){
            // Names compare exactly and case-sensitively. These two extractors may only run
            // IN_PROCESS, and the name must already be non-null.
            if (m_extractorConfigStruct.getName().equals(ExtractionConstants.TRUE_ZIP_NAME) || m_extractorConfigStruct.getName().equals(ExtractionConstants.JUNRAR_NAME)){
                Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "execMode - for " + m_extractorConfigStruct.getName() + " extractor", mode);
                ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
                s_logger.severe(ee.getFormattedText());
                throw ee;
            }
        }
        
        m_extractorConfigStruct.setExecMode(mode);
    }
    
    /**
     * Define minimum extractor executor process pool size.
     * 
     * @param minPoolSize - Integer representing minimum size of executor execution process pool size.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first. 
     * 
     */
    public void setMinPoolSize(int minPoolSize) throws ExtractorConfigurationException{
        verifyNotInRunTimeState();
        // Accepts 0 to 200 inclusive, checked before the cross-check against the max.
        if (minPoolSize < ExtractionConstants.LOWER_PLUGIN_MIN_POOL_SIZE || minPoolSize > ExtractionConstants.UPPER_PLUGIN_MIN_POOL_SIZE) {
            Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "minPoolSize", minPoolSize);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        
        // Compares with the stored max or, when unset, the service default. Equal values pass.
        if (getMaxPoolSize() < minPoolSize) {
            Message msg = new Message ("T0028E.MIN_POOL_LARGER_THAN_MAX_POOL", m_extractorConfigStruct.getName());
            ExtractorConfigurationException ece = new ExtractorConfigurationException(msg);
            s_logger.severe(ece.getFormattedText());
            throw ece;
        }
        m_extractorConfigStruct.setMinPoolSize(minPoolSize);
    }
    
    /**
     * Define maximum extractor executor process pool size.
     * 
     * @param maxPoolSize - Integer representing maximum size of executor execution process pool size.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first. 
     * 
     */
    public void setMaxPoolSize(int maxPoolSize) throws ExtractorConfigurationException{
        verifyNotInRunTimeState();
        // Accepts 0 to 1000 inclusive.
        if (maxPoolSize < ExtractionConstants.LOWER_PLUGIN_MAX_POOL_SIZE || maxPoolSize > ExtractionConstants.UPPER_PLUGIN_MAX_POOL_SIZE) {
            Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "maxPoolSize", maxPoolSize);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        
        // Compares with the stored min or the service default. A max equal to the min is allowed,
        // including 0 and 0.
        if (maxPoolSize < getMinPoolSize()) {
            Message msg = new Message ("T0028E.MIN_POOL_LARGER_THAN_MAX_POOL", m_extractorConfigStruct.getName());
            ExtractorConfigurationException ece = new ExtractorConfigurationException(msg);
            s_logger.severe(ece.getFormattedText());
            throw ece;
        }
        m_extractorConfigStruct.setMaxPoolSize(maxPoolSize);
    }
    
    /**
     * Define extractor idle timeout.
     * 
     * @param idleTimeoutSec - Integer representing allowed idle timeout, in seconds, of an extractor.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first. 
     */
    public void setIdleTimeoutSec(int idleTimeoutSec) throws ExtractorConfigurationException{
        verifyNotInRunTimeState();
        // Only the lower bound can reject, so any int from 0 upward is accepted.
        if (idleTimeoutSec < 0 || idleTimeoutSec > Integer.MAX_VALUE){
            Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "idleTimeoutSec", idleTimeoutSec);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        m_extractorConfigStruct.setIdleTimeoutSec(idleTimeoutSec);
    }
    
    /**
     * Define extractor extract timeout.
     * Time allowed for extract call, in seconds
     * 
     * @param extractTimeoutSec - Integer representing allowed extract timeout.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first. 
     * 
     */
    public void setExtractTimeoutSec(int extractTimeoutSec) throws ExtractorConfigurationException{
        verifyNotInRunTimeState();
        // Accepts 1 to 86000 seconds inclusive; 0 is rejected.
        if (extractTimeoutSec < ExtractionConstants.LOWER_PLUGIN_EXTRACT_TIMEOUT_SEC || extractTimeoutSec > ExtractionConstants.UPPER_PLUGIN_EXTRACT_TIMEOUT_SEC){
            Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "extractTimeoutSec", extractTimeoutSec);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        m_extractorConfigStruct.setExtractTimeoutSec(extractTimeoutSec);
    }
    
    /**
     * Define extractor heart beat frequency, i.e. time between heart beats.
     * 
     * @param heartbeatFrequencySec - Integer representing heart beat frequency.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first. 
     * 
     */
    public void setHeartbeatFrequencySec(int heartbeatFrequencySec) throws ExtractorConfigurationException{
        verifyNotInRunTimeState();
        // Any int from 0 upward is accepted, so a frequency of 0 passes.
        if (heartbeatFrequencySec < 0 || heartbeatFrequencySec > Integer.MAX_VALUE){
            Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "heartbeatFrequencySec", heartbeatFrequencySec);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        
        m_extractorConfigStruct.setHeartbeatFrequencySec(heartbeatFrequencySec);
    }
    
    /**
     * Define extractor heart beat timeout.
     * 
     * @param heartbeatTimeoutSec - Integer representing heart beat timeout in seconds.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first. 
     * 
     */
    public void setHeartbeatTimeoutSec(int heartbeatTimeoutSec) throws ExtractorConfigurationException{
        verifyNotInRunTimeState();
        // Unlike the frequency, the timeout must be at least 1; any larger int passes.
        if (heartbeatTimeoutSec < 1 || heartbeatTimeoutSec > Integer.MAX_VALUE){
            Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "heartbeatTimeoutSec", heartbeatTimeoutSec);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        
        m_extractorConfigStruct.setHeartbeatTimeoutSec(heartbeatTimeoutSec);
    }
    
    /**
     * Define JVM heap size for execution process.
     * 
     * @param heapSizeMB - Integer representing heap size in MB for JVM of execution process.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first. 
     * 
     */
    public void setHeapSizeMB(int heapSizeMB) throws ExtractorConfigurationException{
        verifyNotInRunTimeState();
        // Any int from 1 upward is accepted.
        if (heapSizeMB < 1 || heapSizeMB > Integer.MAX_VALUE){
            Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "heapSizeMB", heapSizeMB);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        
        m_extractorConfigStruct.setHeapSizeMB(heapSizeMB);
    }
    
    
    /**
     * Define size limit of input document.
     * 
     * @param inputSizeLimitBytes - Integer representing size limit (in bytes) of input.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first. 
     * 
     */
    public void setInputSizeLimitBytes(int inputSizeLimitBytes) throws ExtractorConfigurationException{
        verifyNotInRunTimeState();
        // Any int from 0 upward is accepted.
        if (inputSizeLimitBytes < 0 || inputSizeLimitBytes > Integer.MAX_VALUE){
            Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "inputSizeLimitBytes", inputSizeLimitBytes);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        
        m_extractorConfigStruct.setInputSizeLimitBytes(inputSizeLimitBytes);
    }
    
    
    /**
     * Define Execution process recycle rate.
     * 
     * @param recycleRate - Integer representing number of times extractor can be simultaneously called on the same execution process.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first. 
     * 
     */
    public void setRecycleRate(int recycleRate) throws ExtractorConfigurationException{
        verifyNotInRunTimeState();
        // Any int from 0 upward is accepted, including 0, although the getter's description treats
        // 1 as recycling after every call.
        if (recycleRate < 0 || recycleRate > Integer.MAX_VALUE){
            Message msg = new Message ("T0040E.ILLEGAL_CONFIGURATION_PARAMETER", "recycleRate", recycleRate);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        
        m_extractorConfigStruct.setRecycleRate(recycleRate);
    }
    
    /**
     * Define extractor custom configuration setting.
     * 
     * @param settingName - String representing setting name.
     * 
     * @param value - String representing setting value.
     * 
     * @throws ExtractorConfigurationException - In case runtime is already running and therefore changes cannot take affect in run-time. To make changes to configuration, extractor engine has to stopped first. 
     * 
     */
    public void setCustomConfigSetting(final String settingName, final String value) throws AlreadyRunningException{
        // Only the runtime state is checked. Name and value are stored as given, and repeating a
        // name replaces its value.
        verifyNotInRunTimeState();
        m_extractorConfigStruct.setCustomConfigSetting(settingName,  value);
    }
        
    /************************** Utils ********************************* */

    /**
     * Returns the configured value, or the default when none is configured.
     */
    private Integer getIntValue(Integer configValue, Integer defaultValue) {
        // If the default is also null, the result is null, and the int getters then throw
        // NullPointerException on unboxing.
        return configValue == null ? defaultValue : configValue;
    }
    

    /**
     * Save configuration to file.
     * 
     * @throws ExtractorConfigurationException - In case there is any problem in save the configuration (xml) to disk.
     */
    public void save() throws ExtractorConfigurationException{
        // Unlike the setters, saving does not check the runtime state. After validation the struct
        // holds resolved values, so defaults absent from the original file are written out
        // explicitly.
        OutputStream outputStream = null;
        try {
            XStream xstream = new XStream(new DomDriver());
            xstream.alias("ExtractorConfiguration", ExtractorConfigStruct.class);
            
            File configFile = new File(m_configFilePath);
            // Writes to the path fixed in the constructor, whatever the current folder value is.
            if (!configFile.exists())
            {
                configFile.createNewFile();
            }
            // Opening truncates any existing content, so each save rewrites the whole file.
            outputStream = new FileOutputStream(configFile);           
            xstream.toXML(m_extractorConfigStruct, outputStream);
        } 
        catch (XStreamException e){
            // Serialization failures report a generic internal error without the path. I/O
            // failures below include the path.
            Message msg = new Message ("T0027E.INTERNAL_ERROR");
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e); 
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }
        catch (IOException e) {
            Message msg = new Message ("T0030E.FAILED_SAVING_CONFIGURATION_FILE", m_configFilePath);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e); 
            s_logger.severe(ee.getFormattedText());
            throw ee;
        } 
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // nothing more can be done once the content has been written
                }
            }
        }
    }
    
    /** 
     * Verify that if the service had started (i.e runtime is in fact running)
     * If it is, then fail the method
     * In order to make changes to extractor configuration:
     * - Stop extraction.
     * - Make the necessary changes.
     * - Resume extraction.
     *     - During the resume flow, the extractor configuration will once again validate 
     *       all aspects of the configuration and will load the extractor. If it fails the 
     *       whole batch will fail.
     * @throws AlreadyRunningException Cannot save settings to a running service.
     */
    private void verifyNotInRunTimeState() throws AlreadyRunningException {
        // Every setter calls this before anything else, so a rejected call leaves the struct
        // unchanged.
        if (m_globalConfig.getInRuntimeState()){
            throw new AlreadyRunningException();
        }        
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        
        // Writes one tab-indented "key = value" line per field, for example "\tminPoolSize = 2\n".
        // Values are the resolved ones, so defaults appear for unset fields.
        sb.append("\tname = " + getName() + "\n");
        sb.append("\tclassName = " + getClassName() + "\n");
        sb.append("\texecMode = " + getExecMode() + "\n");
        sb.append("\tminPoolSize = " + getMinPoolSize() + "\n");
        sb.append("\tmaxPoolSize = " + getMaxPoolSize() + "\n");
        sb.append("\tidleTimeOutSec = " + getIdleTimeoutSec() + "\n");
        sb.append("\trecycleRate = " + getRecycleRate() + "\n");
        sb.append("\textractTimeOutSec = " + getExtractTimeoutSec() + "\n");
        sb.append("\tinputSizeLimitBytes = " + getInputSizeLimitBytes() + "\n");
        sb.append("\theartbeatFrequencySec = " + getHeartbeatFrequencySec() + "\n");
        sb.append("\theartbeatTimeoutSec = " + getHeartbeatTimeoutSec() + "\n");
        sb.append("\theapSizeMB = " + getHeapSizeMB() + "\n");
        
        Set<String> customProperties = getCustomConfigSettingsNames();
        // The custom section is left out when there is no map or the map is empty.
        if (customProperties != null && customProperties.size() > 0){
            sb.append("\tcustomProperties: \n");
            for (String prop : customProperties){
                sb.append("\t\t" + prop + " = " + getCustomConfigSetting(prop) + "\n");
            }
        }
        
        
        return sb.toString();
    }
    
}
