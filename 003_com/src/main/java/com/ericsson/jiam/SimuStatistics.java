package com.ericsson.jiam;

import com.ericsson.p2psip.measurement.Average;

/**
 * A class to collect measurement values and generate averages for those
 * Jiam needs to track.
 * Currently, only join IAT is supported
 *
 */
public class SimuStatistics{
    
    //Array indexes
    /** Constant to be used with join IAT average. 
     *  See in{@link #updateAverage(int, int)} and {@link #getAverage(int)} */
    public static final int AVERAGES_JOIN_IAT = 0;
    /**
     * AVERAGES_MAX is the number of averages and sets the array size; a new AVERAGES_ constant
     * must be smaller than it, and this value must grow with it.
     */
    public static final int AVERAGES_MAX = 1;
    
    /** Array holding the latest average results */
    Average[] averages = new Average[ AVERAGES_MAX ];
    
    /** Constructor. Initializes average array */
    public SimuStatistics(){
        for( int i = 0; i < averages.length; i++ ){
            averages[i] = new Average();
        }
    }
    
    /**
     * Calls Average.update of the defined average with value x
     * @param id_average identifier of average to update (see AVERAGES_xyz constants )
     */
    public void updateAverage( int id_average, int x ){
        // An index outside 0 to AVERAGES_MAX - 1 throws ArrayIndexOutOfBoundsException.
        averages[id_average].update(x);
    }
    
    /**
     * Returns a reference to the average with the given ID
     * @param id_average identifier of average to return (see AVERAGES_xyz constants )
     */
    public Average getAverage( int id_average ){
        return averages[id_average];
    }
    
    @Override
    public String toString(){
        String result = "";
        // Only the join IAT average is printed; other averages would have to be added here.
        result += "Join IAT\t" + averages[AVERAGES_JOIN_IAT].getAverage() + "\n";
        return result;
    }
    
    
    
}
