/*
 * Runs archive and compressed-file extraction for the document pipeline. The entry point is
 * extract: it first settles on a file on disk (the original path, or a temporary copy), then walks
 * it with TrueZip if it mounts as an archive. Otherwise it falls back to decoding a single gzip or
 * bzip2 stream, or to unpacking a plain tar. Embedded entries become Documents in
 * ExtractionResults, with placeholders counted through ResultsBuilder. The fields m_encrypted and
 * m_plainText are shared with the recursive walk and are reset for each archive. Mounted archives
 * and locked paths are released either at once through cleanOnExit on failure, or later through
 * the Cleanup object handed to the document context.
 */
package com.ibm.streamsx.document.extract.plugins.TrueZip;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.exceptions.DECoreFileNotFoundException;
import com.ibm.streamsx.document.extract.core.exceptions.DECoreIOException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.extractors.FailCreateExtractionResultsException;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.extractors.ProtectedOrEncryptedException;
import com.ibm.streamsx.document.extract.core.infra.CheckTar;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.infra.ResultsBuilder;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TVFS;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.utils.IOUtils;

import ucar.unidata.io.bzip2.CBZip2InputStream;

public class TrueZipExtractor implements IExtractor
{
    /**
     * Extractor name taken from the configuration in init, and used in error messages and as the
     * results' extractor tag.
     */
    String name;

    private static enum CompressMagic { NONE, GZIP, BZ2, TAR };
   
	private static  enum RETURN_CODE { None, OK, RootIsOpenOffice, RootIsCompressedFile, RootIsClassicTar};

	private class TFileComparator implements Comparator<TFile>
	 {
		 @Override
		public int compare(TFile object1, TFile object2) 
		{
			return object1.getName().compareTo(object2.getName());
		}
	  
	 }

    private static final DECoreLogger s_logger = new DECoreLogger(TrueZipExtractor.class.getName());
    /**
     * Prefix of every OpenDocument MIME type; isOpenOffice matches it followed by a dot, and it is
     * set as detected MIME type on OpenDocument results.
     */
    private static final String open_office_mimetype="application/vnd.oasis.opendocument";
    
    /**
     * Known archive suffixes, used only by getKnownExtension, which returns the first entry the
     * lower-cased name ends with. Because ".tar.gz" precedes ".gz", "a.tar.gz" yields ".tar.gz".
     */
    public static final String zipExtensions[] =
    		{
    		".zip",
    		".tar",
    		".gzip",
    		".ear",
    		".jar",
    		".tb2",
    		".exe",
    		".tzp",
    		
    		".odf",
    		".odt", //text documents
    		".odp", //presentation
    		".ods", //spreadsheet
    		".ots", //template
    		".odg",
    		".ott",
    		".oth",
    		".odm",
    		".otg",
    		".odm",
    		".otg",
    		".odc", //chart
    		".odb",
    		".otp", //presentation template
    		".tar.gz",
    		".gz",
    		".tar.bz2",
    		".bz2",
    		".tar.bzip2",
    		".bzip2",

    		};
	/**
	 * Absolute temporary folder ending in a file separator, so getUniqueFileName can append a bare
	 * name to it.
	 */
	private String m_tempFilesDir=null;
	private ExtractionServiceConfiguration m_globalConf=null;
	/**
	 * Semicolon-terminated list of entry paths that could not be opened because they are
	 * encrypted; rebuilt for each archive in extract.
	 */
	private StringBuilder m_encrypted=null;
	/**
	 * Count of entries opened successfully. Zero together with a non-empty m_encrypted means every
	 * entry was protected.
	 */
	private int m_plainText=0;
	
	// Set of the currently opened host files, used to reject concurrent extraction of the same file.
    private static class OpenedFiles {
    	
    	static HashSet<String> paths = new HashSet<String>();

    	/**
    	 * Returns false if the path is already present; extract treats that as a second extraction
    	 * of the same file.
    	 */
    	public static synchronized boolean add(String key) {
    		return paths.add(key);
    	}

    	public static synchronized void remove(String key) {
    		paths.remove(key);
    	}

    	public static synchronized boolean contains(String key) {
    		return paths.contains(key);
    	}
    }

	/**
	 * Deferred release for a successful extraction: it unmounts the TrueZip node and, for a
	 * non-temporary file, frees its OpenedFiles entry. Temporary files are deleted through the
	 * path registered separately in registerToDelete.
	 */
	private class Cleanup implements Closeable 
	{
		private TFile tfile;
		private String fileName;
		boolean isTemporaryFile;
		
