package com.ibm.streamsx.document.extract.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.ExtractionService;
import com.ibm.streamsx.document.extract.core.OutputOptions;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Extraction through the service started from the assembled layout (config beside lib), with the
 * shipped configuration and plugins.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES)
class PluginsIT {

	/**
	 * The dtx.home system property picks the assembled layout; otherwise target/dtx is used.
	 */
	static final File CONFIG = new File(System.getProperty("dtx.home", "target/dtx"), "config");

	/**
	 * One folder is shared by all tests, so each test uses its own file names.
	 */
	@TempDir
	static File dir;

	static ExtractionService service;

	@BeforeAll
	static void start() throws Exception {
		service = new ExtractionService(CONFIG.getPath());
	}

	@AfterAll
	static void stop() {
		// The service is null when the constructor in start failed.
		if (service != null)
			service.shutdown(true);
	}

	@Test
	void plainTextWithDetectedEncoding() throws Exception {
		String de = "Grüße aus Köln! Das Mädchen aß süße Äpfel im Café. Übermorgen fährt sie nach Zürich. ";
		String fr = "Ça va très bien. L'élève a déjà mangé une crème brûlée près de la forêt. Où est le garçon? ";
		for (String[] c : new String[][] { { de, "UTF-8" }, { fr, "ISO-8859-1" } }) {
			Element doc = extract(Inputs.text(new File(dir, c[1] + ".txt"), c[0].repeat(3), c[1]));
			// text() trims, so the trailing space of each sample is trimmed from the expected text
			// too.
			assertEquals(c[0].repeat(3).trim(), text(doc), c[1]);
			assertEquals(List.of(), codes(doc), c[1]);
		}
	}

	@Test
	void pdfTextTitleEncryptedAndBroken() throws Exception {
		Element doc = extract(Inputs.pdf(new File(dir, "two.pdf"), "Pdf Title", null, "First page text", "Second page text"));
		assertEquals("First page text Second page text", text(doc));
		assertEquals("Pdf Title", prop(doc, "title"));
		assertEquals(List.of(), codes(doc));

		Element encrypted = extract(Inputs.pdf(new File(dir, "enc.pdf"), "Secret", "user", "Hidden text"));
		assertEquals(List.of("T0004E.PROTECTED_OR_ENCRYPTED_DOCUMENT"), codes(encrypted));

		// PDFBox fails, and the next extractor mapped to PDF is tried
		Element broken = extract(Inputs.text(new File(dir, "broken.pdf"), "%PDF-1.4\n1 0 obj << /Type /Catalog >> garbage\n", "US-ASCII"));
		// containsAll leaves the order and any further messages from the fallback extractor
		// unchecked.
		assertTrue(codes(broken).containsAll(List.of("T0006E.EXTRACT_DOCUMENT_ERROR", "T0074W.FALLBACK_EXTRACTOR_INVOKED")), codes(broken).toString());
	}

	@Test
	void tikaHtmlDocxAndEmbedded() throws Exception {
		Element html = extract(Inputs.text(new File(dir, "page.html"),
				"<html><head><title>Html title</title></head><body><h1>Hello heading</h1><p>Html paragraph text.</p></body></html>", "UTF-8"));
		assertEquals("Hello heading Html paragraph text.", text(html));
		assertEquals("Html title", prop(html, "title"));
		assertEquals("Docx body text", text(extract(Inputs.docx(new File(dir, "plain.docx"), "Docx body text", null))));

		File withEmbedded = Inputs.docx(new File(dir, "embedded.docx"), "Outer docx text", "Inner embedded text");
		Element doc = extract(withEmbedded);
		assertEquals("Outer docx text", text(doc));
		assertEquals(List.of("Inner embedded text"), texts(embedded(doc)));
		OutputOptions noEmbedded = new OutputOptions();
		noEmbedded.setReturnEmbeddedDocuments(false);
		// With embedded documents switched off, the content holds no document children.
		assertEquals(List.of(), embedded(extract(service, new Document(withEmbedded.getPath()), noEmbedded)));
	}

