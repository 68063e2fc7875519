package com.ericsson.p2psip.redir;

import java.util.Random;
import java.util.Vector;

/**
 * This class contains a list of Provider lists. It's used by the
 * REDIR client.
 */
public class ProviderList {
  // Contains ParsedDictionary objects.
  private Vector providerGroups;

  public ProviderList () {
    providerGroups = new Vector();
  }

  /**
   * Sums the load of every entry in every group and divides by countProviders(); integer division
   * truncates, e.g. loads 1 and 2 give 3 / 2 = 1. An entry listed in two groups counts twice.
   */
  public int getAverageLoad() {
    int average = 0;
    int groupCount = this.providerGroups.size();



    // Go through the groups.
    for (int i = 0; i < groupCount; i++) {
      ParsedDictionary group = (ParsedDictionary) this.providerGroups.elementAt(i);

      // Go through all entries.
      for (int j = 0; j < group.size(); j++) {
        RedirServiceProvider provider = group.elementAt(j);
        average += provider.getLoad();
      }
    }

    int providerCount = countProviders();
    // Without this guard an empty list would divide by zero; it returns 0 instead.
    if (providerCount > 0) average /= providerCount;
    return average;
  }

  /**
   * Adds another provider group to the list.
   *
   * @param newGroup The provider group to be added.
   */
  public void addGroup(ParsedDictionary newGroup) {
    this.providerGroups.addElement(newGroup);
  }

  public boolean isEmpty() {
    return this.providerGroups.isEmpty();
  }

  public int size() {
    return providerGroups.size();
  }

  /**
   * A provider counts as available only while its load is strictly below its max load, the same
   * rule as RedirServiceProvider.isAvailable().
   */
  public int countAvailable() {
    int count = 0;


    for (int i = 0; i < this.providerGroups.size(); i++) {
      ParsedDictionary group = (ParsedDictionary) providerGroups.elementAt(i);

      for (int j = 0; j < group.size(); j++) {
        RedirServiceProvider provider = group.elementAt(j);
        // Only the Providers that have not reached their maximum load are counted.
        if (provider.getLoad() >= provider.getMaxLoad()) continue;
        count++;
      }
    }

    return count;
  }

  /**
   * Strictly below: a provider whose load equals loadLimit is not counted.
   */
  public int countLoadBelow(int loadLimit) {
    int count = 0;

    for (int i = 0; i < this.providerGroups.size(); i++) {
      ParsedDictionary group = (ParsedDictionary) providerGroups.elementAt(i);

      for (int j = 0; j < group.size(); j++) {
        RedirServiceProvider provider = group.elementAt(j);
        if (provider.getLoad() >= loadLimit) continue;
        count++;
      }
    }

    return count;
  }

  /**
   * Returns the provider with the least load.
   */
  public RedirServiceProvider getLeastLoaded() {
    // Because ties do not replace the current best, the first provider met with the lowest load
    // wins. With no groups or only empty groups the result is null.
    int bestLoad = Integer.MAX_VALUE;
    int groupCount = this.providerGroups.size();
    RedirServiceProvider bestProvider = null;

    // Go through the groups.
    for (int i = 0; i < groupCount; i++) {
      ParsedDictionary group = (ParsedDictionary) this.providerGroups.elementAt(i);

      // Go through all entries.
      for (int j = 0; j < group.size(); j++) {
        RedirServiceProvider provider = group.elementAt(j);
        short load = provider.getLoad();
        if (load >= bestLoad) continue;
        bestLoad = load;
        bestProvider = provider;
      }
    }

    return bestProvider;
  }

  /**
   * Returns all Providers contained in the list as a flat Object array.
   *
   * @return All unique contained Provider objects.
   */
  public Object[] flattenProviders() {
    // Providers compare by node-ID through compareTo, not by load.
    int groupCount = this.providerGroups.size();
    // Sized by countProviders(), which includes entries repeated across groups, so every entry
    // fits before duplicates are removed.
    RedirServiceProvider[] providerArray = new RedirServiceProvider[countProviders()];
    int count = 0;

    // Go through the groups.
    for (int i = 0; i < groupCount; i++) {
      ParsedDictionary group = (ParsedDictionary) this.providerGroups.elementAt(i);

      // Go through all entries.
      for (int j = 0; j < group.size(); j++) {
        RedirServiceProvider provider = group.elementAt(j);

        // Insert the provider in the array.
        providerArray[count] = provider;
        count++;
      }
    }

    // Check for duplicates.
    Vector uniqueProviders = com.ericsson.p2psip.bits.MathUtils.uniqueSorted(providerArray);

    // Convert it to an Object array.
    Object[] uniqueArray = new Object[uniqueProviders.size()];

    for (int i = 0; i < uniqueProviders.size(); i++) {
      uniqueArray[i] = uniqueProviders.elementAt(i);
    }

    return uniqueArray;
  }