		public Cleanup(TFile tfile, String fileName, boolean isTemporaryFile)
		{
			this.tfile = tfile;
			this.fileName = fileName;
			this.isTemporaryFile = isTemporaryFile;
		}
		
		@Override
		public void close() throws IOException 
		{
			try
			{
				releaseNode(tfile, fileName);
			}
			catch (Exception e) 
			{
				// Only the message is kept; the finally block still frees the path even when
				// unmount fails.
				throw new IOException(e.getMessage());
			}
			finally 
			{
				if(!isTemporaryFile)
					OpenedFiles.remove(fileName);
					
			}
		}
		
	}
    
    public void init(ExtractionServiceConfiguration globalConf, ExtractorConfiguration extractorConf)
    {
    	name=extractorConf.getName();
		m_globalConf=globalConf;
    	// Resolves the configured temporary folder to an absolute path and creates it when it does
    	// not yet exist as a directory.
    	m_tempFilesDir = new StringBuilder(m_globalConf.getAbsolutePath(m_globalConf.getTemporaryFolder())).append(File.separator).toString();
    	File f = new File(m_tempFilesDir);
    	if (!f.isDirectory())
    	{
    		f.mkdirs();
    	}
    }
    
	 public ExtractionResults extract(DocumentContext input) throws ExtractionException, ProtectedOrEncryptedException
	 {
		ResultsBuilder resultsBuilder= new ResultsBuilder(input, m_globalConf.getOutputSizeLimitChars(), m_tempFilesDir);
		ExtractionResults extractionResults	= new ExtractionResults(m_tempFilesDir);
		String fileName=input.getDocumentPath();
		boolean isTemporaryFile;
        try 
        {
        	
			// Three cases follow: a path whose suffix disagrees with the detected type is copied
			// to a temporary file with the right suffix; a matching path is used in place and
			// locked by its canonical path; no path means the stream is written out to a temporary
			// file.
			if(	fileName != null && fileName.length() != 0)
			{
				String correctExtension=getMismatchedExtension(input.getDocument());
				if(correctExtension != null)
				{
					isTemporaryFile =true;
					// The copy gets a suffix that matches the detected MIME type, so that TFile,
					// which decides by name suffix whether to mount an archive, sees the real
					// format.
					String target=getUniqueFileName(correctExtension);
					copyFile(fileName,target);
					fileName=target;
				}
				else
				{
					isTemporaryFile =false;
					File f=new File(fileName);
					// The canonical form makes different spellings of one file share one
					// OpenedFiles key.
					fileName=f.getCanonicalPath();
					if(!OpenedFiles.add(fileName))
					{
						 Message msg=new Message("T0059E.CONCURRENT_EXTRACTION_OF_THE_SAME_FILE",new Object[]{fileName});
						 throw  new ExtractionException(msg);
					}
				}
			}
			else
			{
				isTemporaryFile =true;
				fileName=createFile(input.getDocument());
			}
        }
        catch(ExtractionException ee)
        {
        	throw ee;
        }
        catch (Exception e)
        {
            // Any other setup failure, such as an I/O error while copying, is reported as an error
            // result rather than thrown.
            Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", new Object[] {name, e.getMessage()});
            s_logger.severe(input.getDocument().getId(),err.getFormattedText());
            resultsBuilder.buildErrorXML(err, extractionResults);
            return extractionResults;
        }
		RETURN_CODE ret = RETURN_CODE.None;
       
		TFile dir = null;
    	    	
      	dir = new TFile(fileName);
        // A mountable archive with a listable root is walked entry by entry; anything else,
        // including a gzip or bzip2 file TFile does not mount, goes to handleCompressedSingleFile.
        if ((dir != null) &&  (dir.isArchive())&&(dir.listFiles()!=null))
        {
        	m_encrypted=new StringBuilder();
        	m_plainText=0;

     	   try
     	   {
     		   ret = extractNode(input, null, dir, extractionResults, resultsBuilder);
     	   }
     	   catch (ExtractionException ee)
     	   {
     		   cleanOnExit(dir, fileName,isTemporaryFile);
     		   throw ee;
     	   }
     	   
     	   // A root that is itself an OpenDocument file is not unpacked. Its mount is released,
     	   // its detected MIME type is recorded on the input document, and null is returned
     	   // instead of results.
     	   if (ret == RETURN_CODE.RootIsOpenOffice)
     	   {
     		   cleanOnExit(dir, fileName,isTemporaryFile);
     		   input.getDocument().setCustomMetadata(ExtractionConstants.MD_EXTRACTOR_DETECTED_MIME_TYPE,open_office_mimetype);
               if(s_logger.isLoggable(Level.FINER)) 
            			s_logger.finer(input.getDocument().getId(),"The document is not an archive but an open office document");
               return null;
     	   }
     	   // When every file entry was encrypted, the whole document counts as protected. When
     	   // only some were, extraction goes on and the skipped paths are reported in a warning.
     	   if(m_encrypted.length() > 0)
     	   {
     		   if(m_plainText == 0)
     		   {
     			   cleanOnExit(dir, fileName,isTemporaryFile);
    			   throw new ProtectedOrEncryptedException(this.name);
     		   }	  
    		   input.addWarningMessage(new Message("T0063W.ENCRYPTED_EMBEDDED_DOCUMENTS",new Object[] {m_encrypted.toString()}));
     	   }
     	   
        }
		else
			ret= handleCompressedSingleFile(fileName, input,  resultsBuilder,extractionResults);

		// None means no strategy recognised the file, so an unsupported-format error result is
		// built and all resources are freed at once.
		if (ret == RETURN_CODE.None)
		{
				Message err = new Message("T0005E.UNSUPPORTED_ARCHIVE_FORMAT", new Object[] { fileName });
				s_logger.severe(input.getDocument().getId(),err.getFormattedText());
				resultsBuilder.buildErrorXML(err, extractionResults);
	            cleanOnExit(dir, fileName,isTemporaryFile);
				return extractionResults;
		}
        try 
        {
        	resultsBuilder.setExtractor(name);
        	resultsBuilder.buildXML(extractionResults);
		} 
        catch (Exception e) 
        {
            cleanOnExit(dir, fileName,isTemporaryFile);
 			throw new FailCreateExtractionResultsException(name,e);
		}
     	
    	// On success, cleanup is deferred to the document context, because the embedded Documents
    	// may still read from the mounted archive.
    	registerToDelete(input,dir,fileName,isTemporaryFile);
            
    		return extractionResults;
	}
    
	 
	 private void releaseNode(TFile node,String nodeName) throws DECoreIOException
	 {
		try 
     	{
				// Unmounting lets TrueZip release the archive and any state it holds for it.
				TVFS.umount(node);
		} catch (Exception e) 
		{
			throw new DECoreIOException(e.getMessage(),e);
		}
		
	 }
	 
