package com.ibm.streamsx.document.extract.plugins;

import static com.ibm.streamsx.document.extract.plugins.PluginsIT.codes;
import static com.ibm.streamsx.document.extract.plugins.PluginsIT.embedded;
import static com.ibm.streamsx.document.extract.plugins.PluginsIT.prop;
import static com.ibm.streamsx.document.extract.plugins.PluginsIT.text;
import static com.ibm.streamsx.document.extract.plugins.PluginsIT.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.ExtractionService;
import com.ibm.streamsx.document.extract.core.OutputOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * PlainText, PDFBox and Tika run out of process (ExtractorHost child JVMs), in a copy of the shipped
 * configuration beside the shipped lib folder.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES)
class OutOfProcessIT {

	/**
	 * This class name marks host processes in their command lines. The extractor name is the
	 * argument two after it.
	 */
	static final String HOST = "com.ibm.streamsx.document.extract.core.infra.ExtractorHost";

	@Test
	void extractsInHostProcesses(@TempDir File home) throws Exception {
		ExtractionService service = start(home);
		try {
			assertEquals("Plain text out of process", text(extract(service, Inputs.text(new File(home, "a.txt"), "Plain text out of process", "UTF-8"))));

			Element pdf = extract(service, Inputs.pdf(new File(home, "a.pdf"), "Pdf Title", null, "First page text", "Second page text"));
			assertEquals("First page text Second page text", text(pdf));
			assertEquals("Pdf Title", prop(pdf, "title"));
			assertEquals(List.of(), codes(pdf));
			assertEquals(List.of("T0004E.PROTECTED_OR_ENCRYPTED_DOCUMENT"), codes(extract(service, Inputs.pdf(new File(home, "enc.pdf"), "Secret", "user", "Hidden text"))));

			// the embedded document comes back from the Tika host and goes, as a stream, to the PlainText host
			Element docx = extract(service, Inputs.docx(new File(home, "a.docx"), "Outer docx text", "Inner embedded text"));
			assertEquals("Outer docx text", text(docx));
			assertEquals(List.of("Inner embedded text"), texts(embedded(docx)));

			// There is one host per out-of-process extractor, and all three were used above.
			assertEquals(List.of("PDFBox", "PlainText", "Tika"), hosts().keySet().stream().sorted().collect(Collectors.toList()));
		} finally {
			service.shutdown(false);
		}
		// This is checked right after shutdown returns, so no host child process may still be
		// running.
		assertEquals(Map.of(), hosts());
	}

	@Test
	void heartbeatRestartsKilledHost(@TempDir File home) throws Exception {
		ExtractionService service = start(home);
		try {
			File txt = Inputs.text(new File(home, "a.txt"), "Text before and after the kill", "UTF-8");
			assertEquals("Text before and after the kill", text(extract(service, txt)));

			ProcessHandle killed = hosts().get("PlainText");
			killed.destroyForcibly();
			// Waiting for the exit keeps the dead host from being found again by the lookup below.
			killed.onExit().get(30, TimeUnit.SECONDS);
			// the heartbeat (every second here) finds the host gone and starts a new one
			ProcessHandle restarted = null;
			// The wait allows up to 300 × 100 ms = 30 s for the heartbeat to notice the loss and
			// start a new host.
			for (int i = 0; i < 300 && (restarted = hosts().get("PlainText")) == null; i++)
				Thread.sleep(100);
			assertNotNull(restarted);
			// A different pid shows a new process rather than the killed one still listed.
			assertNotEquals(killed.pid(), restarted.pid());

			// Extraction must work again on the restarted host without restarting the service.
			assertEquals("Text before and after the kill", text(extract(service, txt)));
		} finally {
			service.shutdown(true);
		}
	}

	@Test
	void restartedHostLogsToStandardError(@TempDir File home) throws Exception {
		ExtractionService service = start(home);
		try {
			// the restarted host logs every extraction to standard error
			Files.writeString(home.toPath().resolve("config/logging.properties"), "handlers=java.util.logging.ConsoleHandler\n.level=ALL\njava.util.logging.ConsoleHandler.level=ALL\n");
			File txt = Inputs.text(new File(home, "a.txt"), "Text logged by the host", "UTF-8");
			assertEquals("Text logged by the host", text(extract(service, txt)));
			ProcessHandle killed = hosts().get("PlainText");
			killed.destroyForcibly();
			killed.onExit().get(30, TimeUnit.SECONDS);
			// There is no assertion here. If no host came back, the extractions below fail.
			for (int i = 0; i < 300 && hosts().get("PlainText") == null; i++)
				Thread.sleep(100);
			// 200 logged extractions within 60 s. The preemptive timeout fails the test instead of
			// hanging if the host stalls while logging.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				for (int i = 0; i < 200; i++)
					assertEquals("Text logged by the host", text(extract(service, txt)));
			});
		} finally {
			service.shutdown(true);
		}
	}

	/** home/config: the shipped configuration, extractors out of process, heartbeat every second; home/lib: the shipped lib */
	static ExtractionService start(File home) throws Exception {
		Path shipped = PluginsIT.CONFIG.getAbsoluteFile().toPath();
		Path config = home.toPath().resolve("config");
		// Files.walk lists a directory before its contents, and copying a directory creates it
		// empty, so each parent exists before its files are copied.
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path p : files.collect(Collectors.toList()))
				Files.copy(p, config.resolve(shipped.relativize(p).toString()));
		}
		// lib must sit beside config, as in the shipped layout.
		Files.createSymbolicLink(home.toPath().resolve("lib"), shipped.resolveSibling("lib"));
		for (String name : new String[] { "PlainText", "PDFBox", "Tika" }) {
			Path xml = config.resolve("extractors/" + name + "/extractor.xml");
			// Every </name> gets the element after it, so each extractor.xml may hold only the
			// extractor's own name element.
			Files.writeString(xml, Files.readString(xml).replace("</name>", "</name><execMode>OUT_OF_PROCESS</execMode>"));
		}
		Path global = config.resolve("extraction_config.xml");
		// A one-second heartbeat lets a restart happen well within the 30-second waits of these
		// tests.
		Files.writeString(global, Files.readString(global).replaceAll("<heartbeatFrequencySec>\\d+<", "<heartbeatFrequencySec>1<"));
		return new ExtractionService(config.toString());
	}

	static Element extract(ExtractionService service, File f) throws Exception {
		return PluginsIT.extract(service, new Document(f.getPath()), new OutputOptions());
	}

	/** @return the running ExtractorHost child processes by extractor name (read from /proc: ProcessHandle cuts long command lines) */
	static Map<String, ProcessHandle> hosts() {
		Map<String, ProcessHandle> hosts = new HashMap<String, ProcessHandle>();
		ProcessHandle.current().descendants().forEach(p -> {
			try {
				// /proc cmdline separates arguments with NUL. A process that ends between listing
				// and reading throws IOException and is skipped.
				List<String> args = List.of(new String(Files.readAllBytes(Path.of("/proc", Long.toString(p.pid()), "cmdline"))).split("\0"));
				if (args.contains(HOST))
					hosts.put(args.get(args.indexOf(HOST) + 2), p);
			} catch (IOException e) {
				// ended meanwhile
			}
		});
		return hosts;
	}
}
