package com.ericsson.p2psip.measurement;

import java.util.Vector;

/**
 * This class calculates the average out of the added (int) values passed to <code>update(int)</code>.<br>
 * <br>
 * Use <code>getAverage()</code> to output the average value. <br>
 * <code>getTimesIncremented()</code> returns the number of times <code>update(int)</code> was called. <br>
 * <br>
 * Additionally an exponentially <i>weighted</i> average is kept, where each new value
 * contributes one eighth.
 */
public class Average {
	
	// Data members
	/** Stores the sum of all samples. */
	private long	sum = 0;
	
	/**
	 * Set once a sample was skipped to protect the long sum; this value is never reset.
	 */
	private boolean sumExceededMaxValue = false;
	
	/** Stores the number of received samples. */
	private int		timesIncremented = 0;
	
	/** Stores the maximum value passed to <code>update(int)</code>. */
	private int	max = 0;
	
	/** Stores the minimum value passed to <code>update(int)</code>. */
	private int	min = Integer.MAX_VALUE;
	
	/** Stores the weighted average of the values passed to <code>update(int)</code>. */
	private double weightedAvg = 0;
	
	/* Samplevector, if you want to store all samples - only works if storeSamples has been set 'true' */
	private Vector samples;		// of Integer's
	
	private boolean storeSamples = false;

	

	/**
	 * Sets whether the measured values will be stored.
	 * If 'true', a new sample store is created.
	 * 
	 * @param value Whether samples should be stored (true) or not (false).
	 */
	public void setStoreSamples( boolean value )
	{
		// Turning storage on discards earlier samples; turning it off keeps the old vector.
		this.storeSamples = value;
		if( this.storeSamples == true )
			this.samples = new Vector( );
	}
	
	
	/**
	 * Incorporates the passed '<i>value</i>' into the current average, the weighted average,
	 * the minimum and the maximum.
	 * 
	 * @param value the <code>int</code> value to incorporate into the average
	 */
	public void update( int value ) {
		// Overflow guard: a sample is added only if sum plus value stays below Long.MAX_VALUE.
		if( value <= 0 || Long.MAX_VALUE - value > this.sum ) {
			this.sum += value;
			this.timesIncremented++;	// increment number of samples
		}
		else {
			this.sumExceededMaxValue = true;
		}
		
		if( value < this.min ) {
			this.min = value;
		}
		
		if( value > this.max ) {
			this.max = value;	// update the maximum value
		}
		
		// A weighted average of 0 is treated as unset, so it restarts from the next value if it
		// ever becomes 0 again.
		if (this.weightedAvg == 0.0) {
			this.weightedAvg = value;
		}
		else {
			// Each new value gives one eighth; for example, 80 followed by 160 gives 90.
			this.weightedAvg = 0.875 * this.weightedAvg + 0.125 *value;
		}
		
		if (this.storeSamples) {
			this.samples.addElement( new Integer( value ) );
		}
	}


	/**
	 * Returns the maximum value that was incorporated into the average (by <code>update(int)</code>).
	 * 
	 * @return the maximum value that was incorporated into the average
	 */
	public int getMax( ) {
		return this.max;
	}
	
	public int getMin() {
		return this.min;
	}

	
	public double getWeightedAvg() {
		return this.weightedAvg;
	}
	
	
	/**
	 * Returns the current average.
	 * 
	 * @return the current average
	 */
	public double getAverage( ) {
		// A sum of zero also returns 0, which is also the mean in that case.
		if( this.timesIncremented == 0 || this.sum == 0 ) {
			return 0;
		}
		else {
			return (double)this.sum / (double)this.timesIncremented;
		}
	}


	/**
	 * Returns how often the 'average-adapting' <code>update( )</code> method has been called. <br>
	 * Contains the number of times '<i>value</i>' was incorporated into the average.
	 * 
	 * @return The times this metric has been incremented.
	 */
	public int getTimesIncremented( ) {
		return this.timesIncremented;
	}

	
	/**
	 * Returns 'true', if the measured value(s) cover the complete uptime of the peer.
	 * 
	 * @return 'true' if the sum never exceeded its maximum value
	 */
	public boolean coversEntireUptime() {
		if (!this.sumExceededMaxValue) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the samples as a semicolon-seperated string like the following: "2;4;4;2;1".
	 * 
	 * @return a semicolon-seperated string.
	 */
	public String getSamplesAsString( ) {
		String result = "";
		if( this.storeSamples == false ) {
			return result;
		}
		
		if( this.samples.isEmpty( ) ) {
			return result;
		}
		
		for( int i = 0; i < this.samples.size( ) - 1; i++ ) {
			result += ( (Integer) this.samples.elementAt( i ) ).intValue( ) + ";";
		}
		// The last attribute does not get the ';' appended...
		result += ( (Integer)this.samples.elementAt( this.samples.size( ) - 1 ) ).intValue( );
		return result;
	}
	
	
	/**
	 * Returns the internal vector itself, or null if storing was never enabled.
	 */
	public Vector getSamples( ) {
		return this.samples;
	}
}
