package com.ibm.streamsx.document.extract.core.infra;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * XMLTagger provides methods for creating and writing simple XML documents
 * with one or more levels of inner elements.
 * 
 * The output is collected in a buffer and returned by getXML. Optionally line ends
 * and indentation are added to create "pretty printed" XML output.
 * 
 * A call sequence to produce an element with an attribute is
 * openStartElement(foo);writeAttr(attr1,bar);closeTag();endElement(foo);
 * startElement(foo) opens and closes the start tag in one call.
 * 
 * Element content text can include full XML fragments via writeXMLFragment.
 */
public class XMLTagger
{
    
    /**
     * Starting capacity of the output buffer only; the buffer grows as needed.
     */
    private static final int INITIAL_OUTPUTBUFFER_SIZE=1000;
    /**
     * Radix used to parse "&#x...;" references; escapeInvalidChar writes with radix 16, so both
     * must stay equal for escaped text to read back.
     */
    private static final int XML_UNICODE_ENTITY_RADIX=16;
    
    // Character Constants
    private static final String CONSTANT_STRING_OPEN_ANGLE     = "<";   
    private static final String CONSTANT_STRING_CLOSE_ANGLE    = ">";   
    private static final String CONSTANT_STRING_AMPERSAND      = "&"; 
    private static final String CONSTANT_STRING_SINGLE_QUOTE      = "'";   
    private static final String CONSTANT_STRING_DOUBLE_QUOTE      = "\""; 
    private static final String CONSTANT_STRING_SPACE    = " ";   
    private static final String CONSTANT_STRING_EQUAL    = "=";  
    
    private static final char CONSTANT_CHAR_OPEN_ANGLE     = '<';   
    private static final char CONSTANT_CHAR_CLOSE_ANGLE    = '>';  
    private static final char CONSTANT_CHAR_AMPERSAND      = '&';
    private static final char CONSTANT_CHAR_SINGLE_QUOTE   = '\'';   
    private static final char CONSTANT_CHAR_DOUBLE_QUOTE   = '\"'; 
    private static final char CONSTANT_CHAR_SEMICOLON      = ';';   
    private static final char CONSTANT_CHAR_BACKSLASH      = '\\';   

    // Other Constants
    private static final String  XML_OPEN_START_ELEMENT_TAG     = CONSTANT_STRING_OPEN_ANGLE;   
    private static final String  XML_OPEN_END_ELEMENT_TAG       ="<" + "/";   
    private static final String  XML_OPEN_PI_TAG                = CONSTANT_STRING_OPEN_ANGLE + "?";  
    private static final String  XML_CLOSE_TAG                  = CONSTANT_STRING_CLOSE_ANGLE; 
    private static final String  XML_CLOSE_END_ELEMENT_TAG      = "/" + CONSTANT_STRING_CLOSE_ANGLE;   
    private static final String  XML_CLOSE_PI_TAG               = "?" + CONSTANT_STRING_CLOSE_ANGLE;   
    private static final String  XML_ESCAPED_OPEN_ANGLE         = "&lt;";    
    private static final String  XML_ESCAPED_CLOSE_ANGLE        = "&gt;";
    private static final String  XML_ESCAPED_AMPERSAND          = "&amp;";
    private static final String  XML_ESCAPED_DOUBLE_QUOTE       = "&quot;";
    private static final String  XML_ESCAPED_SINGLE_QUOTE       = "&apos;";
    /**
     * Backslash is written as a hex character reference; unescapeXMLValue turns it back into a
     * backslash.
     */
    private static final String  XML_ESCAPED_BACKSLASH          = "&#x5C;";
    private static final String  XML_CDATA_START                = "<![CDATA[";
    private static final String  XML_CDATA_END                  = "]]>";
    private static final String  XML_ENTITY_REFERENCE_START     = "&#x";

    private StringBuffer _output=null;     
    private String indentString=null;//null if no indent, two spaces if indent
    private String lineEnd=null;//null if no lineEnd, otherwise the system line separator
    private int indent=0;//start at 0
    private boolean lastTagWasBeginElement=false;//for emitting whitespace for empty elements
    
    /* 
     * constructor with no line breaks added
     */
    public XMLTagger()
    {
        this(false,INITIAL_OUTPUTBUFFER_SIZE);
    }
    
    /* 
     * constructor with optional line breaks and indentation
     * @param addWhitespaceForViewing if true increases output size but facilitates viewing the output
     */
    public XMLTagger(boolean addWhitespaceForViewing)
    {
        this(addWhitespaceForViewing,INITIAL_OUTPUTBUFFER_SIZE);
    }
    
