package com.ibm.streamsx.document.extract.core.contentDetection;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.ibm.streamsx.document.extract.core.infra.DocumentContext;
import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;
import com.ibm.streamsx.document.extract.core.infra.ExtractionServiceHelper;
import com.ibm.streamsx.document.extract.core.infra.Message;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;

/**
 * guesses the encoding of input stream by executing the following steps
 * - check for BOM mark
 * - check for nulls in the text buffer
 * - analyze the text format
 * 
 */
public class EncodingRecognizer {
    private static DECoreLogger s_logger = new DECoreLogger( ExtractionServiceHelper.class.getName() );
    
    public enum Etype {
        UNKNOWN,
        U32LE,
        U32BE,
        U16BE,
        U16LE
    } 
   
    public enum Emethod {
        NONE,
        ByBOM,
        ByNulls,
        ByCoverage
    }
    
    /**
     * byte order marks matched at the very start of the buffer; u16le is a prefix of u32le, so
     * CheckBOM must test the 32-bit marks first
     */
    static final byte[] u32le = {new Integer(0xff).byteValue(), new Integer(0xfe).byteValue(),0,0};
    static final byte[] u32be = {0,0,new Integer(0xfe).byteValue(), new Integer(0xff).byteValue()};
    static final byte[] u16le = {new Integer(0xff).byteValue(), new Integer(0xfe).byteValue()};
    static final byte[] u16be = {new Integer(0xfe).byteValue(), new Integer(0xff).byteValue()};

    private static final String UTF_8 = "UTF-8";
    private static final String BIG5 = "Big5";
    private static final String BIG5_HKSCS = "Big5-HKSCS";
    
    // a NULL byte within the first bytes rules out strict UTF-8, so the costly UTF-8 decoding is skipped
    private static final int STRICT_UTF8_VERIFICATION_LENGTH = 100; 
    
    /**
     * the percent of confidence in text encoding detection that will be used to accept the result. (1-100) 
     */
    private int m_encodingDetectionConfidence;
    /**
     * the size of the buffer used for encoding detection
     */
    private int m_textBufferSize;
    
    /**
     * constructor
     * @param encodingDetectionConfidence - minimal percent of encoding auto detection confidence that should be accepted by engine
     * @param textBufferSize - size of buffer used for encoding heuristics 
     */
    public EncodingRecognizer(int encodingDetectionConfidence, int textBufferSize )
    {
        m_encodingDetectionConfidence = encodingDetectionConfidence; 
        m_textBufferSize = textBufferSize;
     }
    
    /**
     * class that is used for encoding detection
     *
     */
    public class EncodingTypeResult {
        /**
         * the encoding type for text provided in stream
         */
        private String encoding = null;
        /**
         * encoding recognition comments useful for debugging and documents that causes troubles
         */
        private StringBuffer comments = null;

        public StringBuffer getComments() {
            return comments;
        }

        public void setComments(StringBuffer comments) {
            this.comments = comments;
        }

        public String getEncoding() {
            return encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }
    }
    
