package com.ericsson.jiam;

import com.ericsson.p2psip.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * This class is used to encapsulate the approximate list of connectivity delays
 * from a particular host to all other hosts.
 * 
 * 
 */
public class HostDelayTable {

    private Log log = Log.create("PlHost");

    /**
     * The reference host; records is keyed by the remote host's index, not by this value.
     */
    private String host;

    // table containing delays to the other hosts
    private Hashtable records;

    /**
     * 
     * @param host
     *            the ip address of the reference host
     */
    public HostDelayTable(String host) {
        this.host = host;
        records = new Hashtable();
    }

    /**
     * Choose a record at random from the Hashtable.
     * 
     * @param r
     * 
     * @return a record (which contains: a reference host and delays to other
     *         hosts)
     */
    public HostDelays pickRecord(Random r) {
        // Every record is equally likely. An empty table makes nextInt(0) throw
        // IllegalArgumentException.
        Object[] arr = records.values().toArray();

        return (HostDelays) arr[r.nextInt(arr.length)];
    }

    /**
     * @return Returns the records.
     */
    public Hashtable getRecords() {
        // This is the live table, so changes made through it alter this object.
        return records;
    }

    /**
     * Returns a particular record based on the index of a remote host.
     * 
     * @param index
     *            the index (ip address) of a remote host
     */
    public HostDelays getRecord(String index) {
        // Returns null when no record exists for index.
        HostDelays record = (HostDelays) records.get(index);

        return record;
    }

    /**
     * Add connectivity delays (to a remote host) data to the Hashtable
     * 
     * @param index
     *            the index of a remote host (ip address, domain name, etc.)
     * @param delays
     *            the delays to the remote host
     */
    public void addDelays(String index, int[] delays) {

        // A duplicate index is only logged; the put below still replaces the old record.
        HostDelays exists = (HostDelays) records.get(index);

        if (exists != null) {
            log.warning("PlHost.addDelays( ): A record already exists for host " + index);
        }

        records.put(index, new HostDelays(index, delays));
    }

    /**
     * @return Returns the host.
     */
    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        Enumeration e = records.elements();
        String s = "";
        while (e.hasMoreElements()) {
            HostDelays record = (HostDelays) e.nextElement();
            s += record.toString() + "\n";
        }

        return s;
    }

}
