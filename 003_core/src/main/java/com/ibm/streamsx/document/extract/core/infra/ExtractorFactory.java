/*
 * Builds extractor instances for one extractor configuration. The constructor puts the contents of
 * the lib folder beside the global configuration folder and of the extractor's own folder on a
 * class path. It then takes a class loader from a static cache keyed by the extractor folder,
 * creating and caching one on a miss. It loads and instantiates the configured class once, so a
 * bad class fails at construction. getInstance makes a new extractor through that loader in
 * in-process mode, or an ExtractorClient in any other mode, and calls init on it with both
 * configurations.
 */
package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractorInstantiationException;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ExtractorFactory {
	private static final Logger s_logger = new DECoreLogger(ExtractorFactory.class.getName());

	ExtractionServiceConfiguration m_globalConfig = null;
	ExtractorConfiguration m_extractorConf = null;
	ClassLoader m_classLoader = null;

	// cache for class loaders, keyed by extractor configuration folder
	private static Map<String, ClassLoader> m_classLoaderMap = new HashMap<String, ClassLoader>();

	/**
	 * Constructor builds an extractor factory for this extractor configuration
	 * and global configuration
	 * 
	 * @param extractorConf
	 */
	public ExtractorFactory(ExtractorConfiguration extractorConf, ExtractionServiceConfiguration globalConfig) throws ExtractorConfigurationException,
			ExtractorInstantiationException {
		// The global configuration is not checked, only the extractor configuration.
		if (extractorConf == null) {
			Message msg = new Message("no configuration for extractor");
			throw new ExtractorConfigurationException(msg);
		}
		m_extractorConf = extractorConf;
		m_globalConfig = globalConfig;

		ClasspathBuilder classpathBuilder = new ClasspathBuilder();
		try {
			// The first path resolves to "<global config folder>/../lib", the lib folder that sits
			// beside the configuration folder. Its contents are added before the extractor's own
			// folder.
			classpathBuilder.addEverythingInDir(m_globalConfig.getConfigurationFolder() + File.separator + ".." + File.separator + "lib", false);
			classpathBuilder.addEverythingInDir(extractorConf.getExtractorConfigurationFolder(), false);
		} catch (IOException e) {
			Message msg = new Message("T0031E.FAILED_LOAD_EXTARCTOR_CLASS_PATH", m_extractorConf.getName(), m_extractorConf.getExtractorConfigurationFolder(), e.getLocalizedMessage());
			ExtractorConfigurationException ee = new ExtractorConfigurationException(msg, e);
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}

		// The cache is static, so every factory in this JVM shares it. The key is only the
		// extractor folder, so two configurations with the same folder reuse the loader built for
		// whichever came first. The builder above is always filled but is applied only on a cache
		// miss.
		m_classLoader = m_classLoaderMap.get(m_extractorConf.getExtractorConfigurationFolder());
		if (m_classLoader == null) {
			// classLoader is not in cache
			m_classLoader = classpathBuilder.apply();
			m_classLoaderMap.put(m_extractorConf.getExtractorConfigurationFolder(), m_classLoader);
		}

		try {
			String cpStr = "loading instance of extractor '" + m_extractorConf.getName() + "' using class path:";
			// The cached loader is cast to URLClassLoader so its URLs can be listed. Each URL's
			// file part is appended followed by a semicolon.
			for (URL url : ((URLClassLoader) m_classLoader).getURLs()) {
				cpStr += (url.getFile() + ";");
			}

			s_logger.info(cpStr);

			// The instance is thrown away. It only proves the class can be found and instantiated.
			// Each of the three failures is logged as severe and rethrown with the extractor name.
			IExtractor extractor = (IExtractor) m_classLoader.loadClass(m_extractorConf.getClassName()).newInstance();
		} catch (IllegalAccessException e) {
			ExtractorInstantiationException ee = new ExtractorInstantiationException(e, m_extractorConf.getName());
			s_logger.severe(ee.getFormattedText());
			throw ee;
		} catch (InstantiationException e) {
			ExtractorInstantiationException ee = new ExtractorInstantiationException(e, m_extractorConf.getName());
			s_logger.severe(ee.getFormattedText());
			throw ee;
		} catch (ClassNotFoundException e) {
			ExtractorInstantiationException ee = new ExtractorInstantiationException(e, m_extractorConf.getName());
			s_logger.severe(ee.getFormattedText());
			throw ee;
		}
	}

	/**
	 * Return the configuration for the extractor
	 * 
	 * @return
	 */
	public ExtractorConfiguration getExtractorConf() {
		return m_extractorConf;
	}

	/**
	 * Gets an instance of an extractor that is ready to use
	 * 
	 * @return an instance of {@link IExtractor}
	 * @throws ExtractionException
	 *             Could not get instance of IExtractor
	 */
	public IExtractor getInstance() throws ExtractionException {
		IExtractor extractor = null;

		// In in-process mode each call loads and instantiates the class afresh through the cached
		// loader. Failures here carry the class name rather than the extractor name and are not
		// logged. Any other mode gets an ExtractorClient built from the same two configurations.
		if (m_extractorConf.getExecMode() == ExtractorConfiguration.EXECUTION_MODE.IN_PROCESS) {
			try {
				extractor = (IExtractor) m_classLoader.loadClass(m_extractorConf.getClassName()).newInstance();
			} catch (IllegalAccessException e) {
				throw new ExtractorInstantiationException(e, m_extractorConf.getClassName());
			} catch (InstantiationException e) {
				throw new ExtractorInstantiationException(e, m_extractorConf.getClassName());
			} catch (ClassNotFoundException e) {
				throw new ExtractorInstantiationException(e, m_extractorConf.getClassName());
			}
		} else {
			// out of process
			extractor = new ExtractorClient(m_globalConfig, m_extractorConf);
		}

		// init returned extractor
		if (extractor != null) {
			// Both kinds of extractor are initialised with the same pair of configurations before
			// being returned.
			extractor.init(m_globalConfig, m_extractorConf);
		}

		return extractor;
	}

	/**
	 * Return whether or not this factory should build pooled extractors.
	 * 
	 * @return
	 */
	public boolean isExtractorPooled() {
		// Any nonzero maximum pool size counts as pooled, including a negative one. Only 0 means
		// unpooled.
		if (m_extractorConf.getMaxPoolSize() != 0) {
			return true;
		}
		return false;
	}
}