   /**
     * guesses encoding of the input stream 
     * @param input - alias stream to use for encoding detection
     * @param docContext - document context containing document metadata 
     * @return types of encoding found
     * @throws IOException
     */
    public EncodingTypeResult determineEncoding( InputStream input, DocumentContext docContext ) throws IOException
    {
        String givenEncoding = docContext.getDocument().getEncoding();

        EncodingTypeResult result = new EncodingTypeResult();
        result.setComments( new StringBuffer() );
        // available() may report less than the whole stream, and zero means nothing is analyzed;
        // later reset() calls rewind to the caller's mark, so the stream must be marked at the
        // document start
        int bufLength = Math.min(m_textBufferSize, input.available());
        byte[] buf = new byte[bufLength];
        // empty input is reported as UTF-8 and the stream is rewound before returning
        if (bufLength == 0) {
            result.setEncoding(UTF_8);
            docContext.getDocument().setCustomMetadata(ExtractionConstants.MD_DETECTED_ENCODING, UTF_8);
            result.getComments().append("strict encoding UTF-8 found");
            input.reset();
            return result;
        }
           
    	int len, pos = 0;
        int remain = bufLength;

        // Read all date in input stream for future analysis
        while(remain>0 && (len = input.read(buf, pos, remain)) > 0)
        {
            pos += len;
            remain -= len;
        }
        
        // if nothing could be read, no encoding is set and the stream is not rewound
        if ( pos > 0)
        {
            // a caller-supplied encoding wins only if the whole stream decodes in it; otherwise a
            // warning is recorded and detection continues
            if (null != givenEncoding && givenEncoding.length()>0) {
            	if (Charset.isSupported(givenEncoding))
            	  try
            	  {
            		 decodeData( input, givenEncoding);
            		 result.setEncoding(givenEncoding);
            		 docContext.getDocument().setCustomMetadata(ExtractionConstants.MD_DETECTED_ENCODING, givenEncoding);
            		 return result;
            	  }
            	  catch( Exception e )
            	  {
            	      Message warnMsg = new Message ( "T0066W.WRONG_GIVEN_ENCODING", givenEncoding );
                      s_logger.severe( docContext.getDocument().getId(), warnMsg.getFormattedText() );    
                      docContext.addWarningMessage( warnMsg );
            	  }
            	else
            	{
            	      Message warnMsg = new Message ( "T0065W.GIVEN_ENCODING_NOT_SUPPORTED", givenEncoding );
            	      docContext.addWarningMessage( warnMsg );           		
            	}
            }
            
            
            // try strict UTF-8 encoding verification only if it looks like UTF-8 
            try {
                boolean isUtf8 = true;
                // e.g. a 50 byte buffer checks 50 bytes and a large one checks 100
                int numOfBytesToCheck = Math.min(bufLength, STRICT_UTF8_VERIFICATION_LENGTH );
                for ( int i=0; i< numOfBytesToCheck; i++ ) {
                    if (buf[i] == 0) {
                        //NULL byte terminates check
                        isUtf8 = false;
                        break;
                    }                
                }
                
                if (isUtf8) {
                    input.reset(); //rewind to the beginning of stream, as decodeData assumes start position and length based on entire stream
                    decodeData(input, UTF_8);
                    result.setEncoding(UTF_8);
                    result.getComments().append("strict encoding UTF-8 found\n");
                    docContext.getDocument().setCustomMetadata(ExtractionConstants.MD_DETECTED_ENCODING, UTF_8);   
                    input.reset();
                    return result;
                }
            } catch(Exception e) {
             //catch exception here and continue with auto-detection heuristics    
            } 
            
            // Step 1 - Check for BOM / NULL 
            CheckResults utf16Res = CheckForUTF16( new ByteArrayInputStream(buf, 0, pos), pos );
            String potentialEncoding = null;
            if ( utf16Res.method != Emethod.NONE ) 
            {
                // BOM and NULL results are final; a coverage-only guess is kept as a fallback for
                // when the ICU score is below the threshold
                if ( utf16Res.method == Emethod.ByBOM || utf16Res.method == Emethod.ByNulls )
                {
                    String utfEnc = typeToString( utf16Res.type );
                    result.setEncoding( utfEnc);
                    result.getComments().append(new StringBuilder("detected encoding  [").append(utfEnc).append("]").append("\n").toString());
                    docContext.getDocument().setCustomMetadata(ExtractionConstants.MD_DETECTED_ENCODING, utfEnc);
                    return result;
                }
                potentialEncoding = typeToString(utf16Res.type);
            }

            // Step 2 -  use ICU4J for encoding recognition
        	// construct charset detector
            CharsetDetector detector = new CharsetDetector();       
            detector.setText( new ByteArrayInputStream(buf, 0, pos));
            
            // Encoding detection     
            CharsetMatch c_match = null;
            
            // detection is serialized across all instances of this class
            synchronized( this.getClass() )
            {
                // detection is serialized by locking the Class object, which all instances share
                c_match = detector.detect();
            }
            
            if(c_match != null)
            {
                // if recognition is OK according to the given confidence level accepting recognized encoding    
                if (c_match.getConfidence() >= m_encodingDetectionConfidence) 
                {
                    // additional check if the found encoding is supported by JVM, if it is not trying the next
                    if ( !Charset.isSupported(c_match.getName() ) )
                    {
                        // the matches are ordered by falling confidence, so index 1 is the
                        // runner-up; if it is unsupported or below the threshold, the unsupported
                        // first match stays
                        CharsetMatch[] c_matches = detector.detectAll();
                        if ( c_matches != null )
                        {
                            if ( c_matches.length > 1 )
                            {
                                if ( c_matches[1].getConfidence() >= m_encodingDetectionConfidence && 
                                        Charset.isSupported(c_matches[1].getName()) )
                                {
                                    // if we found 2nd encoding that is supported and more them confdience level 
                                    // we use it instead of the first
                                    result.getComments().append(new StringBuilder("encoding [").append(c_match.getName()).append("(").append(c_match.getConfidence()).append(")] is not supported, trying to use the second-scoring encoding").append("\n").toString());
                                    c_match = c_matches[1];
                                }                                   
                            }
                        }
                    }
                    
                    result.getComments().append(new StringBuilder("encoding [").append( c_match.getName() ).append("(").append( c_match.getConfidence() ).append(")] auto detected with score more than ").append( m_encodingDetectionConfidence ).append("\n").toString());
                    docContext.getDocument().setCustomMetadata(ExtractionConstants.MD_DETECTED_ENCODING, c_match.getName());
                    result.setEncoding( c_match.getName());
                } 
                else
                {
                    result.getComments().append(new StringBuilder("encoding [").append( c_match.getName() ).append("(").append( c_match.getConfidence() ).append(")] auto detected with score less than ").append( m_encodingDetectionConfidence ).append("\n").toString());
                    // with a low score the ICU name is dropped; without a coverage guess the
                    // encoding stays null
                    if ( potentialEncoding != null )
                    {
                        result.setEncoding(  potentialEncoding );
                    }
                        
                }                    
            } 
            
            // Step 3 - recognized encoding validation by trying to decode entire stream
            if ( result.getEncoding() != null )
            {
                
                // the result keeps reporting Big5; only the validation decode below uses
                // Big5-HKSCS
                String c_encoding = result.getEncoding();
                // an encoding in the Big5 family is decoded with Big5-HKSCS
                if(result.getEncoding().equals(BIG5)) c_encoding = BIG5_HKSCS;

                try
                {
                    // this decodes the whole stream, not just the buffer, and decodeData rewinds
                    // it in every case
                    decodeData( input, c_encoding);

                }
                catch( Exception e )
                {
                    result.getComments().append(new StringBuilder("decode validation for [").append( c_match.getName() ).append("(").append( c_match.getConfidence() ).append(")] failed with Exception[").append(e.getMessage()).append("]").append("\n").toString());
                    // a failed validation leaves the caller with no encoding at all
                    result.setEncoding( null );
                }
            }
            else
            {
                input.reset();
            }
        }
        return result;
    }

