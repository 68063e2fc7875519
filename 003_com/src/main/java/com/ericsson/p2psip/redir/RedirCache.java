package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.math.MathUtils;

import java.util.Random;
import java.util.Vector;

/**
 * Holds the tree nodes fetched from the overlay; each ParsedDictionary contributes its
 * RedirServiceProvider entries, and the same provider may appear in several nodes.
 */
public class RedirCache {
	
	private Vector cacheOfFetchedTreeNodes;
	
	public RedirCache() {
		cacheOfFetchedTreeNodes = new Vector();
	}

	/**
	 * Returns the summed load of every entry divided by the number of entries. An empty cache
	 * divides by zero and throws ArithmeticException.
	 */
	public int getAveragePriorityInCache() {
		int sum = 0;
		int size = this.cacheOfFetchedTreeNodes.size();
		for (int i=0; i<size; i++) {
			ParsedDictionary treeNode = (ParsedDictionary)this.cacheOfFetchedTreeNodes.elementAt(i);
			for (int j=0; j<treeNode.size(); j++) {
				RedirServiceProvider rsp = treeNode.elementAt(j);
				sum += rsp.getLoad();
			}
		}
		int entries = getNumberOfEntriesInCache();
		sum /= (entries > 0 ? entries : size);
		return sum;
	}
	
	public void addElement(ParsedDictionary treeNode) {
		this.cacheOfFetchedTreeNodes.addElement(treeNode);
	}
	
	public boolean isEmpty() {
		return this.cacheOfFetchedTreeNodes.isEmpty();
	}
	
	public int size() {
		return this.cacheOfFetchedTreeNodes.size();
	}
	
	/**
	 * Counts entries whose load is below their max load; duplicates across tree nodes are counted
	 * once per occurrence.
	 */
	public int countNonOverloadedNodes() {
		int count = 0;
		for (int i=0; i<this.cacheOfFetchedTreeNodes.size(); i++) {
			ParsedDictionary treeNode = (ParsedDictionary)this.cacheOfFetchedTreeNodes.elementAt(i);
			for (int j=0; j<treeNode.size(); j++) {
				RedirServiceProvider rsp = treeNode.elementAt(j);
				if ( rsp.isOverloaded() == false ) {
					count++;
				}
			}
		}
		return count;
	}
	
