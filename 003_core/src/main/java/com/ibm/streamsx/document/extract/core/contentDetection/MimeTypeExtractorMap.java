/*
 * Builds a lookup from mime type to an ordered list of extractor names by parsing an XML mapping
 * file in the configuration folder. The constructor opens the file and passes this object to a
 * Parser, whose tree maps element paths to callback method names on this class. Each extractorType
 * element starts a fresh list, its extractorName elements fill that list, and its mimetype
 * elements register the list under each mime type. A defaultExtractor element builds a separate
 * fallback list, and the getters then expose the map, the default list and the mime types that map
 * only to the terminator.
 */
package com.ibm.streamsx.document.extract.core.contentDetection;

import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.ParseException;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.ParseTree;
import com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser.Parser;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Represents the mapping between mime type and the the list of extractors that
 * are responsible of extracting it.
 * 
 */
public class MimeTypeExtractorMap
{

  // the logger.
  private static final Logger s_logger = new DECoreLogger(MimeTypeExtractorMap.class.getName());

  // the mime type and the assigned extractors list
  private Map<String, List<String>> m_mimeTypeExtractorsMap = new HashMap<String, List<String>>();

  // temporary extractorList.
  private List<String> m_tmpExtractorsList          = null;

  /**
   * Filled from defaultExtractor/extractorName elements; it stays null when the file has no
   * defaultExtractor element, so getDefaultExtractorList can return null.
   */
  private List<String> m_defaultExtractorsList      = null;

  private List<String> m_unsupportedMimeTypes       = null;

  /**
   * Names that addExtractor and addDefaultExtractor accept; any other name fails the
   * configuration.
   */
  private List<String> m_existingExtractors         = null;

  private String       m_mappingFilePath            = null;
  /**
   * Set once the current extractorType group maps a mime type and reset when a new group starts,
   * so createEmptyExtractorsList can reject an earlier group that had extractors but no mime type.
   */
  private boolean      m_mimetypeAdded              = false;

  /**
   * constructor.
   * 
   * @param globalConfig
   * @throws ExtractorConfigurationException
   */
  public MimeTypeExtractorMap(ExtractionServiceConfiguration globalConfig, List<String> existingExtractors)
      throws ExtractorConfigurationException
  {
    m_existingExtractors = existingExtractors;
    m_mappingFilePath = globalConfig.getConfigurationFolder() + File.separator
        + globalConfig.getExtractorMappingFileName();
    // the unsupported mimeTypes list.
    m_unsupportedMimeTypes = new LinkedList<String>();

    // open the mime type to extractors mapping file.
    FileInputStream extractorConfigFile = null;
    try
    {
      extractorConfigFile = new FileInputStream(m_mappingFilePath);
    }
    catch (FileNotFoundException e1)
    {
      // A missing file is logged as severe and rethrown as a configuration error that carries the
      // path.
      Message msg = new Message("T0002E.CONFIGURATION_FILE_DOES_NOT_EXIST", m_mappingFilePath);
      ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e1);
      s_logger.severe(ee.getFormattedText());
      throw ee;
    }

