/*
 * Holds the extraction core's shared names and numbers as static fields, with no methods or state
 * beyond their values. Metadata keys are built from RESERVED_PARAMETER_PREFIX, the XML tag and
 * attribute names describe the result document, and paired LOWER_/UPPER_ integers bound numeric
 * settings. Small int codes and message strings sit alongside them. Fields declared final are
 * compile-time constants copied into the classes that read them, so changing one needs those
 * classes recompiled; the non-final fields are read at run time and could be reassigned.
 */
package com.ibm.streamsx.document.extract.core.infra;

public class ExtractionConstants
{
	/**
	 * Only two outcomes exist, OK and ERROR, so a switch over this enum needs just these two
	 * cases.
	 */
	public static enum Status {OK, ERROR};
	
	
	//---------------------------------
	//	Metadata parameters
	//---------------------------------
	
	// metadata parameter names. should all begin with RESERVED_PARAMETER_PREFIX
	public static String RESERVED_PARAMETER_PREFIX = "DTX_";

	/**
	 * Each name is concatenated once, during class initialization, so MD_ENCODING holds
	 * DTX_encoding; reassigning RESERVED_PARAMETER_PREFIX later leaves the names already built
	 * unchanged.
	 */
	public static String MD_ENCODING = RESERVED_PARAMETER_PREFIX + "encoding";
	public static String MD_MIME_TYPE = RESERVED_PARAMETER_PREFIX + "mimeType";
	public static String MD_EXTENSION = RESERVED_PARAMETER_PREFIX + "extension";
	public static String MD_EXTRACTOR = RESERVED_PARAMETER_PREFIX + "extractor";
	public static String MD_FILE_SIZE = RESERVED_PARAMETER_PREFIX + "file_size";
	public static String MD_FILE_NAME = RESERVED_PARAMETER_PREFIX + "file_name";
	public static String MD_FILE_LOCATION = RESERVED_PARAMETER_PREFIX + "file_location";


	// parameters that are not output to output tuple
	public static String MD_DETECTED_ENCODING = RESERVED_PARAMETER_PREFIX + "detected_encoding";
	/**
	 * These keys share the DTX_ prefix too and stay distinct from the output keys, for example
	 * DTX_detected_mimeType here versus DTX_mimeType for MD_MIME_TYPE.
	 */
	public static String MD_DETECTED_MIME_TYPE = RESERVED_PARAMETER_PREFIX + "detected_mimeType";
	public static String MD_DETECTED_FILE_PATH = RESERVED_PARAMETER_PREFIX + "detected_file_path";
	public static String MD_EXTRACTOR_DETECTED_MIME_TYPE = RESERVED_PARAMETER_PREFIX + "extractor_detected_mimeType";
	public static String MD_RESETABLE_INPUT_SIZE = RESERVED_PARAMETER_PREFIX + "resetable_input_size";
	
	
	// parameter marking document stages
	public static String MD_EXTRACTED = RESERVED_PARAMETER_PREFIX + "extracted";



	//---------------------------------
	//	Configuration file names
	//---------------------------------

	public static String GLOBAL_EXTRACTION_CONFIG_FILE_NAME = "extraction_config.xml";			// global configuration (key-value pairs)
	/**
	 * These are bare file names with no directory part, so the values alone say nothing about
	 * which folder is searched.
	 */
	public static String EXTRACTOR_CONFIG_FILE_NAME = "extractor.xml";							// extractor configuration
	public static String BINARY_RECOGNIZER_CONFIG_FILE_NAME = "binary_recognizer_config.xml";	// binary recognizer configuration
	public static String MIMETYPES_FILE_NAME = "mimetypes.xml";									// mime types to extractors mapping 
	
		
	//---------------------------------------
	//	Standard mime types
	//---------------------------------------
	
