package com.ibm.streamsx.document.extract.plugins;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.POIXMLDocument;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Builds the test inputs. Entries are given as name, text, name, text, ...
 */
class Inputs {

	static File text(File f, String text, String charset) throws Exception {
		// The bytes are in the given charset, so encoding detection sees real ISO-8859-1 or UTF-8
		// input.
		java.nio.file.Files.write(f.toPath(), text.getBytes(charset));
		return f;
	}

	/** One page per text; with a user password the document is encrypted. */
	static File pdf(File f, String title, String userPassword, String... pages) throws Exception {
		PDDocument doc = new PDDocument();
		for (String text : pages) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(doc, page);
			cs.beginText();
			cs.setFont(PDType1Font.HELVETICA, 12);
			cs.moveTextPositionByAmount(72, 700);
			cs.drawString(text);
			cs.endText();
			cs.close();
		}
		doc.getDocumentInformation().setTitle(title);
		if (userPassword != null)
			doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
		doc.save(f);
		doc.close();
		return f;
	}

	/** With embeddedText, a text file is embedded in the document as a package part. */
	static File docx(File f, String text, String embeddedText) throws Exception {
		XWPFDocument doc = new XWPFDocument();
		doc.createParagraph().createRun().setText(text);
		if (embeddedText != null) {
			PackagePartName name = PackagingURIHelper.createPartName("/word/embeddings/inner.txt");
			PackagePart part = doc.getPackage().createPart(name, "text/plain");
			try (OutputStream out = part.getOutputStream()) {
				out.write(embeddedText.getBytes(StandardCharsets.UTF_8));
			}
			// The relationship from the main document part makes the new part one of its embedded
			// objects.
			doc.getPackagePart().addRelationship(name, TargetMode.INTERNAL, POIXMLDocument.PACK_OBJECT_REL_TYPE);
		}
		try (OutputStream out = new FileOutputStream(f)) {
			doc.write(out);
		}
		return f;
	}

	static File zip(File f, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			// Entries come in name/text pairs. An odd count throws at entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return f;
	}

	static File tar(File f, boolean gzip, String... entries) throws Exception {
		OutputStream os = new FileOutputStream(f);
		// Closing the tar stream also closes the gzip stream and the file it wraps.
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(gzip ? new GzipCompressorOutputStream(os) : os)) {
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
				TarArchiveEntry entry = new TarArchiveEntry(entries[i]);
				// The size must be set before putArchiveEntry, because the tar header records it
				// and the written data has to match it.
				entry.setSize(data.length);
				out.putArchiveEntry(entry);
				out.write(data);
				out.closeArchiveEntry();
			}
		}
		return f;
	}

	static File bzip2(File f, String text) throws Exception {
		try (OutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(f))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	/**
	 * A RAR 4 archive with stored (uncompressed) entries. With encryptedHeaders the main header says that
	 * the headers after it are encrypted and a salt follows it; the rest stays plain, which no reader
	 * without the password gets to.
	 */
	static File rar(File f, boolean encryptedHeaders, String... entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
		rarBlock(out, 0x73, encryptedHeaders ? 0x80 : 0, new byte[6]);
		if (encryptedHeaders)
			out.write(new byte[8]);
		for (int i = 0; i < entries.length; i += 2) {
			// Names go out as US-ASCII, so any other character becomes '?'.
			byte[] name = entries[i].getBytes(StandardCharsets.US_ASCII);
			byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
			CRC32 crc = new CRC32();
			crc.update(data);
			// The fixed part is 4 + 4 + 1 + 4 + 4 + 1 + 1 + 2 + 4 = 25 bytes, followed by the
			// name.
			ByteBuffer b = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
			// Both size fields are data.length because the entries are stored, not compressed.
			b.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
					.putInt(0x21000000).put((byte) 20).put((byte) 0x30).putShort((short) name.length)
					.putInt(0x20).put(name);
			rarBlock(out, 0x74, 0x8000, b.array());
			// The entry data follows its header directly.
			out.write(data);
		}
		rarBlock(out, 0x7b, 0x4000, new byte[0]);
		java.nio.file.Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	// head: crc16, type, flags, size; the crc is the low 16 bits of the CRC32 from type on
	private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] body) {
		// The 5 bytes are type (1), flags (2) and size (2). The 2-byte crc goes in front, so the
		// size field counts 7 + body, e.g. 7 for an empty body.
		ByteBuffer b = ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
		CRC32 crc = new CRC32();
		crc.update(b.array());
		// The low 16 bits of the crc are written little-endian.
		out.write((int) crc.getValue() & 0xff);
		out.write(((int) crc.getValue() >> 8) & 0xff);
		out.write(b.array(), 0, b.capacity());
	}

	static File png(File f) throws Exception {
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}
}
