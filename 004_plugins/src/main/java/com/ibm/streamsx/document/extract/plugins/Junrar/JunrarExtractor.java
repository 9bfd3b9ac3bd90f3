package com.ibm.streamsx.document.extract.plugins.Junrar;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.exceptions.DECoreIOException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.extractors.FailCreateExtractionResultsException;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.extractors.ProtectedOrEncryptedException;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.infra.ResultsBuilder;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import org.xml.sax.SAXException;

public class JunrarExtractor implements IExtractor {
	private String name;

	private static final DECoreLogger s_logger = new DECoreLogger(JunrarExtractor.class.getName());

	private static final String SingleFileMbLimit = "SingleFileMbLimit";
	private static final String CumulativeMbLimit = "CumulativeMbLimit";

	private static final int SingleFileMbLimitDefault = 2;
	private static final int CumulativeMbLimitDefault = 100;

	private long max_memory_for_one_doc = 0;
	private long max_memory_for_all_docs = 0;

	private String m_tempFilesDir = null;

	private ExtractionServiceConfiguration m_globalConf = null;

	@Override
	public void init(ExtractionServiceConfiguration globalConf, ExtractorConfiguration extractorConf) {
		this.name = extractorConf.getName();
		m_globalConf = globalConf;
		m_tempFilesDir = m_globalConf.getAbsolutePath(m_globalConf.getTemporaryFolder()) + File.separator;

		File f = new File(m_tempFilesDir);
		if (!f.isDirectory())
			f.mkdirs();

		max_memory_for_one_doc = getLimit(extractorConf, SingleFileMbLimit, SingleFileMbLimitDefault);
		max_memory_for_all_docs = getLimit(extractorConf, CumulativeMbLimit, CumulativeMbLimitDefault);

	}

	@Override
	public String getName() {
		return name;
	}

	private long getLimit(ExtractorConfiguration conf, String key, int defaultVal) {
		int mbSize = defaultVal;
		String val = conf.getCustomConfigSetting(key);
		if (val != null) {
			int i = Integer.valueOf(val);
			if (i > 0)
				mbSize = i;
			else
				s_logger.fine("invalid value for " + key + ", ignored");
		}
		return mbSize * 1024L * 1024L;
	}