	@Test
	void tikaFailedParseClosesFile() throws Exception {
		File xml = Inputs.text(new File(dir, "broken.xml"), "<?xml version=\"1.0\"?>\n<a><b>unclosed</a>\n", "UTF-8");
		assertEquals(List.of("T0006E.EXTRACT_DOCUMENT_ERROR"), codes(extract(xml)));
		// The real path is compared because /proc fd links point to resolved paths, and the temp
		// folder may lie behind a symbolic link.
		String path = xml.toPath().toRealPath().toString();
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> path.equals(link(fd))), "broken.xml is still open");
		}
	}

	@Test
	void trueZipArchives() throws Exception {
		String[] entries = { "a.txt", "alpha entry text\n", "dir/b.txt", "bravo entry text\n" };
		for (File f : new File[] { Inputs.zip(new File(dir, "a.zip"), entries), Inputs.tar(new File(dir, "a.tar"), false, entries),
				Inputs.tar(new File(dir, "a.tar.gz"), true, entries) }) {
			List<Element> docs = embedded(extract(f));
			assertEquals(List.of("alpha entry text", "bravo entry text"), texts(docs), f.getName());
			// The second entry sits in a subfolder, so the path property must keep the folder.
			assertEquals("dir/b.txt", prop(docs.get(1), "path"), f.getName());
		}
		// A bare bzip2 file comes back as one embedded document.
		assertEquals(List.of("charlie compressed text"), texts(embedded(extract(Inputs.bzip2(new File(dir, "c.txt.bz2"), "charlie compressed text\n")))));
		// the same archive again, as soon as its results were read
		for (int i = 0; i < 5; i++)
			try (InputStream in = service.extractDocument(new Document(new File(dir, "a.zip").getPath()), new OutputOptions())) {
				in.readAllBytes();
			}
	}

	@Test
	void trueZipUnreadableEntryFailsEachTime() throws Exception {
		// the entry's compression method (14) is not supported
		File zip = Inputs.zip(new File(dir, "method.zip"), "a.txt", "alpha entry text\n");
		byte[] b = Files.readAllBytes(zip.toPath());
		// The file has a single entry, so its local header starts at 0. Offset 8 there holds the
		// compression method.
		b[8] = 14;
		// A central directory header is at least 46 bytes, so the search starts at the last place
		// one can begin. Offset 10 in it is the method, patched so readers of either header see
		// 14.
		for (int i = b.length - 46; i >= 0; i--)
			if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 1 && b[i + 3] == 2)
				b[i + 10] = 14;
		Files.write(zip.toPath(), b);
		// Run twice: the second attempt on the same file must fail the same way.
		for (int i = 0; i < 2; i++)
			assertEquals("T0006E.EXTRACT_DOCUMENT_ERROR", assertThrows(ExtractionException.class, () -> extract(zip)).getErrorCode());
	}

	@Test
	void junrarArchiveAndEncryptedHeaders() throws Exception {
		File rar = Inputs.rar(new File(dir, "a.rar"), false, "a.txt", "alpha rar text\n", "b.txt", "bravo rar text\n");
		assertEquals(List.of("alpha rar text", "bravo rar text"), texts(embedded(extract(rar))));

		File encrypted = Inputs.rar(new File(dir, "enc.rar"), true, "a.txt", "alpha rar text\n");
		assertEquals(List.of("T0004E.PROTECTED_OR_ENCRYPTED_DOCUMENT"), codes(extract(encrypted)));
	}

	@Test
	void unsupportedTypeAndRequestedExtractor() throws Exception {
		assertEquals(List.of("T0022E.UNSUPPORTED_MIME_TYPE"), codes(extract(Inputs.png(new File(dir, "img.png")))));

		// the requested extractor's failure is the result: no fallback to the text extractors
		Document txt = new Document(Inputs.text(new File(dir, "requested.txt"), "just some plain text\n", "UTF-8").getPath());
		// The requested extractor is used even though the file is plain text.
		txt.setRequestedExtractor("PDFBox");
		Element doc = extract(service, txt, new OutputOptions());
		assertEquals(List.of("T0006E.EXTRACT_DOCUMENT_ERROR"), codes(doc));
		// The message parameter names the extractor that failed.
		assertEquals("PDFBox", kid(kid(kid(doc, "messages"), "message"), "messageParameter").getTextContent());
		assertEquals("", text(doc));
	}

	@Test
	void inputSizeAndTimeLimits(@TempDir File home) throws Exception {
		File config = new File(home, "config");
		try (Stream<Path> files = Files.walk(CONFIG.toPath())) {
			for (Path p : files.collect(Collectors.toList()))
				Files.copy(p, config.toPath().resolve(CONFIG.toPath().relativize(p).toString()));
		}
		Path global = config.toPath().resolve("extraction_config.xml");
		// The limit is 1000 bytes. big.txt is 14 × 100 = 1400 bytes, while small.txt's 15 bytes
		// stay under it.
		Files.writeString(global, Files.readString(global).replaceAll("<inputSizeLimitBytes>\\d+<", "<inputSizeLimitBytes>1000<"));
		File slow = new File(config, "extractors/Slow");
		slow.mkdirs();
		// Only the Slow extractor gets a one-second extract timeout.
		Files.writeString(new File(slow, "extractor.xml").toPath(), "<ExtractorConfiguration><name>Slow</name><className>"
				+ SlowExtractor.class.getName() + "</className><extractTimeoutSec>1</extractTimeoutSec></ExtractorConfiguration>");

		ExtractionService limited = new ExtractionService(config.getPath());
		try {
			File big = Inputs.text(new File(dir, "big.txt"), "big text file ".repeat(100), "UTF-8");
			assertEquals(List.of("T0064E.INPUT_SIZE_LIMITATION_VIOLATION"), codes(extract(limited, new Document(big.getPath()), new OutputOptions())));

			Document small = new Document(Inputs.text(new File(dir, "small.txt"), "small text file", "UTF-8").getPath());
			small.setRequestedExtractor("Slow");
			assertEquals(List.of("T0007E.EXTRACTOR_TIME_OUT"), codes(extract(limited, small, new OutputOptions())));
		} finally {
			limited.shutdown(true);
		}
	}

	/** @return where the link points, or null if it is gone */
	static String link(Path p) {
		try {
			return Files.readSymbolicLink(p).toString();
		} catch (Exception e) {
			// null also covers a descriptor closed between listing and reading.
			return null;
		}
	}

	static Element extract(File f) throws Exception {
		return extract(service, new Document(f.getPath()), new OutputOptions());
	}

	/** @return the root dtx:document of the results */
	static Element extract(ExtractionService s, Document document, OutputOptions options) throws Exception {
		try (InputStream in = s.extractDocument(document, options)) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// The parsed root wraps the results. The document is its first child with local name
			// "document", so the factory must be namespace-aware.
			return kid(factory.newDocumentBuilder().parse(in).getDocumentElement(), "document");
		}
	}

	static List<Element> kids(Element e, String name) {
		List<Element> list = new ArrayList<Element>();
		// A null element gives an empty list, so chains of kid() over missing elements end in null
		// or empty rather than throwing.
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName()))
				list.add((Element) n);
		return list;
	}

	static Element kid(Element e, String name) {
		List<Element> list = kids(e, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** @return the document's own texts, white space collapsed */
	static String text(Element doc) {
		// The texts are joined with a space, then white space is collapsed to single spaces and
		// trimmed.
		return kids(kid(doc, "content"), "text").stream().map(Element::getTextContent).collect(Collectors.joining(" "))
				.replaceAll("\\s+", " ").trim();
	}

	static List<String> texts(List<Element> docs) {
		return docs.stream().map(PluginsIT::text).collect(Collectors.toList());
	}

	static List<Element> embedded(Element doc) {
		return kids(kid(doc, "content"), "document");
	}

	static List<String> codes(Element doc) {
		// A message without a messageCode child throws a NullPointerException here.
		return kids(kid(doc, "messages"), "message").stream().map(m -> kid(m, "messageCode").getTextContent()).collect(Collectors.toList());
	}

	static String prop(Element doc, String name) {
		Element p = kid(kid(doc, "properties"), name);
		// The result is null when either the properties element or the property is missing.
		return p == null ? null : p.getTextContent();
	}
}
