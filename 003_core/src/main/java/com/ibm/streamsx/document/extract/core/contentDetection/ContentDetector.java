package com.ibm.streamsx.document.extract.core.contentDetection;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.configuration.MimetypeNormalizer;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.ParseException;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.ParseTree;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.Parser;
import com.ibm.streamsx.document.extract.core.exceptions.DECoreIOException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.infra.CheckTar;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.ExtractionUtils;
import com.ibm.streamsx.document.extract.core.infra.FileUtils;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Chooses the extractors of a document from its metadata hints, its magic number
 * (binary_recognizer_config.xml), its text markup, its file name and its encoding.
 */
public class ContentDetector
{
    private static final DECoreLogger s_logger = new DECoreLogger(ContentDetector.class.getName());

    private static final String UNKNOWN_MIME_TYPE = "application/octet-stream";

    private static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";
    private static final String DXL_NAMESPACE = "http://www.lotus.com/dxl";
    private static final String[] RFC822_HEADERS = { "received:", "return-path:", "delivered-to:", "from:", "message-id:", "mime-version:" };

    private MimeTypeExtractorMap m_mimeTypeExtractorMap = null;
    private MimetypeNormalizer m_mimetypeNormalizer = null;
    private int m_bufferSize;
    private int m_encodingDetectionConfidence;
    private String m_configFilePath = null;

    // magic numbers starting at offset 0, the others, and the full outlook message signature
    private Trie m_signatures = new Trie();
    private ArrayList<MagicNumber> m_signaturesNonZeroStartPos = new ArrayList<MagicNumber>();
    private MagicNumber m_outlookMessageSignature = null;
    // every magic number read, in file order (parse time only)
    private List<MagicNumber> m_loadedMagicNumbers = new ArrayList<MagicNumber>();

    public ContentDetector(ExtractionServiceConfiguration globalConfig) throws ExtractorConfigurationException
    {
        m_mimeTypeExtractorMap = globalConfig.getMimeTypeExtractorMap();
        m_mimetypeNormalizer = globalConfig.getMimetypeNormalizer();
        m_bufferSize = globalConfig.getContentDetectionBufferSizeBytes();
        m_encodingDetectionConfidence = globalConfig.getEncodingDetectionConfidence();
        m_configFilePath = globalConfig.getConfigurationFolder() + File.separator + ExtractionConstants.BINARY_RECOGNIZER_CONFIG_FILE_NAME;

        FileInputStream configFile = null;
        try
        {
            configFile = new FileInputStream(m_configFilePath);
        }
        catch (FileNotFoundException e1)
        {
            Message msg = new Message("T0002E.CONFIGURATION_FILE_DOES_NOT_EXIST", m_configFilePath);
            ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e1);
            s_logger.severe(ee.getFormattedText());
            throw ee;
        }

        try
        {
            loadMagicNumbers(configFile);
        }
        catch (ParseException e)
        {
            throw configurationError(e.getMessage(), e);
        }
        finally
        {
            try { configFile.close(); } catch (IOException e) {}
        }

        for (MagicNumber magicNumber : m_loadedMagicNumbers)
        {
            if (magicNumber.getSignature() == null)
                throw configurationError("no signature for magicNumber '" + magicNumber.getName() + "'", null);
            if (magicNumber.getStart() == 0)
                m_signatures.addWord(magicNumber);
            else
                m_signaturesNonZeroStartPos.add(magicNumber);
        }
        m_loadedMagicNumbers = null;