    /**
     * Without addWhitespaceForViewing, indentString and lineEnd stay null and addFormatting adds
     * nothing.
     */
    public XMLTagger(boolean addWhitespaceForViewing, int initialOutputBufferSize)
    {
        if(addWhitespaceForViewing)
        {
            indentString="  ";
            lineEnd=System.getProperty("line.separator");
        }
        
        _output=new StringBuffer(initialOutputBufferSize);
    }

    /**
     * constructor that outputs optional tag to indicate UTF-8 encoding and optional whitespace for pretty printing.
     * @param addWhitespaceForViewing should be true to format the XML nicely on-the-fly; this adds
     * extra whitespace to the output.
     * @param addPIElementForUTF8 should be true to start XML output with standard UTF-8 processing instruction
     */
    public XMLTagger(boolean addWhitespaceForViewing,boolean addPIElementForUTF8) 
    {
        // The processing instruction comes before any element and leaves indent unchanged, giving
        // <?xml version="1.0" encoding="UTF-8"?>, since writeAttr puts a space before each
        // attribute.
        this(addWhitespaceForViewing,INITIAL_OUTPUTBUFFER_SIZE);
        if(addPIElementForUTF8)
        {
            startPI("xml");
            writeAttr("version","1.0");
            writeAttr("encoding","UTF-8");
            endPI();
        }
    }


    /**
     * method to clear the output written so far
     *
     */
    public void reset()
    {
        // Only the buffer is cleared; indent and lastTagWasBeginElement keep their values, so they
        // are back at their start values only if every opened element was ended.
        this._output.setLength(0);
    }
    
    /**
     * This method returns the XML StringBuffer as a String and
     * does NOT reset the XMLTagger object.
     * @return the XML as a string
     */
    public String getXML()
    {
        return this._output.toString();
    }

    /**
     * startPI and endPI facilitate processing instructions at top of XML
     *
     * @param name the name of the processing instruction
     */
    public void startPI(String name)
    {
        // No line end or indentation is added here, and indent is not changed; writeAttr calls and
        // then endPI must follow.
        _output.append(XML_OPEN_PI_TAG);            
        _output.append(name);           
    }

    /**
     * closes the processing instruction
     */
    public void endPI()
    {
        _output.append(XML_CLOSE_PI_TAG);           
    }

    /**
     * method that handles starting a new element via its name.
     * Note this method does NOT put in the closing ">" on the tag.
     * This is to allow attributes to be written to the element.
     *
     * @param name the name of the element
     */
    public void openStartElement(String name)
    {
        // indent goes up before formatting, so a top level element (indent 1) gets no indent
        // string, its child two spaces and a grandchild four.
        indent++;
        addFormatting();
        lastTagWasBeginElement=true;//so that an endElement directly after this element adds no whitespace

        //Begin writing start tag
        _output.append(XML_OPEN_START_ELEMENT_TAG);         
        _output.append(name);        
        
        //here a writeAttr call or closeTag should follow
    }
    
    /**
     * method that handles starting a new element via its name.
     * Writes the name and closes off the tag, so no attributes
     * can follow.
     * @param name the name of the element to be written with formatting as specified
     */
    public void startElement(String name)
    {
        this.openStartElement(name);
        this.closeTag();
    }

    /**
     * To close out the tag after openStartElement is called.
     * This is how attributes for elements are correctly written out.
     *
     * Writing '>' to the _output.
     */
    public void closeTag()
    {
        // Does not change indent; endElement also uses this to finish its end tag.
        _output.append(XML_CLOSE_TAG);          
    }
    
    /**
     * To close out the tag after openStartElement is called when have a tag with no end element.
     * Writing '/>' to the _output.
     * This is how attributes for elements are correctly written out.
     */
    public void closeEndElementTag()
    {
        // A self-closing element gets no endElement call, so its indentation level is left here
        // instead.
        indent--;//leave the indentation level of this element
        lastTagWasBeginElement=false;//since we not insert extra whitespace for this empty element

        _output.append(XML_CLOSE_END_ELEMENT_TAG);        
    }
        
