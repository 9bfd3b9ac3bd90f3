package com.ibm.streamsx.document.extract.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.streamsx.document.extract.core.configuration.AlreadyRunningException;
import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractionResults.DocumentInfo;
import com.ibm.streamsx.document.extract.core.extractionResults.NoMoreContentItemsException;
import com.ibm.streamsx.document.extract.core.extractionResults.ResultIterator;
import com.ibm.streamsx.document.extract.core.extractionResults.ResultIterator.CONTENT_TYPE;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The extraction service as a caller uses it, with the test configuration folder, whose only
 * extractor is DTXExtractorSample.
 */
@Timeout(60)
public class ExtractionServiceTest {

	/**
	 * Elements are looked up by this namespace and their local name, so the prefix used in the
	 * results does not matter.
	 */
	private static final String NS = "http://www.ibm.com/dtx";

	@TempDir
	Path m_tmp;
	private String m_config;
	private ExtractionService m_service;

	@BeforeEach
	void copyConfiguration() throws Exception {
		// Each test gets its own copy in a fresh temporary folder, so a configuration saved by one
		// test never reaches another.
		m_config = copyConfiguration(m_tmp).toString();
	}

	/** Copies the test configuration folder to tmp/config, so that a test may change it. */
	public static Path copyConfiguration(Path tmp) throws Exception {
		Path source = Paths.get(ExtractionServiceTest.class.getResource("/config").toURI());
		Path target = tmp.resolve("config");
		try (Stream<Path> paths = Files.walk(source)) {
			// Files.walk gives each folder before its contents, so a folder is copied before the
			// files inside it. The relative path is resolved as a string so that source and target
			// need not share a file system provider.
			for (Path p : (Iterable<Path>) paths::iterator)
				Files.copy(p, target.resolve(source.relativize(p).toString()));
		}
		return target;
	}

	@AfterEach
	void shutdown() {
		// Null when the test has already shut the service down itself.
		if (m_service != null)
			m_service.shutdown(true);
	}

	private Document textDocument(String name) throws Exception {
		Path file = m_tmp.resolve(name);
		Files.writeString(file, "some plain text\n");
		Document doc = new Document(file.toString());
		// Fixes the extractor, so detection does not choose it.
		doc.setRequestedExtractor("DTXExtractorSample");
		return doc;
	}

