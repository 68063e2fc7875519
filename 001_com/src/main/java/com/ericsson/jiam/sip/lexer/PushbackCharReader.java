package com.ericsson.jiam.sip.lexer;

import com.ericsson.jiam.sip.parser.CharStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
 * Implements a pushback reader that reads characters from an InputStream
 */

public class PushbackCharReader implements CharStream {

    // The number of elements that can be in pushedChunks.
    private final int MAX_PUSHED_CHUNKS = 10;

    // This is a buffer used to read data from the InputStream.
    private final byte[] READ_BUFFER = new byte[2048];

    // The input stream.
    private InputStream input;

    // The bytes read for the current token followed by any bytes not yet consumed.
    private byte[] buffer;

    // The offset of the next char in buffer.
    private int position;

    // The list of byte[] arrays that have been previously discarded by
    // BeginToken().
    // Discarded data is stored for backup(), but the
    // number of such arrays is capped to prevent excessive growth of this list.
    private final Stack pushedChunks = new Stack();

    /**
     * Constructor.
     * 
     * @param input The InputStream to read data from.
     */
    public PushbackCharReader(InputStream input) {
        // Starts with an empty buffer so the first readChar() fills it from the stream.
        this.input = input;
        this.buffer = new byte[0];
        pushedChunks.ensureCapacity(MAX_PUSHED_CHUNKS);
    }

    /**
     * Reads the next character from input and discards all previously read
     * characters.
     * 
     * @return The next character.
     * @throws IOException
     */
    @Override
    public char BeginToken() throws IOException {
        // Discard the previously read characters and read another one.
        if (position > 0) {
            // Save the discarded data in pushedChunks in case backup() is used
            // to push back one or more characters.
            // We'll prepend the chunks to buffer if that happens.
            final byte[] chunk = new byte[position];
            // Only the consumed bytes of the current token are kept, so backup() can restore them
            // later.
            System.arraycopy(buffer, 0, chunk, 0, position);
            pushedChunks.push(chunk);
            if (pushedChunks.size() > MAX_PUSHED_CHUNKS) {
                // Index 0 holds the oldest chunk, so past ten discards the oldest history is
                // dropped first.
                pushedChunks.removeElementAt(0);
            }

            // Only save the unconsumed part of the read data in buffer.
            final byte[] newBuffer = new byte[buffer.length - position];
            System.arraycopy(buffer, position, newBuffer, 0, buffer.length - position);
            buffer = newBuffer;
            position = 0;
        }
        // After the shift, position is 0 and the new char becomes the first char of the next
        // token.
        return readChar();
    }

    /**
     * Closes the reader.
     */
    @Override
    public void Done() {
        // Any read after close fails on the null buffer or input.
        buffer = null;
        input = null;
    }

    /**
     * Gets the text read so far in the current token.
     * 
     * @return The token.
     */
    @Override
    public String GetImage() {
        // Bytes are decoded with the platform default charset.
        return new String(buffer, 0, position);
    }

    /**
     * Gets the last n chars, if available.
     * 
     * @param n The number of chars to get.
     * @return An array containing the chars.
     */
    @Override
    public char[] GetSuffix(int n) {
        String result = GetImage();
        // n must not exceed the current token length, or substring throws.
        return result.substring(result.length() - n, result.length()).toCharArray();
    }

    /**
     * Moves the read position back by a number of characters.
     * 
     * @param count The number of characters.
     */
    @Override
    public void backup(int count) {
        // Restores the most recent discarded chunks in front of buffer until enough chars exist to
        // step back. Example: position 2, backup(5), last chunk of 4 bytes gives position 6, then
        // 1.
        while (pushedChunks.size() > 0 && count > position) {
            final byte[] chunk = (byte[]) pushedChunks.pop();
            final byte[] newBuffer = new byte[buffer.length + chunk.length];
            System.arraycopy(chunk, 0, newBuffer, 0, chunk.length);
            System.arraycopy(buffer, 0, newBuffer, chunk.length, buffer.length);
            buffer = newBuffer;
            position += chunk.length;
        }
        if (count > position) {
            // Reached when the reach-back needs more than the ten saved chunks hold.
            throw new RuntimeException("Buffer underflow");
        } else {
            position -= count;
        }
    }

    /**
     * Reads the next byte as a character.
     * 
     * @return The next character.
     * @throws IOException
     */
    @Override
    public char readChar() throws IOException {
        if (position == buffer.length) {
            // Refills only once every buffered byte is consumed; new bytes are appended, so the
            // current token stays intact.
            final int bytesRead = input.read(READ_BUFFER);
            if (bytesRead == -1) {
                // End of stream is reported as an IOException rather than as a sentinel char.
                throw new IOException();
            }
            final byte[] newBuffer = new byte[buffer.length + bytesRead];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            System.arraycopy(READ_BUFFER, 0, newBuffer, buffer.length, bytesRead);
            buffer = newBuffer;
        }
        return (char) buffer[position++];
    }

    /**
     * Gets the column position of the current token. (not implemented)
     * 
     * @return The column position.
     */
    @Override
    public int getBeginLine() {
        // Not implemented.
        return 0;
    }

    /**
     * Gets the line position of the current token. (not implemented)
     * 
     * @return The line position.
     */
    @Override
    public int getBeginColumn() {
        // Not implemented.
        return 0;
    }

    /**
     * Gets the beginning index position of the current token. (not implemented)
     * 
     * @return The beginning index position.
     */
    @Override
    public int getEndLine() {
        // Not implemented.
        return 0;
    }

    /**
     * Gets the end index position of the current token. (not implemented)
     * 
     * @return The end index position.
     */
    @Override
    public int getEndColumn() {
        // Not implemented.
        return 0;
    }

    /**
     * Gets the length of the current token. (not implemented)
     * 
     * @return The length.
     */
    @Override
    public int getLine() {
        // Not implemented.
        return 0;
    }

    /**
     * Gets the end line position of the current token. (not implemented)
     * 
     * @return The end line position.
     */
    @Override
    public int getColumn() {
        // Not implemented.
        return 0;
    }
}
