package com.ericsson.jiam.sip.parser;

import java.io.IOException;

/**
 * The character stream the SIP parser reads from (the JavaCC user char stream interface).
 * Tokens start with BeginToken; backup steps back over characters already read.
 */
public interface CharStream {

    /** Returns the next character; throws an IOException at the end of the input. */
    char readChar() throws IOException;

    /** Starts a new token and returns its first character. */
    char BeginToken() throws IOException;

    /** Returns the characters read since the last BeginToken. */
    String GetImage();

    /** Returns the last len characters of the current token. */
    char[] GetSuffix(int len);

    /** Steps back the given number of characters. */
    void backup(int amount);

    /** Releases the stream. */
    void Done();

    int getColumn();

    int getLine();

    int getEndColumn();

    int getEndLine();

    int getBeginColumn();

    int getBeginLine();
}
