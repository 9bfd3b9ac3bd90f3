/*
 * A sample extractor: init keeps the extractor name and global configuration and resolves the
 * temporary folder to an absolute path, which extract then uses to build an ExtractionResults for
 * one document through a ResultsBuilder filled with a fixed title and text. init must run before
 * extract, because extract reads globalConf and tempFolderPath, which stay null until then.
 */
package com.ibm.streamsx.document.extract.core.samples.extractor;

import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.extractors.FailCreateExtractionResultsException;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;
import com.ibm.streamsx.document.extract.core.infra.ResultsBuilder;

import java.io.IOException;

import org.xml.sax.SAXException;

public class DTXExtractorSample implements IExtractor {
	
	String name;
	String tempFolderPath;
	ExtractionServiceConfiguration globalConf = null; 
	
	public void init(ExtractionServiceConfiguration globalConf,
			ExtractorConfiguration extractorConf) throws ExtractionException {
		this.name = extractorConf.getName();
		this.globalConf = globalConf;
		// The path is resolved once here and shared by every results object and builder created in
		// extract.
		tempFolderPath = globalConf.getAbsolutePath(globalConf.getTemporaryFolder());
		System.out.println("DTXExtractorSample.initialize called for extractor: "+ name);
	}

	public ExtractionResults extract(DocumentContext docCtx)
			throws ExtractionException {
		
		ExtractionResults results = new ExtractionResults(tempFolderPath);
		// The builder gets the document context and the output character limit from the global
		// configuration.
		ResultsBuilder resultsBuilder = new ResultsBuilder(docCtx, globalConf.getOutputSizeLimitChars(), tempFolderPath);

		// Fill resultsBuilder with extraction results
		
		// sample please not that in real scenario the content of this call is as cpplicated as needed
		resultsBuilder.setTitle("my title");
		try {
			resultsBuilder.addParsedText("my text");
			// Writes the builder's content into results as XML; IO and SAX failures are both
			// rethrown as the same extraction exception tagged with this extractor's name.
			resultsBuilder.buildXML(results);
		} catch (IOException e) {
			throw new FailCreateExtractionResultsException(name,e);
		} catch (SAXException e) {
			throw new FailCreateExtractionResultsException(name,e);
		}
		
		return results;
	}

	/**
	 * The reset flag is not used; this only logs.
	 */
	public void release(boolean reset) {
		System.out.println("DTXExtractorSample.release called for extractor: "+ name);
	}

	public String getName() {
		return name;
	}
}