	 /**
	  * Releases the mount, then always either deletes a temporary file or frees the OpenedFiles
	  * lock on a caller's file, even if unmount throws.
	  */
	 private void cleanOnExit(TFile node,String fileName,boolean isTemporaryFile) throws DECoreIOException
	 {
		 try
		 {
			 if(node != null)
				 releaseNode(node,fileName);
		 }
		 finally
		 {
			 if(isTemporaryFile)
			 {
				  File f=new File(fileName);
				  f.delete();  
			 }
			 else
			 {
				 OpenedFiles.remove(fileName);
			 }
				 
			 
		 }
	 }
	
	private  void registerToDelete(DocumentContext input,TFile node ,String fileName,boolean isTemporaryFile)
	{
        input.addObjectToClose(new Cleanup(node,fileName,isTemporaryFile));
        if(isTemporaryFile)
        	input.addPathOfTempFileOrFolder(fileName);
	}

	/**
	 * Recursively walks one archive directory. Path is the slash-joined location inside the
	 * archive, and null at the root. It returns RootIsOpenOffice only for an OpenDocument root and
	 * OK otherwise; recursive results are not used.
	 */
	private RETURN_CODE extractNode(DocumentContext docContext, String path,
			TFile file, ExtractionResults extractionResults,
			ResultsBuilder resultsBuilder) throws ExtractionException, ProtectedOrEncryptedException
	{
		TFile[] dirContents = file.listFiles();
		if (isOpenOffice(dirContents))
		{
			String fileName=file.getName();
			// if the root is open Office type we will not extract it
			if(path == null)
			{
				return RETURN_CODE.RootIsOpenOffice;
			}
			// A nested OpenDocument package is not opened further. It is copied as a whole into a
			// temporary file with the same suffix and handed on as one embedded document.
			String extension=getExtension(fileName);
			String tmpFileName=getUniqueFileName(extension);
			docContext.addPathOfTempFileOrFolder(tmpFileName);
			Document docOpenOffice; 
			try
			{
			  TFile fileOpenOffice=new TFile(tmpFileName);
			  file.cp_r(fileOpenOffice);
			  // Unmounting the copy commits it to disk before Document opens it by path.
			  TVFS.umount(fileOpenOffice);
			}
			catch(IOException e) 
			{
				 Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", new Object[] {e.getMessage()});
				 ExtractionException ee =new ExtractionException(err,e);
		         s_logger.severe(docContext.getDocument().getId(),ee.getFormattedText());
		         throw ee;

			}
			 try {
				docOpenOffice = new Document(tmpFileName);
			  
			} catch (DECoreFileNotFoundException e) 
			{
				Message err = new Message("T0027E.INTERNAL_ERROR", new Object[] {e});
				 ExtractionException ee =new ExtractionException(err,e);
		         s_logger.severe(docContext.getDocument().getId(),ee.getFormattedText());
		         throw ee;
				
			}
			docOpenOffice.setCustomMetadata(ExtractionConstants.MD_EXTRACTOR_DETECTED_MIME_TYPE,open_office_mimetype);
			docOpenOffice.setCustomMetadata(ExtractionConstants.MD_DETECTED_FILE_PATH, newPath(path, fileName));
			extractionResults.addEmbeddedDocument(docOpenOffice,
					docContext);
			resultsBuilder.addEmbeddedPlaceHolder();
			return	RETURN_CODE.OK;
		}
		int filesNumber = dirContents.length;
		// Sorting by name gives a stable, name-ordered sequence of embedded documents however the
		// archive stores its entries.
		if (filesNumber > 1)
		{
			Arrays.sort(dirContents, new TFileComparator());
		}
		for (int i = 0; i < filesNumber; i++)
		{
			TFile f = dirContents[i];
			String fileName = f.getName();
			String nextPath = newPath(path, fileName);
			if (f.isDirectory())
			{
				extractNode(docContext, nextPath, f, extractionResults,
						resultsBuilder);
			} else
			{
				ExtractedDocument doc;
				try 
				{
					 // A null result means the entry is encrypted. Its path is collected instead
					 // of being extracted.
					 doc = checkEncryption(f);
				} catch (IOException e) 
				{
					 Message err = new Message("T0006E.EXTRACT_DOCUMENT_ERROR", new Object[] {name, e.getMessage()});
					 ExtractionException ee =new ExtractionException(err,e);
			         s_logger.severe(docContext.getDocument().getId(),ee.getFormattedText());
			         throw ee;

				}
				if(doc == null) 	// the document is protected!!
				{
					m_encrypted.append(nextPath);
					m_encrypted.append(';');
				}
				else
				{
					m_plainText++;
					if (docContext.getOutputOptions().getReturnContent())
					{
						// The open entry stream is wrapped without copying, so it must stay
						// readable until the context closes the Cleanup object.
						Document embeddedDoc = new Document(new ExtractedInputStream(doc));
						embeddedDoc.setCustomMetadata(ExtractionConstants.MD_DETECTED_FILE_PATH,nextPath);
						extractionResults.addEmbeddedDocument(embeddedDoc,docContext);
						resultsBuilder.addEmbeddedPlaceHolder();
					}else
					{
						// When content is not wanted, the entry is only counted and its stream is
						// closed at once.
						resultsBuilder.updateEmbeddedCounter();
						doc.close();
					}
					
				}
			}

		}
		return RETURN_CODE.OK;
	}