  /**
   * Sorts the Providers in the list by load and returns all contained
   * Provider objects as a flat array.
   *
   * @return All sorted Provider objects.
   */
  public Object[] getSortedProviders() {

    // Convert it to an Object array.
    Object[] objectArray = this.flattenProviders();

    // Sort the array.
    Object[] sortedArray = sortByLoad(objectArray);

    // Ascending load, so the least loaded provider comes first.
    return sortedArray;
  }

  /**
   * Returns a Provider that has been selected based on load and max load. The
   * higher (load - max load) the lower is the probability to select a certain
   * Provider.
   *
   * @return A selected Provider.
   */
  public RedirServiceProvider selectWeighted(Random rand) {
    // Get all Providers as an Object array.
    Object[] objectArray = this.flattenProviders();

    // Generate an array with load - max load values.
    int[] loadArray = new int[objectArray.length];

    for (int i = 0; i < objectArray.length; i++) {
      RedirServiceProvider provider = (RedirServiceProvider) objectArray[i];
      // Load minus max load is negative while a provider has headroom, e.g. load 2 and max 5 give
      // -3. Lower values get a higher chance.
      loadArray[i] = provider.getLoad() - provider.getMaxLoad();
    }

    // Get a Provider based on its weighted Index.
    int selectedIndex = weightedRandomIndex(loadArray, rand);
    // Needs at least one provider. With none, weightedRandomIndex returns 0 and this access throws
    // ArrayIndexOutOfBoundsException.
    RedirServiceProvider provider = (RedirServiceProvider) objectArray[selectedIndex];

    return provider;
  }

  /**
   * An empty array returns Integer.MAX_VALUE, so the caller skips the shift.
   */
  private static int minValue(int[] intArray) {
    int min = Integer.MAX_VALUE;

    for (int i = 0; i < intArray.length; i++) {
      if (intArray[i] < min) {
        min = intArray[i];
      }
    }

    return min;
  }

  /**
   * Rewrites weightArray in place. Example: -3, -1, 0 shift to 0, 2, 3 (sum 5), then invert to 5,
   * 3, 2 (total 10). The cumulative bounds are 0.5, 0.8 and 1.0, so the smallest input is the most
   * likely pick.
   */
  public static int weightedRandomIndex(int[] weightArray, Random rand){
    int min = minValue(weightArray);
    int offSet;

    // If the minimum value is negative shift the values up.
    if (min < 0) {
      offSet = Math.abs(min);
      
      for (int i = 0; i < weightArray.length; i++) {
        weightArray[i] += offSet;
        System.out.println("weights[" + i + "]: " + weightArray[i]);
      }
    }

    // Compute the sum of the values of the Array.
    int sum = 0;
    for (int i = 0; i < weightArray.length; i++) {
      sum += weightArray[i];
    }

    // Create a weight map for each Provider. The lower the load the higher the
    // weight.
    double total = 0;
    for (int i = 0; i < weightArray.length; i++) {
      // Inverting against the sum makes a single entry weigh 0.
      weightArray[i] = sum - weightArray[i];
      total += weightArray[i];
    }

    // All weights are equal, so choose uniformly.
    if (total == 0 && weightArray.length > 0) {
      // Reached for a single entry, or when every shifted value is 0.
      return rand.nextInt(weightArray.length);
    }

    // Create an array with the probabilities to access each Provider.
    double[] prob = new double[weightArray.length];

    double currentProb = 0;
    for (int i = 0; i < weightArray.length; i++) {
      // total is a double, so this is a floating division.
      double probability = weightArray[i] / total;
      prob[i] = currentProb + probability;
      currentProb += probability;
    }

    // Randomly choose a Provider.
    double randDouble = rand.nextDouble();
    // If randDouble is not below any cumulative bound, index 0 is returned.
    int selectedIndex = 0;
    for (int i = 0; i < prob.length; i++) {
      if (randDouble < prob[i]) {
        selectedIndex = i;
        break;
      }
    }

    return selectedIndex;
  }
  