    /**
     * handles end of element
     * @param name the name of the element
     */
    public void endElement(String name)
    {
        //only add line end and indentation if the last tag was not the start tag of this element
        if(lastTagWasBeginElement==false)
        {
            // Formatting is added before indent is lowered, so the end tag gets the same
            // indentation as its start tag.
            addFormatting();
        }
        indent--;//leave the indentation level of this element
        lastTagWasBeginElement=false;//in case have two elements in succession

        _output.append(XML_OPEN_END_ELEMENT_TAG);  
        _output.append(name);         
        
        this.closeTag();
    }
    
    /**
     * @param name name of the attribute
     * @param value the value of the attribute
     */
    public void writeAttr(String name, long value)
    {
        // Written in decimal, e.g. -42 gives "-42".
        this.writeAttr(name ,Long.toString(value));
    }
    
    /**
     * @param name name of the attribute
     * @param value the value of the attribute
     */
    public void writeAttr(String name, double value)
    {
        // Uses Double.toString, so large values come out in exponent form, e.g. 1.0E10.
        this.writeAttr(name ,Double.toString(value));
    }

    /**
     * @param name name of the attribute
     * @param value the value of the attribute
     */
    public void writeAttr(String name, String value)
    {
        // Must come after openStartElement or startPI and before closeTag or endPI; the name is
        // written unescaped, only the value is escaped.
        _output.append(CONSTANT_STRING_SPACE);
        _output.append(name);
        _output.append(CONSTANT_STRING_EQUAL);
        _output.append(CONSTANT_STRING_DOUBLE_QUOTE);
        
        // A null value gives an empty attribute, e.g. a="".
        if(value==null)
        {
            value="";
        }
        
        //Escape special characters to create valid and safe XML
        value=escapeXMLValue(value);
        _output.append(value);
        _output.append(CONSTANT_STRING_DOUBLE_QUOTE);
    }
    
    /**Default method for writing text into series of tags with escaping of special XML characters.
     * Escaping the value is done by default since this is a convenient method that guarantees
     * correct XML output.
     * @param text the text to be written
     */
    public void writeText(String text)
    {
        this.writeText(text,true);
    }

    
    /**This method for writing text into series of tags with optional escaping of special XML characters.
     * Escaping the value will create valid XML,
     * For speed it can be turned off to avoid copying the text
     * @param text the text to be written
     * @param escape if true, escape special XML characters
     */
    public void writeText(String text, boolean escape)
    {
        // Null and empty text both add nothing.
        if(text==null)
        {
            //do nothing and return for null input
            return;
        }
        String textToWrite=text;
        if(escape)
        {
            // With escape off the text goes in verbatim, so the caller must make sure it is
            // already valid XML.
            textToWrite=escapeXMLValue(text);
        }
        _output.append(textToWrite);
    }

    /**Just writes a line end to output without incrementing nor decrementing the "indent".
     * Intended for use by subclasses that want all XMLTagger functionality but to output nice
     * formatting too.
     */
    public void writeEndline()
    {
        // lineEnd is set only when whitespace was requested in the constructor.
        if(lineEnd!=null)
            _output.append(lineEnd);
    }

    /**Just writes an arbitrary string to the output.
     * Intended to be used to stitch previously generated XML fragments to the same  
     * output stream, just like writeText but writes exact text with no escaping
     */
    public void writeXMLFragment(String value)
    {
        // Appended as is: no escaping, no formatting and no change to indent or
        // lastTagWasBeginElement.
        _output.append(value);
    }

    /**Starts writing CDATA element ready to get some large raw binary or text data
     */
    public void startCDATA()
    {
        // Entity references are not read inside CDATA, so its content should go in through
        // writeText(text,false) or writeXMLFragment rather than escaped text.
        _output.append(XML_CDATA_START);        
    }

    /**Ends writing CDATA element done with the large raw binary or text data
     */
    public void endCDATA()
    {
        _output.append(XML_CDATA_END);           
    }

    /**
     * Adds a line end and then indent-1 copies of the indent string, e.g. indent 3 gives four
     * spaces.
     */
    private void addFormatting()
    {
        if(lineEnd!=null)
        {
            _output.append(lineEnd);        
        }
        if(indentString!=null)
        {
            for(int i=1;i<indent;i++)
            {
                _output.append(indentString);
            }
        }
    }
    
