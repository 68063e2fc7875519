package com.ericsson.jiam;

import com.ericsson.p2psip.math.MathUtils;
import com.ericsson.p2psip.math.MyComparable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Produce delay values (in milliseconds) based on the packet size
 * of an outgoing packet.
 *
 */

public class MobileDelayGen {

    // the protocols:
    public static final int PROTOCOL_P2PP = 0;
    public static final int PROTOCOL_COAP = 1;
    public static final int PROTOCOL_STUN_P2PP = 2; // STUN in P2P-P
    public static final int PROTOCOL_STUN_COAP = 3; // STUN in CoAP

    /**
     * Both singletons are created together the first time either one is needed.
     */
    private static MobileDelayGen instanceM2M = null;
    private static MobileDelayGen instanceM2S = null;

    // Initialises the random delay generator using a fixed seed.
    // This is needed to have deterministic tests.
    private Random rand = new Random(SEED);

    // the seed used for the random delay generator
    private static final int SEED = 81726354;

    // the name of the input file containing the measured delays from mobile to mobile
    private static final String M2M_DELAY_FILE = "mobile_delays.txt";
    // the name of the input file containing the measured delays from mobile to server
    private static final String M2S_DELAY_FILE = "mobile_to_server_delays.txt";

    // delim character used in reading the input file
    private static final String DELIM = " ";

    private DelaysForPacketSize[] packetDelays; // used to store measured delays

    /**
     * Constructs a new MobileDelayGen object.
     *
     * @param filename the name of the input file containing the delays
     */
    private MobileDelayGen(String filename) {
        readDelayFile(filename);
    }

    /**
     * Return a reference to the MobileDelayGen object.
     *
     * @param protocol the protocol that is going to be used
     * @return the reference to the MobileDelayGen object.
     */
    public static MobileDelayGen getInstance(int protocol) {
        // The lazy initialisation is unsynchronised, so concurrent first calls can each read the
        // delay files.
        if(instanceM2M == null) {
            instanceM2M = new MobileDelayGen(M2M_DELAY_FILE);
            instanceM2S = new MobileDelayGen(M2S_DELAY_FILE);
        }

        MobileDelayGen toReturn;
        switch(protocol) {
            case PROTOCOL_P2PP:
                toReturn = instanceM2S; // P2P-P is mobile-to-server
                break;
            case PROTOCOL_COAP:
                toReturn = instanceM2M; // CoAP is mobile-to-mobile
                break;
            case PROTOCOL_STUN_P2PP:
                toReturn = instanceM2S; // STUN with P2P-P is mobile-to-server
                break;
            case PROTOCOL_STUN_COAP:
                toReturn = instanceM2M; // STUN with CoAP is mobile-to-mobile
                break;
            // An unknown protocol value returns null instead of throwing, so callers must check
            // for it.
            default:
                toReturn = null;

        }
        return toReturn;
    }

    /**
     * Returns the delay in milliseconds for a packet of the given size.
     * A random delay is returned from the measured values.
     *
     * @param packetSize the size of the packet
     * @return the delay in millisecs for a packet of the given size.
     */
    public int getDelay(int packetSize) {
        // packetDelays is sorted ascending by size, so this returns delays for the smallest
        // measured size not below packetSize.
        for (int i = 0; i < packetDelays.length; i++) {
            DelaysForPacketSize dfps = packetDelays[i];
            if (packetSize <= dfps.getPacketSize()) {
                return dfps.getRandomDelay();
            }
        }
        // Packets larger than every measured size use the largest size's delays; an empty table
        // makes this index -1 and throws.
        return packetDelays[packetDelays.length-1].getRandomDelay();
    }

    /**
     * This inner class contains the various measured delays
     * for a given packet size.
     */
    public class DelaysForPacketSize implements MyComparable {
        private int packetSize;
        private Vector<Integer> delays; // delays in milliseconds

        /**
         * Constructs a new DelaysForPacketSize object for
         * a given packet size.
         *
         * @param packetSize the packet size in question
         */
        public DelaysForPacketSize(int packetSize) {
            this.packetSize = packetSize;
            delays = new Vector<Integer>();
        }

        /**
         * Return the packet size.
         *
         * @return the packet size.
         */
        public int getPacketSize() {
            return packetSize;
        }

        /**
         * Return a random delay for this packet size.
         *
         * @return a random delay for this packet size.
         */
        public int getRandomDelay() {
            // The shared seeded generator of the outer instance is used, so results repeat across
            // runs only if calls happen in the same order.
            int pos = rand.nextInt(delays.size());
            return delays.elementAt(pos).intValue();
        }

        /**
         * Add a delay to the vector.
         *
         * @param delay the delay to add.
         */
        public void addDelay(Integer delay) {
            delays.addElement(delay);
        }

