package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.timer.MyTimer;

public class DictionaryEntry {
    private byte[] dictionaryKey; // The dictionary key of this entry
    private byte[] value; // the encoded service provider entry
    private long expiryTime; // The time when this entry expires

    /**
     * lifeTime is added to the current MyTimer time, so it must use the same unit as
     * MyTimer.getTime().
     */
    public DictionaryEntry(byte[] key, byte[] data, int lifeTime) {
        dictionaryKey = key;
        value = data;
        expiryTime = MyTimer.getTime() + lifeTime; // record the expiry time
    }

    public byte[] getKey() {
        return dictionaryKey;
    }

    public byte[] getValue() {
        return value;
    }

    public int getKeyLength() {
        return dictionaryKey.length;
    }

    public int getValueLength() {
        return value.length;
    }

    /**
     * Total byte size of key plus value, e.g. a 20-byte key and 30-byte value give 50.
     */
    public int getLength() {
        return value.length + dictionaryKey.length;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * The long difference is cast to int, so a very large remaining time can wrap to a negative
     * value.
     */
    public int getRemainingLifeTime() {
        long currentTime = MyTimer.getTime();
        return (int) (expiryTime - currentTime); // return remaining life time
    }

    /**
     * An entry counts as expired from the moment the remaining time reaches zero, not only after
     * it.
     */
    public boolean hasExpired() {
        if (getRemainingLifeTime() <= 0) {
            return true;
        } else {
            return false;
        }
    }
}