    /**Escapes special characters so the resulting string will be valid XML;
     * characters not valid in XML are written as hex character references
     * @param sourceValue the value to be escaped
     * @return the escaped value
     */
    public static String escapeXMLValue(String sourceValue)
    {
        // Null and empty input are returned unchanged.
        String escape=sourceValue;

        if((sourceValue!=null)&&(sourceValue.length()>0))
        {
            StringBuffer buffer=new StringBuffer(sourceValue.length());
            for(int i=0;i<sourceValue.length();i++)
            {
                char curChar=sourceValue.charAt(i);
                
                // Checked before the validity test, so a backslash always becomes &#x5C;.
                if(curChar==CONSTANT_CHAR_BACKSLASH)
                {
                    buffer.append(XML_ESCAPED_BACKSLASH);
                    continue;//get next char      
                }

                // Surrogates count as valid here, so pairs pass through unchanged; a control
                // character such as U+0001 becomes "&#x1;".
                if(!isValidXMLChar(curChar))
                {
                    //write the invalid character as a hex character reference
                    buffer.append(escapeInvalidChar(curChar));
                }
                else if(curChar==CONSTANT_CHAR_OPEN_ANGLE)
                {
                    //append &lt;
                    buffer.append(XML_ESCAPED_OPEN_ANGLE);
                }
                else if(curChar==CONSTANT_CHAR_CLOSE_ANGLE)
                {
                    //append &gt;
                    buffer.append(XML_ESCAPED_CLOSE_ANGLE);
                }
                else if(curChar==CONSTANT_CHAR_AMPERSAND)
                {
                    //append &amp;
                    buffer.append(XML_ESCAPED_AMPERSAND);
                }
                else if(curChar==CONSTANT_CHAR_SINGLE_QUOTE)
                {
                    //append &apos;
                    buffer.append(XML_ESCAPED_SINGLE_QUOTE);
                }
                else if(curChar==CONSTANT_CHAR_DOUBLE_QUOTE)
                {
                    //append &quot;
                    buffer.append(XML_ESCAPED_DOUBLE_QUOTE);
                }
                else//all characters left are accepted in XML
                {
                    //append the char as is
                    buffer.append(curChar);
                }
            }
            
            escape=buffer.toString();
        }
        
        return escape;
    }
    
    /**
     * sourceValue must not be null, since length() is called on it; text without an ampersand
     * comes back with the same content.
     */
    public static String unescapeXMLValue(String sourceValue)
    {
        String escapedOutput=sourceValue;

        if(sourceValue.length()>0)
        {
            StringBuffer buffer=new StringBuffer(sourceValue.length());
            for(int i=0;i<sourceValue.length();i++)
            {
                char curChar=sourceValue.charAt(i);
                
                if(curChar==CONSTANT_CHAR_AMPERSAND)
                {
                    int ampersandIndex=i;
                    // Everything from the ampersand up to the first following semicolon is treated
                    // as one reference, e.g. in "a & b; c" the run "& b;" is copied unchanged.
                    int nextSemiColon=sourceValue.indexOf(CONSTANT_CHAR_SEMICOLON,ampersandIndex);

                    // indexOf returns -1 when no semicolon follows, which also lands in the else
                    // branch.
                    if( (ampersandIndex < nextSemiColon) )
                    {
                        String escapedString=sourceValue.substring(ampersandIndex,nextSemiColon+1);
                        // Checked first, so every "&#x...;" reference, including &#x5C;, is
                        // decoded numerically; non-hex digits make parseInt throw
                        // NumberFormatException.
                        if(escapedString.startsWith(XML_ENTITY_REFERENCE_START))
                        {
                            buffer.append(unescapeInvalidChar(escapedString));
                        }
                        else if(escapedString.equals(XML_ESCAPED_BACKSLASH))
                        {
                            buffer.append(CONSTANT_CHAR_BACKSLASH);
                        }
                        else if(escapedString.equals(XML_ESCAPED_OPEN_ANGLE))
                        {
                            //append <
                            buffer.append( CONSTANT_STRING_OPEN_ANGLE );                            
                        }
                        else if(escapedString.equals(XML_ESCAPED_CLOSE_ANGLE))
                        {
                            //append >
                            buffer.append( CONSTANT_STRING_CLOSE_ANGLE );                            
                        }
                        else if(escapedString.equals(XML_ESCAPED_AMPERSAND))
                        {
                            //append &
                            buffer.append( CONSTANT_STRING_AMPERSAND );                            
                        }
                        else if(escapedString.equals(XML_ESCAPED_SINGLE_QUOTE))
                        {
                            //append '
                            buffer.append( CONSTANT_STRING_SINGLE_QUOTE );                            
                        }
                        else if(escapedString.equals(XML_ESCAPED_DOUBLE_QUOTE))
                        {
                            //append "
                            buffer.append( CONSTANT_STRING_DOUBLE_QUOTE );                            
                        }
                        else
                        {
                            // Unknown references are kept verbatim, ampersand and semicolon
                            // included.
                            buffer.append(escapedString);
                        }
                    }
                    else//just append the ampersand
                    {
                        buffer.append(CONSTANT_CHAR_AMPERSAND);
                        // Leaves i at the ampersand so the loop increment moves to the next
                        // character.
                        nextSemiColon=ampersandIndex;//set up variable for next loop
                    }
                    // Skips to the semicolon; the loop increment then moves past it.
                    i=nextSemiColon;
                }
                else
                {
                    buffer.append(curChar);
                }
            }
            escapedOutput=buffer.toString();
        }
        
        return escapedOutput;
    }

    
    /**
     * @param c the character to be evaluated
     * @return true if and only if it is a low surrogate character of a surrogate pair
     */
    public static boolean isLowSurrogate(char c) 
    {
        boolean isLowSurrogate=false;
        // Masking with 0xFC00 keeps the top six bits; the result is 0xDC00 exactly for U+DC00 to
        // U+DFFF.
        if((c&0xfC00)==0xdc00)
        {
            isLowSurrogate=true;
        }
        return isLowSurrogate;
    }

