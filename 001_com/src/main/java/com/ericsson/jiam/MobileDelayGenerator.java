package com.ericsson.jiam;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Random;
import java.util.StringTokenizer;

/** 
 * Matches the size of a IP packet to a history of such events in the "real world"
 * and generates the corresponding delay. 
 */

public class MobileDelayGenerator {
	
	public static final int TO_SERVER_PRIMARY = 0;
	public static final int MOBILE_PRIMARY = 1;
	public static final int TO_SERVER_SECONDARY = 2;
	public static final int MOBILE_SECONDARY = 3;

	private static MobileDelayGenerator mobileDelays = null;
	private static MobileDelayGenerator toServerDelays = null;

	/**
	 * The fixed seed makes the delay sequence repeat across runs; RANDOM_SEED holds the same
	 * value.
	 */
	Random random = new Random(81726354);	// Fixed seed

	private static final int RANDOM_SEED = 81726354;
	
	private static final String MOBILE_DELAY_FILE = "mobile_delays.txt";
	private static final String TO_SERVER_DELAY_FILE = "mobile_to_server_delays.txt";

	private static final String DELIMITER = " ";

	private SizeBucket[] delayBuckets;

	private MobileDelayGenerator(String filename) {
		readDelayFile(filename);
	}
	
	/**
	 * Both tables are loaded on the first call and shared after that. Primary and secondary
	 * directions map to the same table, and an unknown direction returns null.
	 */
	public static MobileDelayGenerator forDirection(int direction) {
		if (mobileDelays == null) {
			mobileDelays = new MobileDelayGenerator(MOBILE_DELAY_FILE);
			toServerDelays = new MobileDelayGenerator(TO_SERVER_DELAY_FILE);
		}
		switch (direction) {
		case TO_SERVER_PRIMARY:
			return toServerDelays;
		case MOBILE_PRIMARY:
			return mobileDelays;
		case TO_SERVER_SECONDARY:
			return toServerDelays;
		case MOBILE_SECONDARY:
			return mobileDelays;
		}
		return null;
	}

	/**
	 * Given the size of a packet, determines the expected delay. Only the size
	 * is considered.
	 * 
	 * @param pktSize
	 *            Size of the packet in octets.
	 * @return Delay in ms.
	 */
	public int lookupDelay(int pktSize) {

		// Buckets are in ascending size order, so the first bucket at least as large as the packet
		// wins. For example, with buckets 100 and 500, a 300-byte packet uses 500.
		int i = 0;
		SizeBucket bucket;
		while (i < delayBuckets.length) {
			bucket = delayBuckets[i];
			if (pktSize <= bucket.getSize()) {
				return bucket.randomValue();
			}
			i++;
		}
		// A packet larger than every bucket uses the largest bucket; an empty table throws here.
		return delayBuckets[delayBuckets.length - 1].randomValue(); // If we
																	// don't
																	// know, use
																	// the
																	// largest
																	// bucket.
	}

	private void readDelayFile(String filename) {
		BufferedReader lineReader = null;
		try {
			lineReader = new BufferedReader(new FileReader(filename));
		} catch (Exception e) {
			System.err
					.println("MobileDelayGen.readDelayFile( ): ERROR: Could not open "
							+ "input file '"
							+ filename
							+ "': "
							+ e.toString());
			e.printStackTrace();
			// A file that cannot be opened ends the whole process with status 0.
			System.exit(0);
		}

		StringTokenizer st;
		String szBuffer = "";

		DelayTableBuilder b = new DelayTableBuilder(this);

		try {
			while (szBuffer != null) {
				szBuffer = lineReader.readLine();
				// An empty line ends reading, so lines after it are ignored.
				if (szBuffer == null || szBuffer.trim().length() == 0) {
					break;
				}
				szBuffer = szBuffer.trim();
				// Lines are trimmed first, so indented comment lines are skipped too.
				if (szBuffer.charAt(0) == '#') {
					continue;
				} // Skip comment lines

				st = new StringTokenizer(szBuffer, DELIMITER);
				// Each line is "size delay" separated by spaces; any extra tokens are ignored.
				b.addDelay(st.nextToken(), st.nextToken());
			}
			lineReader.close();
		} catch (Exception e) {
			System.err
					.println("MobileDelayGen.readDelayFile( ): ERROR while reading the delay file: "
							+ e.toString());
			e.printStackTrace();
			System.exit(0);
		}

		delayBuckets = b.buildBuckets();
		for (int i = 0; i < delayBuckets.length; i++) {
			System.out.println(delayBuckets[i].toString());
		}
	}

}
