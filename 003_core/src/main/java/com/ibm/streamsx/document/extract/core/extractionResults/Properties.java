/*
 * Stores document properties as a map from property name to a list of string values, and offers
 * typed getters over it. Each named getter prefixes its tag with the namespace and either returns
 * the raw list or, through the single-value helper, only the first value. Date, integer and long
 * getters parse that first value, and on failure they log and throw an
 * IllegalPropertyValueException. Values arrive only through the package-private addProperty.
 */
package com.ibm.streamsx.document.extract.core.extractionResults;

import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class Properties {
	private static Logger s_logger = new DECoreLogger(Properties.class.getName());

	/**
	 * Named getters look up keys as this prefix plus a tag, so properties stored without the
	 * prefix are reached only through getPropertyByName or getAllProperties.
	 */
	private static final String NS_PREFIX = ExtractionConstants.NAMESPACE + ":";
	/**
	 * Each name maps to all its values in the order they were added; a repeated name appends to
	 * the existing list instead of replacing it.
	 */
	Map<String, List<String>> m_propertiesMap = new HashMap<String, List<String>>();
	/**
	 * Holds names in the order each was first added, with no duplicates, because addProperty
	 * appends a name only when it creates that name's list.
	 */
	List<String> m_propertyNames = new LinkedList<String>();
	/**
	 * Shared by all date getters; the pattern has no zone, so the JVM's default time zone applies
	 * to parsed values.
	 */
	private final SimpleDateFormat m_dateFormatter = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Returns the live map, so changes made by the caller show up in every later lookup.
	 */
	public Map<String, List<String>> getAllProperties() {
		return m_propertiesMap;
	}
	
	public List<String> getPropertyNames() {
		return m_propertyNames;
	}

	/**
	 * The name must include the namespace prefix if the property was stored with it; an unknown
	 * name gives null.
	 */
	public List<String> getPropertyByName(String name) {
		return m_propertiesMap.get(name);
	}

	/**
	 * To, CC and BCC return the whole value list, or null when the field is absent.
	 */
	public List<String> getTo() {
		return m_propertiesMap.get(NS_PREFIX + ExtractionConstants.XML_TAG_TO);
	}

	public List<String> getCC() {
		return m_propertiesMap.get(NS_PREFIX + ExtractionConstants.XML_TAG_CC);
	}

	public List<String> getBCC() {
		return m_propertiesMap.get(NS_PREFIX + ExtractionConstants.XML_TAG_BCC);
	}

	public String getTitle() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_TITLE);
	}

	/**
	 * Returns null when the property is absent, and throws when its first value does not match the
	 * date pattern.
	 */
	public Date getCreationDate() throws IllegalPropertyValueException {
		return getDateProperty(NS_PREFIX + ExtractionConstants.XML_TAG_CREATION_DATE);
	}

	public Date getModificationDate() throws IllegalPropertyValueException{
		return getDateProperty(NS_PREFIX + ExtractionConstants.XML_TAG_MODIFICATION_DATE);
	}

	public Date getSentDate() throws IllegalPropertyValueException{
		return getDateProperty(NS_PREFIX + ExtractionConstants.XML_TAG_SENT_DATE);
	}

	public Date getReceivedDate() throws IllegalPropertyValueException{
		return getDateProperty(NS_PREFIX + ExtractionConstants.XML_TAG_RECEIVED_DATE);
	}

	public String getAuthor() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_AUTHOR);
	}

	public String getSubject() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_SUBJECT);
	}

	public String getKeywords() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_KEYWORDS);
	}

	public String getCreator() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_CREATOR);
	}

	public String getProducer() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_PRODUCER);
	}

	public String getFrom() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_FROM);
	}

	public String getCompany() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_COMPANY);
	}

	public String getPath() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_PATH);
	}

	/**
	 * Counts are parsed as Integer, so a value beyond the int range, such as 3000000000, is
	 * reported as an illegal value.
	 */
	public Integer getPageCount() throws IllegalPropertyValueException{
		return getIntProperty(NS_PREFIX + ExtractionConstants.XML_TAG_PAGE_COUNT);
	}

	public Integer getWordCount() throws IllegalPropertyValueException{
		return getIntProperty(NS_PREFIX + ExtractionConstants.XML_TAG_WORD_COUNT);
	}

	public Integer getLineCount() throws IllegalPropertyValueException{
		return getIntProperty(NS_PREFIX + ExtractionConstants.XML_TAG_LINE_COUNT);
	}

	public Integer getParagraphCount() throws IllegalPropertyValueException{
		return getIntProperty(NS_PREFIX + ExtractionConstants.XML_TAG_PARAGRAPH_COUNT);
	}

	public Integer getCharacterCount() throws IllegalPropertyValueException{
		return getIntProperty(NS_PREFIX + ExtractionConstants.XML_TAG_CHARACTER_COUNT);
	}	

	public Integer getSlideCount() throws IllegalPropertyValueException{
		return getIntProperty(NS_PREFIX + ExtractionConstants.XML_TAG_SLIDE_COUNT);
	}

	public Integer getEmbeddedFilesNumber() throws IllegalPropertyValueException{
		return getIntProperty(NS_PREFIX + ExtractionConstants.XML_TAG_EMBEDDED_FILES_NUMBER);
	}
	public String getFileName() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_FILE_NAME);
	}

	/**
	 * File size uses Long, so 3000000000 parses here where the count getters would fail.
	 */
	public Long getFileSize() throws IllegalPropertyValueException{
		return getLongProperty(NS_PREFIX + ExtractionConstants.XML_TAG_FILE_SIZE);
	}

	public String getFileLocation() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_FILE_LOCATION);
	}

	public String getDocumentType() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_DOC_TYPE);
	}

	public String getContentType() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_CONTENT_TYPE);
	}

	public String getClassProperty() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_CLASS);
	}

	public String getEncrypted() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_ENCRYPTED);
	}

	public String getEmailType() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_EMAIL_TYPE);
	}

	public String getLastAuthor() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_LAST_AUTHOR);
	}

	public String getAbstract() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_ABSTRACT);
	}

	public String getAccount() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_ACCOUNT);
	}

	public String getAddress() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_ADDRESS);
	}

	public String getCategory() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_CATEGORY);
	}

	public String getCheckedBy() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_CHECKED_BY);
	}

	public String getClient() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_CLIENT);
	}

	public String getLanguage() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_LANGUAGE);
	}

	public String getPublisher() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_PUBLISHER);
	}

	public String getReference() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_REFERENCE);
	}

	public String getStatus() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_STATUS);
	}

	public String getApplicationName() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_APPLICATION_NAME);
	}
	
	public String getApplicationVersion() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_APPLICATION_VERSION);
	}

	public String getRevisionNumber() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_REVISION_NUMBER);
	}

	public String getComment() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_COMMENT);
	}

	public String getTemplate() {
		return getSingleValueProperty(NS_PREFIX + ExtractionConstants.XML_TAG_TEMPLATE);
	}

	/**
	 * Returns null both when the name is unknown and when its list is empty, so callers cannot
	 * tell the two apart.
	 */
	private String getSingleValueProperty(String name) {
		List<String> vals = m_propertiesMap.get(name);
		if (vals != null && vals.size() > 0) {
			return vals.get(0);
		} else {
			return null;
		}
	}
	
	
	private Date getDateProperty(String name) throws IllegalPropertyValueException {
		String dateStr = getSingleValueProperty(name);
		if (dateStr == null) {
			return null;
		}
		// DateFormat.parse reads from the start of the string and may stop before its end, so
		// trailing text after a valid date is not an error; parsing is also lenient by default, so
		// out-of-range fields such as month 13 roll over instead of failing.
		try {
			//We expect to receive it in the following format: "yyyy-MM-dd'T'HH:mm:ss"
			return m_dateFormatter.parse(dateStr);
		} catch (ParseException e) {
			// The exception is logged at severe level before it is thrown, so each failed
			// conversion is recorded even if the caller catches it.
			IllegalPropertyValueException ipe = new IllegalPropertyValueException(name, dateStr, e);
			s_logger.severe(ipe.getFormattedText());
			throw ipe;
		}
	}

	private Integer getIntProperty(String name) throws IllegalPropertyValueException {
		String intStr = getSingleValueProperty(name);
		if (intStr == null) {
			return null;
		}
		try {
			// The string is not trimmed, so " 12" fails while "12" gives 12.
			return new Integer(intStr);
		} catch (NumberFormatException e) { 
			IllegalPropertyValueException ipe = new IllegalPropertyValueException(name, intStr, e);
			s_logger.severe(ipe.getFormattedText());
			throw ipe;
		}
	}

	private Long getLongProperty(String name) throws IllegalPropertyValueException {
		String longStr = getSingleValueProperty(name);
		if (longStr == null) {
			return null;
		}
		try {
			return new Long(longStr);
		} catch (NumberFormatException e) {  
			IllegalPropertyValueException ipe = new IllegalPropertyValueException(name, longStr, e);
			s_logger.severe(ipe.getFormattedText());
			throw ipe;
		}
	}

	/**
	 * Creates the list and records the name on first sight, then appends; adding x and then y
	 * under one name gives [x, y] and a single name entry.
	 */
	void addProperty(String name, String value) {
		List<String> vals = m_propertiesMap.get(name);
		if (vals == null) {
			vals = new LinkedList<String>();	
			m_propertiesMap.put(name, vals);	
			m_propertyNames.add(name);
		}

		vals.add(value);
	}

	/**
	 * Prints only the map, so names appear in hash order rather than the order kept in the name
	 * list.
	 */
	public String toString () {
		return m_propertiesMap.toString();
	}

}
