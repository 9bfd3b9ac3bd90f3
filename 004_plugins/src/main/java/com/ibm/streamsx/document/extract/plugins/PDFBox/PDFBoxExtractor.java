/*
 * Extracts text and metadata from PDF documents with PDFBox and turns them into ExtractionResults
 * XML. The extract method opens the document from a file path or from the input stream and parses
 * it. It tries to open encrypted documents, then runs the CustomExtract stripper, which writes
 * page text, annotation contents and bookmark titles into a BufferedCharIOStream. createResultXML
 * then adds the metadata and that text. init must run before extract, because it sets the name,
 * temporary folder and output limit; it may also silence PDFBox logging for the whole JVM.
 * Failures end up either as error XML or as thrown exceptions, depending on the kind of failure.
 */
package com.ibm.streamsx.document.extract.plugins.PDFBox;

import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.exceptions.DECoreIOException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.extractors.MalformedDocumentException;
import com.ibm.streamsx.document.extract.core.extractors.ProtectedOrEncryptedException;
import com.ibm.streamsx.document.extract.core.infra.BufferedCharIOStream;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;
import com.ibm.streamsx.document.extract.core.infra.ExtractionServiceHelper;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.infra.NotClosableInputStream;
import com.ibm.streamsx.document.extract.core.infra.ResultsBuilder;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;
import org.xml.sax.SAXException;

/**
 * PDFBox extractor implementation.
 */
public class PDFBoxExtractor implements IExtractor {

	/**
	 * Custom implementation. override some of the methods of the underlying API
	 */
	private class CustomExtract extends PDFTextStripper {
		
		/**
		 * Output budget in characters; zero or less means no limit, because endPage only checks it
		 * when it is positive.
		 */
		private int maxSize;
		/**
		 * Running count of characters written, fed by every write override below, including
		 * annotation and bookmark text.
		 */
		private int currentSize;
		
		public CustomExtract(int sz) throws IOException {
			setSortByPosition(true);
			setStartPage( 1 );
			setEndPage( Integer.MAX_VALUE);
			setShouldSeparateByBeads(true);			
			maxSize = sz;
			currentSize = 0;			
		}
		
		/**
		 * Resets the budget and count so one instance could strip a new document under a new
		 * limit.
		 */
		public void setLimit(int sz) {
			maxSize = sz;
			currentSize = 0;
			setEndPage( Integer.MAX_VALUE);
		}
		
		@Override
		protected void writeCharacters(TextPosition t) throws IOException {
			
			// The superclass writes first and the count follows, so currentSize always matches
			// what has already reached the writer.
			super.writeCharacters(t);			
			currentSize += t.getCharacter().length(); 			
		}
		
		@Override
		protected void writeString(String text) throws IOException {
			super.writeString(text);
			currentSize += text.length();					
		}
		
		@Override
		protected void writeWordSeparator() throws IOException
		{
			// Writes straight to the stripper's output writer instead of delegating, so the
			// separator length can be added to the count.
			String s = getWordSeparator();
			output.write(s);
			currentSize += s.length();					
		}
		
		@Override
		protected void writeLineSeparator() throws IOException
		{
			// With the "\n" separator set in extract, each line break adds exactly 1 to
			// currentSize.
			String s = getLineSeparator();
			output.write(s);
			currentSize += s.length();					
		}
		
		protected void writePageSeperator() throws IOException {
			// Flushes after the separator, so text up to a page boundary reaches the writer.
			String s = getPageSeparator();
			output.write( s );
			output.flush();
			currentSize += s.length();					
		}	

		/*
		 * Override to stop extract when size exceeded
		 */
		@Override
		protected void endPage(PDPage page) throws IOException  {
			
			// Annotation notes are written at the end of each page, so they count toward the limit
			// before it is checked.
			ExtractNotes( page );
			
			// The whole current page is written before this check runs, so output can pass the
			// limit. Example: maxSize 1000, and after page 3 currentSize is 1200, so the end page
			// becomes 3 and no later pages are stripped.
			if ( maxSize > 0 && currentSize >= maxSize ) {
				setEndPage( getCurrentPageNo() );
			}
		}
		
		protected void endDocument(PDDocument pd) throws IOException {
			
			// Reads the outline from the stripper's document field, not from the parameter, and
			// appends bookmark titles after all page text.
			PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
			if( outline != null ) {
				extractOutlineNode( outline );
			}
			
		}
		