    // load the mime type to extractors map.
    try
    {
      loadMimeTypeExtractorMap(extractorConfigFile);
    }
    catch (ParseException e)
    {
      Message msg = new Message("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", m_mappingFilePath, e.getMessage());
      ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e);
      s_logger.severe(ee.getFormattedText());
      throw ee;
    }
  }

  /**
   * The callbacks are named by string, so renaming a public callback below means changing its
   * string here too. Within an extractorType, extractorName elements must come before mimetype
   * elements, because addMimeTypeExtractor rejects an empty list.
   */
  private void loadMimeTypeExtractorMap(InputStream is) throws ParseException, ExtractorConfigurationException
  {
    Parser parser = new Parser();
    ParseTree tree = new ParseTree();

    // extractor types
    tree.addSetSubcomponent("/extractorConfig/extractorType", "createEmptyExtractorsList");
    tree.addCallMethod("/extractorConfig/extractorType/extractorName", "addExtractor");
    tree.addCallMethod("/extractorConfig/extractorType/mimetype", "addMimeTypeExtractor");

    // default extractor
    tree.addSetSubcomponent("/extractorConfig/defaultExtractor", "createDefaultExtractorsList");
    tree.addCallMethod("/extractorConfig/defaultExtractor/extractorName", "addDefaultExtractor");

    // parse
    parser.parse(is, tree, this);
  }

  /**
   * calleb by the pars tree.
   * 
   * @return
   */
  public MimeTypeExtractorMap setParameters()
  {
    return this;
  }

  /**
   * calleb by the pars tree.
   * 
   * @return
   * @throws ExtractorConfigurationException
   */
  public MimeTypeExtractorMap createEmptyExtractorsList() throws ExtractorConfigurationException
  {
    // A non-null list with no mime type means the previous group ended without one. The first
    // group passes because the list is still null.
    if (m_tmpExtractorsList != null && !m_mimetypeAdded)
    {
      ExtractorConfigurationException e = new ExtractorConfigurationException(
        new Message("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", m_mappingFilePath, "no mimetype is configured for extractor workflow:"+ m_tmpExtractorsList.toString()));
      s_logger.severe(e.getFormattedText());
      throw e;
    }
    // Each group gets a new list instance: the mime types in one group share this instance, and
    // later groups never modify it.
    m_tmpExtractorsList = new LinkedList<String>();
    m_mimetypeAdded = false; 
    return this;
  }

  /**
   * calleb by the pars tree.
   * 
   * @return
   */
  public MimeTypeExtractorMap createDefaultExtractorsList()
  {
    m_defaultExtractorsList = new LinkedList<String>();
    return this;
  }

  /**
   * calleb by the pars tree.
   * 
   * @param extractorName
   * @throws ExtractorConfigurationException
   */
  public void addExtractor(String extractorName) throws ExtractorConfigurationException
  {
    if (extractorName == null || extractorName.length() == 0)
    {
      ExtractorConfigurationException e = new ExtractorConfigurationException(
         new Message("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", m_mappingFilePath, "empty extractorName value"));
      s_logger.severe(e.getFormattedText());
      throw e;
    }
    
    // TERMINATOR is accepted here even though it is not an existing extractor, which lets a group
    // mark its mime types as unsupported.
    if( !m_existingExtractors.contains(extractorName) &&
       !extractorName.equals(ExtractionConstants.TERMINATOR))
    {
      ExtractorConfigurationException e = new ExtractorConfigurationException(
         new Message("T0025E.EXTRACTOR_NOT_EXIST", extractorName));
      s_logger.severe(e.getFormattedText());
      throw e;
    }
    m_tmpExtractorsList.add(extractorName);
  }

  /**
   * calleb by the pars tree.
   * 
   * @param extractorName
   */
  public void addDefaultExtractor(String extractorName) throws ExtractorConfigurationException
  {
    // Unlike addExtractor, this method does not accept TERMINATOR unless it appears in the
    // existing extractor list.
    if( m_existingExtractors.contains(extractorName)){
      m_defaultExtractorsList.add(extractorName);
    }else{
      ExtractorConfigurationException e = new ExtractorConfigurationException(
          new Message("T0025E.EXTRACTOR_NOT_EXIST", extractorName));
       s_logger.severe(e.getFormattedText());
       throw e;
    }
  }

  /**
   * get the default extractor list.
   * 
   * @return
   */
  public List<String> getDefaultExtractorList()
  {
    return m_defaultExtractorsList;
  }

  /**
   * calleb by the pars tree.
   * 
   * @param mimeType
   * @throws ExtractorConfigurationException
   */
  public void addMimeTypeExtractor(String mimeType) throws ExtractorConfigurationException
  {
    if (mimeType == null || mimeType.length() == 0)
    {
      ExtractorConfigurationException e = new ExtractorConfigurationException(
        new Message("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", m_mappingFilePath, "empty mimetypen value"));
      s_logger.severe(e.getFormattedText());
      throw e;
    }
    // Rejects a mimetype element that appears before any extractorName in its group.
    if (m_tmpExtractorsList == null || m_tmpExtractorsList.size() == 0)
    {
      ExtractorConfigurationException e = new ExtractorConfigurationException(
        new Message("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", m_mappingFilePath, "no extractor mapped to mimetype "+mimeType));
      s_logger.severe(e.getFormattedText());
      throw e;
    }

    // A mime type may belong to only one group across the whole file; a second mapping fails
    // instead of overriding the first.
    if (m_mimeTypeExtractorsMap.get(mimeType) != null)
    {
      Message msg = new Message("T0036E.MIMETYPE_MAPS_TO_MULTIPLE_EXTRACTOR_WORKFLOW", mimeType);
      ExtractorConfigurationException e = new ExtractorConfigurationException(msg);
      s_logger.severe(e.getFormattedText());
      throw e;
    }
    m_mimetypeAdded = true;
    // The list itself is stored, not a copy, so an extractorName that follows this mimetype in the
    // same group is still appended to it.
    m_mimeTypeExtractorsMap.put(mimeType, m_tmpExtractorsList);

    // Example: a group holding only TERMINATOR with mime type text/x gives the list [TERMINATOR]
    // here, so text/x is added to the unsupported list. A list [A, TERMINATOR] does not qualify.
    if (m_tmpExtractorsList != null && m_tmpExtractorsList.size() == 1
        && m_tmpExtractorsList.get(0).equals(ExtractionConstants.TERMINATOR))
    {
      m_unsupportedMimeTypes.add(mimeType);
    }

  }

  /**
   * get the unsupported mime type by extractors.
   * 
   * @return unsupported mime types list.
   */
  public List<String> getunsupportedMimeTypes()
  {
    return m_unsupportedMimeTypes;
  }

  /**
   * get the extractors for specified mime type.
   * 
   * @param mimeType
   * @return
   */
  public List<String> getExtractorsForMimetype(String mimeType)
  {
    // Returns null for a mime type that the file never mapped.
    return m_mimeTypeExtractorsMap.get(mimeType);
  }

}