	public int countNodesWithPriorityLessThan(int value) {
		int count = 0;
		for (int i=0; i<this.cacheOfFetchedTreeNodes.size(); i++) {
			ParsedDictionary treeNode = (ParsedDictionary)this.cacheOfFetchedTreeNodes.elementAt(i);
			for (int j=0; j<treeNode.size(); j++) {
				RedirServiceProvider rsp = treeNode.elementAt(j);
				int priority = rsp.getLoad();
				if ( priority < value ) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Returns the first entry with the smallest load, or null when the cache holds no entries.
	 */
	public RedirServiceProvider getLowPriorityEntryFromCache() {
		int size = this.cacheOfFetchedTreeNodes.size();
		int lowestPriority = Integer.MAX_VALUE;
		RedirServiceProvider best = null;
		for (int i=0; i<size; i++) {
			ParsedDictionary treeNode = (ParsedDictionary)this.cacheOfFetchedTreeNodes.elementAt(i);
			for (int j=0; j<treeNode.size(); j++) {
				RedirServiceProvider rsp = treeNode.elementAt(j);
				int priority = rsp.getLoad();
				if ( priority < lowestPriority ) {
					lowestPriority = priority;
					best = rsp;
				}
			}
		}
		return best;
	}
	
	/**
	 * Creates and returns an array with all the unique cache entries in the 
	 * cache. If for example an entry is found in several ParsedDictionary's,
	 * then the unique entry is contained only once in the returned array.
	 * @return
	 */
	public Object[] getUniqueCacheEntries() {
		int size = this.cacheOfFetchedTreeNodes.size();
		// The array is sized from the total entry count, so every slot is filled before duplicates
		// are removed.
		RedirServiceProvider[] all = new RedirServiceProvider[getNumberOfEntriesInCache()];
		int entryIndex = 0;
		for (int i=0; i<size; i++) {
			ParsedDictionary treeNode = (ParsedDictionary)this.cacheOfFetchedTreeNodes.elementAt(i);
			for (int j=0; j<treeNode.size(); j++) {
				RedirServiceProvider rsp = treeNode.elementAt(j);
				all[entryIndex] = rsp;
				entryIndex++;
			}
		}
		Vector temp = MathUtils.removeDuplicates(all);
		Object[] noDuplicates = new Object[temp.size()];
		for (int i=0; i<temp.size(); i++) {
			noDuplicates[i] = temp.elementAt(i);
		}
		return noDuplicates;
	}
	
	public Object[] getUniqueCacheEntriesSortedBasedOnPriority() {
		Object[] uniqueEntries = getUniqueCacheEntries();
		return RedirCache.sortBasedOnPriority(uniqueEntries);
	}

	/**
	 * Return a RedirServiceProvider randomly chosen from the set of nodes that are in the cache,
	 * but the deviations from maxload are used as weights in probability calculations
	 * @param random
	 * @return
	 */
	public RedirServiceProvider getWeightedRandomEntry(Random random) {
		// Weight is load minus max load, so a provider further below its max load gets a more
		// negative weight before the shift in getRandomPosWeighted.
		Object[] entries = getUniqueCacheEntries();
		int[] weights = new int[entries.length];
		for (int i=0; i<entries.length; i++) {
			RedirServiceProvider rsp = (RedirServiceProvider)entries[i];
			weights[i] = rsp.getLoad() - rsp.getMaxLoad();
		}
		// An empty cache gives an empty weights array; selected is then 0 and indexing entries
		// throws ArrayIndexOutOfBoundsException.
		int selected = getRandomPosWeighted(weights, random);
		return (RedirServiceProvider)entries[selected];
	}

	/**
	 * Returns the smallest value in the array.
	 * @param array
	 * @return
	 */
	private static int getSmallest(int[] array) {
		// An empty array returns Integer.MAX_VALUE, which the caller's negative check ignores.
		int smallest = Integer.MAX_VALUE;
		for (int i=0; i<array.length; i++) {
			if ( array[i] < smallest ) {
				smallest = array[i];
			}
		}
		return smallest;
	}

	/**
	 * Returns an array position randomly chosen by adjusting the weights to probabilities
	 * @param weights - the weights are altered in place
	 * @return
	 */
	public static int getRandomPosWeighted(int[] weights, Random random) {
		// Shifts all weights so the smallest becomes 0, e.g. {-3, -1} becomes {0, 2}. The caller's
		// array is modified.
		int smallest = getSmallest(weights);
		if ( smallest < 0 ) {
			int add = Math.abs(smallest);
			for (int i=0; i<weights.length; i++) {
				weights[i] += add;
				System.out.println("weights["+i+"]: "+weights[i]);
			}
		}
		int sum = 0;
		for (int i=0; i<weights.length; i++) {
			sum += weights[i];
		}
		// Make the weight higher if the absolute difference is smaller
		// works since sum is bigger than weights[i]
		double weightSum = 0;
		for (int i=0; i<weights.length; i++) {
			// Inverts the weights so smaller ones become more likely: {0, 2} with sum 2 gives {2,
			// 0}, i.e. probabilities 1.0 and 0.0. If all weights are equal after the shift, sum is
			// 0, weightSum is 0, and the division yields NaN, so the loop below never matches and
			// index 0 is returned.
			weights[i] = sum - weights[i];
			weightSum += weights[i];
		}
		double[] probabilities = new double[weights.length];
		double probabilitySum = 0;
		for (int i=0; i<weights.length; i++) {
			double probability = weights[i] / weightSum;
			// Stores cumulative probabilities, so the first bucket whose upper bound exceeds the
			// random value is picked.
			probabilities[i] = probabilitySum + probability;
			probabilitySum += probability;
		}
		double randomValue = random.nextDouble();
		// Defaults to 0 when rounding leaves the last cumulative value below randomValue.
		int selected = 0;
		for (int i=0; i<probabilities.length; i++) {
			double current = probabilities[i];
			if ( randomValue < current ) {
				selected = i;
				break;
			}
		}
		return selected;
	}
	
	/**
	 * Returns the lowest-load three quarters of the unique entries, e.g. 8 entries give the first
	 * 6. With 3 entries the first 2 are kept; with 1 or 2 all are returned. An empty cache returns
	 * the empty array.
	 */
	public Object[] getUniqueCacheEntriesWithLowPriority() {
		Object[] array = getUniqueCacheEntriesSortedBasedOnPriority();
		// Cannot select lower priority entry when there is only one entry
		if ( array.length == 1 ) {
			return array;
		} else if ( array.length == 2 ) {
			return array; 
		}
		int pos;
		if ( array.length == 3 ) {
			pos = 2;
		} else {
			pos = 3 * array.length / 4;
		}
		String temp = "{";
		Object[] result = new Object[pos];
		for (int i=0; i<pos; i++) {
			result[i] = array[i];
			RedirServiceProvider rsp = (RedirServiceProvider)array[i];
			temp += rsp.getLoad() + ", ";
		}
		temp += "}";
		return result;
	}

	/**
	 * This method tries to get a low priority entry from the cache. If the cache size is 1 or 2,
	 * then the single returned entry is not really of low priority. If the cache size is 3,
	 * then the second entry is of "medium" priority, and the two first entries have low priority.
	 * Otherwise, there are at least three different priorities.
	 * @param random
	 * @return
	 */
 	public RedirServiceProvider getLowPriorityEntryFromCache(Random random) 
	{
		Object[] array = getUniqueCacheEntriesWithLowPriority();
		if ( array.length == 0 ) {
			return null;
		}
		// Picks uniformly among the low-load subset; the empty case is handled above because
		// nextInt rejects 0.
		int pos = random.nextInt(array.length);
		return (RedirServiceProvider)array[pos];
	}
 	
	
	/**
	 * Bubble sort by ascending load, done in place on the passed array, which is also returned.
	 * Equal loads keep their order.
	 */
	public static Object[] sortBasedOnPriority(Object[] array) {
		for (int i=array.length-1; i>0; i--) {
			for (int j=0; j<i; j++) {
				RedirServiceProvider one = (RedirServiceProvider)array[j];
				RedirServiceProvider two = (RedirServiceProvider)array[j+1];
				if ( one.getLoad() > two.getLoad() ) {
					swap(array, j, (j+1));
				}
			}
		}
		return array;
	}

	/**
	 * Swaps the two array elements at the given positions.
	 * @param array
	 * @param one
	 * @param two
	 */
	private static void swap(Object[] array, int one, int two) {
		Object temp = array[one];
		array[one] = array[two];
		array[two] = temp;
	}
	
	public int getNumberOfEntriesInCache() {
		int size = this.cacheOfFetchedTreeNodes.size();
		int count = 0;
		for ( int i=0; i<size; i++) {
			ParsedDictionary treeNode = (ParsedDictionary)this.cacheOfFetchedTreeNodes.elementAt(i);
			count += treeNode.size();
		}
		return count;
	}
	
	/**
	 * Picks a tree node uniformly, then an entry within it, so entries in small nodes are more
	 * likely than those in large ones. A chosen node with no entries calls elementAt(0) on an
	 * empty dictionary.
	 */
	public RedirServiceProvider getRandomEntryFromCache(Random random)
	{
		int size = this.cacheOfFetchedTreeNodes.size();
		if ( size == 0 )
		{
			return null;
		}
		int pos = 0;
		if ( size > 1 )
		{
			pos = random.nextInt(size);
		}
		ParsedDictionary treeNode = (ParsedDictionary)this.cacheOfFetchedTreeNodes.elementAt(pos);
		size = treeNode.size();
		pos = 0;
		if ( size > 1 )
		{
			pos = random.nextInt(size);
		}
		return treeNode.elementAt(pos);
	}
	
}
