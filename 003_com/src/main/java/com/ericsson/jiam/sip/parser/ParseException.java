package com.ericsson.jiam.sip.parser;

/**
* This exception is thrown when parse errors are encountered.
*/
public class ParseException extends Exception {
    /**
     * The message is kept as the detail message returned by getMessage().
     */
    public ParseException(String message) {
        super(message);
    }

    /**
    * Constructor ParseException without a detail message.
    */
    public ParseException(){
        super();
    }
}
