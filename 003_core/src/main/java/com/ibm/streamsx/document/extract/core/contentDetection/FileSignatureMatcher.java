package com.ibm.streamsx.document.extract.core.contentDetection;

import com.ibm.streamsx.document.extract.core.infra.ExtractionConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * takes care of magic number detection 
 * 
 */
public class FileSignatureMatcher {

    /**
     * the signature is compared at its own start offset; data too short to hold it at that offset
     * never matches
     */
    public static boolean match(byte[] data, MagicNumber signature) {
        boolean matches = true;
        
        int signatureLength = signature.getLength();
        int startPosition = signature.getStart();
        // if the signature length is larger than the data sets return false
        if (data.length < startPosition + signature.getLength())  return false;
        
        for (int i = 0; i < signatureLength; i++) {
            if (signature.getSignature()[i] != data[startPosition + i]) {
               matches = false; 
               break;
            }
        }           
        return matches;
    }
    
    /**
     * performs matching between the given data and all loaded magic numbers
     * @param data - byte array that need to be tested with containing the file beginning
     * @param signatures - trie loaded with magic numbers that have start position 0
     * @param signaturesNonZeroStartPos - magic numbers with start position different then zero 
     * @param outlookMessageSignature - outlook message signature, checked separately from the trie
     * @return matching MagicNumber from the loaded magic numbers list for the data input
     */
    public static MagicNumber match( byte[] data, Trie signatures, ArrayList<MagicNumber> signaturesNonZeroStartPos, MagicNumber outlookMessageSignature ) {
        
        // trying to match from the longest header to shortest with trie
        int maxSignatureLength = Math.min(signatures.getMaxWordLength(), data.length);
        for ( int i=0; i<maxSignatureLength; i++ ) {
            byte[] searchArray = new byte[maxSignatureLength-i];
            System.arraycopy(data, 0, searchArray, 0, maxSignatureLength-i);
            // only a trie entry whose signature length equals the current prefix length counts as
            // a match
            List<MagicNumber> result =  signatures.getWords(searchArray);
            if ( result.size() > 0 ) {
                for ( MagicNumber magicNumber: result) {
                    // does the length matching 
                    if ( magicNumber.getSignature().length == searchArray.length ) {
                        // special case: outlook message
                        if ( magicNumber.getMimeType() != null && magicNumber.getMimeType().equalsIgnoreCase(ExtractionConstants.MIME_TYPE_OUTLOOK_MSG)) {
                            // verify the full outlook message signature against the data
                            if ( match(data, outlookMessageSignature) ) return outlookMessageSignature;
                        }                        
                        return magicNumber; // trie match
                    }
                }
            }
        }
            
        // another words we have to do additional matching for magic signature that does not start at 0 offset
        for ( MagicNumber signature : signaturesNonZeroStartPos ) {
            if ( match ( data, signature) ) return signature; 
        }
        return null;
    }
}