    /**
     * @param c the character to be evaluated
     * @return true if and only if it is a high surrogate character of a surrogate pair
     */
    public static boolean isHighSurrogate(char c) 
    {
        boolean isHighSurrogate=false;
        // The result is 0xD800 exactly for U+D800 to U+DBFF.
        if((c&0xfC00)==0xd800)
        {
            isHighSurrogate=true;
        }
        return isHighSurrogate;
    }

    	/* Methods for a single character */
        /** Retrieves information if a single character is a valid XML character.
         * <br>Source: http://www.w3.org/TR/REC-xml/#charsets<p>
         * <b>Char</b> [2]<br>
         * <i>
         * A Unicode character, excluding the surrogate blocks, FFFE, and FFFF.
         * ( #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF] </i>
         * <br>Surrogate characters are accepted here, so that surrogate pairs pass.
        * @param c the character to be evaluated
        * @return true if the character is a valid XML character, otherwise false
        */ 
        public static boolean isValidXMLChar(char c)
        {
                // Tab, LF, CR and U+0020 to U+FFFD are valid; other characters below U+0020,
                // U+FFFE and U+FFFF are not.
                if( c == '\t' || c == '\n' || c == '\r' || //  #x9 | #xA | #xD   
                        (c >= '\u0020' && c <= '\uFFFD')){ //  [#x20-#xFFFD] 
                return true;
            }
            return false;
        }
        
        /**
         * matches() must fit the whole string, so any character after the semicolon gives false.
         */
        public static boolean isEscapeInvalidChar(String escapedString)
        {
            //true if the string has the format [u][0-9]+;
            return escapedString.matches("^\\[u][0-9]+;");
        }
        
        /**
         * @param c the character to be escaped
         * @return the escaped &#xFFFE; format
         */
        public static String escapeInvalidChar(char c)
        {
            StringBuffer buffer=new StringBuffer();
            buffer.append(XML_ENTITY_REFERENCE_START);
            // Lowercase hex without padding, e.g. U+FFFE gives "&#xfffe;" and U+0001 gives
            // "&#x1;".
            buffer.append(Integer.toString(c,XML_UNICODE_ENTITY_RADIX));
            buffer.append(";");
            return buffer.toString();
        }
        
        /**
         * substring(3, length-1) drops the "&#x" and ";", e.g. "&#x5c;" gives "5c", which is 92, a
         * backslash.
         */
        public static char unescapeInvalidChar( String escapedString)
        {
            //convert the hex number of &#x0818E; to the char value
            String numeric=escapedString.substring(3, escapedString.length()-1);
            int characterValue=Integer.parseInt(numeric, XML_UNICODE_ENTITY_RADIX );
            return (char) characterValue;
        }

        /**
         * Replaces invalid characters in the text by spaces.
         * @param text the text to be cleaned, may be null
         * @return the cleaned text, or null for null input
         */
        public static String escapeInvalidCharacters(String text) 
        {
        	// Null input returns null; the whole string is one last buffer with nothing before it.
        	if( text == null){
        		return null;
        	}
        	//Create the character array from the string
        	char [] chars = text.toCharArray();
		 	escapeInvalidCharacters( chars, chars.length,'\0',true);
		 	
	 		return new String( chars );
        }