	public final static String MIME_TYPE_TEXT_PLAIN = "text/plain";
	/**
	 * Being final, each value is copied in wherever it is read; MIME_TYPE_OUTLOOK_EXPRESS holds
	 * message/rfc822, the standard type of an Internet mail message, not a vendor-specific type.
	 */
	public final static String MIME_TYPE_MSOFFICE = "application/msoffice";
	public final static String MIME_TYPE_OUTLOOK_EXPRESS = "message/rfc822";
	public final static String MIME_TYPE_DXL = "application/x-dxlfile";
	public final static String MIME_TYPE_OUTLOOK_MSG = "application/vnd.ms-outlook";	
	public final static String MIME_TYPE_SIGNATURE = "application/x-pkcs7-signature";
	public final static String MIME_TYPE_TAR = "application/x-tar";				
	
	
	//---------------------------------------
	//	Namespace values and DocTag tag names
	//---------------------------------------
	
	public static String NAMESPACE = "dtx";
	/**
	 * NAMESPACE is the short prefix and NAMESPACE_URI the namespace name it is bound to; change
	 * them together so that prefixed tags keep resolving to the same namespace.
	 */
	public static String NAMESPACE_URI = "http://www.ibm.com/dtx";

	// tags
	public static String XML_TAG_RESULTS = "results";
	public static String XML_TAG_DOCUMENT = "document";
	
	public static String XML_TAG_PROPERTIES = "properties";
	public static String XML_TAG_PROPERTY = "property";
	
	public static String XML_TAG_CONTENT = "content";
	public static String XML_TAG_TEXT = "text";
	/**
	 * Unlike most tags here, the paragraph and embedded-document values are abbreviations, p and
	 * ed, so searching output for the words paragraph or embedded will not find these elements.
	 */
	public static String XML_TAG_PARAGRAPH = "p";
	public static String XML_TAG_PAGE = "page";
	public static String XML_TAG_EMBEDDED_DOCUMENT = "ed";
	
	public static String XML_TAG_MESSAGES = "messages";
	public static String XML_TAG_MESSAGE = "message";
	public static String XML_TAG_MESSAGE_LEVEL = "messageLevel";
	public static String XML_TAG_MESSAGE_CODE = "messageCode";
	public static String XML_TAG_MESSAGE_DESCRIPTION = "messageDescription";
	public static String XML_TAG_MESSAGE_PARAMETER = "messageParameter";
	
	// properties tags
	public static String XML_TAG_TITLE = "title";
	public static String XML_TAG_CREATION_DATE = "creationDate";
	public static String XML_TAG_MODIFICATION_DATE = "modificationDate";
	public static String XML_TAG_SENT_DATE = "sentDate";
	public static String XML_TAG_RECEIVED_DATE = "receivedDate";
	public static String XML_TAG_AUTHOR = "author";
	public static String XML_TAG_SUBJECT = "subject";
	public static String XML_TAG_KEYWORDS = "keywords";
	public static String XML_TAG_CREATOR = "creator";
	public static String XML_TAG_PRODUCER = "producer";
	public static String XML_TAG_MANAGER = "manager";
	