        /**
         * Compares two DelaysForPacketSize objects based on the packet size value.
         *
         * @param another the object to compare with
         * @return -1 if this object has a lower packet size,
         *          1 if this object has a larger packet size,
         *          0 if both are equal
         */
        public int compareTo(MyComparable another){
            DelaysForPacketSize a = (DelaysForPacketSize)another;
            if(packetSize < a.getPacketSize()) {
                return -1;
            }
            else if(packetSize > a.getPacketSize()) {
                return 1;
            }
            else {
                return 0;
            }
        }

        /**
         * Returns the content of this object in human readable form.
         *
         * @return the content of this object in human readable form.
         */
        public String toString() {
            String result;
            result = packetSize + " bytes: {";
            for(int i = 0; i < delays.size(); i++) {
                result += delays.elementAt(i);
                if(i < delays.size()-1) {
                    result += ", ";
                }
            }
            result += "}";
            return result;
        }

    } // end of DelaysForPacketSize

    /**
     * Class used to store packets sizes and their delay values.
     * The delays are added to the vectors and then the DelaysForPacketSize
     * objects are returned.
     */
    public class DelayHashtable {
        private Hashtable<String, DelaysForPacketSize> delays = new Hashtable<String, DelaysForPacketSize>();

        /**
         * Put a delay to an hastable. Hash table is indexed using the packet size.
         * If the packet size is not in the table, creates a new DelaysForPacketSize
         * object and inserts it to the hash table.
         *
         * @param packetSize the packet size
         * @param delay the delay value
         */
        public void put(String packetSize, String delay) {
            Integer delayInt = new Integer(delay);
            int packetSizeInt = Integer.parseInt(packetSize);

            // The key is the raw string, so "100" and "0100" become separate entries even though
            // they parse to the same size.
            DelaysForPacketSize dfps = delays.get(packetSize);
            if(dfps == null) {
                dfps = new MobileDelayGen.DelaysForPacketSize(packetSizeInt);
                dfps.addDelay(delayInt);
                delays.put(packetSize, dfps);
            }
            else { // add a delay to the existing vector of delays
                dfps.addDelay(delayInt);
            }
        }

        /**
         * Return the inner hash table as an equivalent array sorted by packet size.
         *
         * @return the inner hash table as an equivalent array.
         */
        public DelaysForPacketSize[] getDelays() {
            Enumeration<DelaysForPacketSize> e = delays.elements();
            DelaysForPacketSize[] d = new MobileDelayGen.DelaysForPacketSize[delays.size()];

            int i = 0;
            while(e.hasMoreElements()) {
                DelaysForPacketSize dfps = e.nextElement();
                d[i] = dfps;
                i++;
            }
            // Hashtable enumeration order is unspecified, so sorting is needed before getDelay can
            // scan sizes in ascending order.
            Object[] sorted = MathUtils.bubbleSort(d);

            DelaysForPacketSize[] arr = new MobileDelayGen.DelaysForPacketSize[sorted.length];
            for(i = 0; i < sorted.length; i++) {
                arr[i] = (DelaysForPacketSize)sorted[i];
            }
            return arr;
        }
    } // end of DelayHashtable

    /**
     * Read the delay file and store the delay values.
     *
     * @param filename the name of the file containing the delays
     */
    private void readDelayFile(String filename) {
        BufferedReader input = null;

        try {
             input = new BufferedReader( new FileReader(filename) );
         } catch (Exception e ) {
            System.err.println("MobileDelayGen.readDelayFile( ): ERROR: Could not open input file '" + filename + "': " + e.toString());
            e.printStackTrace();
            // An unreadable file ends the whole process, and does so with exit status 0.
            System.exit(0);
        }
        String line = "";
        StringTokenizer st;
        DelayHashtable dht = new DelayHashtable();
        try {
            while (line != null) {
                line = input.readLine();
                // Reading stops at the first empty line as well as at end of file, so any lines
                // after a blank line are ignored.
                if((line != null) && (line.length() != 0)) {
                    line = line.trim();
                    if(line.charAt(0) != '#') { // if not a comment
                        st = new StringTokenizer(line, DELIM);
                        String packetSize = st.nextToken();
                        // Each data line needs at least two space-separated tokens; a shorter line
                        // throws and ends the process through the catch below.
                        String delay = st.nextToken();
                        dht.put(packetSize, delay);
                    }
                }
                else {
                    break;
                }
            }
            input.close();
        } catch (Exception e) {
            System.err.println("MobileDelayGen.readDelayFile( ): ERROR while reading the delay file: " + e.toString());
            e.printStackTrace();
            System.exit(0);
        }
        packetDelays = dht.getDelays();
        for(int i = 0; i < packetDelays.length; i++) {
            System.out.println(packetDelays[i].toString());
        }
    }
}
