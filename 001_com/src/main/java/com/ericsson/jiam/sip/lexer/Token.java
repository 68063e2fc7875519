/*
 * Token node holding its text, numeric kind, and child and sibling links; toString returns the
 * text.
 */
package com.ericsson.jiam.sip.lexer;

/**
 * Describes the input token stream.
 */

public class Token {

    public String text;
    public Token child;
    public Token sibling;
    public int kind;

    @Override
    public String toString() {
        return text;
    }

    public final static Token create(int ofKind) {
        return new Token();
    }
}
