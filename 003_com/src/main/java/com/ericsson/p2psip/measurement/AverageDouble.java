package com.ericsson.p2psip.measurement;

import java.util.Vector;

/**
 * This class calculates the average out of the added double values passed to <code>update(double)</code>.<br>
 * Use <code>getAverage()</code> to output the average value. <br>
 * <code>getTimesIncremented()</code> returns the number of times <code>update(double)</code> was called. <br>
 * <br>
 * The calculation is based on the following formula: <br><br><code>
 * average = ( sum of all samples ) / times incremented</code>
 */
public class AverageDouble {
	
	// Data members
	/** Stores the sum of all samples. */
	private double	sum = 0;
	
	/** Stores the number of received samples. */
	private int		timesIncremented = 0;
	
	/** Stores the maximum value passed to <code>update(double)</code>. */
	private double	max = 0;
	
	/** Stores the minimum value passed to <code>update(double)</code>. */
	private double	min = Double.MAX_VALUE;

	
	/* Samplevector, if you want to store all samples - only works if storeSamples has been set 'true' */
	private Vector samples;		// of Double's
	
	private boolean storeSamples = false;

	

	/**
	 * This flag indicates, whether all received values will be stored in a <code>Vector</code>
	 * so they can be accessed via its getter-methods.
	 * 
	 * @param value If 'true', samples will be stored; otherwise false.
	 */
	public void setStoreSamples( boolean value )
	{
		// Enabling storage replaces any earlier sample vector.
		this.storeSamples = value;
		if( this.storeSamples == true )
			this.samples = new Vector( );
	}
	
	
	/**
	 * Incorporates the passed '<i>value</i>' into the current average, the minimum and the maximum.
	 * 
	 * @param value the <code>double</code> value to incorporate into the average
	 */
	public void update( double value ) {
		this.sum += value;

		this.timesIncremented++;	// increment number of samples
		
		if( value < this.min ) {
			this.min = value;
		}
		
		if( value > this.max ) {
			this.max = value;	// update the maximum value
		}
		
		if( this.storeSamples == true )
			this.samples.addElement( new Double( value ) );
	}


	/**
	 * Returns the maximum value that was incorporated into the average (by <code>update(double)</code>).
	 * 
	 * @return the maximum value that was incorporated into the average
	 */
	public double getMax( ) {
		return this.max;
	}
	
	
	/**
	 * Get the minimum value passed to <code>update(double)</code> so far...
	 * 
	 * @return The minimum
	 */
	public double getMin( ) {
		return this.min;
	}
	
	
	/**
	 * Returns the current average.
	 * 
	 * @return The average of all samples passed to <code>update(double)</code>
	 */
	public double getAverage( ) {
		// With no samples this returns 0.0 and avoids dividing by zero.
		if( this.timesIncremented == 0 || this.sum == 0 ) {
			return 0.0;
		}
		else {
			return this.sum / (double)this.timesIncremented;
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
	 * Returns the samples as a semicolon-seperated string like the following: "2.0;4.5;1.0".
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
			result += ( (Double)this.samples.elementAt( i ) ).doubleValue( ) + ";";
		}
		// The last attribute does not get the ';' appended...
		result += ( (Double)this.samples.elementAt( this.samples.size( ) - 1 ) ).doubleValue( );
		return result;
	}
	
	
	/**
	 * @return The samples if this is enabled. Otherwise will return null.
	 */
	public Vector getSamples( ) {
		return this.samples;
	}
}