        // without a configured outlook message signature, a signature no data can hold lets an
        // outlook trie match stand
        if (m_outlookMessageSignature == null)
            m_outlookMessageSignature = new MagicNumber(null, new byte[0], Integer.MAX_VALUE, 0);
        else if (m_outlookMessageSignature.getSignature() == null)
            throw configurationError("no signature for outlookMessageSignature", null);
    }

    private void loadMagicNumbers(InputStream is) throws ParseException, ExtractorConfigurationException
    {
        // each element is created by the named method below, then its attributes call the
        // MagicNumber setters (name, mimeType, signature, start)
        Parser parser = new Parser();
        ParseTree tree = new ParseTree();

        tree.addSetSubcomponent("/binaryRecognizerConfig/magicNumber", "createMagicNumber");
        tree.addAttributesRule("/binaryRecognizerConfig/magicNumber");
        tree.addSetSubcomponent("/binaryRecognizerConfig/outlookMessageSignature", "createOutlookMessageSignature");
        tree.addAttributesRule("/binaryRecognizerConfig/outlookMessageSignature");

        parser.parse(is, tree, this);
    }

    private ExtractorConfigurationException configurationError(String details, Throwable cause)
    {
        Message msg = new Message("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", m_configFilePath, details);
        ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, cause);
        s_logger.severe(ee.getFormattedText());
        return ee;
    }

    /**
     * called by the parse tree.
     */
    public MagicNumber createMagicNumber()
    {
        MagicNumber magicNumber = new MagicNumber();
        m_loadedMagicNumbers.add(magicNumber);
        return magicNumber;
    }

    /**
     * called by the parse tree.
     */
    public MagicNumber createOutlookMessageSignature()
    {
        m_outlookMessageSignature = new MagicNumber();
        return m_outlookMessageSignature;
    }

    /**
     * Returns a new list of the extractors mapped to the document's mime type, or null when the
     * type has no mapping. The type found is kept as the document's MD_DETECTED_MIME_TYPE.
     * 
     * @param docContext the document
     * @param ignoreHints true to disregard the mime type and extension given with the document
     */
    public List<String> getExtractorsForDoc(DocumentContext docContext, boolean ignoreHints) throws ExtractionException
    {
        Document doc = docContext.getDocument();

        // a type reported by an extractor that already looked inside the document wins
        String mimeType = normalize(doc.getCustomMetadataValue(ExtractionConstants.MD_EXTRACTOR_DETECTED_MIME_TYPE));
        if (mimeType == null && !ignoreHints)
            mimeType = getMimeTypeFromHints(doc);
        if (mimeType == null)
        {
            try
            {
                mimeType = detectContent(docContext);
            }
            catch (IOException e)
            {
                if (e.getCause() instanceof ExtractionException)
                    throw (ExtractionException) e.getCause();
                DECoreIOException ee = new DECoreIOException(e.getMessage(), e);
                s_logger.severe(doc.getId(), ee.getFormattedText());
                throw ee;
            }
        }

        doc.setCustomMetadata(ExtractionConstants.MD_DETECTED_MIME_TYPE, mimeType == null ? UNKNOWN_MIME_TYPE : mimeType);
        if (s_logger.isLoggable(Level.FINER))
            s_logger.finer(doc.getId(), "detected mime type: " + mimeType);

        List<String> extractors = mimeType == null ? null : m_mimeTypeExtractorMap.getExtractorsForMimetype(mimeType);
        return extractors == null ? null : new LinkedList<String>(extractors);
    }

    /**
     * Returns a new list of the default extractors, null when none are configured.
     */
    public List<String> getDefaultExtractorList()
    {
        List<String> extractors = m_mimeTypeExtractorMap.getDefaultExtractorList();
        return extractors == null ? null : new LinkedList<String>(extractors);
    }

    private String normalize(String mimeType)
    {
        if (mimeType == null || mimeType.length() == 0)
            return null;
        return m_mimetypeNormalizer.normalize(mimeType);
    }

    /** the mime type or extension given with the document, if the mapping knows its type */
    private String getMimeTypeFromHints(Document doc)
    {
        String mimeType = normalize(doc.getMimeType());
        if (mimeType != null && m_mimeTypeExtractorMap.getExtractorsForMimetype(mimeType) != null)
            return mimeType;

        String extension = doc.getExtension();
        if (extension != null && extension.length() > 0)
        {
            mimeType = m_mimetypeNormalizer.getMimetypeFromExtension(extension);
            if (mimeType != null && m_mimeTypeExtractorMap.getExtractorsForMimetype(mimeType) != null)
                return mimeType;
        }
        return null;
    }

    /** the mime type of the document's content, null when unknown */
    private String detectContent(DocumentContext docContext) throws IOException
    {
        Document doc = docContext.getDocument();
        byte[] header = readHeader(docContext);

        MagicNumber magicNumber = FileSignatureMatcher.match(header, m_signatures, m_signaturesNonZeroStartPos, m_outlookMessageSignature);
        if (magicNumber != null && magicNumber.getMimeType() != null)
        {
            // office open XML documents are zip archives whose first entry is [Content_Types].xml
            if (magicNumber.getMimeType().equals("application/zip") && find(header, "[Content_Types].xml") >= 0)
            {
                if (find(header, "word/") >= 0)
                    return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                if (find(header, "xl/") >= 0)
                    return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                if (find(header, "ppt/") >= 0)
                    return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            }
            return normalize(magicNumber.getMimeType());
        }

        if (CheckTar.isTar(header))
            return ExtractionConstants.MIME_TYPE_TAR;

        String mimeType = detectMarkup(header);
        if (mimeType != null)
            return mimeType;

        // the name of the document, or of the archive entry it came from
        String[] names = { doc.getCustomMetadataValue(ExtractionConstants.MD_DETECTED_FILE_PATH), doc.getFilePath() };
        for (String name : names)
        {
            String extension = name == null ? null : FileUtils.getExtensionFromFileName(name);
            mimeType = extension == null ? null : m_mimetypeNormalizer.getMimetypeFromExtension(extension);
            if (mimeType != null)
                return mimeType;
        }

        // the recognizer reads the whole stream it is given, so it gets the header only
        EncodingRecognizer recognizer = new EncodingRecognizer(m_encodingDetectionConfidence, m_bufferSize);
        ByteArrayInputStream headerStream = new ByteArrayInputStream(header);
        if (recognizer.determineEncoding(headerStream, docContext).getEncoding() != null)
            return ExtractionConstants.MIME_TYPE_TEXT_PLAIN;
        return null;
    }

    /** the first bytes of the document; a stream is rewound to its mark (the document start) */
    private byte[] readHeader(DocumentContext docContext) throws IOException
    {
        InputStream in = docContext.getDocumentInputStream();
        if (in == null)
            return ExtractionUtils.getBytesFromFile(docContext.getDocumentPath(), m_bufferSize);

        byte[] header = new byte[m_bufferSize];
        int pos = 0, len;
        while (pos < header.length && (len = in.read(header, pos, header.length - pos)) > 0)
            pos += len;
        in.reset();
        return Arrays.copyOf(header, pos);
    }

    /** the type of text that starts with XML or HTML markup, or with mail headers */
    private String detectMarkup(byte[] header)
    {
        int start = 0;
        // skip a UTF-8 byte order mark and leading white space
        if (header.length >= 3 && (header[0] & 0xff) == 0xEF && (header[1] & 0xff) == 0xBB && (header[2] & 0xff) == 0xBF)
            start = 3;
        while (start < header.length && Character.isWhitespace((char) header[start]))
            start++;
        byte[] text = Arrays.copyOfRange(header, start, header.length);

        if (text.length > 0 && text[0] == '<')
        {
            if (find(text, XHTML_NAMESPACE) >= 0)
                return ExtractionConstants.DOCTYPE_XHTML;
            if (find(text, "<!doctype html") >= 0 || find(text, "<html") >= 0)
                return ExtractionConstants.DOCTYPE_HTML;
            if (find(text, DXL_NAMESPACE) >= 0)
                return ExtractionConstants.MIME_TYPE_DXL;
            if (find(text, "<?xml") == 0)
                return ExtractionConstants.DOCTYPE_XML;
            return null;
        }
        for (String field : RFC822_HEADERS)
        {
            if (find(text, field) == 0)
                return ExtractionConstants.MIME_TYPE_OUTLOOK_EXPRESS;
        }
        return null;
    }

    /** first position of the pattern in the data ignoring case, -1 if absent */
    private static int find(byte[] data, String pattern)
    {
        PatternFinder finder = new PatternFinder();
        finder.parse(data, pattern);
        return finder.getFirstMatchPosition();
    }
}
