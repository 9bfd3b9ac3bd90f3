package com.ibm.streamsx.document.extract.core.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.streamsx.document.extract.core.ExtractionService;
import com.ibm.streamsx.document.extract.core.ExtractionServiceTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration as the service reads it from a copy of the test configuration folder.
 */
@Timeout(60)
public class ExtractionServiceConfigurationTest {

	@TempDir
	Path m_tmp;

	@Test
	void startsWithDefaultsWhenPluginExtractorDefaultsAreMissing() throws Exception {
		Path config = ExtractionServiceTest.copyConfiguration(m_tmp);
		Path file = config.resolve("extraction_config.xml");
		// (?s) lets .* span line breaks, so the whole section is removed.
		Files.writeString(file, Files.readString(file).replaceAll("(?s)<pluginExtractorDefaults>.*</pluginExtractorDefaults>", ""));

		ExtractionService service = new ExtractionService(config.toString());
		try {
			ExtractionServiceConfiguration conf = service.getConfiguration();
			// Without the section, the default is 120 s, and an extractor with no timeout of its
			// own takes that default.
			assertEquals(120, conf.getDefaultPluginExtractTimeoutSec());
			assertEquals(120, conf.getPluginExtractorConfiguration("DTXExtractorSample").getExtractTimeoutSec());
		} finally {
			service.shutdown(true);
		}
	}

	@Test
	void addsCustomSettingToExtractorFileWithoutCustomSettings() throws Exception {
		String config = ExtractionServiceTest.copyConfiguration(m_tmp).toString();
		// No service is running, so setters are allowed here.
		ExtractorConfiguration extractor = new ExtractionServiceConfiguration(config).getPluginExtractorConfiguration("DTXExtractorSample");

		extractor.setCustomConfigSetting("mode", "fast");
		extractor.save();
		// Reading the folder again shows that save wrote the new setting to a file that had no
		// custom settings before.
		assertEquals("fast", new ExtractionServiceConfiguration(config).getPluginExtractorConfiguration("DTXExtractorSample").getCustomConfigSetting("mode"));
	}
}
