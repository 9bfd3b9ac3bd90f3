package com.ibm.streamsx.document.extract.core.contentDetection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.ExtractionServiceTest;
import com.ibm.streamsx.document.extract.core.OutputOptions;
import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Detection as ExtractionServiceHelper uses it: the mapped list of the type found in the content
 * (the test configuration knows the PDF magic number), unless a mapped hint comes with the
 * document and hints are not ignored.
 */
@Timeout(60)
class ContentDetectorTest {

	@TempDir
	Path m_tmp;

	@Test
	void picksMappedExtractorsFromContentOrHints() throws Exception {
		Path config = ExtractionServiceTest.copyConfiguration(m_tmp);
		// text/plain maps to the sample alone, and application/pdf maps to the sample and then
		// terminator; the order of the names is kept in the list.
		Files.writeString(config.resolve("extractor_mapping.xml"), "<extractorConfig>"
				+ "<extractorType><extractorName>DTXExtractorSample</extractorName><mimetype>text/plain</mimetype></extractorType>"
				+ "<extractorType><extractorName>DTXExtractorSample</extractorName><extractorName>terminator</extractorName>"
				+ "<mimetype>application/pdf</mimetype></extractorType></extractorConfig>");
		ExtractionServiceConfiguration cfg = new ExtractionServiceConfiguration(config.toString());
		ContentDetector detector = new ContentDetector(cfg);

		// The content starts with the PDF magic number, while the hint says text/plain.
		Document doc = new Document(new ByteArrayInputStream("%PDF-1.4\nrest".getBytes(StandardCharsets.US_ASCII)));
		doc.setMimeType("text/plain");
		DocumentContext docContext = new DocumentContext(doc, new OutputOptions(), true);
		docContext.resetDocument(m_tmp.toString(), 5);

		// With false, the mapped text/plain hint decides; with true, the detected content type
		// decides.
		assertEquals(List.of("DTXExtractorSample"), detector.getExtractorsForDoc(docContext, false));
		List<String> fromContent = detector.getExtractorsForDoc(docContext, true);
		assertEquals(List.of("DTXExtractorSample", "terminator"), fromContent);
		// The type found in the content is recorded in the document's metadata.
		assertEquals("application/pdf", doc.getCustomMetadataValue(ExtractionConstants.MD_DETECTED_MIME_TYPE));

		// the caller appends to the list it gets, which must leave the mapping as it was
		fromContent.add("DTXExtractorSample");
		assertEquals(List.of("DTXExtractorSample", "terminator"), detector.getExtractorsForDoc(docContext, true));
	}

	@Test
	void shorterSignatureAtStartWinsOverLaterOffset() throws Exception {
		Path config = ExtractionServiceTest.copyConfiguration(m_tmp);
		// TAR's signature is checked at offset 257; the other two are checked at the start.
		Files.writeString(config.resolve("binary_recognizer_config.xml"), "<binaryRecognizerConfig>"
				+ "<magicNumber name=\"PDF\" mimeType=\"application/pdf\" signature=\"25 50 44 46 2D\"/>"
				+ "<magicNumber name=\"PNG\" mimeType=\"image/png\" signature=\"89 50 4E 47 0D 0A 1A 0A\"/>"
				+ "<magicNumber name=\"TAR\" mimeType=\"application/x-tar\" signature=\"75 73 74 61 72\" start=\"257\"/>"
				+ "</binaryRecognizerConfig>");
		ContentDetector detector = new ContentDetector(new ExtractionServiceConfiguration(config.toString()));

		// a PDF that happens to hold "ustar" at offset 257
		String pdf = "%PDF-1.4\n%" + "x".repeat(257 - 10) + "ustar\n";
		Document doc = new Document(new ByteArrayInputStream(pdf.getBytes(StandardCharsets.US_ASCII)));
		DocumentContext docContext = new DocumentContext(doc, new OutputOptions(), true);
		docContext.resetDocument(m_tmp.toString(), 5);

		detector.getExtractorsForDoc(docContext, true);
		assertEquals("application/pdf", doc.getCustomMetadataValue(ExtractionConstants.MD_DETECTED_MIME_TYPE));
	}

	@Test
	void badMagicNumberAttributeIsAConfigurationError() throws Exception {
		Path config = ExtractionServiceTest.copyConfiguration(m_tmp);
		Files.writeString(config.resolve("binary_recognizer_config.xml"), "<binaryRecognizerConfig>"
				+ "<magicNumber name=\"TAR\" mimeType=\"application/x-tar\" signature=\"75 73 74 61 72\" start=\"x\"/>"
				+ "</binaryRecognizerConfig>");
		ExtractionServiceConfiguration cfg = new ExtractionServiceConfiguration(config.toString());

		// The error comes when the detector is built, not when the configuration is read.
		assertThrows(ExtractorConfigurationException.class, () -> new ContentDetector(cfg));
	}
}
