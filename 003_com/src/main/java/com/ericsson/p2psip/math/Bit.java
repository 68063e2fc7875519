/*
 * Wraps one changeable boolean as a bit, and getIntValue turns true into 1 and false into 0.
 */
package com.ericsson.p2psip.math;

public class Bit {
    public static final boolean ONE = true;
    public static final boolean ZERO = false;


    private boolean value;
    

    public Bit(boolean value) {
        this.value = value;
    }

    
    public boolean getValue() {
        return this.value;
    }

    public int getIntValue() {
      if ( this.value) return 1;
      else return 0;
    }

    public void setValue(boolean value) { this.value = value; }
}
