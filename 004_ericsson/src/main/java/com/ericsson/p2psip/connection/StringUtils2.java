package com.ericsson.p2psip.connection;

import java.util.Vector;

public class StringUtils2 {

	private static final int BUFFER_SIZE = 200;
	
	protected StringUtils2()
	{
	}
	
	/**
	 * Replaces the dots in a string with spaces.
	 * @param str the original string
	 * @return new string where the dots have been replaced with spaces
	 */		
	public static String dotsToSpaces(String str)
	{
		return str.replace('.', ' ');
	}
	
	/**
	 * Strips out prefix "sip:" from the header value
	 * @param header the original string
	 * @return new string without the protocol identifier "sip:"
	 */		
	public static String stripSipPrefix(String header)
	{
		int i = header.indexOf("sip:");
		if (i<0)
			return header;
		else
			return header.substring(i + 4);
	}
		
	/**
	 * Replaces dots in a string with arrows ("->")
	 * @param str the original string
	 * @return new string where the dots have been replaced with arrows
	 */		
	public static String dotsToArrows(String str)
	{
		StringBuffer buffer = new StringBuffer(str);
		// An empty string skips the loop, since charAt(0) would throw.
		boolean more = buffer.length() > 0;
		int i=0;
		while (more)
		{
			// A trailing dot is left as is. After a replacement, i moves on to the inserted
			// characters, which are not dots.
			if (buffer.charAt(i) == '.' && i < (buffer.length() - 1))
			{
				buffer.setCharAt(i, ' ');
				// Example: "a.b" becomes "a -> b".
				buffer.insert(i+1, '-');
				buffer.insert(i+2, '>');
				buffer.insert(i+3, ' ');
			}
			i++;
			if (i >= buffer.length())
				more=false;
		}
		return buffer.toString();
	}
	
	/**
	 * Based on Camel Case encoding, split strings into words that begin
	 * with uppercase characters (each word is separated by a space)     
	 * " Example: MyString > My String"  					 
	 * @param str the original string							 
	 * @return new string where the words are separated by spaces
	 */		
	public static String splitCamelCase(String str)
	{
		StringBuffer buffer = new StringBuffer(str);
		boolean priorLower = false;
		for (int i=0; i<buffer.length(); i++)
		{
			char c = buffer.charAt(i);
			// A space is inserted only on a lower-to-upper transition, so "HTTPServer" stays whole
			// and "myName" becomes "my Name". After an insert, the index advances past the shifted
			// uppercase character.
			if (Character.isUpperCase(c) && priorLower == true)
				buffer.insert(i, ' ');
			priorLower = Character.isLowerCase(c);
		}
		return buffer.toString();
	}

	/**
	 * Splits a string into space-separated substrings
	 * @param str the original string								 
	 * @return vector containing the substrings
	 */			
	public static Vector tokenize(String str)
	{
		// Runs of spaces are collapsed. The final token is always added, so an empty or
		// space-ending string yields a trailing empty string.
		StringBuffer sb = new StringBuffer(str);
		char[] charArray = new char[BUFFER_SIZE];
		int count = 0;
		Vector tokens = new Vector();
		
		StringBuffer tokenSb = new StringBuffer();
		for (int i = 0; i < sb.length(); i++)
		{
			char c = sb.charAt(i);
			if (c != ' ')
				tokenSb.append(c);
			else if (tokenSb.length()!=0 )
			{
				tokens.addElement(tokenSb.toString());
				tokenSb = new StringBuffer();
			}
		}
		tokens.addElement(tokenSb.toString());
		return tokens;
	}
	
	/**
	 * Makes a string more readable.
	 * @param str the original string								 
	 * @return returns the modified string 
	 */			
	public static String humanize(String str)
	{
		Vector v_tk = tokenize(str);
		String humanized = "";
		for (int i=0; i<v_tk.size(); i++)
		{
			String item = (String)v_tk.elementAt(i);
			item = dotsToArrows(item);
			item = splitCamelCase(item);
			if (i < v_tk.size() - 1)
				humanized += item + " ";
			else
				humanized += item;
		}
		return humanized;
	}
}
