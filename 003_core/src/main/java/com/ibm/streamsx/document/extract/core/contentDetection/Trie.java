package com.ibm.streamsx.document.extract.core.contentDetection;

import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick trie data structure to help determine the type of a file. The
 * TrieNode's are made up of byte, not chars. Which could have better or
 * worse performance depending to the set/reading of bytes vs. extended
 * characters.
 */
public class Trie {
	
	/** Record the max number of bytes in any one word */
	private int maxWordLength = 0;
	
	private TrieNode root = null;
	
	public int getMaxWordLength() {
		
		return maxWordLength;
	}
	
	/** Create an empty trie. Note you must add all the words before using it. */
	public Trie() {
		
		root = new TrieNode();
	}
		
	/**
	 * Add a word (value) to the trie to be searched on
	 * @param word - magic number value to add
	 */
	public void addWord(MagicNumber word) {
		
		// This is the longest signature in bytes, and it stays 0 until the first add.
		if (word.getSignature().length > maxWordLength) {
			maxWordLength = word.getSignature().length;
		}
		
		root.addWord(word, word.getSignature());
	}
	
	/**
	 * Return possible magic number based on the byte signature
	 * @param prefix - byte signature to check fo
	 * @return list of corresponding magic numbers
	 */
	public List<MagicNumber> getWords(byte [] prefix) {
		
		TrieNode lastNode = root;
		
		// An empty prefix returns every word. A prefix ending on an inner node returns the words
		// at and below it, so 50 4B returns all three signatures added in main.
		for (int i=0; i<prefix.length; i++) {
			lastNode = lastNode.getNode(prefix[i]);
			if (lastNode == null) {
				return new ArrayList<MagicNumber>();
			}
		}
		
		return lastNode.getWords();
	}
	
	/**
	 * A single node in a trie. The trie is a string byte structure. 
	 */
	public class TrieNode {
				
		/** Parent of this node, null if root of trie */
		private TrieNode parent = null;
		
		/** Array of children for this node. Indexed by the unsigned byte value 0 to 255 */
		private TrieNode [] children = new TrieNode [256];
		
		/** true if this is a leaf, i.e. no children */
		private boolean isLeaf = true;
	
		/** true if this is a word. Groups of words can be in a path and the last path node value will be the only one true */
		private boolean isWord = false;
		
		/** Character value for this node */
		private byte bytte;

		/** Magic number for this node */
		private MagicNumber magicNumber;
		
		/** Setup an empty node */
		public TrieNode() {
			
		}
		
		/** Create the node with the character value */
		public TrieNode(byte b) {

			this();
			bytte = b;
		}
		
		/**
		 * Add a word the the trie. This will setup the isWord, isLeaf, children and magnum iff the current
		 * trie is the base of the add. Otherwise the recursive call to add will do this work with the
		 * word minus its first byte.
		 * 
		 * @param number - magic number to add below this node
		 * @param word - the word (bytes) to put below this node
		 */
		protected void addWord(MagicNumber number, byte [] word) {
			
			// Leaves keep isLeaf true, which lets getWords skip scanning their 256 empty slots.
			isLeaf = false;
			// Masking maps signed bytes to 0..255, so -1 lands at index 255. The word must be
			// non-empty, since word[0] is read unconditionally.
			int charPos = 0xff & word[0];
			if (children[charPos] == null) {
				children[charPos] = new TrieNode(word[0]);
				children[charPos].parent = this;
			}
			
			// Move the remaining part of this string down to the next node
			if (word.length > 1) {
				// Each level copies the remaining tail, so an n-byte signature allocates n-1 ever
				// shorter arrays.
				byte [] newArray = new byte[word.length - 1];
				System.arraycopy(word, 1, newArray, 0, word.length - 1);
				children[charPos].addWord(number, newArray);
			}
			else {
				// Set this node is a word
				children[charPos].isWord = true;
				// Adding the same signature twice keeps only the last MagicNumber on that node.
				children[charPos].magicNumber = number;
			}
		}
		
		/**
		 * Return the possible child node that matches the character. This does NOT recurse to the next
		 * bytes.
		 * 
		 * @param c - byte to search on
		 * @return the trie node for the next node down, or null if no match
		 */
		protected TrieNode getNode(byte c) {
			
			return children[0xff & c];
		}
		
		/**
		 * Get the list of magic numbers for all the words below this node
		 * 
		 * @return List of magic numbers
		 */
		protected List<MagicNumber> getWords() {
			
			List<MagicNumber> list = new ArrayList<MagicNumber>();
			// The node's own word comes first, then children in ascending unsigned byte order, so
			// a shorter signature precedes longer ones sharing its prefix.
			if (this.isWord) {
				list.add(magicNumber);
			}
			
			if (!isLeaf) {
				for (int i=0; i<children.length; i++) {
					if (children[i] != null) {
						list.addAll(children[i].getWords());
					}
				}
			}
						
			return list;
		}
		
		public String toString() {
			
			if (parent == null) {
				return "";
			}
			
			// The root prints nothing, so the node reached by 50 then 4B prints "50 4b ".
			return parent.toString() + new String(Trie.bytesToHex(new byte [] { bytte })) + " "; 
		}
	}
	
    final private static char[] kDigits = {'0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'a', 'b', 'c', 'd',
        'e', 'f'};

    /**
     * String hex dump out of byte values.
     * 
     * @param raw bytes to convert
     * @return converted character array.
     */
    public static char[] bytesToHex(byte[] raw) {
        int length = raw.length;
        char[] hex = new char[length * 2];
        for (int i = 0; i < length; ++i) {
            // Adding 256 before the modulo turns a negative byte into 0..255. For example, -76
            // becomes 180, printed "b4".
            int value = (raw[i] + 256) % 256;
            int highIndex = value >> 4;
            int lowIndex = value & 0x0f;
            hex[i * 2 + 0] = kDigits[highIndex];
            hex[i * 2 + 1] = kDigits[lowIndex];
        }
        return hex;
    }
    	
    public static void main(String [] args) {
    	
		Trie trie = new Trie();
    	
        MagicNumber number1 = new MagicNumber();
        try {
			number1.setSignature("50 4B 03 04 14 00 06 00");
	        trie.addWord(number1);
	        
	        MagicNumber number2 = new MagicNumber();
			number2.setSignature("50 4B 04 14 00");
	        trie.addWord(number2);
	        
	        MagicNumber number3 = new MagicNumber();
			number3.setSignature("50 4B");
	        trie.addWord(number3);
	        
		} catch (ExtractorConfigurationException e) {

			e.printStackTrace();
		}
		
		// 80 and 75 are 0x50 and 0x4B. The walk fails at the fourth byte because no signature
		// continues 50 4B 03 05, so an empty list comes back.
		trie.getWords(new byte [] {80, 75, 3, 5});
    }
}