    /**
     * decodes the entire stream with the given encoding, throws if the data is not valid in it
     * @param input - input stream with data
     * @param c_encoding - encoding to decode
     * @throws Exception
     */
    private void decodeData(InputStream input, String c_encoding)
        throws Exception
    {
        try
        {
            input.reset();

            // reading data for input stream in order to analyze it
            byte[] buf = new byte[input.available()];
            int len = 0;
            int remain = input.available();
            int pos = 0;

            while(remain>0 && (len = input.read(buf, pos, remain)) > 0)
            {
                pos += len;
                remain -= len;
            }         
            
            CharsetDecoder dec = Charset.forName(c_encoding).newDecoder();
            
            //decode all byte exception the tialing byte sequence for a character (for UTF-8)
            //this will allow a streaming decode if the text block ending in the middle of a character 
            int skippedBytes = 0;
            
            // a block may end inside a multi-byte character, so trailing bytes back to and
            // including the lead byte are left out; ending E2 82 skips 2 bytes, an ASCII last byte
            // skips none, and a complete trailing character such as C3 A9 is also dropped
            if (c_encoding.equals(UTF_8)) {
                while ( skippedBytes < buf.length) {
                    byte b= buf[buf.length-1-skippedBytes]; 
                    if ((b & 0x80) == 0) break;
                    if ((b & 0xC0) != 0x80) {
                        skippedBytes++;
                        break;
                    }
                    skippedBytes++;
                    // more than three continuation bytes in a row cannot form a UTF-8 character
                    if (skippedBytes > 3) throw new Exception("illegal utf8");  
                } 
            }
              
            // a fresh decoder reports malformed or unmappable input by throwing instead of
            // replacing it, which is what makes this a validation
            dec.decode(ByteBuffer.wrap(buf,0, buf.length-skippedBytes));

        }
        finally
        {
            // rewinding in finally leaves the stream at its mark whether the decode passes or
            // throws
            input.reset();
        }
    }
    
    
    public String typeToString(Etype type) {
        switch (type) {
        case U32LE: return "UTF-32LE";
        case U32BE: return "UTF-32BE";
        case U16BE: return "UTF-16BE";
        case U16LE: return "UTF-16LE";
        // UNKNOWN maps to "??", which is not a charset name
        default:  return "??";
        }
    }