		/*
		 * Extract bookmarks
		 */
		private void extractOutlineNode( PDOutlineNode node ) throws IOException {
			
			// Walks siblings in order and descends depth-first. Children of an item with a null
			// title are skipped along with it.
			PDOutlineItem item = node.getFirstChild();
			while( item != null ) {
				String title = item.getTitle();	
				
				if( title != null ) {
					writeLineSeparator();
					writeString( title );
					extractOutlineNode( item );
				}
				
				item = item.getNextSibling();
			}			
		}
		
		private void ExtractNotes( PDPage page ) throws IOException {

		    // Only markup annotations are used; other annotation types and null contents are
		    // skipped.
		    List<?> annotations = page.getAnnotations();
		    for (Object obj : annotations )  {
		    	if (obj instanceof PDAnnotationMarkup ) {
		    		PDAnnotationMarkup note = (PDAnnotationMarkup)obj;
		    		String contents = note.getContents();
		    		if ( contents != null ) {
		    			writeLineSeparator();
		    			writeString( contents );
		    		}
		    	}
		    }
		}		
	}
	

	

	private String m_tempFolderPath = null;
	private int m_outputSizeLimit = 0;
	
	/**
	 * 5 * 1024 * 1024 = 5,242,880, passed as the in-memory size of the BufferedCharIOStream that
	 * receives the extracted text.
	 */
	private int m_max_in_memory = 1024 * 1024 * 5;
	
	/* this custom configuration item is processed here and not passed in forward */
	private static final String ENABLE_PDFBOX_LOGGER = "EnablePdfBoxLogger";
	
	/* logger instance used by PDFBox */
	private static Logger s_pdfLogger = null;

	/**
	 * name of the extractor as listed in configuration
	 */
	private String name;
	
	/*
	 * handy logger 
	 */
	private static DECoreLogger s_logger = new DECoreLogger( ExtractionServiceHelper.class.getName() );	
	
	
	/**
	 * Precondition for extract: without it, name, temp folder and output limit stay unset.
	 */
	public void init(ExtractionServiceConfiguration globalConf, ExtractorConfiguration extractorConf) {
		
		this.name = extractorConf.getName();
		// The same limit feeds both the stripper's page cut-off and the ResultsBuilder.
		this.m_tempFolderPath = globalConf.getAbsolutePath( globalConf.getTemporaryFolder() );
		this.m_outputSizeLimit = globalConf.getOutputSizeLimitChars();
		
		if ( ! keepPdfBoxLogger( extractorConf ))
			disablePdfLogger();
	}	
	
	private boolean keepPdfBoxLogger( ExtractorConfiguration conf ) {
		
		// Examples: "true" or "1" gives 't' or '1' and keeps logging; "false" gives 'f' and
		// disables it; a missing setting disables it too.
		String val = conf.getCustomConfigSetting( ENABLE_PDFBOX_LOGGER );
		if ( val == null )
			return false;
		
		// Only the first character is checked, so "Yes" counts as false and "TRUE" or "10" count
		// as true.
		char c = ( val.length() > 0 )? val.charAt(0) : '\0';
		if ( c != '1' && c != 't' && c != 'T' )
			return false;
		
		return true;
	}
	
	/**
	 * Synchronized and static so that only the first caller in the JVM configures the logger.
	 * Nothing here turns logging back on, so an extractor configured to keep logging after this
	 * has run does not restore it.
	 */
	private static synchronized void disablePdfLogger() {
		
		// don't do it more than once
		if ( s_pdfLogger != null)
			return;
		
		// disable PDFBox logging
		s_pdfLogger = Logger.getLogger( "org.apache.pdfbox" );
		s_pdfLogger.addAppender( new ConsoleAppender( new PatternLayout() ) );
		// Level OFF on the "org.apache.pdfbox" logger also silences its child loggers, under
		// log4j's hierarchy.
		s_pdfLogger.setLevel( Level.OFF );
	}



