package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.math.MathUtils;
import com.ericsson.p2psip.util.SecureHashAlgorithm;

/**
 ** This class contains various helper methods used in the Redir application.
 */
public abstract class RedirUtils {
	
	/**
	 ** Creates a resource ID based on the given parameters
	 ** 
	 ** @param namespace The namespace
	 ** @param level The tree identifier
	 ** @param position The tree identifier
	 ** 
	 ** @return The resource ID
	 */
	public static byte[] createResourceID(String namespace, int level, long position) {
		// create a resource ID
		String resIDStr = namespace + level + position;
		// The string is encoded with the platform default charset, so the same namespace can hash
		// differently across platforms if it holds non-ASCII characters.
		byte[] resIDStrBytes = resIDStr.getBytes();
		// The digest buffer is 20 bytes, the SHA-1 output size, so resource IDs are always 20
		// bytes long.
		byte[] resourceID = new byte[20];
		SecureHashAlgorithm.computeMessageDigest(resIDStrBytes, resIDStrBytes.length, resourceID);
		
		return resourceID;
	}
	
	
	/**
	 ** Returns the position of the probe tree node for which it is responsible, at
	 ** the given level. For that it divides the peer ID with the interval the node
	 ** is responsible for.
	 ** 
	 ** @param id The peer ID
	 ** @param level The level
	 ** 
	 ** @return The position the node is responsible for
	 */
	public static long getNodeResponsibleFor(byte[] id, int level) {
		P2pSipLogger logger = P2pSipLogger.getInstance("RedirUtils");
		
		// Level L has 10^L nodes, each owning an equal share of the all-ones ID space of id's
		// length; for example level 2 gives 100 slices.
		long numberOfNodesAtCurrentLevel = pow(10L, level);
		ByteArray max = new ByteArray((byte )0xff, id.length);
		ByteArray ba = new ByteArray(id);
		
		/* If the peer ID is smaller than the interval it is responsible for, return
		 * 0 (recall that position numbering starts with 0)
		 * */
		ByteArray oneNodesInterval = MathUtils.divide(max, numberOfNodesAtCurrentLevel);
		// IDs below one slice width belong to position 0; this also skips a division whose
		// quotient would be zero.
		if (ba.compareTo(oneNodesInterval) < 0)
			return 0;
		
		ByteArray result = MathUtils.divide(ba, oneNodesInterval);

		if (logger.checkLevel() >= 5)
			logger.debug("RedirUtils.getNodeResponsibleFor( ):\ndividend: " + ba.toString() +
						 	 "\ndivisor:  " + oneNodesInterval.toString() +
						     "\nresult:   " + result.toString());

		long position = result.getValueAsLong();
		
		return position;
	}
	
	
	/**
	 ** Computes a power expression a<sup>b</sup>. 
	 ** 
	 ** WARNING! The method throws a NumberFormatException if the result
	 ** would fall outside the Long interval.
	 ** 
	 ** @param number Number
	 ** @param exp Exponent
	 ** 
	 ** @return Power 
	 */
	public static long pow(long number, long exp) {
		// the exponent cannot be greater than 12 
		if (number >= 34 && exp > 12)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		// Each guard caps the exponent for bases at or above a threshold; the checks run from the
		// largest base down, so the first match decides. Bases below 4 and negative bases are not
		// capped.
		if (number >= 30 && exp > 13)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 26 && exp > 13)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 24 && exp > 13)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 22 && exp > 14)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 20 && exp > 14)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 18 && exp > 15)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 16 && exp > 16)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 14 && exp > 16)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 12 && exp > 17)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp);
		
		if (number >= 10 && exp > 19)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 8 && exp > 21)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 6 && exp > 24)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		if (number >= 4 && exp > 32)
			throw new NumberFormatException("RedirUtils.pow( ): Too high exp: " + exp + ", number: " + number);
		
		// A zero or negative exponent skips the loop and returns 1.
		long result = 1;
		for (int i = 0; i < exp; i++)
			result *= number;
		
		return result;
	}
}