	private static Element parse(InputStream results) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS and getLocalName find nothing.
		factory.setNamespaceAware(true);
		// The results stream is closed once it is parsed.
		try (InputStream in = results) {
			return factory.newDocumentBuilder().parse(in).getDocumentElement();
		}
	}

	private static String text(Element parent, String localName) {
		// Takes the first match anywhere below parent, nested documents included.
		return parent.getElementsByTagNameNS(NS, localName).item(0).getTextContent().trim();
	}

	@Test
	void startsAndRejectsMalformedConfigurationWithBundleText() throws Exception {
		m_service = new ExtractionService(m_config);
		assertTrue(m_service.getConfiguration().getInRuntimeState());

		Path bad = m_tmp.resolve("bad");
		Files.createDirectories(bad);
		// A file cut off inside an element.
		Files.writeString(bad.resolve("extraction_config.xml"), "<ExtractionGlobalConfiguration><numWorkerThreads>");
		ExtractorConfigurationException e = assertThrows(ExtractorConfigurationException.class, () -> new ExtractionService(bad.toString()));
		assertEquals("T0020E.CONFIGURATION_FILE_WRONG_FORMAT", e.getErrorCode());
		// Only the prefix is compared, since the rest of the text is the XML parser's own detail.
		String expected = "The configuration file " + bad.resolve("extraction_config.xml") + " has a wrong format: ";
		assertTrue(e.getErrorMessage().getFormattedText().startsWith(expected), e.getErrorMessage().getFormattedText());
	}

	@Test
	void extractsTextFileWithRequestedSampleOnce() throws Exception {
		m_service = new ExtractionService(m_config);
		Document doc = textDocument("a.txt");

		Element results = parse(m_service.extractDocument(doc, new OutputOptions()));
		assertEquals(NS, results.getNamespaceURI());
		assertEquals("results", results.getLocalName());
		NodeList documents = results.getElementsByTagNameNS(NS, "document");
		assertEquals(1, documents.getLength());
		// The sample gives a fixed title and text, not the file's content.
		assertEquals("my title", text((Element) documents.item(0), "title"));
		assertEquals("my text", text((Element) documents.item(0), "text"));

		// Extracting the same Document instance a second time is refused.
		ExtractionException e = assertThrows(ExtractionException.class, () -> m_service.extractDocument(doc, new OutputOptions()));
		assertEquals("T0079E.DOCUMENT_ALREADY_EXTRACTED", e.getErrorCode());
	}

	@Test
	void resultIteratorWalksDocumentAndText() throws Exception {
		m_service = new ExtractionService(m_config);
		Document doc = textDocument("a.txt");
		doc.setId("doc1");
		OutputOptions options = new OutputOptions();
		// INFO level puts the document id message into the results, which getDocumentId reads.
		options.setTraceInfoLevel(OutputOptions.TraceInfoLevel.INFO);

		ResultIterator it = new ResultIterator(m_service.extractDocument(doc, options), m_service);
		assertEquals(CONTENT_TYPE.DOCUMENT, it.getCurrentElementType());
		assertEquals(0, it.getCurrentElementLevel());
		// The path holds one index per level: the root document is [0], and its first content item
		// is [0, 0].
		assertArrayEquals(new int[] { 0 }, it.getCurrentElementPath());
		DocumentInfo info = it.getCurrentDocumentElement();
		assertEquals("my title", info.getProperties().getTitle());
		assertEquals("a.txt", info.getProperties().getFileName());
		assertEquals("doc1", info.getDocumentId());
		assertFalse(info.hasError());

		it.advance();
		assertEquals(CONTENT_TYPE.TEXT, it.getCurrentElementType());
		assertEquals(1, it.getCurrentElementLevel());
		assertArrayEquals(new int[] { 0, 0 }, it.getCurrentElementPath());
		assertEquals("my text", new String(it.getCurrentTextElement().readAllBytes(), StandardCharsets.UTF_8).trim());

		it.advance();
		// After the last item there is no current element, and advancing again throws.
		assertFalse(it.hasCurrentElement());
		assertThrows(NoMoreContentItemsException.class, it::advance);
	}

	@Test
	void extractsCollectionInOrderInOneResults() throws Exception {
		m_service = new ExtractionService(m_config);
		Document[] docs = { textDocument("first.txt"), textDocument("second.txt") };

		// The results must keep the order of the array.
		Element results = parse(m_service.extractMultiContentDocument(docs, new OutputOptions()));
		NodeList documents = results.getElementsByTagNameNS(NS, "document");
		assertEquals(2, documents.getLength());
		assertEquals("first.txt", text((Element) documents.item(0), "fileName"));
		assertEquals("second.txt", text((Element) documents.item(1), "fileName"));
	}

	@Test
	void extractsCollectionWithOneWorkerThread() throws Exception {
		ExtractionServiceConfiguration config = new ExtractionServiceConfiguration(m_config);
		config.setNumWorkerThreads(1);
		// Saved before the service starts, since the service reads the folder when it starts.
		config.save();
		m_service = new ExtractionService(m_config);
		Document[] docs = { textDocument("first.txt"), textDocument("second.txt") };

		// With one worker, the preemptive timeout fails a collection that never finishes after 20
		// s, rather than waiting for the 60 s class limit.
		Element results = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> parse(m_service.extractMultiContentDocument(docs, new OutputOptions())));
		assertEquals(2, results.getElementsByTagNameNS(NS, "document").getLength());
	}

	@Test
	void configurationIsFixedWhileRunningAndSavedAfterShutdown() throws Exception {
		m_service = new ExtractionService(m_config);
		ExtractionServiceConfiguration config = m_service.getConfiguration();
		// Setters throw while the service runs.
		AlreadyRunningException e = assertThrows(AlreadyRunningException.class, () -> config.setNumWorkerThreads(7));
		assertEquals("T0045E.ALREADY_IN_RUNTIME_STATE", e.getErrorCode());

		m_service.shutdown(false);
		// Null, so the AfterEach step does not shut the service down a second time.
		m_service = null;
		config.setNumWorkerThreads(7);
		config.save();
		assertEquals(7, new ExtractionServiceConfiguration(m_config).getNumWorkerThreads());
	}

	@Test
	void shutdownLeavesNoThreadRunning() throws Exception {
		// Threads that already existed, such as JUnit's own, are left out of the check.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		m_service = new ExtractionService(m_config);
		// A stream document rather than a file.
		Document stream = new Document(new ByteArrayInputStream("streamed text".getBytes(StandardCharsets.UTF_8)));
		stream.setRequestedExtractor("DTXExtractorSample");
		parse(m_service.extractDocument(stream, new OutputOptions()));

		m_service.shutdown(false);
		m_service = null;
		Set<String> left;
		// Threads may take a moment to end after shutdown, so this polls every 50 ms for up to 5
		// s.
		long deadline = System.currentTimeMillis() + 5000;
		do {
			Thread.sleep(50);
			left = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.isAlive())
					.map(Thread::getName).collect(Collectors.toSet());
		} while (!left.isEmpty() && System.currentTimeMillis() < deadline);
		// On failure, the names of the threads left running are shown.
		assertEquals(Set.of(), left);
	}
}