  /**
   * Works on the list sorted by ascending load. One or two providers are returned whole, three
   * give the two least loaded, and more give the first 3n/4 rounded down, e.g. 5 give 3 and 8 give
   * 6. An empty list yields an empty array.
   */
  public Object[] getTopProviders() {
    // Get all Providers as a sorted Object array.
    Object[] objectArray = this.getSortedProviders();
    Object[] topNArray;
    
    if (objectArray.length == 1) {
      return objectArray;
    }
    else if (objectArray.length == 2) {
      // Return both 
      return objectArray;
    }

    int threshold;
    if (objectArray.length == 3) {
      // Take 2 top elements.
      threshold = 2;
    } else {
      // Take the top 75 %.
      threshold = (3 * objectArray.length) / 4;
    }
    String dbg = "{";
      
    topNArray = new Object[threshold];
      
    int topNIdx = 0;
    for (int i = 0; i < threshold; i++) {
      topNArray[topNIdx] = objectArray[i];
      topNIdx++;
        
      RedirServiceProvider provider = (RedirServiceProvider) objectArray[i];
      dbg = dbg + provider.getLoad() + ", ";
    }
      
    dbg = dbg + "}";
      
    return topNArray;
  }
 
  /**
   * Returns a randomly selected Provider from the list of top Providers.
   * 
   * @return The selected Provider.
   */
  public RedirServiceProvider getRandomTopProvider(Random rand) {
    Object[] topArray = this.getTopProviders();

    // Randomly choose a Provider.
    int index;
    RedirServiceProvider provider;
    
    // An empty top array can occur only when there are no providers.
    if (topArray.length == 0) {
      return null;
    }
    
    index = rand.nextInt(topArray.length);
    
    provider = (RedirServiceProvider) topArray[index];
    
    return provider;
  }


  /**
   * Sorts the incoming Providers according to load and returns the
   * same array sorted.
   * 
   * @param input An array of Provider objects that have to be sorted.
   * 
   * @return The sorted array.
   */
  public static Object[] sortByLoad(Object[] input) {
    // Bubble sort in place that swaps only on strictly greater load, so equal loads keep their
    // order. The returned array is the input.
    RedirServiceProvider providerA;
    RedirServiceProvider providerB;

    for (int i = input.length - 1; i > 0; i--) {
      for (int j = 0; j < i; j++) {
        providerA = (RedirServiceProvider) input[j];
        providerB = (RedirServiceProvider) input[j + 1];
        if (providerA.getLoad() > providerB.getLoad()) {
          swapElements(input, j, j + 1);
        }
      }
    }

    return input;
  }

  private static void swapElements(Object[] input, int i, int j) {
    Object temp = input[i];
    input[i] = input[j];
    input[j] = temp;
  }

  /**
   * Entries present in several groups are counted once per group.
   */
  public int countProviders() {
    int count = 0;
    int groups = this.providerGroups.size();

    // Go through the groups to count the entries they contain.
    for (int i = 0; i < groups; i++) {
      ParsedDictionary group = (ParsedDictionary) this.providerGroups.elementAt(i);
      count += group.size();
    }

    return count;
  }

  /**
   * Returns a randomly selected Provider.
   * 
   * @param rand The random number generator used to randomly
   * choose a provider.
   * 
   * @return The randomly selected Provider.
   */
  public RedirServiceProvider getRandomProvider(Random rand) {
    // Picks a group uniformly, then a provider within it. With groups of 1 and 4, the lone
    // provider has 1/2 chance and each of the others 1/8. Returns null only when there are no
    // groups.
    ParsedDictionary group;
    RedirServiceProvider provider;
    int groupNumber;
    int providerNumber;
    int groupCount = this.providerGroups.size();

    // No Provider groups?
    if (groupCount == 0) {
      return null;
    }

    // Randomize the group to go to.
    if (groupCount > 1) {
      groupNumber = rand.nextInt(groupCount);
    } else {
      groupNumber = 0;
    }

    // Get the group.
    group = (ParsedDictionary) this.providerGroups.elementAt(groupNumber);

    // Randomize the Provider to return.
    if (group.size() > 1) {
      providerNumber = rand.nextInt(group.size());
    } else {
      providerNumber = 0;
    }

    // Get the Provider.
    provider = group.elementAt(providerNumber);

    return provider;
  }
}
