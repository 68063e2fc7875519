package com.ericsson.p2psip.util;

import java.util.Vector;

/**
 * A list of Pairs (peer and its distance to a target), kept in ascending order of distance when
 * filled with addElementSorted, or put in that order with sort().
 */
public class DistanceArray {

	private Vector pairs;

	public DistanceArray() {
		pairs = new Vector();
	}

	/**
	 * Appends the pair at the end, without keeping the order.
	 */
	public void addElement(Pair pair) {
		pairs.addElement(pair);
	}

	/**
	 * Inserts the pair after all pairs whose distance is smaller or equal and returns its index.
	 */
	public int addElementSorted(Pair pair) {
		int i = 0;
		while (i < pairs.size() && ((Pair) pairs.elementAt(i)).compareTo(pair) <= 0)
			i++;
		pairs.insertElementAt(pair, i);
		return i;
	}

	public Pair elementAt(int index) {
		return (Pair) pairs.elementAt(index);
	}

	/**
	 * Removes and returns the first pair (the closest one in a sorted array).
	 */
	public Pair pop() {
		Pair first = (Pair) pairs.firstElement();
		pairs.removeElementAt(0);
		return first;
	}

	public void removeElementAt(int index) {
		pairs.removeElementAt(index);
	}

	public int size() {
		return pairs.size();
	}

	public boolean isEmpty() {
		return pairs.isEmpty();
	}

	/**
	 * Puts the pairs in ascending order of distance (stable insertion sort).
	 */
	public void sort() {
		for (int i = 1; i < pairs.size(); i++) {
			Pair current = (Pair) pairs.elementAt(i);
			int j = i - 1;
			while (j >= 0 && ((Pair) pairs.elementAt(j)).compareTo(current) > 0) {
				pairs.setElementAt(pairs.elementAt(j), j + 1);
				j--;
			}
			pairs.setElementAt(current, j + 1);
		}
	}
}
