package com.ibm.streamsx.document.extract.core.contentDetection;

import java.io.UnsupportedEncodingException;

/**
 * Search for a pattern ignoring case.
 * 
 */
public class PatternFinder {

	private boolean isMatch = false;
	private int matchPosition = -1;
	
	/**
	 * Parse the bytes array looking for the pattern
	 * @param data
	 * @param pattern
	 */
	public void parse(byte[] data, String pattern) {

		// Results are reset on every call so one finder can be reused. Empty data or an empty
		// pattern leaves false and -1.
		isMatch = false;
		matchPosition = -1;
		
		if( (data.length==0) || (pattern.length() == 0) ){
			return;
		}
		
		if (data.length < pattern.length()){
			// pattern longer than the data, no match possible
			return;
		}
		
		// Only the pattern is lowercased up front. Each data byte is lowercased as it is compared,
		// so "CAT dog" matches "cat" at 0.
		pattern = pattern.toLowerCase();

		// The last start tried is data.length - pattern.length. For "abc" and "bc", starts 0 and 1
		// are tried.
		for (int i = 0; i < (data.length - pattern.length()+1); i++) {

			// check if this matches the pattern.
			boolean allMatching = true;
			
			// check the pattern
			for (int j=0; j<pattern.length()  &&  i+j<data.length; j++) {

				char patternChar = pattern.charAt(j);
				char dataChar = Character.toLowerCase((char)data[i+j]);

				if (dataChar != patternChar) {
					allMatching = false;
					break;
				}
			}
			
			// check result
			if (allMatching) {
				isMatch = true;
				matchPosition = i;
				// Stops at the first hit, so " cat cat cat" with "cat" reports 1.
				return;
			}
		}
	}

	/**
	 * Return true if there was a match.
	 * @return
	 */
	public boolean isMatch() {
		return isMatch;
	}

	/**
	 * If there was a match, return the position in the bytes array
	 * where there was a match, -1 if not.
	 * @return
	 */
	public int getFirstMatchPosition() {

		return matchPosition;
	}

	// test the parser.
	private static void test(String data, String pattern) {

		PatternFinder finder = new PatternFinder();
		try {
			finder.parse(data.getBytes("UTF-8"), pattern);
			System.out.println("\"" + data + "\" contains \"" + pattern
					+ "\": " + finder.isMatch() + " ("
					+ finder.getFirstMatchPosition() + ")");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// test the parser searching a pattern in a set of bytes.
	public static void main(String[] args) {

		test("a", "a");
		test("abc", "abc");
		test("abc", "a");
		test("abc", "b");
		test("abc", "c");
		test("cat dog horse", "cat");
		test("cat dog horse", "dog");
		test("cat dog horse", "horse");
		test("cat dog horse", "cat dog");
		test("cat dog horse", "dog horse");
		test(" cat dog horse", "dog horse");
		test("               cat             \ngdog horse", "dog horse");
		test(" cat cat cat", "cat");
		test(" cat cat dog", "dog");
		System.out.println("Negative:");
		test("cat dog horse", "car");
		test("cat dog horse", "cat  dog");
        test("ab", "abc");
        test("ab", "");
        test("", "a");
        test("", "");
        test(" cat cat do", "dog");
	}
}