	@Override
	public ExtractionResults extract(DocumentContext context) throws ExtractionException, ProtectedOrEncryptedException {
		ResultsBuilder resultsBuilder = new ResultsBuilder(context, m_globalConf.getOutputSizeLimitChars(), m_tempFilesDir );
		ExtractionResults extractionResults = new ExtractionResults( m_tempFilesDir );

		String fileName = context.getDocumentPath();

		if (fileName == null || fileName.length() == 0) {
			fileName = createFile(null, context.getDocument().getResetableInputStream());
			context.addPathOfTempFileOrFolder(fileName);
		}

		Archive rar = null;

		long total_size = 0;
		
		StringBuilder encryptedList = new StringBuilder();
		int plainText = 0;

		try {
			rar = new Archive(new File(fileName));
			if( rar.isEncrypted()){
				throw new ProtectedOrEncryptedException(name);
			}

			List<FileHeader> contents = rar.getFileHeaders();

			for (FileHeader hdr : contents) {
				if (hdr.isDirectory()) {
					continue;
				}
				
				String internalName = hdr.getFileNameW();
				if (internalName == null || internalName.length() == 0) {
					internalName = hdr.getFileNameString();
				}

				
				if (hdr.isEncrypted()){
					encryptedList.append(internalName);
					encryptedList.append(';');
					continue;
				}
				
				plainText ++;

				if (context.getOutputOptions().getReturnContent()) {
					Document embeddedDoc = null;

					String extension = getExtension(internalName);

					long file_size = hdr.getUnpSize();

					// Small entries stay in memory, the rest is extracted to a temporary file
					if (file_size <= max_memory_for_one_doc && (total_size + file_size) <= max_memory_for_all_docs) {

						embeddedDoc = new Document(new ExtractedInputStream(new ExtractedDocument(rar, hdr)));
						total_size = total_size + file_size;
					} else {
						String tmpFileName = getUniqueFileName(extension);
						context.addPathOfTempFileOrFolder(tmpFileName);
						try (FileOutputStream out = new FileOutputStream(tmpFileName)) {
							rar.extractFile(hdr, out);
						}

						embeddedDoc = new Document(tmpFileName);
					}
					embeddedDoc.setCustomMetadata(ExtractionConstants.MD_DETECTED_FILE_PATH, internalName);

					if (extension != null) {
						embeddedDoc.setExtension(extension);
					}

					extractionResults.addEmbeddedDocument(embeddedDoc, context);
					resultsBuilder.addEmbeddedPlaceHolder();
				} else {
					resultsBuilder.updateEmbeddedCounter();
				}

			}

		} catch (ProtectedOrEncryptedException e) {
			throw e;
		} catch (Exception e) {
			Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", new Object[] { name, e.getMessage() });
			s_logger.severe(context.getDocument().getId(), err.getFormattedText());

			ExtractionResults res = new ExtractionResults( m_tempFilesDir );
			resultsBuilder.buildErrorXML(err, res);

			return res;
		} finally {
			try {
				if (rar != null) {
					rar.close();
				}
			} catch (Exception e) {
				Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", new Object[] { name, e.getMessage() });
				s_logger.severe(context.getDocument().getId(), err.getFormattedText());

				ExtractionResults res = new ExtractionResults( m_tempFilesDir );
				resultsBuilder.buildErrorXML(err, res);

				return res;
			}
		}
		
		if( encryptedList.length() > 0 ){
			if( plainText == 0){
				throw new ProtectedOrEncryptedException(name);
			}
			
			context.addWarningMessage( new Message("T0063W.ENCRYPTED_EMBEDDED_DOCUMENTS", new Object[] { encryptedList.toString() }));
		}

		try {
			resultsBuilder.setExtractor(name);
			resultsBuilder.buildXML(extractionResults);
		} catch (IOException e) {

			throw new FailCreateExtractionResultsException(name, e);
		} catch (SAXException e) {

			throw new FailCreateExtractionResultsException(name, e);
		}

		return extractionResults;
	}

	@Override
	public void release(boolean forceCleanup) {

	}

	/**
	 * Creates a file with the given name in the temporary folder.
	 *
	 * @param fileName
	 *            the name of the file, or null for a unique name
	 * @param in
	 *            InputStream
	 *
	 * @return the full path to the file created
	 *
	 * @throws ExtractionException
	 */
	public String createFile(String fileName, InputStream in) throws ExtractionException {
		if (fileName == null) {
			fileName = getUniqueFileName(null);
		}
		try (FileOutputStream out = new FileOutputStream(new File(fileName))) {
			int read = 0;
			byte[] bytes = new byte[8096];
			while ((read = in.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}
			return fileName;

		} catch (IOException e) {
			if (e.getCause() instanceof ExtractionException) {
				throw (ExtractionException) e.getCause();
			} else {
				throw new DECoreIOException(e.getMessage(), e);
			}
		}

	}

	/**
	 * Generate a unique file name in the temporary folder, with the given
	 * extension if not null.
	 */
	private String getUniqueFileName(String extension) {
		Random r = new Random();

		String pathName = m_tempFilesDir + Long.toString(Math.abs(r.nextLong()), 36);

		if (extension == null)
			return pathName;

		return pathName + "." + extension;
	}

	/**
	 * Returns the text after the last dot of the file name (after its folders),
	 * or null if there is none.
	 */
	private String getExtension(String fileName) {
		int extBegin = fileName.lastIndexOf(".");
		int nameBegin = Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\")) + 1;
		return extBegin > nameBegin ? fileName.substring(extBegin + 1) : null;
	}

}