	@Override
	public ExtractionResults extract(DocumentContext input)
			throws ExtractionException, ProtectedOrEncryptedException {
		
		// Built before anything can fail, so every error path can write error XML through it.
		ResultsBuilder resultsBuilder = new ResultsBuilder( input, m_outputSizeLimit, m_tempFolderPath );
		
		BufferedCharIOStream parsedText = null;
		
		PDFParser parser = null;
		PDFTextStripper pdfStripper = null;
		PDDocument pdDoc = null;
		COSDocument cosDoc = null;
		ExtractionResults extractionResults = new ExtractionResults( m_tempFolderPath );
	
		// if a document path is given, read the file; otherwise use the document input stream
		FileInputStream fis = null;		
		// A non-empty path takes precedence over the input stream. A missing file is thrown as
		// DECoreIOException before any parsing starts.
		if ( input.getDocumentPath() != null && input.getDocumentPath().length() > 0 ) {
			try 
			{
				fis = new FileInputStream( new File(input.getDocumentPath() ) );
			} 
			catch (FileNotFoundException e) 
			{
				Message err = new Message( "T0027E.INTERNAL_ERROR"); //$NON-NLS-1$
				s_logger.severe( input.getDocument().getId(), err.getFormattedText() );
				throw new DECoreIOException( err, e );
			}
		}		
		
		boolean permission_problem = false;
		
		try 
		{
			// The wrapper keeps PDFBox from closing the underlying stream. The file opened here is
			// closed by this method instead.
			NotClosableInputStream nis = new NotClosableInputStream( ( fis != null )? fis : input.getDocumentInputStream() ); 			
			parser = new PDFParser( nis );			
		} 
		catch (IOException e) 
		{			
			Message err = new Message( "T0006E.EXTRACT_DOCUMENT_ERROR", new Object[]{ name, e.getMessage() } );
			s_logger.severe( input.getDocument().getId(), err.getFormattedText() );
			resultsBuilder.buildErrorXML( err, extractionResults );
			if ( fis != null ) {
				try {
					fis.close();
				}
				catch ( IOException e1 ) {
					// ignore failure to close the input file
				}
			}
			// When the parser cannot be created, the result is error XML, not an exception, and
			// the opened file is closed first.
			return extractionResults;
		}
		
		try 
		{
			// parse the PDF file  
		    parser.parse();
		    
		    // start the document extraction
		    cosDoc = parser.getDocument();
			pdDoc = new PDDocument(cosDoc);

			// Is the document encrypted first attempt
			if ( pdDoc.isEncrypted() ) {
				
	            // check if passing empty password will succeed
	            try 
	            {
	            	String password = "";
	            	StandardDecryptionMaterial sdm = new StandardDecryptionMaterial(password);
					// If opening the protection throws, the catch below only sets the flag, and
					// extraction continues anyway.
					pdDoc.openProtection(sdm);

					AccessPermission ap = pdDoc.getCurrentAccessPermission();
					// The flag does not stop extraction. It only changes how a later exception is
					// reported: as ProtectedOrEncryptedException.
					if (ap == null || !ap.canExtractContent()) 
						permission_problem = true;
					
		            // drop the encryption dictionary from the decrypted document
		            pdDoc.setEncryptionDictionary(null);
		            // Reached only when openProtection succeeded, even if the permission check
		            // above has set the flag.
		            pdDoc.getDocument().getTrailer().setItem("Encrypt", null);						
				} 
	            catch (Exception e) 
	            {
					permission_problem = true;
	            }
			}
			
		    // use stripper to extract the text 
			pdfStripper = new CustomExtract( m_outputSizeLimit );
			
			// extract all pages
		    int pageNumber = pdDoc.getNumberOfPages();
		    // Repeats settings the constructor already made, but narrows the end page from
		    // Integer.MAX_VALUE to the real page count.
		    pdfStripper.setStartPage( 1 );
			pdfStripper.setSortByPosition(true);
			pdfStripper.setShouldSeparateByBeads(true);
			pdfStripper.setEndPage( pageNumber );
			
			pdfStripper.setLineSeparator( "\n" );
			
			// extract raw text?
			if ( input.getOutputOptions().getReturnContent() && input.getOutputOptions().getReturnExtractedText() )
			{
				// Text is stripped only when both content and extracted text are requested;
				// otherwise parsedText stays null and only metadata is returned.
				parsedText = new BufferedCharIOStream( m_max_in_memory, m_tempFolderPath, true );			
				Writer writer = parsedText.getWriter();
				pdfStripper.writeText( pdDoc, writer );
				writer.close();
			}
			// built before the finally block closes the document it reads
			extractionResults = createResultXML( pdDoc, resultsBuilder, extractionResults, parsedText, input );
		}
		catch ( IOException ioe ) 
		{
			// The order of these checks matters. A permission problem wins over the message-based
			// cases, and those come before the cause check and the generic warning.
			if (permission_problem) 
			{
				ProtectedOrEncryptedException pe = new ProtectedOrEncryptedException( name, ioe );
				s_logger.severe( input.getDocument().getId(), pe.getFormattedText() );
				throw pe;
	        }

			// special error message for file that might be corrupted
			if ( ioe.getMessage() != null && ioe.getMessage().contains( "expected='endstream' actual=''" ) )
			{
				Message err = new Message( "T0006E.EXTRACT_DOCUMENT_ERROR", new Object[]{ name, 
						"probably corrupted PDF file: " + ioe.getMessage() } );
				s_logger.warning( input.getDocument().getId(), err.getFormattedText() );
				resultsBuilder.buildErrorXML( err, extractionResults );
				return extractionResults;
			}
			
			// detect junk files and throw MalformedDocument instead of the generic lower level IO
			if ( ioe.getMessage() != null && ioe.getMessage().contains( "Error: Header doesn't contain versioninfo" ) )
			{
				MalformedDocumentException mfe = new MalformedDocumentException( name, ioe );
				s_logger.severe( mfe.getFormattedText() );
				throw mfe;
			}
			
			// If it's already an extraction exception re-throw it
            if (ioe.getCause() instanceof ExtractionException) 
            {
				// An ExtractionException wrapped as the cause is rethrown unchanged instead of
				// being logged again.
				throw (ExtractionException) ioe.getCause();
            }

            // consider the exception harmless - return XML with error and warning level
            Message err = new Message( "T0006E.EXTRACT_DOCUMENT_ERROR", new Object[]{ name, ioe.getMessage() } );
			s_logger.warning( input.getDocument().getId(), err.getFormattedText() );
            resultsBuilder.buildErrorXML( err, extractionResults );
            return extractionResults;
        } 
		catch (Exception e)
		{
			// Non-IO failures are always thrown, never returned as XML. A permission problem again
			// takes precedence.
			if (permission_problem) 
			{
				ProtectedOrEncryptedException pe = new ProtectedOrEncryptedException( name, e );
				s_logger.severe( input.getDocument().getId(), pe.getFormattedText(true) );
				throw pe;
	        }
			
			Message err = new Message( "T0006E.EXTRACT_DOCUMENT_ERROR", new Object[]{ name, e.getMessage() } );
	        ExtractionException ee = new ExtractionException( err, e );
			s_logger.severe( input.getDocument().getId(), ee.getFormattedText() );
	        throw ee;
	    } 
		finally 
		{
			try 
			{
				// The finally block runs on every return and throw above. A failure while closing
				// is only logged, so it never hides the result or the original exception.
				if (cosDoc != null)
					cosDoc.close();
				if(pdDoc != null)
					pdDoc.close();
				// the text writer is left open when the stripper fails
				if (parsedText != null)
					parsedText.close_writer();
			}
			catch ( Exception e )
			{
				s_logger.warning( input.getDocument().getId(), "failed to close PDFBox document - ignoring. details:" +	e.getMessage() );
			}
			// the parser got a non-closable wrapper, so the file opened here is closed here
			if ( fis != null ) {
				try {
					fis.close();
				}
				catch ( IOException e ) {
					// ignore failure to close the input file
				}
			}
		}

		return extractionResults;
	}

