package com.ibm.sifs.voice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.streams.operator.OperatorRunner;
import com.ibm.streamsx.stubs.ExportServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateMultipartRequestTest {

	@Test
	void postsThePartsOfEachUrlParameter(@TempDir Path dir) throws Exception {
		byte[] audio = new byte[5000];
		new Random(1).nextBytes(audio);
		Path hdfsFile = Files.write(dir.resolve("call.raw"), audio);
		// the SpeechFileSink format: ipSrc_addr,dstPort,<hex>
		HexFormat hex = HexFormat.of();
		Path localFile = Files.writeString(dir.resolve("sink.txt"),
				"10.0.0.1,5060," + hex.formatHex(audio, 0, 3000) + "\n10.0.0.1,5060," + hex.formatHex(audio, 3000, 5000) + "\n");
		List<String> errors = new ArrayList<>();
		Logger.getLogger(CreateMultipartRequest.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel().isGreaterOrEqual(Level.ERROR))
					errors.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});

		Path parts = dir.resolve("parts");
		HttpServer server = ExportServer.start(0, parts.toFile());
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		String tuple = "in metadata={\"callID\":\"c1\"} utterances=[{\"text\":\"hello\"}] ";
		try {
			OperatorRunner host = new OperatorRunner(new CreateMultipartRequest(), "exportAllURL=" + url + "a;" + url + "b");
			host.process(tuple + "audiofilepath=" + hdfsFile);
			host.process(tuple + "audioLocalFile=" + localFile);
			host.shutdown();
			host = new OperatorRunner(new CreateMultipartRequest(),
					"exportMetadataURL=" + url, "exportTranscriptURL=" + url, "exportAudioURL=" + url);
			host.process(tuple + "audiofilepath=" + hdfsFile);
			host.shutdown();
		} finally {
			server.stop(0);
		}

		assertEquals(List.of(), errors);
		// requests 1-4: exportAllURL's two URLs, twice; 5-7: metadata, transcript, audio
		assertEquals(Set.of("1_metadata", "1_transcript", "1_audiofile", "2_metadata", "2_transcript", "2_audiofile",
				"3_metadata", "3_transcript", "3_audiofile", "4_metadata", "4_transcript", "4_audiofile",
				"5_metadata", "6_metadata", "6_transcript", "7_metadata", "7_audiofile"), Set.of(parts.toFile().list()));
		assertEquals("{\"callID\":\"c1\"}", Files.readString(parts.resolve("2_metadata")));
		assertEquals("[{\"text\":\"hello\"}]", Files.readString(parts.resolve("2_transcript")));
		assertArrayEquals(audio, Files.readAllBytes(parts.resolve("2_audiofile")));
		byte[] wav = Files.readAllBytes(parts.resolve("4_audiofile"));
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		assertEquals("data", new String(wav, 36, 4));
		assertArrayEquals(audio, Arrays.copyOfRange(wav, 44, wav.length));
		assertFalse(Files.exists(localFile));
	}

	@Test
	void closesTheHadoopFileAfterReadingIt(@TempDir Path dir) throws Exception {
		Path hdfsFile = Files.write(dir.resolve("call.raw"), new byte[] { 1, 2, 3 });

		OperatorRunner host = new OperatorRunner(new CreateMultipartRequest());
		host.process("in metadata={} utterances=[] audiofilepath=" + hdfsFile);
		host.shutdown();

		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(hdfsFile.toRealPath());
				} catch (IOException e) {
					return false;
				}
			}));
		}
	}
}
