package com.ibm.streamsx.document.extract.plugins.TrueZip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;

/**
 * The position that available, mark and reset rest on, over entries of zip archives.
 */
class ExtractedInputStreamTest {

	@TempDir
	File dir;

	@AfterEach
	void umount() throws Exception {
		// Unmounts every archive TrueZip has mounted, so none stays cached from one test's temp
		// zip into the next.
		TVFS.umount();
	}

	@Test
	void nothingAvailableAtEndOfStream() throws Exception {
		TFile entry = entry("a.zip", "abc", false);
		ExtractedInputStream in = new ExtractedInputStream(new ExtractedDocument(entry));
		while (in.read() != -1)
			;
		assertEquals(-1, in.read());
		assertEquals(0, in.available(), "read()");
		in.close();

		in = new ExtractedInputStream(new ExtractedDocument(entry));
		// A two-byte buffer over three bytes reads 2, then 1, then -1, so the last read is short.
		byte[] b = new byte[2];
		while (in.read(b) != -1)
			;
		assertEquals(0, in.available(), "read(byte[])");
		in.close();

		in = new ExtractedInputStream(new ExtractedDocument(entry));
		while (in.read(b, 0, 2) != -1)
			;
		assertEquals(0, in.available(), "read(byte[], int, int)");
		in.close();
	}

	@Test
	void skipPastEndCountsSkippedBytes() throws Exception {
		ExtractedInputStream in = new ExtractedInputStream(new ExtractedDocument(entry("a.zip", "abc", false)));
		// Skip returns the 3 bytes actually passed, not the 10 asked for.
		assertEquals(3, in.skip(10));
		assertEquals(0, in.available());
		in.close();
	}

	@Test
	void resetReturnsToMark() throws Exception {
		// a stored entry, whose stream resets itself
		ExtractedInputStream in = new ExtractedInputStream(new ExtractedDocument(entry("s.zip", "abc", true)));
		in.mark(100);
		assertEquals('a', in.read());
		assertEquals('b', in.read());
		in.reset();
		// Reset puts the position back to 0, so all 3 bytes count as available again.
		assertEquals(3, in.available());
		assertEquals("abc", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		in.close();
	}

	private TFile entry(String name, String text, boolean stored) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		File f = new File(dir, name);
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
			ZipEntry e = new ZipEntry("a.txt");
			if (stored) {
				CRC32 crc = new CRC32();
				crc.update(data);
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream throws.
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCrc(crc.getValue());
			}
			out.putNextEntry(e);
			out.write(data);
		}
		return new TFile(f, "a.txt");
	}
}