	public static String XML_TAG_TO = "to";
	public static String XML_TAG_FROM = "from";
	public static String XML_TAG_CC = "cc";
	public static String XML_TAG_BCC = "bcc";
	public static String XML_TAG_COMPANY = "company";
	public static String XML_TAG_PATH = "path";
	public static String XML_TAG_PAGE_COUNT = "pageCount";
	public static String XML_TAG_WORD_COUNT = "wordCount";
	public static String XML_TAG_LINE_COUNT = "lineCount";
	public static String XML_TAG_PARAGRAPH_COUNT = "paragraphCount";
	public static String XML_TAG_CHARACTER_COUNT = "characterCount";
	public static String XML_TAG_EMBEDDED_FILES_NUMBER = "embeddedFilesNumber";
	public static String XML_TAG_FILE_NAME = "fileName";
	public static String XML_TAG_FILE_SIZE = "fileSize";
	public static String XML_TAG_FILE_LOCATION = "fileLocation";
	public static String XML_TAG_DOC_TYPE = "documentType";
	public static String XML_TAG_CONTENT_TYPE = "contentType";
	public static String XML_TAG_CLASS = "class";				// document classification
	public static String XML_TAG_ENCRYPTED = "encrypted";
	public static String XML_TAG_EMAIL_TYPE = "emailType";		// if the document is an email - the origin of the email (lotus notes, outlook express, etc)
	public static String XML_TAG_LAST_AUTHOR = "lastAuthor";
	public static String XML_TAG_ABSTRACT = "abstract";
	public static String XML_TAG_ACCOUNT = "account";
	public static String XML_TAG_ADDRESS = "address";
	public static String XML_TAG_CATEGORY = "category";
	public static String XML_TAG_CHECKED_BY = "checkedBy";
	public static String XML_TAG_CLIENT = "client";
	public static String XML_TAG_LANGUAGE = "language";
	public static String XML_TAG_PUBLISHER = "publisher";
	public static String XML_TAG_REFERENCE = "reference";
	public static String XML_TAG_STATUS = "status";
	public static String XML_TAG_SLIDE_COUNT = "slideCount";			// number of slides
	public static String XML_TAG_APPLICATION_NAME = "applicationName";
	public static String XML_TAG_APPLICATION_VERSION = "applicationVersion";
	public static String XML_TAG_REVISION_NUMBER = "revisionNumber";
	public static String XML_TAG_COMMENT = "comment";
	public static String XML_TAG_TEMPLATE = "template";
	
	
	// attributes
	public static String XML_ATTR_TRUNCATION_KEY = "truncated";
	/**
	 * Together with XML_ATTR_TRUNCATION_KEY this makes the attribute truncated="yes"; the value is
	 * a fixed lowercase word, not a boolean.
	 */
	public static String XML_ATTR_TRUNCATION_VALUE = "yes";
	


	//---------------------------------
	
	public static final int LOWER_NUM_WORKER_THREADS = 1;
	/**
	 * Each numeric setting has a LOWER_ and an UPPER_ bound side by side; for worker threads the
	 * range runs from 1 to 1000.
	 */
	public static final int UPPER_NUM_WORKER_THREADS = 1000;
	public static final int LOWER_CONTENT_DETECTION_BUFFER_SIZE_BYTES = 100;
	/**
	 * Integer.MAX_VALUE, 2,147,483,647, is the largest value an int setting can hold, so using it
	 * as an upper bound leaves the setting open in practice; several limits below do the same.
	 */
	public static final int UPPER_CONTENT_DETECTION_BUFFER_SIZE_BYTES = Integer.MAX_VALUE;
	
	public static final int LOWER_ENCODING_DETECTION_CONFIDENCE = 0;
	/**
	 * Detection confidence lies on a 0 to 100 scale.
	 */
	public static final int UPPER_ENCODING_DETECTION_CONFIDENCE = 100;
	
	public static final int LOWER_FLUSH_TO_DISK_THRESHOLD_MB = 0;
	public static final int UPPER_FLUSH_TO_DISK_THRESHOLD_MB = Integer.MAX_VALUE;
	
	public static final int LOWER_OUTPUT_SIZE_LIMIT_CHARS = 0;
	public static final int UPPER_OUTPUT_SIZE_LIMIT_CHARS = Integer.MAX_VALUE;
	
	/**
	 * The minimum pool size tops out at 200 while the maximum pool size may reach 1000, and both
	 * accept 0 as their lower bound.
	 */
	public static final int LOWER_PLUGIN_MIN_POOL_SIZE = 0;
	public static final int UPPER_PLUGIN_MIN_POOL_SIZE = 200;
	
	public static final int LOWER_PLUGIN_MAX_POOL_SIZE = 0;
	public static final int UPPER_PLUGIN_MAX_POOL_SIZE = 1000;
	
	public static final int LOWER_PLUGIN_IDLE_TIMEOUT_SEC = 0;
	public static final int UPPER_PLUGIN_IDLE_TIMEOUT_SEC = Integer.MAX_VALUE;
	
	/**
	 * 86000 seconds is 400 seconds short of a full 86400-second day, and the lower bound of 1
	 * rules out a zero extract timeout.
	 */
	public static final int LOWER_PLUGIN_EXTRACT_TIMEOUT_SEC = 1;
	public static final int UPPER_PLUGIN_EXTRACT_TIMEOUT_SEC = 86000; 	// almost 1 day
	
