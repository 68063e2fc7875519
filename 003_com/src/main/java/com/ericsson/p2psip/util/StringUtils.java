package com.ericsson.p2psip.util;

import java.util.Vector;

/**
 * This class contains some useful String processing methods.
 * 
 */
public class StringUtils {
    protected StringUtils() {
    }
    
    /**
     * Replaces all the occurrences of a String in a given String with to a given String.
     * 
     * @param str the string to be processed
     * @param replacedStr the string to be replaced
     * @param replacingStr the new string replacing replacedStr
     * @return the processed string
     */
    public static String replaceAll(String str, String replacedStr, String replacingStr) {
        // An empty replacedStr is left alone. The search goes on after each inserted
        // replacingStr, so text produced by a replacement is not replaced again.
        int replacedLen = replacedStr.length();
        int pos = str.indexOf(replacedStr);
        String firstPart, secondPart;

        while (replacedLen > 0 && pos >= 0) {
            firstPart = str.substring(0, pos);
            secondPart = str.substring(pos + replacedLen);
            str = firstPart + replacingStr + secondPart;
            pos = str.indexOf(replacedStr, pos + replacingStr.length());
        }

        return str;
    }

    /**
     * Splits the given string by the given delimiter.
     * <p>
     * This method implements something similar to Java 1.4's <code>String split</code> method.
     * 
     * @param str the string to be split
     * @param delim the delimiter character
     * @return the splitted substrings as a vector or null if the original string is empty
     */
    public static Vector split(String str, char delim) {
        // Returns null rather than an empty Vector for null or empty input, so callers must check
        // for null.
        if (str == null || str.length() == 0)
            return null;

        Vector result = new Vector();
        int pos = -1;
        String temp;
        int oldPos = 0;

        pos = str.indexOf(delim, oldPos);
        // Each leading delimiter adds one empty element and is cut off, so oldPos == 0 below
        // always means the start of the text, never a delimiter position.
        while (pos == 0) { // delim is the first character
            str = str.substring(1, str.length());
            pos = str.indexOf(delim, 0);
            result.addElement("");
        }

        while (pos >= 0) {
            // At oldPos 0 no delimiter precedes the token; later, oldPos holds a delimiter's
            // position, which is skipped by the + 1.
            if (oldPos == 0)
                temp = str.substring(oldPos, pos);
            else
                temp = str.substring(oldPos + 1, pos);
            result.addElement(temp);
            oldPos = pos;
            pos = str.indexOf(delim, oldPos + 1);
        }

        // Adds the text after the last delimiter, so a trailing delimiter gives a trailing empty
        // element: "a,b," yields "a", "b", "".
        if (oldPos == 0)
            temp = str.substring(oldPos, str.length());
        else
            temp = str.substring(oldPos + 1, str.length());
        result.addElement(temp);

        return result;
    }
    
    /**
     * Extracts the SIP username from the given String.
     * <p>
     * For example, if the given String is "sip:user@domain", it will extract "user".
     * 
     * @param input the SIP URI
     * @return the SIP username
     */
    public static String getUsernameOfSipURI(String input) {
        if (input == null)
            throw new IllegalArgumentException("StringUtils.getUsernameOfSipURI( ): The input "
                    + "string is NULL!");

        // Takes the text after the first "sip:" anywhere in the input, not only at the start;
        // input without it is used whole.
        int start = input.indexOf("sip:");
        String result;
        if (start < 0) // it does not contain the sip: part
            result = input;
        else
            result = input.substring(start + 4);

        // Cuts at the first "@"; input without one is returned unchanged, so a plain "user" yields
        // "user".
        start = result.indexOf("@");
        if (start < 0) // it does no contain the domain part
            return result;
        else
            return result.substring(0, start);
    }
}
