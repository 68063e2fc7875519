package com.ericsson.p2psip.presence;

/**
 * Thrown when parsing fails.
 * 
 */
public class ParserException extends Exception
{
    /**
     * The message is the only carried detail.
     */
    public ParserException ( String msg ) { super ( msg ); }
}
