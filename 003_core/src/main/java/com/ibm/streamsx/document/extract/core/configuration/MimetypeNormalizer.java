package com.ibm.streamsx.document.extract.core.configuration;

import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.ISAXElementTracker;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.SAXElementTracker;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.SAXXMLToObjectMapper;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * Knows the canonical mime types, their aliases and their file extensions, as listed in the
 * mime types file of the configuration folder:
 * mime-info / mime-type@type ( alias@type | glob@pattern="*.ext" )*.
 * The first extension of a type is its preferred one.
 */
public class MimetypeNormalizer {

	private final static Logger s_logger = new DECoreLogger(MimetypeNormalizer.class.getName());

	// canonical mime type -> its extensions, in file order
	private Map<String, List<String>> m_extensions = new LinkedHashMap<String, List<String>>();

	// canonical or alias mime type -> canonical mime type
	private Map<String, String> m_canonical = new HashMap<String, String>();

	// extension -> canonical mime type (the first type listing it)
	private Map<String, String> m_extensionToMimetype = new LinkedHashMap<String, String>();

	private String m_currentType = null;
	private String m_formatError = null;

	public MimetypeNormalizer(String configurationFolder) throws ExtractorConfigurationException {
		String path = configurationFolder + File.separator + ExtractionConstants.MIMETYPES_FILE_NAME;
		File file = new File(path);
		if (!file.isFile()) {
			Message msg = new Message("T0002E.CONFIGURATION_FILE_DOES_NOT_EXIST", path);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}

		SAXXMLToObjectMapper mapper = new SAXXMLToObjectMapper() {
			@Override
			public ISAXElementTracker createSAXElementTrackerNetwork() {
				SAXElementTracker mimeType = new SAXElementTracker() {
					@Override
					public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
						startMimetype(attr.getValue("type"));
					}
				};
				mimeType.trackElement("alias", new SAXElementTracker() {
					@Override
					public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
						addAlias(attr.getValue("type"));
					}
				});
				mimeType.trackElement("glob", new SAXElementTracker() {
					@Override
					public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
						addGlob(attr.getValue("pattern"));
					}
				});
				SAXElementTracker root = new SAXElementTracker();
				root.trackElement("mime-info/mime-type", mimeType);
				return root;
			}

			@Override
			public Object getObject() {
				return MimetypeNormalizer.this;
			}
		};

		String error = null;
		try {
			mapper.mapXMLFrom(new InputSource(file.toURI().toString()));
			error = m_formatError;
		} catch (Exception e) {
			error = e.toString();
		}
		if (error != null) {
			Message msg = new Message("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", path, error);
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
	}

	private void startMimetype(String type) {
		m_currentType = clean(type);
		if (m_currentType == null || m_currentType.length() == 0) {
			m_currentType = null;
			if (m_formatError == null)
				m_formatError = "mime-type without type";
			return;
		}
		m_canonical.put(m_currentType, m_currentType);
		if (!m_extensions.containsKey(m_currentType))
			m_extensions.put(m_currentType, new ArrayList<String>());
	}

	private void addAlias(String type) {
		String alias = clean(type);
		if (m_currentType != null && alias != null && alias.length() > 0 && !m_canonical.containsKey(alias))
			m_canonical.put(alias, m_currentType);
	}

	private void addGlob(String pattern) {
		// only "*.ext" patterns name an extension
		if (m_currentType == null || pattern == null || !pattern.startsWith("*.") || pattern.length() < 3)
			return;
		String ext = pattern.substring(2).toLowerCase();
		if (ext.indexOf('*') >= 0 || ext.indexOf('?') >= 0 || ext.indexOf('[') >= 0)
			return;
		List<String> list = m_extensions.get(m_currentType);
		if (!list.contains(ext))
			list.add(ext);
		if (!m_extensionToMimetype.containsKey(ext))
			m_extensionToMimetype.put(ext, m_currentType);
	}

	// lower case, without parameters such as "; charset=..."
	private static String clean(String mime) {
		if (mime == null)
			return null;
		int semicolon = mime.indexOf(';');
		if (semicolon >= 0)
			mime = mime.substring(0, semicolon);
		return mime.trim().toLowerCase();
	}

	/**
	 * @return the canonical form of the mime type: lower case, without parameters, an alias
	 * replaced by its type; an unknown type is returned cleaned only
	 */
	public String normalize(String mime) {
		String cleaned = clean(mime);
		if (cleaned == null)
			return null;
		String canonical = m_canonical.get(cleaned);
		return canonical != null ? canonical : cleaned;
	}

	/**
	 * @param ext the extension, with or without a leading dot
	 * @return the canonical mime type of the extension, or null if unknown
	 */
	public String getMimetypeFromExtension(String ext) {
		if (ext == null)
			return null;
		if (ext.startsWith("."))
			ext = ext.substring(1);
		return m_extensionToMimetype.get(ext.toLowerCase());
	}

	public List<String> getMimetypesList() {
		return new LinkedList<String>(m_extensions.keySet());
	}

	public List<String> getExtensionsList() {
		return new LinkedList<String>(m_extensionToMimetype.keySet());
	}

	/**
	 * @return the extensions of the mime type, preferred first, without a dot; null for an
	 * unknown type or one without extensions
	 */
	public List<String> getExtensionsFromMimetype(String mime) {
		List<String> list = m_extensions.get(normalize(mime));
		if (list == null || list.isEmpty())
			return null;
		return new ArrayList<String>(list);
	}
}
