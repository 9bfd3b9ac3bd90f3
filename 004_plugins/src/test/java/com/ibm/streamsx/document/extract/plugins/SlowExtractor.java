package com.ibm.streamsx.document.extract.plugins;

import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;

/**
 * Test extractor that runs past its extractTimeoutSec; it ends when interrupted.
 */
public class SlowExtractor implements IExtractor {

	private String m_name;

	public void init(ExtractionServiceConfiguration globalConf, ExtractorConfiguration extractorConf) {
		m_name = extractorConf.getName();
	}

	public ExtractionResults extract(DocumentContext input) {
		try {
			// A minute, meant to outlast the extraction timeout; the service's interrupt ends it
			// early.
			Thread.sleep(60000);
		} catch (InterruptedException e) {
			// stopped by the service
		}
		// Null whether interrupted or not, so the run yields no results.
		return null;
	}

	public void release(boolean force) {
	}

	public String getName() {
		return m_name;
	}
}