    private String newPath(String path, String item)
	{
		// Joins with a forward slash, for example "docs" and "a.txt" give "docs/a.txt"; at the
		// root the item name is used unchanged.
		return path == null ? item : new StringBuilder(path).append("/")
				.append(item).toString();
	}

	/**
	 * Scans backward for the last dot and returns it with the rest, for example "report.tar.gz"
	 * gives ".gz". It returns null if a slash or backslash comes first, as in "a.b/c". Index 0 is
	 * never checked, so ".profile" gives null.
	 */
	private String getExtension(String fileName)
	{
		for (int i = fileName.length() - 1; i > 0; i--)
		{
			char c = fileName.charAt(i);
			if ((c == '/') || (c == '\\'))
				return null;                    // Extension cannot contain path delimiters
			else if (c == '.')
				return fileName.substring(i);
		}
		return null;
	}
	
	private String getKnownExtension(String fileName)
	{
		if (fileName==null)
			return null;
		
		fileName=fileName.toLowerCase();
		for (int i=0; i<zipExtensions.length;i++)
			{
			   if(fileName.endsWith(zipExtensions[i]))
				   return zipExtensions[i];
			}
      return null;
	}
	
	/**
	 * Uses the first extension the configured normalizer lists for the MIME type; a null type or
	 * an empty list gives null.
	 */
	private String getExtensionFromMimeType(String mimeType)
	{
		if (mimeType==null)
			return null;
		List<String> exlist=m_globalConf.getMimetypeNormalizer().getExtensionsFromMimetype(mimeType);
		if ((exlist==null)||(exlist.size()<1))
			return null;
		
		return exlist.get(0);
	}
	
