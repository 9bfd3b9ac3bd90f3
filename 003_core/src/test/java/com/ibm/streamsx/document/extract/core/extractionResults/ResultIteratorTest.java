package com.ibm.streamsx.document.extract.core.extractionResults;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.streamsx.document.extract.core.ExtractionService;
import com.ibm.streamsx.document.extract.core.ExtractionServiceTest;
import com.ibm.streamsx.document.extract.core.extractionResults.ResultIterator.CONTENT_TYPE;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Walks results XML written as ExtractionService writes it: a document with an embedded document
 * spliced into its content, and the same stream cut short.
 */
@Timeout(60)
class ResultIteratorTest {

	/**
	 * The embedded document sits directly inside the outer content, between two texts.
	 */
	private static final String RESULTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<dtx:results xmlns:dtx=\"http://www.ibm.com/dtx\">\n"
			+ "<dtx:document>\n    <dtx:messages>\n        <dtx:message>\n            <dtx:messageLevel>INFO</dtx:messageLevel>\n"
			+ "            <dtx:messageCode>T0055I.DOCUMENT_ID</dtx:messageCode>\n            <dtx:messageParameter>root</dtx:messageParameter>\n"
			+ "            <dtx:messageDescription>Document id: root</dtx:messageDescription>\n        </dtx:message>\n    </dtx:messages>\n"
			+ "    <dtx:properties>\n        <dtx:title>Report</dtx:title>\n        <dtx:property name=\"custom\">value</dtx:property>\n    </dtx:properties>\n"
			+ "    <dtx:content>\n        <dtx:text>before</dtx:text>\n"
			+ "<dtx:document>\n    <dtx:messages/>\n    <dtx:content>\n        <dtx:text>inner</dtx:text>\n    </dtx:content>\n</dtx:document>\n"
			+ "        <dtx:text>after</dtx:text>\n    </dtx:content>\n</dtx:document>\n</dtx:results>\n";

	@TempDir
	Path m_tmp;
	private ExtractionService m_service;

	@BeforeEach
	void start() throws Exception {
		Path config = ExtractionServiceTest.copyConfiguration(m_tmp);
		// The iterator needs a running service.
		m_service = new ExtractionService(config.toString());
	}

	@AfterEach
	void shutdown() {
		m_service.shutdown(true);
	}

	private ResultIterator iterator(String xml) throws Exception {
		return new ResultIterator(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), m_service);
	}

	@Test
	void givesPathsAndLevelsOfEmbeddedDocument() throws Exception {
		ResultIterator it = iterator(RESULTS);
		DocumentInfo root = it.getCurrentDocumentElement();
		assertEquals("root", root.getDocumentId());
		assertEquals("Report", root.getProperties().getTitle());
		// A property's values come as a list.
		assertEquals(List.of("value"), root.getProperties().getPropertyByName("custom"));

		List<String> walk = new ArrayList<String>();
		while (it.hasCurrentElement()) {
			// Documents have no text.
			String text = "";
			if (it.getCurrentElementType() == CONTENT_TYPE.TEXT) {
				try (InputStream in = it.getCurrentTextElement()) {
					text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			walk.add(it.getCurrentElementType() + " " + it.getCurrentElementLevel() + " " + Arrays.toString(it.getCurrentElementPath()) + " " + text);
			it.advance();
		}
		// The embedded document takes index 1 in the outer content, so the text after it is [0,
		// 2], and its own text is [0, 1, 0] at level 2.
		assertEquals(List.of("DOCUMENT 0 [0] ", "TEXT 1 [0, 0] before", "DOCUMENT 1 [0, 1] ", "TEXT 2 [0, 1, 0] inner",
				"TEXT 1 [0, 2] after"), walk);
	}

	@Test
	void reportsTruncatedResults() throws Exception {
		// cut inside the embedded document, before its messages were read
		ResultIterator it = iterator(RESULTS.substring(0, RESULTS.indexOf("<dtx:messages/>")));
		// The current element is the root document, not a text.
		assertThrows(ContentTypeMismatchException.class, it::getCurrentTextElement);
		it.advance();
		// The "before" text is still complete.
		assertEquals(CONTENT_TYPE.TEXT, it.getCurrentElementType());
		// The next advance reaches the cut, and afterwards there is no current element.
		assertThrows(InvalidXMLFormatException.class, it::advance);
		assertFalse(it.hasCurrentElement());
	}
}
