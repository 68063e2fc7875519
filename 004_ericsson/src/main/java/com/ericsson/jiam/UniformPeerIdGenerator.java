/*
 * Generates peer IDs in rounds: each round starts from a value with a single bit set, and every
 * further ID in that round adds a left-shifted copy of that bit to a running sum. The round, the
 * number of IDs left in it and the sum are kept in the instance, so each ID depends on how many
 * calls came before. getInstance shares one instance whose bit width is fixed by the first call.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.bignum.BitPosition;
import com.ericsson.p2psip.bignum.ByteArray;
import com.ericsson.p2psip.bignum.MathUtils;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.PeerID;

public class UniformPeerIdGenerator {
	private static UniformPeerIdGenerator instance = null;
	private int round = 1;
	private int remainingInRound = 1;
	private int peerIdBits, byteLength;
	private int generatedCount;
	private ByteArray sum;
	private Logger log;

	public static UniformPeerIdGenerator getInstance( int peer_id_bits ) {
		if ( instance == null )
			instance = new UniformPeerIdGenerator( peer_id_bits );
		
		return instance;
	}
	
	public UniformPeerIdGenerator( int peer_id_bits ) {
		peerIdBits = peer_id_bits;
		// Integer division: 160 bits give 20 bytes, and a width that is not a multiple of 8 loses
		// the remainder.
		byteLength = peerIdBits / 8;
		generatedCount = 0;
		new ByteArray( 0, byteLength );
		log = Logger.getLogger( "UniPidGen" );
	}
	
	/**
	 * Returns a byteLength-byte value with only the bit at position exp set, as BitPosition counts
	 * it; for 160 bits, round 1 asks for position 159.
	 */
	private ByteArray twoToPower( int exp ) {
		ByteArray re;
		BitPosition bp;
		log.debug( "UniformPeerIDGenerator.twoToPower( ): exp: " + exp );
		
		re = new ByteArray( 0, byteLength );
		bp = new BitPosition( 0, 0, byteLength );
		
		bp.setPosition( exp );
		log.debug( "UniformPeerIDGenerator.twoToPower( ): BitPos: " + bp.toString() );
		
		re.setBit( bp, 1 );
		
		return re;
	}
	
	public PeerID nextPeerId( ) {
		PeerID re;
		ByteArray nb;
		
		nb = twoToPower( peerIdBits - round );
		generatedCount++;
		if ( generatedCount == 1 )
			sum = nb;
		else {
			nb.shiftLeftWithCarry();
			sum = MathUtils.add( sum, nb ).getLength();
		}
		remainingInRound--;
		
		// The PeerID is built before the end-of-round reset below replaces sum.
		re = new PeerID( sum );
		System.out.println( "Sum: " + sum.toString() + ", round: " + round + ", IDs generated: " + 
				generatedCount );
		
		// Have we reached the end of the level?
		if ( remainingInRound == 0 ) {
			// The number of IDs for the next round comes from twoToPowerOptimized(round - 1), and
			// the sum and count start again from zero.
			round++;
			remainingInRound = P2ppUtils.twoToPowerOptimized( round - 1 );
			generatedCount = 0;
			sum = new ByteArray( 0, byteLength );
		}
		
		return re;
	}
}
