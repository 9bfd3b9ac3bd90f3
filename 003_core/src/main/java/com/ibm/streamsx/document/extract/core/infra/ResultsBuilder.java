package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.OutputOptions;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.logging.XMLLogRecordFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class builds the output XML based on SAX events
 */

public class ResultsBuilder implements Serializable {

	private static final long serialVersionUID = 4228292585916324646L;

	// prefix of the XML tags
	private static final String NS_PREFIX = ExtractionConstants.NAMESPACE + ":";

	// the extracted content - may contain text and parsed documents
	private Map<Integer, BufferedCharIOStream> m_parsedTexts = new HashMap<Integer, BufferedCharIOStream>();

	// if that the object has any property. If false, Properties tag will not be
	// added
	private boolean m_hasProperties = false;

	// If true - then there may be parsed documents (embedded). They will be
	// moved to the end of document
	private boolean m_embeddedMovedToEnd = false;

	// document properties
	private String m_title = null;
	private String m_author = null;
	private String m_subject = null;
	private String m_keywords = null;
	private String m_creator = null;
	private String m_producer = null;
	private String m_manager = null;
	private String m_from = null;
	private List<String> m_to = new LinkedList<String>();
	private List<String> m_cc = new LinkedList<String>();
	private List<String> m_bcc = new LinkedList<String>();
	private String m_company = null;
	private Calendar m_creationDate = null;
	private String m_creationDateStr = null;
	private String m_modificationDateStr = null;
	private Calendar m_modificationDate = null;
	private Calendar m_sentDate = null;
	private String m_sentDateStr = null;
	private Calendar m_receivedDate = null;
	private String m_receivedDateStr = null;
	private Integer m_pageCount = null;
	private Integer m_wordCount = null;
	private Integer m_paragraphCount = null;
	private Integer m_characterCount = null;
	private Integer m_lineCount = null;
	private Integer m_slideCount = null;
	private String m_docType = null;
	private String m_contentType = null;
	private String m_class = null;
	private String m_encrypted = null;
	private String m_emailType = null;
	private String m_lastAuthor = null;
	private String m_abstract = null;
	private String m_account = null;
	private String m_address = null;
	private String m_category = null;
	private String m_checkedBy = null;
	private String m_client = null;
	private String m_language = null;
	private String m_publisher = null;
	private String m_reference = null;
	private String m_status = null;
	private String m_applicationName = null;
	private String m_applicationVersion = null;
	private String m_revisionNumber = null;
	private String m_comment = null;
	private String m_template = null;
	private String m_extractor = null;

	// counts the Text tags and the embedded document placeholders, in output
	// order
	private int m_textEmbeddedsequence = 0;

	// custom namespace prefix and URI
	private String m_customNamespaceURI = null;

	private String m_customNamespacePrefix = null;

	// extractor's specific properties
	private Map<String, CustomProperty> m_extractorCustomProperties = null;

	/**
	 * Holds each custom property name once, in first-seen order until sorted at build time.
	 */
	private List<String> m_customPropertiesNames = null;

	// the page separator
	private String m_pageSeparator = null;

	// the document context
	private transient DocumentContext m_context;
	/**
	 * Counts embedded documents from both placeholders and updateEmbeddedCounter; it sets the
	 * EmbeddedFilesNumber property and the number of trailing placeholders.
	 */
	private Integer m_numberOfEmbedded = 0;

	// The list contains the TextEmbeddedSeaquence counter at which an
	// embedded document placeholder appears
	private List<Integer> m_embeddedDocsSequence = new LinkedList<Integer>();

	// If true, placeholders for embedded documents are added to the content
	private boolean m_returnEmbeddedDocuments;

	// should the output contain the extracted text (nesssery for extracted
	// documents)
	private boolean m_returnText;

	// the maximal number of characters allowed in the output (not including the XML tags)
	private int m_outputSizeLimitChars = 0;

	/**
	 * 5 * 1024 * 1024 = 5,242,880, passed as the size of every buffer created by
	 * addParsedText(String).
	 */
	private final static int MAX_BUFFER_SIZE = 5 * 1024 * 1024; // 5 MB

	// the temp folder used by the text buffers to write temp files
	private String m_tmpFolder = null;

	/*
	 * description content class
	 */
	private class CustomProperty implements Serializable, Comparable<CustomProperty> {
		private static final long serialVersionUID = 1L;

		public String propertyName;
		/**
		 * Values keep the order in which they were added.
		 */
		public LinkedList<String> propertyValue = new LinkedList<String>();

		@Override
		public int compareTo(CustomProperty o) {
			return this.propertyName.compareTo(o.propertyName);
		}
	}

	/*
	 *  Enum describes the OutputFormat return status options.
	 */
	private enum ResultStatus {
		/**
		 * OK also turns context errors into warnings and allows Content; ERROR and ORIGINAL_ERROR
		 * differ only in which message list is written.
		 */
		OK /*  Output A normal message, if conversion succeeded. */, 
		
		ERROR /* Output The latest error message. */, 
 
		ORIGINAL_ERROR /* Output the original error message. */,
	}

	/*
	 * constructor
	 */
	public ResultsBuilder(DocumentContext context, int outputSizeLimit, String tmpFolder) {
		// context must not be null. These two flags are read once here, while the other output
		// options are read from the context at build time; setExtractor may later force
		// m_returnEmbeddedDocuments on.
		m_context = context;
		m_returnEmbeddedDocuments = m_context.getOutputOptions().getReturnEmbeddedDocuments();
		m_returnText = m_context.getOutputOptions().getReturnExtractedText();
		m_outputSizeLimitChars = outputSizeLimit;
		m_tmpFolder = tmpFolder;

	}

	public DocumentContext getContext() {
		return m_context;
	}

