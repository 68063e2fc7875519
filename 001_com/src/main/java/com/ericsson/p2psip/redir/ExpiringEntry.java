package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.timer.TimerFacade;

/**
 * This class represents a timed dictionary entry in ReDiR framework. A
 * dictionary entry consists of two parts, key and value. Apart from these
 * parts, an expiry timer is assigned to a dictionary entry upon construction by
 * storing the start time of the operation.
 */
public class ExpiringEntry
{

	/** Key of this entry. */
	private byte[] key;

	/** Value of this entry. */
	private byte[] value;

	/** 
	 * This variable holds the timestamp at which this entry expires. It is
	 * calculated as the sum of the creation time and the entry lifetime.
	 */
	private long expiry;

	/**
	 * Constructs a new entry with lifetime. The entry expiry is calculated as
	 * the entry creation time plus the entry lifetime.
	 * 
	 * @param key 		Key component of this entry.
	 * @param value 	Value component of this entry.
	 * @param lifetime 	Time interval that the dictionary can keep this entry.
	 */
	public ExpiringEntry ( byte[] key, byte[] value, int lifetime )
	{
		this.key = key;
		this.value = value;
		// Expiry uses the same clock as getRemainingTime, so the lifetime is in
		// TimerFacade.currentTime units; a lifetime of 0 or less makes the entry expired right
		// away.
		expiry = TimerFacade.currentTime() + lifetime;
	}

	/**
	 * Getter for key.
	 *
	 * @return  The key of the entry as a byte array.
	 */
	public byte[] getKey()
	{
		return key;
	}

	/**
	 * Getter for value.
	 *
	 * @return  The value of the entry as a byte array.
	 */
	public byte[] getValue()
	{
		return value;
	}

	/**
	 * Gets the length of the key of this entry.
	 *
	 * @return  The length of the key.
	 */
	public int getKeyLength()
	{
		// Throws NullPointerException if the entry was built with a null key; the same holds for
		// value in the length getters.
		return key.length;
	}

	/**
	 * Gets the length of the value of this entry.
	 *
	 * @return   The length of the value.
	 */
	public int getValueLength()
	{
	  return value.length;
	}
	
	/**
	 * Gets the length of the complete entry.
	 *
	 * @return  The length of the entry.
	 */
	public int getTotalLength()
	{
	  // Plain sum of both array lengths, for example a 20-byte key and a 12-byte value give 32; no
	  // framing bytes are counted.
	  return value.length + key.length;
	}
	
	/**
	 * Getter for expiry of this entry.
	 *
	 * @return  The expiry variable of the entry.
	 */
	public long getExpiry()
    {
		return expiry;
	}
	
	/**
	 * Returns the remaining time until this entry expires.
	 *
	 * @return  The remaining time.
	 */
	public int getRemainingTime()
	{
		long now = TimerFacade.currentTime();
		// The long difference is cast to int, so a remaining time beyond the int range wraps and
		// can flip its sign.
		return (int) ( expiry-now );
	}
	
	/**
	 * Checks whether the dictionary entry has expired, using the current time.
	 *
	 * @return             True iff the entry has expired at this moment.
	 */
	public boolean isExpired()
    {
		// An entry whose remaining time is exactly zero already counts as expired.
		if ( getRemainingTime() <= 0 )
			return true;
		else
			return false;
	}

}
