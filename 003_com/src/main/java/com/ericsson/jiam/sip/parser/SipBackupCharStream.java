package com.ericsson.jiam.sip.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
* The general purpose backup and rollback class for all the
* char stream handlers.
*
*/
public class SipBackupCharStream implements CharStream {

    /**
    * The inputstream, which we wrap with the char stream.
    */
    private InputStream is;


    /**
    * The buffer that was read of the stream
    */
    private byte buf[];

    /**
    * The position in the stream.
    */
    private int bufpos;

    /**
    * The maximum number of token images kept on the backup stack.
    */
    private final int BACKUP_TOKENS = 10;

    /**
    * The temporary internal buffer and the backup stack.
    */
    private final byte readbuf[] = new byte[2048];
    private final Stack backup = new Stack();

    /**
    * The Backup Stream constructor.
    *
    * @param is is the inputstream to wrap up.
    */
    public SipBackupCharStream(InputStream is) {
        this.is = is;
        buf = new byte[0];
        backup.ensureCapacity(BACKUP_TOKENS);
    }


    /**
    * Implements {@link CharStream#BeginToken() CharStream.BeginToken()}.
    * Saves the currently gathered token image in a temporary array,
    * so the backup can restore it later.
    */

    @Override
    public char BeginToken() throws IOException{
        // With nothing consumed yet there is no image to save, so buffering is left as is and only
        // the next char is read.
        if ( bufpos > 0) {
            byte[] nb = new byte[bufpos];
            System.arraycopy(buf,0,nb,0,bufpos);
            // The finished image is pushed so backup() can later step back across token
            // boundaries.
            backup.push(nb);

            // Only the latest BACKUP_TOKENS images are kept; the oldest is dropped, so backing up
            // further than that throws "Buffer underflow".
            if ( backup.size() > BACKUP_TOKENS ) {
                backup.removeElementAt(0);
            }

            // Unconsumed lookahead bytes move to the front of the new buffer, so the new token
            // starts at index 0.
            nb = new byte[buf.length - bufpos];
            System.arraycopy(buf,bufpos,nb,0,buf.length - bufpos);
            buf = nb;

            bufpos = 0;
        }
        // Reading here makes the returned char the first one of the new token.
        return readChar();
    }


    /**
     * Implements {@link CharStream#Done CharStream.Done()}.
     * Frees the buffer and nullifies the reference to the
     * inputStream.
     */

    @Override
    public void Done() {
        // Any later read or image call fails with a NullPointerException after this.
        buf = null;
        is  = null;
    }


    /**
     * Implements {@link CharStream#GetImage() CharStream.GetImage()}.
     *
     * @return The token's image.
     */

    @Override
    public String GetImage() {
        // Bytes are decoded with the platform default charset, so multi-byte input may not map one
        // byte per char.
        return new String(buf, 0, bufpos);
    }

    /**
     * Implements {@link com.ericsson.jiam.sip.parser.CharStream#GetSuffix(int)
     * CharStream.GetSuffix()}.
     *
     * @param len The number of characters to return.
     *
     * @return The last len charaters of the token's image.
     */

    @Override
    public char[] GetSuffix(int len) {
        String t = GetImage();
        // len must not exceed the image length, or substring throws.
        return t.substring(t.length() - len, t.length()).toCharArray();
      }

    /**
     * Implements {@link com.ericsson.jiam.sip.parser.CharStream#backup(int)
     * CharStream.backup()}.
     *
     * Restores the softly saved tokens from the token's history as far
     * as needed to step back the requested number of characters.
     *
     * @param amount The number of characters to step back.
     */

    @Override
    public void backup(int amount) {
        // Saved images are put back in front of the buffer, newest first, until enough chars lie
        // before bufpos. Example: bufpos 2, amount 5, saved image of 4 bytes gives bufpos 6, then
        // 1 after stepping back.
        while ( backup.size() > 0 && amount > bufpos) {
            byte[] ob = (byte[])backup.pop();
            byte[] nb = new byte[buf.length + ob.length];
            System.arraycopy(ob, 0,    nb, 0,          ob.length);
            System.arraycopy(buf, 0,    nb, ob.length,  buf.length);
            buf    = nb;
            bufpos += ob.length;
        }
        // No history is left to cover the request.
        if ( amount > bufpos ) {
            throw new RuntimeException("Buffer underflow");
        }
        bufpos -= amount;
    }

    /**
     * Implements {@link CharStream#readChar() CharStream.readChar()}.
     * Tries to read data from the inputStream, if the end of the stream
     * is reached, throws an IOException to the caller.
     *
     * @return An attempt to read and return a character to the
     *         caller.
     */

    @Override
    public char readChar() throws IOException{
        if ( bufpos == buf.length ){
            // Refills only once every buffered byte has been consumed, reading up to 2048 bytes at
            // a time.
            int i = is.read(readbuf);
            if ( i == -1 ) {
                // End of stream is signalled by an exception, not a sentinel char.
                throw new IOException();
            }
            byte[] nb = new byte[buf.length + i];
            System.arraycopy(buf,0,nb,0,buf.length);
            System.arraycopy(readbuf,0,nb,buf.length,i);
            buf = nb;
        }
        // The byte is widened to char without sign extension, so each byte maps to a char from
        // 0x00 to 0xFF.
        return (char)(buf[bufpos++] & 0xFF);
    }

    /**
     * The begin line number.
     * The method is just a signature match to the CharStream
     * interface, no functionality implemented.
     */

    @Override
    public int getBeginLine() {
    	return 0; }

    /**
     * The begin column number.
     * The method is just a signature match to the CharStream
     * interface, no functionality implemented.
     */

    @Override
    public int getBeginColumn() {
    	return 0; }

    /**
     * The end line number.
     * The method is just a signature match to the CharStream
     * interface, no functionality implemented.
     */

    @Override
    public int getEndLine() {
    	return 0; }

    /**
     * The end column number.
     * The method is just a signature match to the CharStream
     * interface, no functionality implemented.
     */

    @Override
    public int getEndColumn() {
    	return 0; }

    /**
     * Returns the line number of the current line number.
     * The method is just a signature match to the CharStream
     * interface, no functionality implemented.
     */

    @Override
    public int getLine() {
    	return 0; }
    
    /**
     * Returns the column number of the current char.
     * The method is just a signature match to the CharStream
     * interface, no functionality implemented.
     */

    @Override
    public int getColumn() {
    	return 0; }


}