	public static final int LOWER_PLUGIN_RECYCLE_RATE = 0;				// recycle rate
	public static final int UPPER_PLUGIN_RECYCLE_RATE = Integer.MAX_VALUE;
	
	public static final int LOWER_PLUGIN_INPUT_SIZE_LIMIT_BYTES = 0;
	public static final int UPPER_PLUGIN_INPUT_SIZE_LIMIT_MB = Integer.MAX_VALUE;
	
	public static final int LOWER_PLUGIN_HEARTBEAT_FREQUENCY_SEC = 0;
	public static final int UPPER_PLUGIN_HEARTBEAT_FREQUENCY_SEC = Integer.MAX_VALUE;
	
	/**
	 * Unlike the heartbeat frequency, whose lower bound is 0, the heartbeat timeout starts at 1.
	 */
	public static final int LOWER_PLUGIN_HEARTBEAT_TIMEOUT_SEC = 1;
	public static final int UPPER_PLUGIN_HEARTBEAT_TIMEOUT_SEC = Integer.MAX_VALUE;
	
	
	public static final int LOWER_PLUGIN_HEAP_SIZE_MB = 1;
	public static final int UPPER_PLUGIN_HEAP_SIZE_MB = Integer.MAX_VALUE;
	
	public static final int LOWER_TEMP_FOLDER_CLEAN_INTERVAL_SEC = 1;
	public static final int UPPER_TEMP_FOLDER_CLEAN_INTERVAL_SEC = Integer.MAX_VALUE;
	
	public static final int LOWER_TEMP_FILE_EXPIRATION_TIMEOUT_SEC = 1;
	public static final int UPPER_TEMP_FILE_EXPIRATION_TIMEOUT_SEC = Integer.MAX_VALUE;
	
	
	//---------------------------------
	
	// Constants for determining extraction complete / Terminate.
	public static final int COMPLETE = 0;
	/**
	 * The codes are distinct ints from 0 to 6, and each fits the four-byte big-endian frame that
	 * ExtractionUtils.sendMessage writes; HEARTBEAT, for example, goes out as bytes 00 00 00 03,
	 * which readMessage turns back into 3.
	 */
	public static final int EXTRACT = 1;
	public static final int TERMINATE = 2;
	public static final int HEARTBEAT = 3;
	public static final int ALIVE = 4;
	public static final int SUCCESS = 5;
	public static final int FAILURE = 6;
	
	// Size of buffer before streaming it to a file
	public static final int BUFFER_SIZE_LIMIT = 5 * 1024 * 1024; 
	
	// Message levels
	public static final String MESSAGE_LEVEL_DEBUG = "DEBUG";
	public static final String MESSAGE_LEVEL_INFO = "INFO";
	public static final String MESSAGE_LEVEL_WARNING = "WARNING";
	public static final String MESSAGE_LEVEL_ERROR = "ERROR";
	
	public static final String TERMINATOR = "terminator";

	/**
	 * These three values are MIME type strings of the same form as the MIME_TYPE_ constants above,
	 * though grouped under a DOCTYPE_ prefix.
	 */
	public static final String DOCTYPE_HTML = "text/html";
	public static final String DOCTYPE_XML = "application/xml";
	public static final String DOCTYPE_XHTML = "application/xhtml+xml";
	
	/**
	 * ExtractionUtils.sendMessage and readMessage pass this as the argument of the T0048E
	 * communication-failure message; the trailing space is part of the value.
	 */
	public static final String OutOfProcessStr = "Out of process extractor ";
	public static final String TRUE_ZIP_NAME = "TrueZip";
	public static final String JUNRAR_NAME = "Junrar";
	
	/**
	 * Implementation-Version is the standard attribute name for a version in a JAR manifest.
	 */
	public static final String IMPLEMENTATION_VERSION = "Implementation-Version";
	public static final String SERVER_JAR_MANIFEST_NAME = "com/ibm/streamsx/document/extractor";

	public static final String EMBEDDED_DOCUMENT_ID_POSTFIX = "_EMBEDDED";
}