	/**
	 * Picks a suffix for a stream-only document in this order: detected MIME type, the document's
	 * own extension, a known archive suffix of its path, then its declared MIME type.
	 */
	private String calculateExtension(Document doc)
	{
		String extension = getExtensionFromMimeType(doc.getCustomMetadataValue(ExtractionConstants.MD_DETECTED_MIME_TYPE)); 
		if (extension==null)
			extension = doc.getExtension(); 
		if (extension==null)
			extension = getKnownExtension(doc.getFilePath()); 
		if (extension==null)
			extension = getExtensionFromMimeType(doc.getMimeType()); 
		return extension;
	}
	
	/**
	 * Returns the detected-type extension only when the lower-cased path does not already end with
	 * it. For example, "x.dat" with a detected type that maps to ".zip" gives ".zip", and "x.zip"
	 * gives null.
	 */
	private String getMismatchedExtension(Document doc)
	{
		String docPath=doc.getFilePath();
		if(docPath == null)
			return null;
		String detectedExtension=getExtensionFromMimeType(doc.getCustomMetadataValue(ExtractionConstants.MD_DETECTED_MIME_TYPE));
		if(detectedExtension == null)
			return null;
		docPath=docPath.toLowerCase();
		if(docPath.endsWith(detectedExtension))
		 return null;
		return detectedExtension;
	}

