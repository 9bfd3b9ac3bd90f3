/*
 * Runs Apache Tika's AutoDetectParser over one document, read from a file path or from the
 * context's stream, and turns the parse into ExtractionResults through a ResultsBuilder. An inner
 * SAX handler collects body text into buffer chunks, cutting a chunk at each embedded-item marker
 * and recording that marker's id in document order. An inner embedded-document extractor saves
 * each embedded stream as a temporary file and maps an id to a Document built from it. After the
 * parse, createResultXML maps Tika metadata names to result tags through a static table and places
 * the embedded documents either in marker order or at the end. init must run before extract, since
 * it creates the parser, the parse context and that table.
 */
package com.ibm.streamsx.document.extract.plugins.Tika;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.exceptions.DECoreFileNotFoundException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.extractors.FailCreateExtractionResultsException;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.extractors.MalformedDocumentException;
import com.ibm.streamsx.document.extract.core.extractors.ProtectedOrEncryptedException;
import com.ibm.streamsx.document.extract.core.infra.BufferedCharIOStream;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.ExtractionUtils;
import com.ibm.streamsx.document.extract.core.infra.FileUtils;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.infra.ResultsBuilder;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.poi.hslf.exceptions.HSLFException;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.IOUtils;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.metadata.OfficeOpenXMLCore;
import org.apache.tika.metadata.OfficeOpenXMLExtended;
import org.apache.tika.metadata.PagedText;
import org.apache.tika.metadata.Property;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class TikaExtractror implements IExtractor {

	private static final Logger s_logger = new DECoreLogger(TikaExtractror.class.getName());
	private static final String GENERATOR_MD = "generator";
	/**
	 * Static table from Tika metadata names, primary and secondary, to result tag names; all
	 * instances share it. initPropertiesMap fills it while holding the lock on the map itself, and
	 * createResultXML only reads it.
	 */
	private static Map<String, String> s_propertiesMap = new HashMap<String, String>();
	private static boolean s_propertiesMapInitialized = false;
	private String name;
	/**
	 * Absolute temporary folder from the global configuration, given to every ResultsBuilder,
	 * ExtractionResults and text buffer made here.
	 */
	private String m_tempFolderPath = null;
	/**
	 * 5 * 1024 * 1024 = 5,242,880, passed as the first argument of each BufferedCharIOStream the
	 * handler creates.
	 */
	private final static int MAX_BUFFER_SIZE = 5 * 1024 * 1024;
	private ParseContext m_parserContext;
	private Detector m_detector;
	private AutoDetectParser m_parser;
	/**
	 * Holds the same absolute folder as m_tempFolderPath; each document's Tika_tmp_ directory for
	 * embedded files is created under it.
	 */
	private String m_globalTempDir;
	/**
	 * Output size limit from the global configuration, handed to each ResultsBuilder; it stays 0
	 * until init runs.
	 */
	private int m_outputSizeLimit = 0;

	/**
	 * Opens the input, runs one Tika parse that feeds the text handler and the embedded extractor
	 * at the same time, then builds results from the filled metadata. Missing files and most parse
	 * failures come back as error results built by returnErrorXml. Password protection, wrapped
	 * ExtractionExceptions and malformed documents are thrown instead.
	 */
	public ExtractionResults extract(DocumentContext input) throws ExtractionException, ProtectedOrEncryptedException {
		ResultsBuilder resultsBuilder = new ResultsBuilder(input, m_outputSizeLimit, m_tempFolderPath);
		InputStream docToExtract;
		List<String> embeddedDocIds = new LinkedList<String>();
		HashMap<String, Document> embeddedDocsMap = new HashMap<String, Document>();
		Metadata met = new Metadata();
		ExtractionResults extractionResults = new ExtractionResults(m_tempFolderPath);

		// The parse context is an instance field, so each call replaces the embedded extractor
		// registered in it with one that writes into this call's embeddedDocsMap.
		m_parserContext.set(EmbeddedDocumentExtractor.class, new FileEmbeddedDocumentExtractor(input, embeddedDocsMap));

		docToExtract = null;
		// A non-empty path takes priority over the context's input stream. Only the file case sets
		// the resource name from the real file name.
		if ((input.getDocumentPath() != null) && (input.getDocumentPath().length() > 0)) {
			try {
				File f = new File(input.getDocumentPath());
				docToExtract = new BufferedInputStream(new FileInputStream(f));
				docToExtract.mark(0);
				met.set(Metadata.RESOURCE_NAME_KEY, f.getName());
			} catch (FileNotFoundException e) {
				Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", name, e.getMessage());
				s_logger.severe(err.getFormattedText());
				return returnErrorXml(err, resultsBuilder);
			}
		} else {
			// Without a path, the extension alone gives Tika a name hint. For example, extension
			// "docx" sets the resource name "file.docx", and an empty or null extension sets no
			// name.
			String ext = input.getDocument().getExtension();
			if ((ext != null) && (ext.length() > 0))
				met.set(Metadata.RESOURCE_NAME_KEY, "file." + ext);
			docToExtract = input.getDocumentInputStream();
		}

		// The CDATA clean-up runs when the declared or the detected MIME type is exactly
		// "text/html", or when any extractor metadata value is present on the document.
		if (((input.getDocument().getCustomMetadataValue(ExtractionConstants.MD_MIME_TYPE) != null) && input
				.getDocument().getCustomMetadataValue(ExtractionConstants.MD_MIME_TYPE).equals("text/html"))
				|| ((input.getDocument().getCustomMetadataValue(ExtractionConstants.MD_DETECTED_MIME_TYPE) != null) && (input
						.getDocument().getCustomMetadataValue(ExtractionConstants.MD_DETECTED_MIME_TYPE)
						.equals("text/html")))
				|| (input.getDocument().getCustomMetadataValue(ExtractionConstants.MD_EXTRACTOR) != null))
			ExtractionUtils.cleanupCdataHtml(docToExtract);

		// The handler writes text chunks and embedded placeholders into resultsBuilder and appends
		// embedded ids to embeddedDocIds in the order the markers appear.
		ContentHandler handler = new TikaResultsContentHandler(resultsBuilder, embeddedDocIds, input);
		boolean parsed = false;
		try {
			// During this call Tika fills met, sends SAX events to the handler and passes each
			// embedded item to the FileEmbeddedDocumentExtractor registered above.
			m_parser.parse(docToExtract, handler, met, m_parserContext);
			parsed = true;
		} catch (SAXException e) {
			Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", name, e.getMessage());
			s_logger.severe(err.getFormattedText());
			return returnErrorXml(err, resultsBuilder);
		} catch (IOException e) {
			// Check for an Extraction Exception
			if ((e.getCause() != null) && (e.getCause().getCause() instanceof ExtractionException)) {
				// Throwing the ExtractionException found two causes deep lets the caller see the
				// original extraction failure rather than the I/O wrapper around it.
				throw (ExtractionException) e.getCause().getCause();
			} else {
				Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", name, e.getMessage());
				s_logger.severe(err.getFormattedText());
				return returnErrorXml(err, resultsBuilder);
			}
		} catch (TikaException e) {
			// Check if the document is password protected
			if (met != null) {
				// A "Security" metadata value of exactly "1" is read as password protection. This
				// check comes before the cause checks, so a protected document always raises
				// ProtectedOrEncryptedException.
				String pswProtected = met.get("Security");
				if ((pswProtected != null) && (pswProtected.equals("1"))) {
					throw new ProtectedOrEncryptedException(name, e);
				}

			}
			// Check for an Extraction Exception
			if ((e.getCause() != null) && (e.getCause().getCause() instanceof ExtractionException)) {
				throw (ExtractionException) e.getCause().getCause();
			} else if (e.getCause() instanceof java.lang.IllegalStateException) {
				MalformedDocumentException mfe = new MalformedDocumentException(name, e.getCause());
				s_logger.severe(mfe.getFormattedText());
				throw mfe;
			} else if (e.getCause() instanceof HSLFException) {
				MalformedDocumentException mfe = new MalformedDocumentException(name, e.getCause());
				s_logger.severe(mfe.getFormattedText());
				throw mfe;
			} else {
				Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", name, e.getMessage());
				s_logger.severe(err.getFormattedText());
				return returnErrorXml(err, resultsBuilder);
			}
		} finally {
			// a failed parse ends the extraction here, so the input stream is closed here
			if (!parsed)
				IOUtils.closeQuietly(docToExtract);
		}

		// After a successful parse, the input stream is closed only after the results are built. A
		// failure while closing is logged and does not change the returned results.
		try {
			extractionResults = createResultXML(met, resultsBuilder, extractionResults, embeddedDocIds, embeddedDocsMap,
					input);
		} catch (SAXException e) {
			// Failures while building the result XML are thrown as
			// FailCreateExtractionResultsException, and the finally block still closes the input
			// stream.
			throw new FailCreateExtractionResultsException(name, e);
		} catch (java.io.IOException e) {
			throw new FailCreateExtractionResultsException(name, e);
		} finally {
			try {
				if (docToExtract != null) {
					docToExtract.close();
				}
			} catch (Exception e) {
				s_logger.warning("fail closing tika document - ignoring. details:" + e.getMessage());
			}
		}
		return extractionResults;
	}

	/**
	 * Builds a new results object holding only the error XML. Any results object filled earlier in
	 * the call is dropped.
	 */
	private ExtractionResults returnErrorXml(Message errMsg, ResultsBuilder resultsBuilder) throws ExtractionException {

		ExtractionResults res = new ExtractionResults(m_tempFolderPath);
		resultsBuilder.buildErrorXML(errMsg, res);
		return res;
	}

	/**
	 * Registers every Tika Property through addTikaProperty and then adds literal names. Several
	 * names map to the same tag. For example, Office.PAGE_COUNT, PagedText.N_PAGES,
	 * Metadata.PAGE_COUNT and "nbPage" all map to the page-count tag, and a later put for the same
	 * key replaces the earlier tag.
	 */
	private void initPropertiesMap() {
		synchronized (s_propertiesMap) {
			if (s_propertiesMapInitialized)
				return;

			addTikaProperty(TikaCoreProperties.MODIFIED, ExtractionConstants.XML_TAG_MODIFICATION_DATE);
			addTikaProperty(TikaCoreProperties.CREATED, ExtractionConstants.XML_TAG_CREATION_DATE);
			addTikaProperty(TikaCoreProperties.TITLE, ExtractionConstants.XML_TAG_TITLE);
			addTikaProperty(TikaCoreProperties.KEYWORDS, ExtractionConstants.XML_TAG_KEYWORDS);
			addTikaProperty(TikaCoreProperties.CREATOR, ExtractionConstants.XML_TAG_CREATOR);
			addTikaProperty(TikaCoreProperties.LANGUAGE, ExtractionConstants.XML_TAG_LANGUAGE);
			addTikaProperty(TikaCoreProperties.COMMENTS, ExtractionConstants.XML_TAG_COMMENT);
			addTikaProperty(TikaCoreProperties.PUBLISHER, ExtractionConstants.XML_TAG_PUBLISHER);

			addTikaProperty(Office.PAGE_COUNT, ExtractionConstants.XML_TAG_PAGE_COUNT);
			addTikaProperty(Office.WORD_COUNT, ExtractionConstants.XML_TAG_WORD_COUNT);
			addTikaProperty(Office.CHARACTER_COUNT, ExtractionConstants.XML_TAG_CHARACTER_COUNT);
			addTikaProperty(Office.PARAGRAPH_COUNT, ExtractionConstants.XML_TAG_PARAGRAPH_COUNT);
			addTikaProperty(Office.LINE_COUNT, ExtractionConstants.XML_TAG_LINE_COUNT);
			addTikaProperty(Office.SLIDE_COUNT, ExtractionConstants.XML_TAG_SLIDE_COUNT);
			addTikaProperty(Office.LAST_AUTHOR, ExtractionConstants.XML_TAG_LAST_AUTHOR);
			addTikaProperty(Office.INITIAL_AUTHOR, ExtractionConstants.XML_TAG_AUTHOR);
			addTikaProperty(OfficeOpenXMLCore.REVISION, ExtractionConstants.XML_TAG_REVISION_NUMBER);
			addTikaProperty(OfficeOpenXMLCore.CATEGORY, ExtractionConstants.XML_TAG_CATEGORY);
			addTikaProperty(OfficeOpenXMLExtended.APPLICATION, ExtractionConstants.XML_TAG_APPLICATION_NAME);
			addTikaProperty(OfficeOpenXMLExtended.COMPANY, ExtractionConstants.XML_TAG_COMPANY);
			addTikaProperty(OfficeOpenXMLExtended.TEMPLATE, ExtractionConstants.XML_TAG_TEMPLATE);
			addTikaProperty(OfficeOpenXMLCore.SUBJECT, ExtractionConstants.XML_TAG_SUBJECT);

			addTikaProperty(OfficeOpenXMLExtended.MANAGER, ExtractionConstants.XML_TAG_MANAGER);
			addTikaProperty(OfficeOpenXMLExtended.APP_VERSION, ExtractionConstants.XML_TAG_APPLICATION_VERSION);
			addTikaProperty(PagedText.N_PAGES, ExtractionConstants.XML_TAG_PAGE_COUNT);

			// These literal keys catch metadata names that parsers report outside the Property
			// constants registered above.
			s_propertiesMap.put(Metadata.PAGE_COUNT.getName(), ExtractionConstants.XML_TAG_PAGE_COUNT);
			s_propertiesMap.put("nbPage", ExtractionConstants.XML_TAG_PAGE_COUNT);
			s_propertiesMap.put(Metadata.WORD_COUNT.getName(), ExtractionConstants.XML_TAG_WORD_COUNT);
			s_propertiesMap.put("nbWord", ExtractionConstants.XML_TAG_WORD_COUNT);
			s_propertiesMap.put(Metadata.CHARACTER_COUNT.getName(), ExtractionConstants.XML_TAG_CHARACTER_COUNT);
			s_propertiesMap.put("nbCharacter", ExtractionConstants.XML_TAG_CHARACTER_COUNT);
			s_propertiesMap.put(Metadata.PARAGRAPH_COUNT.getName(), ExtractionConstants.XML_TAG_PARAGRAPH_COUNT);
			s_propertiesMap.put("nbPara", ExtractionConstants.XML_TAG_PARAGRAPH_COUNT);
			s_propertiesMap.put(Metadata.LINE_COUNT.getName(), ExtractionConstants.XML_TAG_LINE_COUNT);
			s_propertiesMap.put(Metadata.SLIDE_COUNT.getName(), ExtractionConstants.XML_TAG_SLIDE_COUNT);
			s_propertiesMap.put("Author", ExtractionConstants.XML_TAG_AUTHOR);
			s_propertiesMap.put("subject", ExtractionConstants.XML_TAG_SUBJECT);
			s_propertiesMap.put("Company", ExtractionConstants.XML_TAG_COMPANY);
			s_propertiesMap.put("Manager", ExtractionConstants.XML_TAG_MANAGER);
			s_propertiesMap.put("Content-Type", ExtractionConstants.XML_TAG_CONTENT_TYPE);
			s_propertiesMap.put("Application-Name", ExtractionConstants.XML_TAG_APPLICATION_NAME);
			s_propertiesMap.put("Application-Version", ExtractionConstants.XML_TAG_APPLICATION_VERSION);
			s_propertiesMap.put("publisher", ExtractionConstants.XML_TAG_PUBLISHER);
			s_propertiesMap.put("references", ExtractionConstants.XML_TAG_REFERENCE);
			s_propertiesMap.put("Category", ExtractionConstants.XML_TAG_CATEGORY);
			s_propertiesMap.put("Revision-Number", ExtractionConstants.XML_TAG_REVISION_NUMBER);
			s_propertiesMap.put("Last-Author", ExtractionConstants.XML_TAG_LAST_AUTHOR);
			s_propertiesMap.put("Template", ExtractionConstants.XML_TAG_TEMPLATE);
			s_propertiesMap.put("generator", ExtractionConstants.XML_TAG_APPLICATION_VERSION);
			// GENERATOR_MD.toUpperCase() gives "GENERATOR", so both the lower-case and the
			// upper-case spelling map to the application-version tag.
			s_propertiesMap.put(GENERATOR_MD.toUpperCase(), ExtractionConstants.XML_TAG_APPLICATION_VERSION);

		}

	}

	/**
	 * Maps the primary name and every secondary extract name of tikaProp to the same tag, so any
	 * spelling Tika reports lands on one result field. A null secondary array adds only the
	 * primary name.
	 */
	private void addTikaProperty(Property tikaProp, String dtx_property) {
		Property tikaPrimaryProperty = tikaProp.getPrimaryProperty();
		s_propertiesMap.put(tikaPrimaryProperty.getName(), dtx_property);
		Property[] tikaSecondaryProperties = tikaProp.getSecondaryExtractProperties();
		if (tikaSecondaryProperties != null)
			for (int i = 0; i < tikaSecondaryProperties.length; i++)
				s_propertiesMap.put(tikaSecondaryProperties[i].getName(), dtx_property);
	}

	/**
	 * Walks every metadata name once. It skips the resource name and empty values, then dispatches
	 * on the mapped tag to a typed ResultsBuilder setter. Names with no mapping become
	 * extractor-specific properties, except "created". Embedded documents are then added when both
	 * return options are on, and buildXML writes the final XML into extractionResults.
	 */
	private ExtractionResults createResultXML(Metadata met, ResultsBuilder resultsBuilder,
			ExtractionResults extractionResults, List<String> embeddedDocIds, HashMap<String, Document> embeddedDocsMap,
			DocumentContext input) throws IOException, SAXException, ExtractionException {
		// First process the Metadata
		for (String propName : met.names()) {
			// Filter Resource Name (we do not need that)
			if (propName.equals(Metadata.RESOURCE_NAME_KEY)) {
				continue;
			}
			// met.get returns the first value of a name, so later values of a multi-valued
			// property are not used.
			String propVal = met.get(propName);
			if (propVal == null || propVal.length() == 0)
				continue;

			String dtxProperty = s_propertiesMap.get(propName);
			if (dtxProperty == null) {
				if (!propName.equals("created")) {
					resultsBuilder.addExtractorSpecificProperty(propName, propVal);
				}

			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_PAGE_COUNT)) {
				{
					// Count tags go through Integer.parseInt, so the value must be a plain decimal
					// int. For example, "12" sets the count to 12.
					resultsBuilder.setPageCount(Integer.parseInt(propVal));
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_WORD_COUNT)) {
				{
					resultsBuilder.setWordCount(Integer.parseInt(propVal));
				}

			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_PARAGRAPH_COUNT)) {
				{
					resultsBuilder.setParagraphCount(Integer.parseInt(propVal));
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_CHARACTER_COUNT)) {
				{
					resultsBuilder.setCharacterCount(Integer.parseInt(propVal));
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_LINE_COUNT)) {
				{
					resultsBuilder.setLineCount(Integer.parseInt(propVal));
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_TITLE)) {
				resultsBuilder.setTitle(propVal);
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_AUTHOR)) {
				{
					resultsBuilder.setAuthor(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_MANAGER)) {
				{
					resultsBuilder.setManager(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_SUBJECT)) {
				{
					resultsBuilder.setSubject(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_KEYWORDS)) {
				{
					resultsBuilder.setKeywords(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_CREATOR)) {
				{
					resultsBuilder.setCreator(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_CREATION_DATE)) {
				{
					resultsBuilder.setCreationDateString(propVal);

				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_MODIFICATION_DATE)) {
				{
					resultsBuilder.setModificationDateString(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_COMPANY)) {
				{
					resultsBuilder.setCompany(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_CONTENT_TYPE)) {
				{
					resultsBuilder.setContentType(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_APPLICATION_NAME)) {
				{
					resultsBuilder.setApplicationName(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_APPLICATION_VERSION)) {
				{
					resultsBuilder.setApplicationVersion(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_PUBLISHER)) {
				{
					resultsBuilder.setPublisher(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_SLIDE_COUNT)) {
				{
					resultsBuilder.setSlideCount(Integer.parseInt(propVal));
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_LANGUAGE)) {
				{
					resultsBuilder.setLanguage(propVal);
				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_CATEGORY)) {
				{
					resultsBuilder.setCategory(propVal);

				}
			}
			// Set references
			else if (dtxProperty.equals("references") && (met.get("references") != null)) {
				{
					resultsBuilder.setReference(met.get("references"));

				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_LAST_AUTHOR)) {
				{
					resultsBuilder.setLastAuthor(propVal);

				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_COMMENT)) {
				{
					resultsBuilder.setComment(propVal);

				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_REVISION_NUMBER)) {
				{
					resultsBuilder.setRevisionNumber(propVal);

				}
			} else if (dtxProperty.equals(ExtractionConstants.XML_TAG_TEMPLATE)) {
				{
					resultsBuilder.setTemplate(propVal);

				}
			} else {
				// unknown
				// using the propName as the property name here because
				// if dtxProperty is default xml tag it does not represent the extractor specific property
				resultsBuilder.addExtractorSpecificProperty(propName, propVal);
			}

		}

		// The extractor name is set after all metadata so that every result carries this
		// extractor's configured name.
		resultsBuilder.setExtractor(name);
		// Add the embedded documents to the results
		if (input.getOutputOptions().getReturnEmbeddedDocuments() && input.getOutputOptions().getReturnContent()) {
			boolean warning = false;
			// Ordered placement needs one file for each marker. For example, 3 markers with 2
			// saved files gives a mismatch, so every saved document is moved to the end and a
			// warning is added to the context.
			if (embeddedDocIds.size() != embeddedDocsMap.size()) {
				// place holders and embedded documents do not match -
				// all embedded documents are moved to the end of the results
				Message detailedWarn = new Message("T0077W.EXTRACT_DOCUMENT_WARNING", this.name,
						"number of embedded documents (" + embeddedDocsMap.size()
								+ ") does not equal the embedded place holders (" + embeddedDocIds.size()
								+ ") in tika results. Embedded have been moved to the end");
				s_logger.warning(detailedWarn.getFormattedText());
				Message warn = new Message("T0077W.EXTRACT_DOCUMENT_WARNING", this.name,
						"Embedded have been moved to the end.");
				input.addWarningMessage(warn);
				warning = true;
			}

			// Even with equal sizes, a marker id can lack a saved file, for example a marker
			// "image2" while the map holds "rId7". The first missing id switches to end placement.
			if (!warning) {
				for (String key : embeddedDocIds) {
					Document embeddedDoc = embeddedDocsMap.get(key);
					if (embeddedDoc == null) {
						Message detailedWarn = new Message("T0077W.EXTRACT_DOCUMENT_WARNING", this.name,
								"no embedded document with id " + key);
						s_logger.warning(detailedWarn.getFormattedText());
						Message warn = new Message("T0077W.EXTRACT_DOCUMENT_WARNING", this.name,
								"Embedded are not in place");
						input.addWarningMessage(warn);
						warning = true;
						break;
					}
				}
			}

			// Add embedded result documents & place holders to results
			if (warning) {

				// add all embedded content to the end of results
				resultsBuilder.removeEmbeddedPlaceHolders();

				Set<String> keys = embeddedDocsMap.keySet();
				for (String key : keys) {
					Document embeddedDoc = embeddedDocsMap.get(key);
					extractionResults.addEmbeddedDocument(embeddedDoc, input);
					resultsBuilder.addEmbeddedPlaceHolder();
				}

			} else {
				// In ordered mode the documents are added in marker order, so the n-th embedded
				// result matches the n-th placeholder in the text.
				int numberOfEmbedded = embeddedDocIds.size();

				if (numberOfEmbedded > 0) {

					for (int i = 0; i < numberOfEmbedded; i++) {
						Document embeddedDoc = embeddedDocsMap.get(embeddedDocIds.get(i));
						if (embeddedDoc == null) {
							Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", name, "no embedded document with id "
									+ embeddedDocIds.get(i));
							s_logger.severe(err.getFormattedText());
							return returnErrorXml(err, resultsBuilder);
						} else {
							extractionResults.addEmbeddedDocument(embeddedDoc, input);

						}
					}
				}
			}
		}

		// The builder writes the collected text, placeholders and metadata into the same results
		// object that holds the embedded documents.
		resultsBuilder.buildXML(extractionResults);
		return extractionResults;
	}

	/**
	 * Does nothing; the parser, context and shared table stay in place for the next call.
	 */
	@Override
	public void release(boolean force) {

	}

	@Override
	public void init(ExtractionServiceConfiguration globalConf, ExtractorConfiguration extractorConf) {
		this.name = extractorConf.getName();
		m_tempFolderPath = globalConf.getAbsolutePath(globalConf.getTemporaryFolder());

		m_detector = new DefaultDetector();

		// Create the parser we want to use
		m_parser = new AutoDetectParser(m_detector);

		// Register the parser in the parse context
		m_parserContext = new ParseContext();
		m_parserContext.set(AutoDetectParser.class, m_parser);

		m_globalTempDir = globalConf.getAbsolutePath(globalConf.getTemporaryFolder());

		// This limit is read once here, so it applies to every extract call made after this init.
		m_outputSizeLimit = globalConf.getOutputSizeLimitChars();
		
		// Builds the shared metadata-name table that createResultXML reads.
		initPropertiesMap();
	}

	@Override
	public String getName() {

		return this.name;
	}

	/**
	 * helper class to save embedded streams to temporary files when embedded documents are requested
	 */
	private class FileEmbeddedDocumentExtractor implements EmbeddedDocumentExtractor {

		private DocumentContext m_docContext;

		/**
		 * Created on the first embedded item that gets saved, so a document without embedded items
		 * makes no folder. Its path is registered with the document context when it is created.
		 */
		private File m_tempFolder = null;
		/**
		 * This is the same map object as extract's embeddedDocsMap, so saved documents are visible
		 * to createResultXML once the parse returns.
		 */
		HashMap<String, Document> m_embeddedDocsMap = null;

		FileEmbeddedDocumentExtractor(DocumentContext docContext, HashMap<String, Document> embeddedDocsMap) {
			m_docContext = docContext;
			m_embeddedDocsMap = embeddedDocsMap;
		}

		/**
		 * Accepts every embedded item; parseEmbedded decides what gets saved.
		 */
		public boolean shouldParseEmbedded(Metadata metadata) {
			return true;
		}

		/**
		 * Saves one embedded stream as a file and records it under a key. It returns without
		 * writing when either return option is off, when there is no resource name, or when the
		 * extension is emf or wmf. The embedded content is not sent to contentHandler, so its text
		 * does not enter the outer document's text.
		 */
		public void parseEmbedded(InputStream inputStream, ContentHandler contentHandler, Metadata metadata,
				boolean outputHtml) throws SAXException, IOException {
			// Save the embedded file to a local temporary file
			if (!m_docContext.getOutputOptions().getReturnEmbeddedDocuments()
					|| !m_docContext.getOutputOptions().getReturnContent()) {
				return;
			}
			String name = metadata.get(Metadata.RESOURCE_NAME_KEY);
			String key = metadata.get(Metadata.EMBEDDED_RELATIONSHIP_ID);

			if (name == null) {
				return;

			} else {
				String extension = FileUtils.getExtensionFromFileName(name);
				// Some extraction libraries do extract wmf and emf files. Can't handle them
				// anyway.
				if (extension != null && (extension.equals("emf") || extension.equals("wmf"))) {
					return;
				}
			}

			// If temp folder does not yet exist, create it
			if (m_tempFolder == null) {
				// One directory per document context, named with the prefix "Tika_tmp_" under the
				// global temporary folder.
				m_tempFolder = FileUtils.createTempDirectory(m_globalTempDir, "Tika_tmp_");
				m_docContext.addPathOfTempFileOrFolder(m_tempFolder.getAbsolutePath());
			}

			// Remove all "/" and "\", if there are any
			if (name.contains("/")) {
				name = name.replace("/", "_");
			}
			if (name.contains("\\")) {
				name = name.replace("\\", "_");
			}

			// Output the embedded file to a local temporary file
			String tempFileName = null;
			if (key == null) {
				// No relationship id, leave the name as-is
				tempFileName = name;
			} else {
				// Prefixing the relationship id keeps same-named items apart. For example, key
				// "rId5" with name "image1.png" gives the file name "rId5image1.png".
				tempFileName = key + name;
			}
			// Remove all "/" and "\" from the combined file name as well
			tempFileName = tempFileName.replace("/", "_").replace("\\", "_");
			File outputFile = new File(m_tempFolder, tempFileName);
			String absolutePath = outputFile.getAbsolutePath();

			// The temporary file must be created directly inside the temporary folder
			if (!m_tempFolder.getCanonicalFile().equals(outputFile.getCanonicalFile().getParentFile())) {
				s_logger.warning("Temporary file '" + absolutePath + "' is not inside the temporary folder; skipping");
				return;
			}

			// Check for same temporary file name being created twice
			if (outputFile.exists()) {
				s_logger.warning("Temporary file '" + absolutePath + "' already exists; skipping");
				return;
			}

			try (FileOutputStream os = new FileOutputStream(outputFile)) {
				// When Tika exposes an opened OLE2 directory, its entries are copied into a new
				// POIFS file system and that is written out. Any other stream is copied byte for
				// byte.
				if (inputStream instanceof TikaInputStream) {
					TikaInputStream tin = (TikaInputStream) inputStream;

					if (tin.getOpenContainer() != null && tin.getOpenContainer() instanceof DirectoryEntry) {
						POIFSFileSystem fs = new POIFSFileSystem();
						copy((DirectoryEntry) tin.getOpenContainer(), fs.getRoot());
						fs.writeFilesystem(os);
					} else {
						IOUtils.copy(inputStream, os);
					}
				} else {
					IOUtils.copy(inputStream, os);
				}
			}

			// Create a Document from the temporary file
			Document embeddedDoc = null;
			try {
				embeddedDoc = new Document(absolutePath);
			} catch (DECoreFileNotFoundException e) {
				// we made the absolutepath so not thrown
			}

			// Without a relationship id, the key is the name minus its last extension. For
			// example, "chart.xlsx" gives "chart" and "a.b.c" gives "a.b". The handler derives img
			// ids from the alt text the same way, so the two can match.
			if (key == null) {
				int pos = name.lastIndexOf(".");
				if (pos == -1)
					key = name;
				else
					key = name.substring(0, pos);
			}
			// add embedded document to map (filename without extension as key)
			m_embeddedDocsMap.put(key, embeddedDoc);
		}

		/**
		 * Recursively recreates every directory and document entry of sourceDir under destDir.
		 * Each document stream is closed even when createDocument fails.
		 */
		protected void copy(DirectoryEntry sourceDir, DirectoryEntry destDir) throws IOException {
			for (Entry entry : sourceDir) {
				if (entry instanceof DirectoryEntry) {
					// Need to recurse
					DirectoryEntry newDir = destDir.createDirectory(entry.getName());
					copy((DirectoryEntry) entry, newDir);
				} else {
					// Copy entry
					InputStream contents = new DocumentInputStream((DocumentEntry) entry);
					try {
						destDir.createDocument(entry.getName(), contents);
					} finally {
						contents.close();
					}
				}
			}
		}

	}

	/**
	 * Turns Tika's XHTML SAX events into text chunks for the ResultsBuilder. Text is kept only
	 * between the start and end of body or frameset. Table cells, rows, headings, list items,
	 * breaks and paragraphs add tabs or newlines. Each embedded div or img flushes the current
	 * chunk, so its placeholder falls between the text before and after it.
	 */
	private class TikaResultsContentHandler implements ContentHandler {

		private ResultsBuilder m_resultsBuilder;
		/**
		 * Null between chunks. It is created by the first kept characters event and reset to null
		 * by addTextToResults.
		 */
		private BufferedCharIOStream m_currentText = null;
		private List<String> m_embeddedDocIds = null;
		/**
		 * True between the start and end of body or frameset; characters outside that span are
		 * dropped.
		 */
		private boolean m_inContentSection = false;
		/**
		 * Set from a meta Content-Type tag. When true, embedded divs and images are not treated as
		 * embedded documents.
		 */
		private boolean m_isHTML = false;
		/**
		 * True inside an annotationTitle or annotationSubject div. It is cleared by the next
		 * closing div of any class.
		 */
		private boolean m_ignoreContent = false;
		private DocumentContext m_docContext = null;

		public TikaResultsContentHandler(ResultsBuilder resultsBuilder, List<String> embeddedDocIds,
				DocumentContext input) {
			this.m_resultsBuilder = resultsBuilder;
			this.m_embeddedDocIds = embeddedDocIds;
			this.m_docContext = input;
		}

		/**
		 * Write failures are rethrown as SAXException, which extract turns into error results.
		 */
		private void appendText(String str) throws SAXException {
			try {
				m_currentText.write(str);
			} catch (java.io.IOException e) {
				throw new SAXException("IOError writing to BufferedCharIOStream");
			}
		}

		private void appendText(char[] c, int offset, int length) throws SAXException {
			try {
				m_currentText.write(c, offset, length);
			} catch (java.io.IOException e) {
				throw new SAXException("IOError writing to BufferedCharIOStream");
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {

			if (!m_inContentSection)
				return;

			if (m_ignoreContent) {
				return;
			}

			// Skip empty character events
			if (length == 0) {
				return;
			}

			if (m_docContext.getOutputOptions().getReturnContent()) {
				if (m_currentText == null)

					m_currentText = new BufferedCharIOStream(MAX_BUFFER_SIZE, m_tempFolderPath, true);
				appendText(ch, start, length);
			}
		}

		@Override
		public void endDocument() throws SAXException {

		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Closing body or frameset flushes the pending chunk and stops text collection.
			if (localName.equals("body")) {
				// Flush the collected text at the end of the section
				if (m_currentText != null) {
					addTextToResults();
				}
				m_inContentSection = false;
			} else if (localName.equals("frameset")) {
				// Flush the collected text at the end of the section
				if (m_currentText != null) {
					addTextToResults();
				}
				m_inContentSection = false;
			} else if (localName.equals("td")) {
				if (m_currentText != null) {
					appendText("\t");
				}
			} else if (localName.equals("tr") || localName.equals("h1") || localName.equals("li")
					|| localName.equals("br")) {
				if (m_currentText != null) {
					appendText("\n");
				}
			} else if (localName.equals("div")) {
				m_ignoreContent = false;
			}
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {

		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {

		}

		@Override
		public void setDocumentLocator(Locator locator) {

		}

		@Override
		public void skippedEntity(String name) throws SAXException {

		}

		@Override
		public void startDocument() throws SAXException {

		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("meta") && (atts.getValue("name") != null)
					&& atts.getValue("name").equals("Content-Type")) {
				// For backend with generic html file, we can check content type here
				String contType = atts.getValue("content");
				// Either substring counts, so "text/html; charset=UTF-8" sets the HTML flag.
				this.m_isHTML = (contType.contains("text/html") || contType.contains("application/xhtml+xml"));
			} else if (localName.equals("body")) {
				m_inContentSection = true;
			} else if (localName.equals("frameset")) {
				m_inContentSection = true;
			} else if (localName.equals("p")) {
				if (m_currentText != null) {
					appendText("\n");
				}
			} else if (localName.equals("div")) {
				String classVal = atts.getValue("class");
				if ((classVal != null)
						&& (classVal.equals("annotationTitle") || classVal
								.equals("annotationSubject"))) {
					// Starting a section within a note, to ignore the title and subject information
					m_ignoreContent = true;
				} else if ((classVal != null) && (classVal.equals("embedded"))
						&& (!m_isHTML)) {
					// Only a non-empty id marks an embedded item. The pending text is flushed
					// first so that the placeholder follows it.
					String id = atts.getValue("id");
					if ((id != null) && (!id.equals(""))) {
						// Flush the text collected before the embedded item
						if (m_currentText != null) {

							addTextToResults();
						}

						// With both options on, the id is queued for matching with a saved file
						// and a placeholder is written. Otherwise only the embedded counter goes
						// up.
						if (m_docContext.getOutputOptions().getReturnEmbeddedDocuments()
								&& m_docContext.getOutputOptions().getReturnContent()) {
							m_embeddedDocIds.add(id);
							m_resultsBuilder.addEmbeddedPlaceHolder();
						} else
							m_resultsBuilder.updateEmbeddedCounter();

					}
				}
			} else if (localName.equals("img")) {
				// Flush the text collected before the embedded item
				if (m_currentText != null) {
					// The flush happens before the HTML check, so an HTML image still ends the
					// current chunk.
					addTextToResults();
				}
				if (m_isHTML) // For HTML source, ignore image
					return;

				// Images without alt text record nothing.
				String altVal = atts.getValue("alt");
				if (altVal != null) {
					String extension = FileUtils.getExtensionFromFileName(altVal);

					// Some extraction libraries do extract wmf and emf files. Can't handle them
					// anyway.
					if (extension != null && (extension.equals("emf") || extension.equals("wmf"))) {
						return; // This IMG is skipped, the rest of code in this function is not executed.
					}

					String srcVal = atts.getValue("src");
					if ((srcVal != null) && (srcVal.startsWith("http:"))) {
						// External link, ignore image
						return;
					}
					// The id is the alt text minus its last extension, for example "image2.png"
					// gives "image2". It must equal the key parseEmbedded stored for that item, or
					// createResultXML moves all embedded documents to the end.
					String id = null;
					int pos = altVal.lastIndexOf(".");
					if (pos == -1)
						id = altVal;
					else
						id = altVal.substring(0, pos);

					if ((id != null) && (!id.equals(""))) {
						if (m_docContext.getOutputOptions().getReturnEmbeddedDocuments()
								&& m_docContext.getOutputOptions().getReturnContent()) {
							m_embeddedDocIds.add(id);
							m_resultsBuilder.addEmbeddedPlaceHolder();
						} else
							m_resultsBuilder.updateEmbeddedCounter();

					}
				}
			}
		}

		/**
		 * Runs only when content or extracted text is requested. It closes the buffer's writer,
		 * hands the buffer to the builder and clears the field, so the next characters event
		 * starts a new chunk.
		 */
		private void addTextToResults() throws SAXException {

			if (m_docContext.getOutputOptions().getReturnContent()
					|| m_docContext.getOutputOptions().getReturnExtractedText()) {
				try {
					m_currentText.close_writer();
					m_resultsBuilder.addParsedText(m_currentText);
				} catch (java.io.IOException e) {
					// Should never get this as all BufferedCharIOStream instances are local to this
					// class
					throw new SAXException("IO Error in BufferedCharIOStream");
				}
				m_currentText = null;
			}

		}

		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {

		}

	}

}
