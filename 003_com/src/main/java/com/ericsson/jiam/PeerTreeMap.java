package com.ericsson.jiam;

import com.ericsson.p2psip.util.PeerID;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A TreeMap that contains a set of SimuPeer objects.
 * The map is indexed with a long key.
 * This class supports containing multiple SimuPeer objects having the same key.
 *
 */

public class PeerTreeMap {
    private TreeMap<Long, Vector<SimuPeer>> peers = new TreeMap<Long, Vector<SimuPeer>>();
    // Initialises the random number generator using a fixed seed.
    // This is needed to have deterministic tests.
    private Random getRandomActivePeerRand = new Random(SEED);

    // used to init getRandomActivePeerRand
    private static final long SEED = 1357911;

    /**
     * Insert a peer to the tree map.
     *
     * @param k the key of the peer
     * @param peer the peer to insert
     */
    public void put(long k, SimuPeer peer) {
        Long key = new Long(k);
        Vector<SimuPeer> vector = peers.get(key);
        if(vector == null) { // new object
            vector = new Vector<SimuPeer>();
            vector.addElement(peer);

            // put the new vector to the tree map
            peers.put(key, vector);
        }
        else { // add a peer object to the existing vector
            vector.addElement(peer);
        }
    }

    /**
     * Return the total number of peers in this map (the sum of the sizes
     * of value objects in the map).
     *
     * @return the total number of peers in this map.
     */
    public int getNumberOfPeers() {
        // Counts peers, not keys; several peers can share one key.
        Collection<Vector<SimuPeer>> values = values();
        Iterator<Vector<SimuPeer>> iter = values.iterator();
        int count = 0;
        while(iter.hasNext()) {
            Vector<SimuPeer> v = iter.next();
            count += v.size();
        }
        return count;
    }

    /**
     * Return the number of distinct keys in this map.
     *
     * @return the number of distinct keys in this map.
     */
    public int size() {
        return peers.size();
    }

    /**
     * Return the objects as a collection.
     *
     * @return the objects as a collection.
     */
    public Collection<Vector<SimuPeer>> values() {
        return peers.values();
    }

    /**
     * Return the first key.
     *
     * @return the first key, or null if the map is empty.
     */
    public Long firstKey() {
        if(peers.isEmpty()) {
            return null;
        }
        else {
            return peers.firstKey();
        }
    }

    /**
     * Return the Vector of objects with the given key.
     *
     * @param key the key to be used for getting the vector.
     * @return the Vector of objects with the given key.
     */
    public Vector<SimuPeer> get(Long key) {
        return peers.get(key);
    }

    /**
     * Remove the objects with the given key.
     *
     * @param key the key to be used for removing the objects.
     * @return the removed Vector.
     */
    public Vector<SimuPeer> remove(Long key) {
        return peers.remove(key);
    }

    /**
     * Removes all of the mapping objects from this tree map.
     */
    public void clear() {
        peers.clear();
    }

    /**
     * Pick up randomly a peer from the PeerTreeMap: first a random key,
     * then a random peer stored under that key.
     *
     * @return a randomly selected peer from this map.
     */
    public SimuPeer getRandomPeer() {
        Collection<Vector<SimuPeer>> values = values();
        Object[] array = values.toArray();
        // Keys are picked uniformly first, so peers sharing a key are each less likely to be
        // picked than peers with a key of their own. An empty map throws here.
        int temp = getRandomActivePeerRand.nextInt(array.length);
        Vector<SimuPeer> v = (Vector<SimuPeer>)array[temp]; // get the peer - Vector
        temp = getRandomActivePeerRand.nextInt(v.size());
        return v.elementAt(temp);
    }

    /**
     * Return a reference to the peer with the given peer ID.
     *
     * @param id the ID of the peer to search
     * @return a reference to the peer with the given peer ID
     */
    public SimuPeer get(PeerID id) {
        Collection<Vector<SimuPeer>> values = values();
        Iterator<Vector<SimuPeer>> iter = values.iterator();
        while(iter.hasNext()) {
            Vector<SimuPeer> v = iter.next();
            for(int i = 0; i < v.size(); i++) {
                SimuPeer sp = v.elementAt(i);
                // This is a linear scan over all peers and returns the first ID match, or null.
                if(sp.getPeerID().compareTo(id) == 0) { // found
                    return sp;
                }
            }
        }
        return null;
    }
}