	private String createFile(Document doc) throws ExtractionException
	{
		FileOutputStream out = null;
		try 
		{
			String extension = calculateExtension(doc);
			String fileName = getUniqueFileName(extension); 
			out = new FileOutputStream(new File(fileName));
			copyFile(doc.getResetableInputStream(), out);
			out.close();
			out = null;
			return fileName;
		}
		catch (IOException e)
		{
			// An ExtractionException wrapped inside the I/O error is unwrapped and thrown as
			// itself.
			if (e.getCause() instanceof ExtractionException)
				throw (ExtractionException)e.getCause();
			throw new DECoreIOException(e.getMessage(),e);
		}
		finally 		
		{
			try 
			{ 
				if (out != null) 
					out.close(); 
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Builds a temporary path from a random long in base 36. The extension is appended with a dot
	 * only if it does not already start with one, so "zip" and ".zip" both give "<name>.zip".
	 */
	private String getUniqueFileName(String extension)
	{
		Random r=new Random();
		String pathName=new StringBuilder(m_tempFilesDir).append(Long.toString(Math.abs(r.nextLong()), 36)).toString();
		if ((extension == null)||(extension.length() == 0))
		{
             return pathName;
		} else if (extension.charAt(0) == '.')
			return new StringBuilder(pathName).append(extension).toString();
		else
			return new StringBuilder(pathName).append('.').append(extension).toString();
	}

	public String getName() 
	{
		return name;
	}

	public void release(boolean force) 
	{
	}
	    
	/**
	 * Returns the first non-directory entry whose name equals the given name, ignoring case.
	 */
	private TFile specificFileInCurrentDir(TFile[] docs, String name)
	{
		for (int num = 0; num < docs.length; num++)
		{
			TFile tfile = docs[num];
			if (!tfile.isDirectory())
			{
				if (tfile.getName().equalsIgnoreCase(name))
					return tfile;
			}
		}
		return null;
	}
	
	 /**
	  * Detects an OpenDocument package by reading up to 127 bytes of its "mimetype" entry and
	  * looking for the OpenDocument prefix followed by a dot, as in
	  * "application/vnd.oasis.opendocument.text". An encrypted or missing mimetype entry gives
	  * false.
	  */
	 private boolean isOpenOffice(TFile[] docs) throws ExtractionException
	 {
		 TFile file = specificFileInCurrentDir(docs, "mimetype");
		 if (file==null) return false;
		 try 
		 {
			ExtractedDocument doc = checkEncryption(file);
			if(doc == null)
					return false;
			ExtractedInputStream eIs=new ExtractedInputStream(doc);
			byte[] b=new byte[127];
			eIs.read(b, 0, 127);
			eIs.reset();
			eIs.close();
			String content=new String(b);
					
			if ((content!=null)&&(content.contains(open_office_mimetype+".")))
					{
						return true;
					}
		 } 
		 catch (IOException e)
		 {
			throw new DECoreIOException(e.getMessage(),e);
		 }
		return false;
	}
	 
	/**
	 * Opens an entry and returns it wrapped with its stream. It returns null only when the open
	 * failure's cause message contains "encrypted"; other I/O errors propagate.
	 */
	private ExtractedDocument checkEncryption(TFile file) throws IOException
	{
		TFileInputStream stream = null;
		try
		{
			stream =  new TFileInputStream(file);
		}
		catch(IOException e) // an "encrypted" cause marks a protected entry; anything else is rethrown
		{
			String val= e.getCause() == null ? null : e.getCause().getMessage();
			if((val != null)&&(val.contains("encrypted") ))
			{
				return null;
			}
			else
			{
				throw e;
			}
		}
		ExtractedDocument doc = new ExtractedDocument(file, stream);
		return doc;
	}

    /**
     * Sniffs the file's first bytes: three gzip header bytes give GZIP, and the two bytes read as
     * "BZ" give BZ2. Otherwise CheckTar decides on TAR. Any read error gives NONE.
     */
    private CompressMagic checkCompressMagic(String fileName)
    {
    	try 
    	{
    		FileInputStream in = new FileInputStream(new File(fileName));
			byte b[] =new byte[4];
			int n_read = in.read(b);
			in.close();
    		if ((n_read>3)&&((b[0]&0xff) == 0x1F)&&((b[1]&0xff) == 0x8B)&&(b[2] == 8))
    			return CompressMagic.GZIP;
    		if ((n_read>2)&&(b[0] == 0x42)&&(b[1]== 0x5A)) 
    			return CompressMagic.BZ2;
    		if (CheckTar.isTar(fileName)) 
    			return CompressMagic.TAR;
    		return CompressMagic.NONE; 
    		
    	} catch (Exception e) 
    	{
    		return CompressMagic.NONE;
    	}
    }
    
	/**
	 * Only these single-file compression suffixes are stripped before the inner suffix is looked
	 * up; ".tar.gz" is not among them, since getExtension returns only the last part.
	 */
	private boolean isCompressExtension(String extension)
	{
		
		if ((extension != null) && 
			    (   (extension.equalsIgnoreCase(".gz")	) 			
					||(extension.equalsIgnoreCase(".bz2")) 	
					|| (extension.equalsIgnoreCase(".bzip2")) 	
					))
				return true;
		return false;
	}
    /**
     * Decompresses a gzip or bzip2 file into one temporary file, or hands tar input on to
     * UnpackClassicTar. Any failure gives None, which extract reports as unsupported.
     */
    private RETURN_CODE handleCompressedSingleFile(String fileName, DocumentContext input,ResultsBuilder resultsBuilder,ExtractionResults extractionResults)
    {
    	CompressMagic type = checkCompressMagic(fileName);
		if (type == CompressMagic.NONE)
			return RETURN_CODE.None;
		if (type == CompressMagic.TAR)
			return UnpackClassicTar(fileName, input, resultsBuilder, extractionResults);
		
		String extension=getExtension(fileName);
		// Keeps the inner suffix for the output, for example "data.csv.gz" gives ".csv", so later
		// stages can still tell the type from the name.
		if (isCompressExtension(extension))
		{
			String cutTail=fileName.substring(0, fileName.length() - extension.length());
            extension=getExtension(cutTail);				
		}
		String uncompressed_path=getUniqueFileName(extension);
		// The output path is registered for deletion before it is written, so a partial file is
		// also removed.
		input.addPathOfTempFileOrFolder(uncompressed_path);
		GZIPInputStream zin=null;
		CBZip2InputStream bzin=null;
		OutputStream out=null;
		try 
		{
			byte[] buf = new byte[4096];
			int n_read = 0;
			out = new FileOutputStream(uncompressed_path);
			if (type == CompressMagic.GZIP)
			{
				zin = new GZIPInputStream(new FileInputStream(fileName));
				while ((n_read=zin.read(buf))>0)
				out.write(buf,0,n_read);
				zin.close();
				zin=null;
				out.close();
				out=null;
			}
			if (type == CompressMagic.BZ2)
			{
				FileInputStream fis = new FileInputStream(fileName);
				fis.read();fis.read();  // skip BZ
				bzin = new CBZip2InputStream(fis);
				while ((n_read=bzin.read(buf))>0)
					out.write(buf,0,n_read);
				bzin.close();
				bzin=null;
				out.close();
				out=null;
			}
			if (input.getOutputOptions().getReturnContent())
			{
	         	Document doc = new Document(uncompressed_path);
	         	// The metadata here is the temporary path, not a path inside the archive.
	         	doc.setCustomMetadata(ExtractionConstants.MD_DETECTED_FILE_PATH,uncompressed_path);
				extractionResults.addEmbeddedDocument(doc,input);
				resultsBuilder.addEmbeddedPlaceHolder();
			} else
				resultsBuilder.updateEmbeddedCounter();

			return RETURN_CODE.RootIsCompressedFile;
		}
		catch(Exception e)
		{
			return RETURN_CODE.None;
		}
		finally 	
		{
			try { if (zin!=null) zin.close(); } catch (Exception e) {}
			try { if (bzin!=null) bzin.close(); } catch (Exception e) {}
			try { if (out!=null) out.close(); } catch (Exception e) {}
		}
		
    }

    /**
     * Streams a plain tar with Commons Compress and copies each regular-file entry to its own
     * temporary file. Directories and other non-file entries are skipped. Any failure gives None.
     */
    private RETURN_CODE UnpackClassicTar(String fileName,DocumentContext input,ResultsBuilder resultsBuilder,ExtractionResults extractionResults)
    {
    	ArchiveInputStream in=null;
    	try 
    	{
			in = new ArchiveStreamFactory().createArchiveInputStream("tar",new FileInputStream(fileName));
			boolean returnContent = input.getOutputOptions().getReturnContent();
			for(;;)
			{
				TarArchiveEntry entry=(TarArchiveEntry) in.getNextEntry();
				if (entry==null)
					break;
				if(! entry.isFile())
					continue;
				if (returnContent)
				{
					String name=entry.getName();
					String extension=getExtension(name);
					String uncompressed_path=getUniqueFileName(extension);
					input.addPathOfTempFileOrFolder(uncompressed_path);
					OutputStream out = new FileOutputStream(new File(uncompressed_path));
					try
					{
						// Copying from the archive stream reads only the current entry's data, up
						// to where the next getNextEntry call starts.
						IOUtils.copy(in, out);
					}
					finally
					{
						out.close();
					}
					Document doc = new Document(uncompressed_path);
					// The file path recorded is the entry's name inside the tar, not the temporary
					// copy.
					doc.setCustomMetadata(ExtractionConstants.MD_DETECTED_FILE_PATH,name);
					extractionResults.addEmbeddedDocument(doc,input);
					resultsBuilder.addEmbeddedPlaceHolder();
				} else
					resultsBuilder.updateEmbeddedCounter();
			}
			return RETURN_CODE.RootIsClassicTar;
		} catch (Exception e) 
		{
			return RETURN_CODE.None;
		}
    	finally
    	{
			try { if (in!=null) in.close(); } catch (Exception e) {}
    	}
	}
	
	private static void copyFile(String sourceFile, String destFile) throws IOException 
	{
		FileInputStream source = null;
	    FileOutputStream target = null;
	    try 
	    {
	    	source = new FileInputStream(sourceFile);
	        target = new FileOutputStream(destFile);
	        copyFile(source, target);
	    } 
	    finally 
	    {
	    	if (source!=null) source.close();
	        if (target!=null) target.close();
	    }
	}
	
	/**
	 * Copies until read returns zero or less, and leaves both streams open for the caller to
	 * close.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException 
	{
	    byte[] b = new byte[8192];
	    int len;	         
	    while( (len=in.read(b)) > 0)
	    {
	        out.write(b, 0, len);
	    }  	
	}
}
