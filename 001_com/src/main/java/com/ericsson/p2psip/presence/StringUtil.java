/*
 * String helpers for reshaping names. normalizeName splits on spaces with tokenize, then in each
 * token turns inner dots into arrows and separates camel-case words, e.g. "MyBuddy home.office"
 * becomes "My Buddy home -> office".
 */
package com.ericsson.p2psip.presence;

import java.util.Vector;

/**
 * The sole purpose of this class is to incapsulate several
 * utility functions for string manipulation.
 */

public class StringUtil
{
	private static final int BUFFER_SIZE = 200;
	
	protected StringUtil()
	{
	}

	public static String replaceDotsWithSpace(String inString)
	{
		return inString.replace('.',' ');
	}
	
	public static String stripSipPrefix(String inString)
	{
		// Everything up to and including the first "sip:" is dropped, e.g. "<sip:bob@x>" becomes
		// "bob@x>".
		int index = inString.indexOf("sip:");
		
		if (index < 0)
		{
			return inString;
		}
		else 
		{
			return inString.substring(index + "sip:".length());
		}
	}
	
	public static String dotsToArrows(String inString)
	{
		StringBuffer strBuf = new StringBuffer(inString);		
		int index = 0;
		boolean firstTime = true;
		
		// Each dot except a final one becomes " -> ", e.g. "a.b." becomes "a -> b."; an empty
		// string throws because charAt(0) runs before any length check.
		while (firstTime)
		{	
			if (strBuf.charAt(index) == '.')
			{
				if (index < strBuf.length() - 1)
				{
					//Change the '.' to ' -> '
					strBuf.setCharAt(index,' ');
					strBuf.insert(index+1,'-');
					strBuf.insert((index+2),'>');
					strBuf.insert((index+3),' ');
				}
			}
			
			index++;
			if (index>=strBuf.length())
			{
				firstTime = false;
			}
		}

		return strBuf.toString();
	}
	
	public static String splitCamelCase(String inString)
	{
		// A string that has name in 'camel case' ike this: HereIsMyName.
		// Convert it to: Here Is My Name
		StringBuffer strBuf = new StringBuffer(inString);
		boolean charBefore = false;

		for (int index = 0; index < strBuf.length(); ++index)
		{
			char curChar = strBuf.charAt(index);
			
			// A space goes only before an uppercase letter that follows a lowercase one, so
			// "HereIsMyName" becomes "Here Is My Name" while "HTTPServer" is unchanged.
			if (Character.isUpperCase(curChar) && charBefore)
			{
				strBuf.insert(index,' ');
			}
			
			// 'character before' naturally means the character before
			// this one.
			charBefore = Character.isLowerCase(curChar);
		}
		
		return strBuf.toString();
	}
	
	public static Vector tokenize(String someString)
	{
		StringBuffer toTokenize = new StringBuffer(someString);
		char[] characters = new char[BUFFER_SIZE];
		int characterCount = 0;
		Vector retMe = new Vector();
		StringBuffer buffer = new StringBuffer();
		
		// Runs of spaces are skipped, but the last token is always added even when empty, e.g. "a
		// b " gives "a", "b" and "".
		for (int index = 0; index < toTokenize.length(); ++index)
		{
			char currentChar = toTokenize.charAt(index);
				
			if (currentChar != ' ')
			{
				buffer.append(currentChar);
			}
			else
			{
				if (buffer.length()!=0)
				{
					retMe.addElement(buffer.toString());
					buffer = new StringBuffer();
				}
			}
		}

		// Here is the final token,
		retMe.addElement(buffer.toString());
		
		return retMe;
	}
	
	public static String normalizeName(String inString)
	{
		Vector tokens = tokenize(inString);
		String retMe = "";
		
		for (int index = 0; index < tokens.size(); ++index)
		{
			String curToken = (String)(tokens.elementAt(index));
			// An empty token, from empty input or a trailing space, makes dotsToArrows throw.
			String convertedToken = splitCamelCase(dotsToArrows(curToken));
			if (index < tokens.size() - 1)
			{
				retMe = retMe + convertedToken + " ";
			}
			else
			{
				retMe = retMe + convertedToken;
			}
		}
		
		return retMe;
	}
}
