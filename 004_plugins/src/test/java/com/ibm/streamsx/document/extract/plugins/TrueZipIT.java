package com.ibm.streamsx.document.extract.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.ExtractionService;
import com.ibm.streamsx.document.extract.core.OutputOptions;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TrueZip extractor through the service started from the assembled layout.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES)
class TrueZipIT {

	static final File CONFIG = new File(System.getProperty("dtx.home", "target/dtx"), "config");

	@TempDir
	static File dir;

	static ExtractionService service;

	@BeforeAll
	static void start() throws Exception {
		service = new ExtractionService(CONFIG.getPath());
	}

	@AfterAll
	static void stop() {
		if (service != null)
			service.shutdown(true);
	}

	@Test
	void unreadableEntryFailsEachTime() throws Exception {
		// the entry's compression method (14) is not supported
		File zip = Inputs.zip(new File(dir, "method.zip"), "a.txt", "alpha entry text\n");
		byte[] b = Files.readAllBytes(zip.toPath());
		b[8] = 14;
		for (int i = b.length - 46; i >= 0; i--)
			if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 1 && b[i + 3] == 2)
				b[i + 10] = 14;
		Files.write(zip.toPath(), b);
		assertEquals("T0006E.EXTRACT_DOCUMENT_ERROR", errorCode(zip));
		assertEquals("T0006E.EXTRACT_DOCUMENT_ERROR", errorCode(zip));
	}

	@Test
	void sameArchiveAgainOnceItsResultsAreRead() throws Exception {
		File zip = Inputs.zip(new File(dir, "again.zip"), "a.txt", "alpha entry text\n");
		for (int i = 0; i < 3; i++)
			assertNull(errorCode(zip));
	}

	/** @return the code of the extraction's failure, null if it succeeded */
	static String errorCode(File f) throws Exception {
		try (InputStream in = service.extractDocument(new Document(f.getPath()), new OutputOptions())) {
			in.readAllBytes();
			return null;
		} catch (ExtractionException e) {
			return e.getErrorCode();
		} catch (IOException e) {
			return ((ExtractionException) e.getCause()).getErrorCode();
		}
	}
}
