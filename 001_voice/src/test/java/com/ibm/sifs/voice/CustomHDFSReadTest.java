package com.ibm.sifs.voice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.streams.operator.OperatorRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// HADOOP_HOME is set by the pom to 001_voice/hadoop (the local file system).
class CustomHDFSReadTest {

	@Test
	void submitsTheFileAsSpeechAndNothingForAMissingFile(@TempDir Path dir) throws Exception {
		byte[] audio = new byte[10000];
		new Random(1).nextBytes(audio);
		Path file = Files.write(dir.resolve("call.raw"), audio);

		OperatorRunner host = new OperatorRunner(new CustomHDFSRead(), "authKeyPrincipal=voice");
		host.process("in callID=c1 AudioFileName=" + file);
		host.process("in callID=c2 AudioFileName=" + dir.resolve("missing.raw"));
		host.shutdown();

		assertEquals(1, host.submitted.size());
		assertEquals("c1", host.submitted.get(0).getString("callID"));
		assertEquals(file.toString(), host.submitted.get(0).getString("AudioFileName"));
		assertArrayEquals(audio, host.submitted.get(0).getBlob("speech").getData());
	}

	@Test
	void startsWithoutAuthKeyPrincipal(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("call.raw"), new byte[] { 1, 2, 3 });

		OperatorRunner host = new OperatorRunner(new CustomHDFSRead());
		host.process("in callID=c1 AudioFileName=" + file);
		host.shutdown();

		assertArrayEquals(new byte[] { 1, 2, 3 }, host.submitted.get(0).getBlob("speech").getData());
	}
}