        /*
         * Replaces any invalid characters in the first nRead chars of cbuf by a space;
         * returns true if only whitespace or replaced characters were found
		 */
		public static boolean escapeInvalidCharacters( char[] cbuf, int nRead, char charBeforeBuffer, boolean isLastBuffer) 
		{
			//keep track if just spaces found in the chars read
			boolean spacesOnly = true;

			//whether the character before the current one is a high surrogate
			boolean prevCharIsHighSurrogate = isHighSurrogate( charBeforeBuffer);

			// Works in place on the first nRead chars only; charBeforeBuffer carries the previous
			// buffer's last char so a surrogate pair split across two buffers is kept.
			for( int i = 0; i < nRead; i ++ ){

				char character = cbuf[i];

				// Both flags come from the char as read, before any replacement.
				boolean isHighSurrogate = isHighSurrogate( character );
				boolean isLowSurrogate = isLowSurrogate( character );

				boolean invalidChar = false;

				//always replace the Unicode char "Latin-1 Supplement character 0x00A0" that looks like a space char to
				//a regular space.
				if( character == '\u00A0'){
					//replace the \u00A0 char with  a regular space
					invalidChar = true;
					// Counted as replaced, so U+00A0 alone does not clear spacesOnly.
					character = ' ';
				}else{	
					//normal scanning all other chars looking for invalid ones
					if( isValidXMLChar( character ) ){
						if( isLowSurrogate &&  ! prevCharIsHighSurrogate){
							//invalid sequencing of surrogate pairs
							invalidChar = true;
							character = ' ';	
						}else if( isHighSurrogate && ( i == nRead - 1 ? isLastBuffer : ! isLowSurrogate( cbuf[ i + 1 ] ) ) ){
							//a high surrogate as the very last char of the data, or one not
							//followed by a low surrogate, has no pair, so replace it by a space
							invalidChar = true;
							character = ' ';	
						}

						//else can keep the character as is

					}else{
						invalidChar = true;
						character = ' ';
					}	
				}//normal character checking

				//record in the buffer the valid (char as-is) or invalid (replaced by space) char
				cbuf[i] = character;

				//remember if this char is a high surrogate for the next pass thru the loop
				prevCharIsHighSurrogate = isHighSurrogate;

				if( !invalidChar && ! Character.isWhitespace( character)){
					spacesOnly = false;//encountered most recent valid text char
				}
			}
			// True when nRead is 0.
			return spacesOnly;
		}	

        /*
		 * Method that reads up to charsToRead characters from the reader (after resetting it),
		 * replaces any invalid characters and the \u00A0 look alike space character
		 * by a normal space, and writes the result to the writer, which is closed at the end.
		 * @param in the reader the text is read from
		 * @param out the writer the cleaned text is written to
		 * @param charsToRead the number of characters to read
		 * @return true if only whitespace or replaced characters were found
		 */
		public static boolean escapeInvalidCharacters( Reader in, Writer out, long charsToRead ) throws IOException
		{

			// &= never short-circuits, so every buffer is still cleaned and written even after
			// text has been found.
			boolean spacesOnly = true;

			//Create the 4k buffer
		 	final int BUFFER_SIZE = 4096;
		 	char [] cbuf = new char[ BUFFER_SIZE];
	
		 	int nRead = 0;
		  	char previousCharInPrevBuffer = '\0';
		  	
		  	//read chars, fix invalid ones and write it out
			in.reset();

			// The loop stops when charsToRead reaches zero, or when the reader hits end of input.
			while( charsToRead > 0){
				//read chars into fresh char buffer
				nRead = in.read( cbuf, 0, (int) Math.min( cbuf.length, charsToRead ) );
				
				//could have hit EOF, so if nothing read, stop
		 		if( nRead <= 0 ){
		 			break;
		 		}
		 		charsToRead -= nRead;
 				//the buffer is the last one when all requested chars are read
 				boolean isLastBufferRead = charsToRead == 0;
				
				spacesOnly &= escapeInvalidCharacters( cbuf, nRead, previousCharInPrevBuffer, isLastBufferRead );

				//output the contents to the writer
				out.write( cbuf, 0, nRead );
				
				//set up for next loop
				previousCharInPrevBuffer = cbuf[ nRead - 1];
			}//while not at the end of the file
			
			// Closed only on normal completion; an IOException from read or write leaves the
			// writer open.
			out.close();

			//process the return value
			return spacesOnly;
		}	
		


}