	/*
	 * add Message Element (including all sub elements)
	 * 
	 * @param ch a SAX ContentHandler interface.
	 * 
	 * @param atts attribute while parsing meesages details
	 *
	 * @param msg messages to parse
	 *
	 * @param level the level of logging for this message
	 */
	private void addMessage(ContentHandler ch, AttributesImpl atts, Message msg, String level) throws SAXException {
		// Build the "Message" sub elements

		// get paramets array from the message details
		Object[] parameters = msg.getArguments();
		// Level and code must not be null and are written as given; parameters and description are
		// escaped below, and a null parameter would fail at toString.
		String code = msg.getMessageCode();

		// Message tag start element
		ch.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_MESSAGE, "", atts);
		// Level tag start element
		ch.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_MESSAGE_LEVEL, "", atts);
		ch.characters(level.toCharArray(), 0, level.length());
		ch.endElement("", "", ExtractionConstants.XML_TAG_MESSAGE_LEVEL);

		// Code tag start element
		ch.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_MESSAGE_CODE, "", atts);
		ch.characters(code.toCharArray(), 0, code.length());
		ch.endElement("", "", ExtractionConstants.XML_TAG_MESSAGE_CODE);

		// Parameter tags start element
		if (parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				ch.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_MESSAGE_PARAMETER, "", atts);
				// avoid invalid charcters in the output
				String param = XMLTagger.escapeInvalidCharacters(parameters[i].toString());

				// set param
				ch.characters(param.toCharArray(), 0, param.length());
				ch.endElement("", "", ExtractionConstants.XML_TAG_MESSAGE_PARAMETER);
			}
		}
		// write the Description sub element
		// avoid invalid charcters in the output
		String msgDesc = XMLTagger.escapeInvalidCharacters(msg.getFormattedTextWithDisplayKey(Locale.ENGLISH));

		// Description tag start element
		ch.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_MESSAGE_DESCRIPTION, "", atts);
		ch.characters(msgDesc.toCharArray(), 0, msgDesc.length());
		ch.endElement("", "", ExtractionConstants.XML_TAG_MESSAGE_DESCRIPTION);

		// Message tag end element
		ch.endElement("", "", ExtractionConstants.XML_TAG_MESSAGE);
	}

	/*
	 * Starts building the XML output. Called when the output extracted content
	 * does not have errors
	 *
	 * @param extractionResults the outputstream holding the extracted document
	 * and the exctraciton status (if it is ok or not)
	 */

	public void buildXML(ExtractionResults extractionResults) throws IOException, SAXException {
		doBuildXML(extractionResults, ResultStatus.OK);
	}

	/*
	 * Creates the internal XML which control the whole XML flow
	 *
	 * @param extractionResults the outputstream holding the extracted document
	 * and the exctraciton status (if it is ok or not)
	 * 
	 * @param status on of {OK, ORGINAL_ERROR, ERROR}
	 */
	private void doBuildXML(ExtractionResults extractionResults, ResultStatus status)
			throws IOException, SAXException {
		
		// Get the OutputStream object to which 
		// we send the data
		OutputStream out = extractionResults.getExtractedContent();

		// Create an OutputFormat object for configuring
		// the serializer
		OutputFormat of = new OutputFormat("XML", "utf-8", true);
		// The output starts directly at the Document tag.
		of.setOmitXMLDeclaration(true);
		of.setIndent(1);
		of.setIndenting(true);

		// Create an XMLSerializer to serialize the document
		XMLSerializer serializer = new XMLSerializer(out, of);
		serializer.setNamespaces(true);

		// Obtain a ContentHandler interface
		ContentHandler hd = serializer.asContentHandler();

		// Feed the serializer with the SAX events generated here
		hd.startDocument();

		// Build the "Document" tag
		AttributesImpl atts = new AttributesImpl();
		// This atts stays empty and is passed to nearly every element; an attribute added to it
		// would appear on all of them.
		hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_DOCUMENT, "", atts);

		// Build the "Messages" tag
		addMessagesTag(hd, atts, status);

		// Build the "Properties" tag
		addPropertiesTag(hd, atts);

		// Build the "Content" tag (if there are text output or embedded
		// processed files)
		if (extractionResults.getStatus() == ExtractionConstants.Status.OK) {
			// buildErrorXML and buildOriginalErrorXML set ERROR before building, so error output
			// holds only Messages and Properties; buildXML relies on the caller's status.
			addContent(hd, atts);
		}

		// Document end element
		hd.endElement("", "", ExtractionConstants.XML_TAG_DOCUMENT);
		hd.endDocument();
		// The stream is closed after the Document tag, so one ExtractionResults can take only one
		// build.
		out.close();
	}

	/*
	 * Built the "Property" tag and it's sub elements
	 */
	private void addPropertiesTag(ContentHandler hd, AttributesImpl atts) throws SAXException {

		// determine if Properties tag has valut (even if built not by file
		// extractor)
		String detectedPath = m_context.getDocument().getCustomMetadataValue(ExtractionConstants.MD_DETECTED_FILE_PATH);
		// A detected path alone is enough to write Properties even if no setter ran; an empty path
		// still opens the tag, but its Path element is skipped below.
		if (detectedPath != null)
			m_hasProperties = true;

		// if requested to return file details
		String fileName = null;
		String location = null;
		String fileSize = null;
		if (m_context.getOutputOptions().getReturnFileDetails() == true) {
			// get file details from the document's custom metadata
			fileName = m_context.getDocument().getCustomMetadataValue(ExtractionConstants.MD_FILE_NAME);
			location = m_context.getDocument().getCustomMetadataValue(ExtractionConstants.MD_FILE_LOCATION);
			fileSize = m_context.getDocument().getCustomMetadataValue(ExtractionConstants.MD_FILE_SIZE);

			// determine if has any content
			if ((fileName != null) || (location != null) || (fileSize != null))
				m_hasProperties = true;
		}
		// output them only if return properties = true
		if (m_hasProperties == true && m_context.getOutputOptions().getReturnProperties() == true) {

			// Properties tag start element
			hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_PROPERTIES, "", atts);

			// Properties are written in alphabetical order of tag name, with extractor-specific
			// ones after them sorted by name.
			addSingleValueProperty(m_abstract, ExtractionConstants.XML_TAG_ABSTRACT, hd, atts);
			addSingleValueProperty(m_account, ExtractionConstants.XML_TAG_ACCOUNT, hd, atts);
			addSingleValueProperty(m_address, ExtractionConstants.XML_TAG_ADDRESS, hd, atts);
			addSingleValueProperty(m_applicationName, ExtractionConstants.XML_TAG_APPLICATION_NAME, hd, atts);
			addSingleValueProperty(m_applicationVersion, ExtractionConstants.XML_TAG_APPLICATION_VERSION, hd, atts);
			addSingleValueProperty(m_author, ExtractionConstants.XML_TAG_AUTHOR, hd, atts);
			addMultiValueProperty(m_bcc, ExtractionConstants.XML_TAG_BCC, hd, atts);
			addSingleValueProperty(m_category, ExtractionConstants.XML_TAG_CATEGORY, hd, atts);
			addMultiValueProperty(m_cc, ExtractionConstants.XML_TAG_CC, hd, atts);
			addSingleValueIntProperty(m_characterCount, ExtractionConstants.XML_TAG_CHARACTER_COUNT, hd, atts);
			addSingleValueProperty(m_checkedBy, ExtractionConstants.XML_TAG_CHECKED_BY, hd, atts);
			addSingleValueProperty(m_class, ExtractionConstants.XML_TAG_CLASS, hd, atts);
			addSingleValueProperty(m_client, ExtractionConstants.XML_TAG_CLIENT, hd, atts);
			addSingleValueProperty(m_comment, ExtractionConstants.XML_TAG_COMMENT, hd, atts);
			addSingleValueProperty(m_company, ExtractionConstants.XML_TAG_COMPANY, hd, atts);
			addSingleValueProperty(m_contentType, ExtractionConstants.XML_TAG_CONTENT_TYPE, hd, atts);
			addDateProperty(m_creationDateStr, m_creationDate, ExtractionConstants.XML_TAG_CREATION_DATE, hd, atts);
			addSingleValueProperty(m_creator, ExtractionConstants.XML_TAG_CREATOR, hd, atts);
			addSingleValueProperty(m_docType, ExtractionConstants.XML_TAG_DOC_TYPE, hd, atts);
			addSingleValueProperty(m_emailType, ExtractionConstants.XML_TAG_EMAIL_TYPE, hd, atts);
			// EmbeddedFilesNumber appears only for a count above zero.
			if (m_numberOfEmbedded > 0)
				addSingleValueIntProperty(m_numberOfEmbedded,
						ExtractionConstants.XML_TAG_EMBEDDED_FILES_NUMBER, hd, atts);
			addSingleValueProperty(m_encrypted, ExtractionConstants.XML_TAG_ENCRYPTED, hd, atts);
			// The three locals are null when file details are off, so this check only mirrors the
			// one above.
			if (m_context.getOutputOptions().getReturnFileDetails() == true) {
				addSingleValueProperty(location, ExtractionConstants.XML_TAG_FILE_LOCATION, hd, atts);
				addSingleValueProperty(fileName, ExtractionConstants.XML_TAG_FILE_NAME, hd, atts);
				addSingleValueProperty(fileSize, ExtractionConstants.XML_TAG_FILE_SIZE, hd, atts);
			}
			addSingleValueProperty(m_from, ExtractionConstants.XML_TAG_FROM, hd, atts);
			addSingleValueProperty(m_keywords, ExtractionConstants.XML_TAG_KEYWORDS, hd, atts);
			addSingleValueProperty(m_language, ExtractionConstants.XML_TAG_LANGUAGE, hd, atts);
			addSingleValueProperty(m_lastAuthor, ExtractionConstants.XML_TAG_LAST_AUTHOR, hd, atts);
			addSingleValueIntProperty(m_lineCount, ExtractionConstants.XML_TAG_LINE_COUNT, hd, atts);
			addSingleValueProperty(m_manager, ExtractionConstants.XML_TAG_MANAGER, hd, atts);
			addDateProperty(m_modificationDateStr, m_modificationDate,
					ExtractionConstants.XML_TAG_MODIFICATION_DATE, hd, atts);
			addSingleValueIntProperty(m_pageCount, ExtractionConstants.XML_TAG_PAGE_COUNT, hd, atts);
			addSingleValueIntProperty(m_paragraphCount, ExtractionConstants.XML_TAG_PARAGRAPH_COUNT, hd, atts);
			if ((detectedPath != null) && (detectedPath.length() > 0))
				addSingleValueProperty(detectedPath, ExtractionConstants.XML_TAG_PATH, hd, atts);
			addSingleValueProperty(m_producer, ExtractionConstants.XML_TAG_PRODUCER, hd, atts);
			addSingleValueProperty(m_publisher, ExtractionConstants.XML_TAG_PUBLISHER, hd, atts);
			addDateProperty(m_receivedDateStr, m_receivedDate,
					ExtractionConstants.XML_TAG_RECEIVED_DATE, hd, atts);
			addSingleValueProperty(m_reference, ExtractionConstants.XML_TAG_REFERENCE, hd, atts);
			addSingleValueProperty(m_revisionNumber, ExtractionConstants.XML_TAG_REVISION_NUMBER, hd, atts);
			addDateProperty(m_sentDateStr, m_sentDate, ExtractionConstants.XML_TAG_SENT_DATE, hd, atts);
			addSingleValueIntProperty(m_slideCount, ExtractionConstants.XML_TAG_SLIDE_COUNT, hd, atts);
			addSingleValueProperty(m_status, ExtractionConstants.XML_TAG_STATUS, hd, atts);
			addSingleValueProperty(m_subject, ExtractionConstants.XML_TAG_SUBJECT, hd, atts);
			addSingleValueProperty(m_template, ExtractionConstants.XML_TAG_TEMPLATE, hd, atts);
			addSingleValueProperty(m_title, ExtractionConstants.XML_TAG_TITLE, hd, atts);
			addMultiValueProperty(m_to, ExtractionConstants.XML_TAG_TO, hd, atts);
			addSingleValueIntProperty(m_wordCount, ExtractionConstants.XML_TAG_WORD_COUNT, hd, atts);

			// insert the extractor's specific properties
			if (extractorSpecificPropsExist()) {
				// sort the property names
				Collections.sort(m_customPropertiesNames);

				// The sort above reorders m_customPropertiesNames in place, so first-seen order is
				// lost after the first build.
				Iterator<String> propIter = m_customPropertiesNames.iterator();
				while (propIter.hasNext()) {
					CustomProperty sp = m_extractorCustomProperties.get(propIter.next());
					// A fresh attribute set carries the name so the shared atts stays empty; each
					// value becomes its own Property element with that name.
					AttributesImpl propNameAtt = new AttributesImpl();
					propNameAtt.addAttribute("", "name", "name", "", sp.propertyName);
					addMultiValueProperty(sp.propertyValue, ExtractionConstants.XML_TAG_PROPERTY, hd, propNameAtt);
				}
			}

			// Properties tag end element
			hd.endElement("", "", ExtractionConstants.XML_TAG_PROPERTIES);
		}
	}

	/*
	 * check if the user requested the message level to be added
	 */
	private boolean addMessageByLevel(String msgLevel, OutputOptions.TraceInfoLevel traceLevel) {

		// ERROR keeps only ERROR; WARNING keeps ERROR and WARNING; INFO keeps every level but
		// DEBUG, including unlisted ones; DEBUG keeps all. Levels are matched as exact upper-case
		// strings.
		switch (traceLevel) {
		case ERROR:
			if (msgLevel.equals("ERROR"))
				return true;
			break;
		case WARNING:
			if (msgLevel.equals("ERROR"))
				return true;
			if (msgLevel.equals("WARNING"))
				return true;
			break;
		case INFO:
			if (msgLevel.equals("DEBUG"))
				return false;
			else
				return true;
		case DEBUG:
			return true;
		}
		// Reached only by ERROR and WARNING for levels they do not keep.
		return false;
	}

	/*
	 * Built the "Messages" tag and it's sub elements
	 *
	 * @param status: Produce the original message (if any) or the regular error
	 * or regular message.
	 * 
	 * @param hd a SAX ContentHandler interface.
	 * 
	 * @parad atts attribute while parsing meesages details
	 */
	private void addMessagesTag(ContentHandler hd, AttributesImpl atts, ResultStatus status) throws SAXException {
		// On OK the context's recorded errors are changed to warnings before the list is read, so
		// this output shows the change and it stays in the context afterwards.
		OutputOptions.TraceInfoLevel traceLevel = m_context.getOutputOptions().getTraceInfoLevel();

		// if ok - change any error tag into warning tag
		if (status == ResultStatus.OK)
			m_context.changeErrorsToWarnings();

		// Messages tag start element
		hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_MESSAGES, "", atts);

		// get messages list
		List<DocumentContext.DocumentMessage> messages = null;
		// ORIGINAL_ERROR reads the list saved at the first error, without the extractor's info
		// messages.
		if (status == ResultStatus.ORIGINAL_ERROR)
			messages = m_context.getOriginalErrorMessages();
		else {
			messages = m_context.getMessagesList();
			// on INFO or DEBUG level, add the extractor's info messages
			if ((traceLevel == OutputOptions.TraceInfoLevel.INFO)
					|| (traceLevel == OutputOptions.TraceInfoLevel.DEBUG))
				m_context.addInfoMessagesToList(m_extractor, messages);
		}

		// write messages list (if any)
		if ((messages != null) && (messages.size() > 0)) {
			for (int i = 0; i < messages.size(); i++) {
				// if the level is higher than the trace level - don't write it
				if (addMessageByLevel(messages.get(i).getLevel(), traceLevel) == false)
					continue;
				addMessage(hd, atts, messages.get(i).getMessage(), messages.get(i).getLevel());
			}
		}

		// if returned content - and there are no parsed texts -> add "no
		// conteny" message
		if ((status == ResultStatus.OK) && (traceLevel != OutputOptions.TraceInfoLevel.ERROR)
				&& (m_context.getOutputOptions().getReturnContent() == true) && (m_parsedTexts.size() == 0)
				&& (m_numberOfEmbedded == 0)) {
			// Written only for OK with content requested, no kept texts and no embedded documents,
			// and never at ERROR trace level. Since nothing is kept when ReturnExtractedText is
			// off, that setting with ReturnContent on always yields this warning.
			addMessage(hd, atts, new Message("T0072W.EMPTY_CONTENT"), "WARNING");
		}
		// Messages end element
		hd.endElement("", "", ExtractionConstants.XML_TAG_MESSAGES);
	}

	/*
	 * Writes the content of the char stream, from its beginning, to the
	 * ContentHandler
	 *
	 * @param in The char stream holding the parsed content
	 *
	 * @param out a SAX ContentHandler interface.
	 * 
	 * @param cbuff character array to be used for reading the parsed text
	 */
	private void BufferToContentHandler(BufferedCharIOStream in, ContentHandler out, char[] cbuff)
			throws IOException, SAXException {
		
		// The stream is rewound first, so it is written from its start even if an earlier build
		// already read it.
		int nRead;
		// set to beggining of stream
		in.reset_reader();
		// Stops on a count of 0 or less, the end of the stream.
		while ((nRead = in.read(cbuff, 0, cbuff.length)) > 0) {
			out.characters(cbuff, 0, nRead);
		}
	}

	/*
	 * Builds the "Content" tag and it's sub elements
	 * 
	 * @param hd a SAX ContentHandler interface.
	 * 
	 * @param atts attribute while parsing meesages details
	 */
	private void addContent(ContentHandler hd, AttributesImpl atts) throws IOException, SAXException {
		AttributesImpl parsedTextAttr = new AttributesImpl();
		// One 4096-char buffer is reused for every text.
		char[] cbuff = new char[4096];

		// only if requested to add content
		if (m_context.getOutputOptions().getReturnContent() == true) {

			// The truncation attribute goes only on Text tags whose own stream was cut; other
			// texts get the empty atts even when the output as a whole is truncated.
			if (m_context.isTruncated())
				parsedTextAttr.addAttribute("", ExtractionConstants.XML_ATTR_TRUNCATION_KEY, "", "",
						ExtractionConstants.XML_ATTR_TRUNCATION_VALUE);
			// if there are parsed documents or text to add - then add them
			if ((m_parsedTexts.size() > 0) || (m_embeddedDocsSequence.size() > 0)) {
				// Content tag start element
				hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_CONTENT, "", atts);

				// if the embedded documents were moved to the end - write all
				// the texts first, then the embedded placeholders
				if (m_embeddedMovedToEnd == true) {

					// build all the text contents
					for (int i = 0; i < m_textEmbeddedsequence; i++) {
						// Numbers taken by placeholders before removeEmbeddedPlaceHolders have no
						// text, hence the null check.
						BufferedCharIOStream text = m_parsedTexts.get(i);
						if (text != null) {
							// Text tag start element
							hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_TEXT, "",
									text.isTextTruncated() ? parsedTextAttr : atts);
							BufferToContentHandler(text, hd, cbuff);
							// End element
							hd.endElement("", "", ExtractionConstants.XML_TAG_TEXT);
						}
					}
					// set all emmbedded tags
					for (int i = 0; i < m_numberOfEmbedded; i++) {
						// EmbeddedDocument tag start element
						hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_EMBEDDED_DOCUMENT, "",
								atts);
						// EmbeddedDocument end element
						hd.endElement("", "", ExtractionConstants.XML_TAG_EMBEDDED_DOCUMENT);
					}
				} else
				// NOT EmbeddedMovedToEnd
				// there are no embedded docs
				if (m_embeddedDocsSequence.size() == 0)
					// add only the text tags
					for (int i = 0; i < m_parsedTexts.size(); i++) {
						// With no placeholders ever added, the keys run 0 to size-1 without gaps,
						// so the map size bounds this loop.
						BufferedCharIOStream text = m_parsedTexts.get(i);
						if (text != null) {
							// Text tag start element
							hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_TEXT, "",
									text.isTextTruncated() ? parsedTextAttr : atts);
							BufferToContentHandler(text, hd, cbuff);
							// End element
							hd.endElement("", "", ExtractionConstants.XML_TAG_TEXT);
						}
					}
				else {

					// When no text was kept, only placeholders are written, one per counted
					// embedded document.
					if (m_parsedTexts.size() != 0) {

						// inject the parsed documents to the text
						Iterator<Integer> embeddedIter = m_embeddedDocsSequence.iterator();
						// Starting at -1 makes the first pass begin at text 0.
						int prevEmbedded = -1; // there are no negative seq's
						int currentEmbedded;
						int textNumber = 0;

						while (embeddedIter.hasNext()) {
							// Numbers are added in increasing order because the counter only
							// grows, so each pass writes just the texts between the previous
							// placeholder and this one.
							currentEmbedded = embeddedIter.next();
							// Add any text contetn before the coming embedded
							// document (if any)
							for (textNumber = prevEmbedded + 1; textNumber < currentEmbedded; textNumber++) {
								BufferedCharIOStream text = m_parsedTexts.get(textNumber);
								if (text != null) {
									// Text tag start element
									hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_TEXT, "", text
											.isTextTruncated() ? parsedTextAttr : atts);
									BufferToContentHandler(text, hd, cbuff);
									// End element
									hd.endElement("", "", ExtractionConstants.XML_TAG_TEXT);
								}
							}
							// Add an Embedded Document PlaceHolder start
							// element (only if need to return parsed documents)
							if (m_returnEmbeddedDocuments) {
								// When placeholders are not requested the position is skipped, but
								// the surrounding texts still come out in order.
								hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_EMBEDDED_DOCUMENT, "",
										atts);
								// emmbedded tag end element
								hd.endElement("", "", ExtractionConstants.XML_TAG_EMBEDDED_DOCUMENT);
							}
							prevEmbedded = currentEmbedded;
						}
						// add any remaining text after the last parsed
						// document(s)
						while (textNumber < m_textEmbeddedsequence - 1) {
							// After the placeholder loop textNumber equals the last placeholder's
							// number, so this writes every number from there up to
							// m_textEmbeddedsequence - 1. Example: placeholders at 1 and 3 with
							// the counter at 6 write text 0, a placeholder, text 2, a placeholder,
							// then texts 4 and 5. Every number after the last placeholder belongs
							// to a text, since only doAdd and addEmbeddedPlaceHolder advance the
							// counter.
							textNumber++;
							BufferedCharIOStream text = m_parsedTexts.get(textNumber);
							hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_TEXT, "", text
									.isTextTruncated() ? parsedTextAttr : atts);
							BufferToContentHandler(text, hd, cbuff);
							// End element
							hd.endElement("", "", ExtractionConstants.XML_TAG_TEXT);
						}
					} else
					// add only embedded
					if (m_returnEmbeddedDocuments)
						for (int i = 0; i < m_numberOfEmbedded; i++) {
							// Add an Embedded Document PlaceHolder start element
							hd.startElement("", NS_PREFIX + ExtractionConstants.XML_TAG_EMBEDDED_DOCUMENT,
									"", atts);
							// emmbedded tag end element
							hd.endElement("", "", ExtractionConstants.XML_TAG_EMBEDDED_DOCUMENT);
						}
				}
				// Content end element
				hd.endElement("", "", ExtractionConstants.XML_TAG_CONTENT);
			}
		}
	}

	/*
	 * Starts building the XML output. Called when the output extracted content
	 * has an error
	 *
	 * @param errMsg the error message to add into the output XML
	 * 
	 * @param extractionResults the OutputStream to write the XML output to
	 */
	public void buildErrorXML(Message errMsg, ExtractionResults extractionResults) throws ExtractionException {

		// Setting ERROR first keeps Content out of the output.
		extractionResults.setStatus(ExtractionConstants.Status.ERROR);

		// add message to context
		m_context.addErrorMessage(errMsg);

		// if this is the first error - then keep it as the original error
		if (m_context.getOriginalErrorBuilder() == null) {
			// Only the first builder to report an error becomes the original-error builder. The
			// messages are saved after errMsg was added above, so the saved list includes it.
			m_context.setOriginalErrorBuilder(this);
			m_context.saveMessagesAsOriginalErrorMessages();
		}

		// build the regular messages in all cases
		try {
			// ERROR status leaves the context's errors as errors.
			doBuildXML(extractionResults, ResultStatus.ERROR);
		} catch (IOException iox) {
			// I/O and SAX failures are both wrapped as T0027E.INTERNAL_ERROR carrying the cause's
			// text.
			throw new ExtractionException(new Message("T0027E.INTERNAL_ERROR", iox.toString()), iox);
		} catch (SAXException sx) {
			throw new ExtractionException(new Message("T0027E.INTERNAL_ERROR", sx.toString()), sx);
		}
	}

	public String getDocType() {
		return m_docType;
	}

	public void setDocType(String docType) {
		m_docType = XMLTagger.escapeInvalidCharacters(docType);
		m_hasProperties = true;
	}

	public String getContentType() {
		return m_contentType;
	}

	public void setContentType(String contentType) {
		m_contentType = XMLTagger.escapeInvalidCharacters(contentType);
		m_hasProperties = true;
	}

	public String getEmailType() {
		return m_emailType;
	}

	public void setEmailType(String emailType) {
		m_emailType = XMLTagger.escapeInvalidCharacters(emailType);
		m_hasProperties = true;
	}

	public void setClass(String cls) {
		m_class = XMLTagger.escapeInvalidCharacters(cls);
		m_hasProperties = true;
	}

	public String getExtractor() {
		return m_extractor;
	}

	public void setExtractor(String extractor) {
		// The raw name, not the escaped one, is compared below. For those two extractors
		// placeholders are forced on, overriding the ReturnEmbeddedDocuments option. The stored
		// name also selects the info messages added at INFO and DEBUG.
		m_extractor = XMLTagger.escapeInvalidCharacters(extractor);

		// embedded have to be get also if no return embedded flag set
		if (extractor.equals(ExtractionConstants.TRUE_ZIP_NAME) || extractor.equals(ExtractionConstants.JUNRAR_NAME))
			m_returnEmbeddedDocuments = true;
	}

	/**
	 * Empty text is discarded without taking a sequence number. With ReturnExtractedText off
	 * nothing is kept at all.
	 */
	public void addParsedText(String parsedText) throws IOException {
		// if no return text - then just ignore
		if (m_returnText == false)
			return;

		// convert to BufferedCharIOStream
		BufferedCharIOStream cleaned = new BufferedCharIOStream(MAX_BUFFER_SIZE, m_tmpFolder, true);
		// Each text gets its own buffer sized MAX_BUFFER_SIZE, writing temp files under
		// m_tmpFolder.
		cleaned.write(parsedText);
		cleaned.close_writer();

		// add it to the list
		if (cleaned.getCharsWritten() > 0)
			doAdd(cleaned);
	}

	/**
	 * The stream is stored as given and read later from its start; empty streams are dropped.
	 */
	public void addParsedText(BufferedCharIOStream parsedText) throws IOException {
		// if no return text - then just ignore
		if (m_returnText == false)
			return;

		// add it to the list
		if (parsedText.getCharsWritten() > 0)
			doAdd(parsedText);
	}

	/*
	 * do the actual add
	 * 
	 * @param text the BufferedCharIOStream to add
	 */
	private void doAdd(BufferedCharIOStream text) throws IOException {
		// if already truncated - then ignore
		if (m_context.isTruncated())
			return;

		// if text is over limit - truncate it and mark the output as truncated
		if ((m_outputSizeLimitChars > 0)
				&& ((m_context.getNumberOfCharsWritten() + text.getCharsWritten()) > m_outputSizeLimitChars)) {
			// copy the required part of the parsed text, if any exists
			int lengthOfPartOfParsedText = m_outputSizeLimitChars - m_context.getNumberOfCharsWritten();
			// Example: limit 100, 80 chars already recorded in the context, new text of 50: only
			// 20 chars are kept and the text is marked truncated. If 0 or fewer remain, the text
			// is dropped but the output is still marked truncated. A limit of 0 or less turns the
			// check off. The running count lives in the context, so the limit covers every text
			// recorded there.
			if (lengthOfPartOfParsedText > 0) {
				// This cuts the stream that was passed in, which is the same object stored in the
				// map below.
				text.truncateData(lengthOfPartOfParsedText);
				// set this text as truncated
				text.setTextTruncated(true);
				// add it to the list

				m_parsedTexts.put(m_textEmbeddedsequence, text);

				// count the number of chars written
				m_context.addNumberOfCharsWritten((int) text.getCharsWritten());
				m_textEmbeddedsequence++;
			}
			// Once set, doAdd returns at its first check, so every later text is dropped.
			m_context.setTruncated(true);
		} else {
			// add it to the list

			m_parsedTexts.put(m_textEmbeddedsequence, text);

			// count the number of chars written
			m_context.addNumberOfCharsWritten((int) text.getCharsWritten());
			// The text takes the next shared sequence number; placeholders draw from the same
			// counter, so the keys of m_parsedTexts have gaps wherever a placeholder sits.
			m_textEmbeddedsequence++;
		}
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String title) {
		m_title = XMLTagger.escapeInvalidCharacters(title);
		m_hasProperties = true;
	}

	public String getAuthor() {
		return m_author;
	}

	public void setAuthor(String author) {
		m_author = XMLTagger.escapeInvalidCharacters(author);
		m_hasProperties = true;
	}

	public String getSubject() {
		return m_subject;
	}

	public void setSubject(String subject) {
		m_subject = XMLTagger.escapeInvalidCharacters(subject);
		m_hasProperties = true;
	}

	public String getKeywords() {
		return m_keywords;
	}

	public void setKeywords(String keywords) {
		m_keywords = XMLTagger.escapeInvalidCharacters(keywords);
		m_hasProperties = true;
	}

	public String getCreator() {
		return m_creator;
	}

	public void setCreator(String creator) {
		m_creator = XMLTagger.escapeInvalidCharacters(creator);
		m_hasProperties = true;
	}

	public String getProducer() {
		return m_producer;
	}

	public void setProducer(String producer) {
		m_producer = XMLTagger.escapeInvalidCharacters(producer);
		m_hasProperties = true;
	}

	public String getManager() {
		return m_manager;
	}

	public void setManager(String manager) {
		m_manager = XMLTagger.escapeInvalidCharacters(manager);
		m_hasProperties = true;
	}

	public List<String> getTo() {
		return m_to;
	}

	public void setTo(String to) {
		// Each call appends one recipient rather than replacing; getTo returns this same list.
		m_to.add(XMLTagger.escapeInvalidCharacters(to));
		m_hasProperties = true;
	}

	public String getFrom() {
		return m_from;
	}

	public void setFrom(String from) {
		m_from = XMLTagger.escapeInvalidCharacters(from);
		m_hasProperties = true;
	}

	public List<String> getCC() {
		return m_cc;
	}

	public void setCC(String cc) {
		// Appends, like setTo.
		m_cc.add(XMLTagger.escapeInvalidCharacters(cc));
		m_hasProperties = true;
	}

	public List<String> getBCC() {
		return m_bcc;
	}

	/**
	 * Appends, like setTo.
	 */
	public void setBCC(String bcc) {
		m_bcc.add(XMLTagger.escapeInvalidCharacters(bcc));
		m_hasProperties = true;
	}

	public String getCompany() {
		return m_company;
	}

	public void setCompany(String company) {
		m_company = XMLTagger.escapeInvalidCharacters(company);
		m_hasProperties = true;
	}

	public Calendar getCreationDate() {
		return m_creationDate;
	}

	public void setCreationDate(Calendar creationDate) {
		m_creationDate = creationDate;
		m_hasProperties = true;
	}

	public void setCreationDateString(String creationDateStr) {
		// This string takes precedence over the Calendar when the property is written; the same
		// holds for the other date strings.
		m_creationDateStr = creationDateStr;
		m_hasProperties = true;
	}

	public Calendar getSentDate() {
		return m_sentDate;
	}

	public void setSentDate(Calendar sentDate) {
		m_sentDate = sentDate;
		m_hasProperties = true;
	}

	public void setSentDateString(String sentDateStr) {
		m_sentDateStr = sentDateStr;
		m_hasProperties = true;
	}

	public Calendar getReceivedDate() {
		return m_receivedDate;
	}

	public void setReceivedDate(Calendar receivedDate) {
		m_receivedDate = receivedDate;
		m_hasProperties = true;
	}

	public void setReceivedDateString(String receivedDateStr) {
		m_receivedDateStr = receivedDateStr;
		m_hasProperties = true;
	}

	public void setModificationDateString(String modificationDateStr) {
		m_modificationDateStr = modificationDateStr;
		m_hasProperties = true;
	}

	public Integer getPageCount() {
		return m_pageCount;
	}

	public void setPageCount(Integer pageCount) {
		m_pageCount = pageCount;
		m_hasProperties = true;
	}

	public Integer getWordCount() {
		return m_wordCount;
	}

	public Integer getSlideCount() {
		return m_slideCount;
	}

	public void setSlideCount(Integer slideCount) {
		m_slideCount = slideCount;
		m_hasProperties = true;
	}

	public void setWordCount(Integer wordCount) {
		m_wordCount = wordCount;
		m_hasProperties = true;
	}

	public Integer getCharacterCount() {
		return m_characterCount;
	}

	public void setCharacterCount(Integer characterCount) {
		m_characterCount = characterCount;
		m_hasProperties = true;
	}

	public Integer getLineCount() {
		return m_lineCount;
	}

	public void setLineCount(Integer lineCount) {
		m_lineCount = lineCount;
		m_hasProperties = true;
	}

	public Integer getParagraphCount() {
		return m_paragraphCount;

	}

	public String getLastAuthor() {
		return m_lastAuthor;
	}

	public void setLastAuthor(String lastAuthor) {
		m_lastAuthor = XMLTagger.escapeInvalidCharacters(lastAuthor);
		m_hasProperties = true;
	}

	public String getAbstract() {
		return m_abstract;
	}

	public void setAbstract(String abstr) {
		m_abstract = XMLTagger.escapeInvalidCharacters(abstr);
		m_hasProperties = true;
	}

	public String getAccount() {
		return m_account;
	}

	public void setAccount(String account) {
		m_account = XMLTagger.escapeInvalidCharacters(account);
		m_hasProperties = true;
	}

	public String getAddress() {
		return m_address;
	}

	public void setAddress(String address) {
		m_address = XMLTagger.escapeInvalidCharacters(address);
		m_hasProperties = true;
	}

	public String getCategory() {
		return m_category;
	}

	public void setCategory(String category) {
		m_category = XMLTagger.escapeInvalidCharacters(category);
		m_hasProperties = true;
	}

	public String getCheckedBy() {
		return m_checkedBy;
	}

	public void setCheckedBy(String checkedBy) {
		m_checkedBy = XMLTagger.escapeInvalidCharacters(checkedBy);
		m_hasProperties = true;
	}

	public String getClient() {
		return m_client;
	}

	public void setClient(String client) {
		m_client = XMLTagger.escapeInvalidCharacters(client);
		m_hasProperties = true;
	}

	public String getLanguage() {
		return m_language;
	}

	public void setLanguage(String language) {
		m_language = XMLTagger.escapeInvalidCharacters(language);
		m_hasProperties = true;
	}

	public String getPublisher() {
		return m_publisher;
	}

	public void setPublisher(String publisher) {
		m_publisher = XMLTagger.escapeInvalidCharacters(publisher);
		m_hasProperties = true;
	}

	public String getReference() {
		return m_reference;
	}

	public void setReference(String reference) {
		m_reference = XMLTagger.escapeInvalidCharacters(reference);
		m_hasProperties = true;
	}

	public String getStatus() {
		return m_status;
	}

	public void setStatus(String status) {
		m_status = XMLTagger.escapeInvalidCharacters(status);
		m_hasProperties = true;
	}

	public String getApplicationName() {
		return m_applicationName;
	}

	public void setApplicationName(String applicationName) {
		m_applicationName = XMLTagger.escapeInvalidCharacters(applicationName);
		m_hasProperties = true;
	}

	public String getApplicationVersion() {
		return m_applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		m_applicationVersion = XMLTagger.escapeInvalidCharacters(applicationVersion);
		m_hasProperties = true;
	}

	public String getEncrypted() {
		return m_encrypted;
	}

	public void setEncrypted(String encrypted) {
		m_encrypted = XMLTagger.escapeInvalidCharacters(encrypted);
		m_hasProperties = true;
	}

	public String getRevisionNumber() {
		return m_revisionNumber;
	}

	public void setRevisionNumber(String revisionNumber) {
		m_revisionNumber = XMLTagger.escapeInvalidCharacters(revisionNumber);
		m_hasProperties = true;
	}

	public String getComment() {
		return m_comment;
	}

	public void setComment(String comment) {
		m_comment = XMLTagger.escapeInvalidCharacters(comment);
		m_hasProperties = true;
	}

	public String getTemplate() {
		return m_template;
	}

	public void setTemplate(String template) {
		m_template = XMLTagger.escapeInvalidCharacters(template);
		m_hasProperties = true;
	}

	public void setParagraphCount(Integer paragraphCount) {
		m_paragraphCount = paragraphCount;
		m_hasProperties = true;
	}

	public Calendar getModificationDate() {
		return m_modificationDate;
	}

	public void setModificationDate(Calendar modificationDate) {
		m_modificationDate = modificationDate;
		m_hasProperties = true;
	}

	public String getCustomNamespace(String prefix, String uri) {
		return m_customNamespacePrefix + ":" + m_customNamespaceURI;
	}

	public void setCustomNamespace(String prefix, String uri) {
		m_customNamespaceURI = uri;
		m_customNamespacePrefix = prefix;
	}

	/*
	 * process Extractor specific property add the givern property to the
	 * specific properties list
	 * 
	 * @param propName The property name
	 * 
	 * @param propValue the property value
	 */
	public void addExtractorSpecificProperty(String propName, String propValue) {
		// if new specific properties -> create the descriptions map
		if (m_extractorCustomProperties == null) {
			// The map and the name list are created together; extractorSpecificPropsExist checks
			// only the map.
			m_extractorCustomProperties = new HashMap<String, CustomProperty>();
			m_customPropertiesNames = new LinkedList<String>();
		}

		// create the specific propery object
		CustomProperty prop = m_extractorCustomProperties.get(propName);
		// A repeated name keeps its single entry and collects values in order, so the name list
		// holds each name once and sorting never duplicates output.
		if (prop == null) {
			// if no such property in the descriptions map add it (using the
			// property name as a key)
			CustomProperty sp = new CustomProperty();
			sp.propertyName = propName;
			sp.propertyValue.add(propValue);
			m_extractorCustomProperties.put(propName, sp);
			m_customPropertiesNames.add(propName);
		} else {
			// there already is a specific propperty with the same name - just
			// add the value as
			// another one with the same name
			prop.propertyValue.add(propValue);
		}
	}

	/*
	 * check if there are any custom properties
	 */
	private boolean extractorSpecificPropsExist() {
		// True from the first added property on; nothing removes entries.
		if (m_extractorCustomProperties != null)
			return true;
		else
			return false;
	}

	/*
	 * add a given property with the given property name and tag name
	 * (escape illegal XML characters before passing it to this method)
	 */
	private void addSingleValueProperty(String propertyValue, String tagName, ContentHandler hd,
			AttributesImpl atts) throws SAXException {
		// Null and empty values both write no element, so an unset property leaves nothing in the
		// output.
		if ((propertyValue != null) && (propertyValue.length() > 0)) {
			hd.startElement("", NS_PREFIX + tagName, "", atts);
			hd.characters(propertyValue.toCharArray(), 0, propertyValue.length());
			hd.endElement("", "", tagName);
		}
	}

	/*
	 * add a given integer property with the given property name and tag name
	 * (escape illegal XML characters before passing it to this method)
	 */
	private void addSingleValueIntProperty(Integer propertyValue, String tagName, ContentHandler hd,
			AttributesImpl atts) throws SAXException {
		// Zero is written; only null is skipped.
		if (propertyValue != null) {
			addSingleValueProperty(propertyValue.toString(), tagName, hd, atts);
		}
	}

	/*
	 * add a given property that may hold multiple values, with given property
	 * name and tag name (escape illegal XML characters before passing it to
	 * this method)
	 */
	private void addMultiValueProperty(List<String> propertyValues, String tagName, ContentHandler hd,
			AttributesImpl atts) throws SAXException {
		// if propery list is empty - do nothing
		if ((propertyValues == null) || (propertyValues.size() <= 0))
			return;

		// add every property in the list as a string
		ListIterator<String> iterator = propertyValues.listIterator();
		// Every entry is written, empty strings included, unlike the single-value case; a null
		// entry would fail at toCharArray.
		while (iterator.hasNext()) {
			// get the value in the current element
			String propVal = iterator.next();

			hd.startElement("", NS_PREFIX + tagName, "", atts);
			hd.characters(propVal.toCharArray(), 0, propVal.length());
			hd.endElement("", "", tagName);
		}
	}

	public void setPageSeparator(String pageSeparator) {

		m_pageSeparator = pageSeparator;
	}

	public String getPageSeparator() {
		return m_pageSeparator;
	}

	/*
	 * add an placeholder for parsed documents at the current text location
	 * (there is no parsed text)
	 */
	public void addEmbeddedPlaceHolder() {
		// add the current textEmbeddedSequence as Embedded docs Place holder
		m_embeddedDocsSequence.add(m_textEmbeddedsequence);
		// The placeholder takes a sequence number of its own from the counter that texts also use,
		// so addContent can put Text and EmbeddedDocument tags back in arrival order. Example:
		// text, placeholder, text gives texts at 0 and 2 and a placeholder at 1.
		m_textEmbeddedsequence++;
		m_numberOfEmbedded++;
		m_hasProperties = true;
	}

	/*
	 * add the date property (by the Date string given, or if null - using it's
	 * calendar)
	 */
	private void addDateProperty(String dateStr, Calendar date, String dateTagName, ContentHandler hd,
			AttributesImpl atts) throws SAXException {

		// The string form wins when both are set; an empty string then writes nothing even if a
		// Calendar exists.
		if (dateStr != null) {
			addSingleValueProperty(dateStr, dateTagName, hd, atts);
		} else if (date != null) {
			String tmpDateStr = XMLLogRecordFormatter.getStandardDate(date.getTime());
			addSingleValueProperty(tmpDateStr, dateTagName, hd, atts);
		}
	}

	/*
	 * builds error output for original_error message if one exits
	 */
	public void buildOriginalErrorXML(ExtractionResults extractionResults) throws ExtractionException {
		extractionResults.setStatus(ExtractionConstants.Status.ERROR);

		try {
			// Messages come from the list saved in the context at the first error; properties come
			// from this builder.
			doBuildXML(extractionResults, ResultStatus.ORIGINAL_ERROR);
		} catch (IOException iox) {
			throw new ExtractionException(new Message("T0027E.INTERNAL_ERROR", iox.toString()), iox);
		} catch (SAXException sx) {
			throw new ExtractionException(new Message("T0027E.INTERNAL_ERROR", sx.toString()), sx);
		}
	}

	/*
	 * increment the number of isotanciated embedded documents
	 */
	public void updateEmbeddedCounter() {
		// Counts an embedded document without reserving a position. When texts are present and
		// interleaved, such a document gets no placeholder and shows only in the
		// EmbeddedFilesNumber count; a nonzero count also suppresses the empty-content warning.
		m_numberOfEmbedded++;
		m_hasProperties = true;
	}

	/*
	 * set the builder context
	 */
	public void setDocumentContext(DocumentContext context) {
		// m_context is transient, so a deserialized builder has a null context until this is
		// called.
		m_context = context;
	}

	/*
	 * remove any placeholder for embedded docs, and set a flag, indicating
	 * embedded docs should be moved to the end of the output
	 */
	public void removeEmbeddedPlaceHolders() {
		// Sequence numbers already taken by placeholders stay used, so m_parsedTexts keeps gaps
		// there, which the moved-to-end branch skips. The count restarts at zero, so only embedded
		// documents counted after this call get trailing placeholders, and those are written
		// whatever m_returnEmbeddedDocuments says.
		m_embeddedMovedToEnd = true;
		m_embeddedDocsSequence.clear();
		m_numberOfEmbedded = 0;
	}
}
