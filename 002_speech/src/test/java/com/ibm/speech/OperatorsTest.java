package com.ibm.speech;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.streams.operator.OperatorRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Each operator run as the host runs it: parameters, then tuples, then shutdown. */
class OperatorsTest {

	@TempDir
	Path dir;

	private String file(String name, String content) throws Exception {
		return "@" + Files.writeString(dir.resolve(name), content.replace("\n", "\r\n"));
	}

	private static List<String> run(OperatorRunner host, String... tuples) throws Exception {
		for (String tuple : tuples)
			host.process(tuple);
		host.shutdown();
		return host.submitted.stream().map(Object::toString).toList();
	}

	@Test
	void subNetIPFilterPassesListedAddressesAndTakesUpdates() throws Exception {
		assertEquals(List.of("ipSrc_addr=127.0.0.1 dstPort=5060", "ipSrc_addr=127.0.0.1 dstPort=5061"),
				run(new OperatorRunner(new SubNetIPFilter(), "subnets=127.0.0.1:5060"),
						"in ipSrc_addr=127.0.0.1 dstPort=5060", "in ipSrc_addr=127.0.0.1 dstPort=5061",
						"UpdateIPFilterList IPAddress=127.0.0.1 port=-1", "in ipSrc_addr=127.0.0.1 dstPort=5061"));
		assertEquals(List.of("ipSrc_addr=127.0.0.1 dstPort=9"),
				run(new OperatorRunner(new SubNetIPFilter(), "subnets=127.0.0.1/8"), "in ipSrc_addr=127.0.0.1 dstPort=9"));
		assertEquals(List.of("ipSrc_addr=127.0.0.1 dstPort=40000"),
				run(new OperatorRunner(new SubNetIPFilter(), "subnets=127.0.0.1:40000"), "in ipSrc_addr=127.0.0.1 dstPort=40000"));
	}

	@Test
	void packetParserReadsInviteAndOkAndDropsMalformed() throws Exception {
		String sdp = "v=0\no=rec 1 1 IN IP4 127.0.0.1\ns=-\nt=0 0\nm=audio 49170 RTP/AVP 0\nc=IN IP4 127.0.0.1\n";
		String invite = file("invite", "INVITE sip:rec@127.0.0.1 SIP/2.0\nCall-ID: c1\nContent-Type: multipart/mixed;boundary=B\n\n"
				+ "--B\nContent-Type: application/rs-metadata+xml\n\n<?xml version=\"1.0\"?>\n<participant id=\"DEV=dev42_sess7\"/>\n"
				+ "--B\nContent-Type: application/sdp\n\n" + sdp + "--B--\n");
		String ok = file("ok", "SIP/2.0 200 OK\nCall-ID: c1\nContent-Type: application/sdp\n\n" + sdp.replace("49170", "50000"));
		String noCallId = file("bad", "INVITE sip:rec@127.0.0.1 SIP/2.0\nContent-Type: text/plain\n\nx\n");
		assertEquals(List.of("sourceIP=127.0.0.1 srcPort=49170 deviceIdentifier=dev42 sessionID=sess7 callID=c1",
				"destIP=127.0.0.1 destPort=50000 callID=c1"),
				run(new OperatorRunner(new PacketParser()), "in netflowMessage=" + invite, "in netflowMessage=" + ok,
						"in netflowMessage=" + noCallId));
	}

	@Test
	void loggedOnPacketParserTakesTheSessionOfALeftHandsetOnly() throws Exception {
		String left = "<?xml version=\"1.0\"?><LogonSession><deviceIdentifier>dev42</deviceIdentifier>"
				+ "<RecordProfile><Handset>Left</Handset><SessionID>sess7</SessionID></RecordProfile></LogonSession>";
		assertEquals(List.of("deviceIdentifier=dev42 sessionID=sess7", "deviceIdentifier=dev42 sessionID="),
				run(new OperatorRunner(new LoggedOnPacketParser()), "in netflowMessage=" + file("left", left),
						"in netflowMessage=" + file("right", left.replace("Left", "Right")), "in netflowMessage=" + file("text", "logon")));
	}

	@Test
	@Timeout(20)
	void speechFileSinkWritesOneFilePerStreamAndClosesIdleOnes() throws Exception {
		Path out = Files.createDirectory(dir.resolve("out"));
		SpeechFileSink sink = new SpeechFileSink();
		OperatorRunner host = new OperatorRunner(sink, "directory=" + out, "idleTimeoutSeconds=1");
		String a = file("a", "ab"), b = file("b", "\u0001");
		host.process("in ipSrc_addr=127.0.0.1 dstPort=40000 netflowMessage=" + a);
		host.process("in ipSrc_addr=127.0.0.1 dstPort=40000 netflowMessage=" + b);
		host.process("in ipSrc_addr=127.0.0.1 dstPort=5004 netflowMessage=" + b);
		while (!sink.streamBuffers.isEmpty())
			Thread.sleep(100);
		File[] files = out.toFile().listFiles();
		Arrays.sort(files);
		assertEquals("127.0.0.1,40000,6162\n127.0.0.1,40000,01\n", Files.readString(files[0].toPath()));
		assertEquals("127.0.0.1,5004,01\n", Files.readString(files[1].toPath()));
		host.shutdown();
	}
}
