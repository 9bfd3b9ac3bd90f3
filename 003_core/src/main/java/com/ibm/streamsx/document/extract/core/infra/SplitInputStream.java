package com.ibm.streamsx.document.extract.core.infra;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * SplitInputStream copies an input stream to an output stream, stopping at each occurrence of a
 * placeholder tag character sequence in the input stream. The placeholder tag itself is not written
 * to the output stream. All other characters are copied directly.
 * 
 * This is different than the JRE replace functions which use regular expressions and replace 
 * all characters to be replaced within an entire string at one time. Breaking the stream up into
 * distinct sections allows processing to take place before the entire stream is available.
 * 
 * The caller calls getNextSection() which returns 
 * 1) a count of characters read and written to the output stream until a single placeholder is found,
 * or 2) FOUND_EOF value if EOF is found and no characters were written
 * or 3) FOUND_PLACEHOLDER if the placeholder is found prior to any character writes
 */
public class SplitInputStream {

	// Return values from getNextSection() - positive integer means count of characters written before placeholder hit
	public static int FOUND_EOF = -1;
	public static int FOUND_PLACEHOLDER = -2;
	
	private char[] separator;    // these are the array of chars to search for.
	private boolean foundEOF;
	private boolean foundPlaceholder;
	private int firstMatch;
	private int readChar;
	InputStreamReader in;
	OutputStreamWriter out;
	
	/**
	 * Initialize reader and writer and look for placeholder separator tag
	 * @param in
	 * @param out
	 * @param separatorTag separator tag character sequence in input stream to split on
	 */
	public SplitInputStream(InputStreamReader in, OutputStreamWriter out, String separatorTag) { 
		this.in = in;
		this.out = out;
		if ((separatorTag == null) || (separatorTag.length() == 0)) {//If no separator string is passed in, then split nothing.
			this.separator = null;
			// With firstMatch 0 the match test is always false, so everything is copied. A tag
			// whose first character is NUL is likewise never matched.
			this.firstMatch = 0;   // first match char will never be equal to 0 if no separator string passed in.
		} else {
			this.separator = separatorTag.toCharArray();
			this.firstMatch = separator[0];
		}
		foundPlaceholder = false;
		foundEOF = false;
    }

	/**
	 * getNextSection() copies from the input stream to the output stream.  As soon as the first occurrence of the
	 * placeholder tag is found, it stops and returns a value as described below.  Keep calling
	 * getNextSection() until it returns FOUND_EOF to process the entire stream.
	 * @return positive integer count of number of characters output stopped at placeholder
	 *         or special values FOUND_EOF and FOUND_PLACEHOLDER
	 * @throws IOException
	 */
    public int getNextSection() throws IOException {    	

        // A placeholder found after characters were written is reported here, on the following
        // call. One call returns the count, and the next returns FOUND_PLACEHOLDER.
        if (foundPlaceholder) {
        	foundPlaceholder = false;
        	return FOUND_PLACEHOLDER;
        }
        
        if (foundEOF) {
        	return FOUND_EOF;
        }
        
        int count = 0;
    	boolean reuseChar = false;
    	
        while (true) {
        	if (reuseChar) {
        		reuseChar = false;
        	} else {
        		readChar = in.read();
        	}
        	
			if (readChar == -1){
				foundEOF = true;
				break;
			}

			if (readChar == firstMatch && firstMatch != 0) {  //If this character is the start of a potential match and we have a valid separator
		    	// try to find the longest match for the separator. longestMatch is the length of the longest match		
				int longestMatch = tagMatch();
				// On a partial match the matched prefix is written out. With tag "<<X>>" and input
				// "<<a", "<<" is written and 'a' is examined again.
				if (longestMatch == separator.length) {
					foundPlaceholder = true;
					break; // full separator found - it is not written to the output
				} else {
					out.write(separator, 0, longestMatch);//write out the longest match string
					count += longestMatch;
					// If tagMatch stopped at end of stream, readChar is -1 and the reused
					// character takes the EOF path.
					reuseChar = true; // We read one too many characters and need to reuse the last char read by tagMatch()
				}
			} else {
				out.write(readChar);  // write out character that does not start a separator.
				count += 1;
			}
        }

    	// returns count of chars written prior to finding a placeholder
        if (count > 0) {
        	return count;
        } else if (foundPlaceholder) {
        	foundPlaceholder = false;
			return FOUND_PLACEHOLDER;
        } else {
        	return FOUND_EOF;
        }
    }

    // Attempt to match up to the last character in the separator tag with the input stream.
    // Return the length of the matched string 1..separator.length; the first character is
    // already known to match.
    private int tagMatch() throws IOException {
    	
    	// Starts at 1 because the caller has already matched the first character.
    	int matches = 1;
		while (matches < separator.length) {
			readChar = in.read();
			
			if (readChar == -1) {
				break;   // stop at eof
			} else if (readChar == separator[matches]) {      //  match					    				
				matches++;
			} else {
				break;  // the read char will get reused to start a new comparison
			}
		}
    	return matches;
    }
	
}
