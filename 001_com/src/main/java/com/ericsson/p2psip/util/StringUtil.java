/*
 * Static string helpers that replace every occurrence of a substring, split on a single character
 * while keeping empty tokens, and take the user part out of a SIP URI string.
 */
package com.ericsson.p2psip.util;

import java.util.Vector;

/**
* Utilities for class String
*/
public class StringUtil {

    //--------------
    // Operations
    //--------------

    protected StringUtil () {
        // empty
    }

    /**
     * Replace all occurrences of 'str1' with 'str2'.
     */
    public static String replaceAll (String target,
                                     String str1,
                                     String str2) {
        String string1 = "";
        String string2 = "";

        int position = 0;
        int lenStr1 = 0;

        lenStr1 = str1.length ();
        position = target.indexOf (str1);

        // An empty str1 leaves target unchanged. The next search starts after the inserted str2,
        // so a replacement that contains str1 is not scanned again: replaceAll("aXbX", "X", "XX")
        // gives "aXXbXX".
        while (lenStr1 > 0 && position >= 0) {
            string1    = target.substring (0, position);
            string2 = target.substring (position + lenStr1);
            target         = string1 + str2 + string2;
            position    = target.indexOf (str1, position + str2.length ());
        }

        return target;
    }

    /**
     * Returns the given string as a vector data-structure of tokens.
     */
    public static Vector /* of String */ split (String entry, char delim) {
        // Null or empty input returns null rather than an empty vector.
        if (entry == null || entry.length () == 0) {
            return null;
        }

        String currentToken = null;
        Vector returnTokens = new Vector ();

        int oldIndex = -1;
        int newIndex = 0;

        newIndex = entry.indexOf (delim, newIndex);

        // Each leading delimiter is stripped and recorded as an empty token.
        while (newIndex == 0) {
            // Shorten the provided entry by one character
            entry   = entry.substring (1, entry.length ());
            newIndex = entry.indexOf (delim, 0);
            returnTokens.addElement ("");
        }

        // Empty tokens between adjacent delimiters and after a trailing one are kept:
        // split(",a,,b", ',') yields "", "a", "", "b".
        while (newIndex >= 0) {

            if (oldIndex == 0) {
                currentToken    = entry.substring (oldIndex, newIndex);
            } else {
                currentToken    = entry.substring (oldIndex + 1, newIndex);
            }
            returnTokens.addElement (currentToken);
            oldIndex         = newIndex;
            newIndex         = entry.indexOf (delim, oldIndex + 1);
        }

        if (oldIndex == 0) {
            currentToken = entry.substring (oldIndex, entry.length ());
        } else {
            currentToken = entry.substring (oldIndex + 1, entry.length ());
        }

        returnTokens.addElement (currentToken);
        return returnTokens;
    }

    public static String getUsernameOfSipURI (String entry) {

        if (entry == null) {
            throw new IllegalArgumentException ("StringUtils.getUsernameOfSipURI( ): The input" +
                                                " string is NULL!");
        }

        int vsIndex = -1;
        int vsIndex2 = -1;
        String returnVal = entry;

        // Drops everything up to and including the first "sip:" if present, then cuts at the first
        // "@": "<sip:user@host>" gives "user", while a string without "@" is returned with only
        // the prefix removed.
        vsIndex = entry.indexOf ("sip:");

        if (vsIndex >= 0) {
            returnVal = entry.substring (vsIndex + 4);
        }

        vsIndex2 = returnVal.indexOf ("@");

        if (vsIndex2 < 0) {
            // The domain part is missing
            return returnVal;
        }

        returnVal = returnVal.substring (0, vsIndex2);
        return returnVal;
    }

}
