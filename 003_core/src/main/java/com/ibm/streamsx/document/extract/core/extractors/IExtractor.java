package com.ibm.streamsx.document.extract.core.extractors;

import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;

/**
 * The interface every extractor implements. Instances are built by ExtractorFactory, pooled by
 * ExtractorRegistry and found in the pool by getName.
 */
public interface IExtractor {

	public void init(ExtractionServiceConfiguration globalConf, ExtractorConfiguration extractorConf) throws ExtractionException;

	/**
	 * May return null after setting MD_EXTRACTOR_DETECTED_MIME_TYPE on the document, to have it
	 * extracted again by the extractor of that type.
	 */
	public ExtractionResults extract(DocumentContext docContext) throws ExtractionException;

	public void release(boolean reset);

	public String getName();
}