    /**
     * line must hold at least bom.length bytes; CheckBOM guards this with len
     */
    public boolean prefixMatch( byte[] line, byte[] bom )
    {
        for ( int i=0; i<bom.length; i++)
        {
            if (line[i] != bom[i]  ) 
                return false;
        }
                
        return true;
    }

    public Etype CheckBOM( byte[] line, int len )
    {
        if ( len>=4 && prefixMatch(line, u32le) )
            return Etype.U32LE;
        else if ( len>=4 && prefixMatch(line, u32be) )
            return Etype.U32BE;
        else if ( len>=2 && prefixMatch(line, u16le) )
            return Etype.U16LE;
        else if ( len>=2 && prefixMatch(line, u16be) )
            return Etype.U16BE;

        return Etype.UNKNOWN;
    }
  
    
    public class CheckResults {
        public Etype    type;
        public Emethod  method;
        CheckResults(Etype t,  Emethod m ) { type=t; method=m; }
    }
        
    public CheckResults CheckForUTF16(InputStream input, int size) throws IOException
    {
        // fewer than two bytes cannot form an even and odd position pair
        if (size < 2)
        	return new CheckResults(Etype.UNKNOWN, Emethod.NONE);

        int[] first_half = new int[256];
        int[] second_half = new int[256];
        // the input is scanned in 128 byte chunks, and the BOM is checked only in the first one
        byte[]  line = new byte[128];

        boolean firstime = true;
        double float_size = size;
        
        // parsing the buffer char by char in order to detect NULLs at odd-even place
        while ( size > 0 )
        {
            int n_read = input.read( line, 0, Math.min(size, line.length) );
            if ( n_read == -1 ) // done reading the input
               break;

            size -= n_read;

            // checking the BOM on the first chunk read
            if ( firstime )
            {
                Etype type = CheckBOM( line, n_read );
                if ( type != Etype.UNKNOWN )
                    return new CheckResults(type, Emethod.ByBOM);
                firstime = false;
            }

            // an odd chunk drops its last byte so positions stay paired; float_size still counts
            // it
            if ( n_read % 2 != 0)
                --n_read;

            // counting byte values on even and odd places
            for (int i=0; i<n_read; i+=2)
                first_half[line[i]&0xff]++;
                           
            for (int i=1; i<n_read; i+=2)
                second_half[line[i]&0xff]++;        
            
        }

        // First test the extreme case
        int first_zeros = first_half[0];
        int second_zeros = second_half[0];

        // a single zero byte is enough to decide; more zeros at odd offsets means LE, e.g. "A" as
        // 41 00, and a tie gives BE
        if (first_zeros > 0 || second_zeros > 0)
        {
            Etype type = (first_zeros < second_zeros ? Etype.U16LE : Etype.U16BE);
            return  new CheckResults(type, Emethod.ByNulls);
        }


        // Now do a coverage test
        Arrays.sort(first_half);
        Arrays.sort(second_half);

        final int max_code_tables = 5; // hard coded number
        int first_sum = 0, second_sum = 0;

        for (int i=1; i<=max_code_tables; ++i)
        {
              first_sum += first_half[256-i];
              second_sum += second_half[256-i];
        }
 
        // share of one position's size/2 bytes taken by its five commonest values; size 1000 with
        // a top-five sum of 495 gives 0.99, which is not enough
        double first_coverage  = first_sum*2/float_size;
        double second_coverage = second_sum*2/float_size;
        if ( first_coverage > 0.99 || second_coverage > 0.99 )
        {
            Etype type = (first_coverage < second_coverage ? Etype.U16LE : Etype.U16BE);
            return  new CheckResults(type, Emethod.ByCoverage);
        }

        return new CheckResults(Etype.UNKNOWN, Emethod.NONE);

    }

}