	private ExtractionResults createResultXML( PDDocument pdDoc, ResultsBuilder results, ExtractionResults extractionResults, 
			BufferedCharIOStream parsedText, DocumentContext docContext ) throws IOException, SAXException {
		
		PDDocumentInformation info = pdDoc.getDocumentInformation();

		// The page count is the document's full count, even when the size limit stopped stripping
		// early.
		results.setPageCount(pdDoc.getNumberOfPages());
		results.setTitle(info.getTitle());
		results.setAuthor(info.getAuthor());
		results.setSubject(info.getSubject());
		results.setKeywords(info.getKeywords());
		results.setCreator(info.getCreator());
		results.setProducer(info.getProducer());

		try {
			// A date that cannot be parsed is dropped and logged at FINER, so a malformed date
			// never fails the extraction.
			results.setCreationDate(info.getCreationDate());
			results.setModificationDate(info.getModificationDate());
		} 
		catch (IOException ioe) {
			// date retrieval depends on correct formatting that sometimes fail - we don't want to fail on invalid date string. e.g. -> "D:File Description: ..."
			if( s_logger.isLoggable( java.util.logging.Level.FINER ) )
				s_logger.finer( docContext.getDocument().getId(), "IOException in date retrival from PDFBox - property ignored:" + ioe.getMessage() );
		}
		
		results.setExtractor( this.getName() );
		
		// add parsed text (if created)
		if ( parsedText != null && parsedText.getCharsWritten() > 0  )
			results.addParsedText( parsedText );
		
		// Fills the caller's extractionResults in place; the returned object is that same
		// instance.
		results.buildXML( extractionResults );
		
		return extractionResults;
	}

	/**
	 * Each extract call closes its own documents and streams, so there is nothing left to release
	 * here.
	 */
	@Override
	public void release(boolean force) {
		// nothing allocated - no resources to return
	}

	@Override
	public String getName() {
		// Null until init has run.
		return this.name;
	}

}
