/*
 * Provides static string helpers for UI display: stripping a SIP scheme, turning periods into
 * spaces or arrows, and splitting camel-case words. formatLogLine ties them together by splitting
 * a log line into space-separated words with getWordsInString, rewriting each word through
 * replaceMethodCalls and then expandClassNames, and rejoining the words with single spaces.
 */
package com.ericsson.p2psip.ui;

import java.util.Vector;

public class P2pSipUIUtils {
    private static final int CHAR_BUFFER_SIZE = 200;

    protected P2pSipUIUtils( ) {
    }
    
    /**
     * Every period becomes a space, so "a.b." gives "a b "; a null errMsg throws
     * NullPointerException.
     */
    public static String formatErrorMessage(String errMsg) {
        // Replace periods with spaces
        return errMsg.replace('.', ' ');
    }

    public static String removeSipUriScheme(String input) {
        // indexOf finds the first "sip:" anywhere in the string and is case-sensitive, so
        // everything up to and including it is dropped: "<sip:bob@host>" gives "bob@host>", while
        // "SIP:bob" is returned unchanged.
        int start = input.indexOf("sip:");
        
        if (start < 0) {
            return input;
        }
        
        return input.substring(start + "sip:".length( ));
    }
    
    // Replaces every '.' that is not the last character with " -> "
    public static String replaceMethodCalls(String str)
    {
        StringBuffer input = new StringBuffer(str);
        // Starting as false for an empty string keeps charAt(0) from running on it.
        boolean keepGoing = input.length( ) > 0;
        int i = 0;
        
        while (keepGoing)
        {
            char    c = input.charAt(i);
            
            // The bound uses the current, growing length; each replacement adds three characters
            // that are never periods, so stepping i by one still reaches every original character,
            // e.g. "a.b" becomes "a -> b" while "run." keeps its final period.
            if ((c == '.') && (i < input.length( ) - 1))
            {
                input.setCharAt(i, ' ');
                input.insert(i + 1, '-');
                input.insert(i + 2, '>');
                input.insert(i + 3, ' ');
            }
            
            i++;
            
            if (i >= input.length( ))
            {
                keepGoing = false;
            }
        }
        
        return input.toString( );
    }
    
    // Adds a space between a lower case letter and a following upper case letter => "SetName" -> "Set Name"
    public static String expandClassNames(String str)
    {
        StringBuffer input = new StringBuffer(str);
        boolean previousWasLowerCase = false;
        
        for(int i = 0; i < input.length( ); i++)
        {
            char ch = input.charAt(i);
            
            // After inserting at i, the capital shifts to i + 1 and previousWasLowerCase becomes
            // false, so the next pass does not insert a second space before it.
            if ((Character.isUpperCase(ch) == true) && (previousWasLowerCase == true))
            {
                input.insert(i, ' ');
            }
            
            previousWasLowerCase = Character.isLowerCase(ch);
        }
       
        return input.toString( );
    }
    
    public static Vector getWordsInString(String str)
    {
        StringBuffer input = new StringBuffer(str);
        char[] word = new char[CHAR_BUFFER_SIZE];
        int m = 0;
        Vector output = new Vector( );
        
        StringBuffer sb = new StringBuffer( );
        
        // Parse words
        for(int i = 0; i < input.length( ); i++)
        {
            char c = input.charAt(i);
            
            // Only the space character separates words, and a run of spaces yields no empty words
            // because sb is already empty after the first space.
            if (c == ' ')
            {
                if (sb.length( ) != 0)
                {
                    output.addElement(sb.toString( ));
                    sb = new StringBuffer( );
                }
            }
            else {
                sb.append(c);
            }
        }

        // The last buffer is always added, even when empty, so "a b " gives "a", "b", "" and an
        // empty input gives one empty string; the result is never empty.
        output.addElement(sb.toString( ));
        
        return output;
    }
    
    public static String formatLogLine(String input) {
        Vector v = P2pSipUIUtils.getWordsInString(input);
        String output = "";
        
        // Format each word in the log message
        for(int i = 0; i < v.size( ); i++)
        {
            String str = (String) v.elementAt(i);
            
            // Handle methods
            String temp = P2pSipUIUtils.replaceMethodCalls(str);
            
            // Watch out for names in "CapsLike that"
            str = P2pSipUIUtils.expandClassNames(temp);
            
            // Words are rejoined with single spaces, so runs of spaces collapse while a trailing
            // empty word keeps one trailing space: "x  Foo.run " becomes "x Foo -> run ".
            if (i < v.size( ) - 1)
            {
                // A space after each word except at the end of the sentence
                output += str;
                output += " ";
            }
            else
            {
                output += str;
            }
        }
        
        return output;
    }
}
