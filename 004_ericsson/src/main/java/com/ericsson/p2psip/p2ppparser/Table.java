package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

import java.util.Vector;

/**
 * Base class for TLV objects that contain a table of peer info entries.
 *
 */
public abstract class Table extends TlvObject
{
	protected int		peerCount;
	
	protected Vector	peers; // the peer info entries
        
        
        /**
         * Private no-argument constructor; it exists only so the class cannot be built without a
         * peer list.
         */
        private Table() { super( 0, (byte) 0, 0 ); }

	/**
	 * Constructor
	 * @param p_ab
	 * @param p_peers
	 * @param p_objType
	 */
	public Table( int p_ab, Vector p_peers, byte p_objType )
	{
		super( p_ab, p_objType, 0 );
		
		peers = p_peers;
		peerCount = peers.size();
		// One byte for the peer-count field, then each entry's full TLV size including its own
		// 6-byte header.
		objectLength = 1;
		for ( int i = 0; i < peerCount; i++ ) {
			PeerInfo pi = (PeerInfo)peers.elementAt( i );
			objectLength += pi.tlvSize();
		}
	}
	
	/**
	 * Copy constructor
	 * @param p_arg
	 */
	public Table( Table p_arg )
	{
		super( (TlvObject)p_arg );
		
		// Each entry is deep-copied, so changing the copy's entries never touches the source
		// table.
		peers = new Vector();
		for ( int i = 0; i < p_arg.peers.size(); i++ ) {
			PeerInfo pi = (PeerInfo)p_arg.peers.elementAt( i );
			peers.addElement( new PeerInfo( pi ) );
		}
		peerCount = p_arg.peerCount;
	}

	/**
	 * Returns a byte array containing this object.
	 */
    @Override
    public byte[] getBytes(){
        byte[] retval = new byte[tlvSize()];

        //set the header information
        byte[] myheader = super.getBytes();
        int offset = 0;
        System.arraycopy(myheader, 0, retval, offset, HEADER_SIZE);
        offset = offset + HEADER_SIZE;

        //set the number of peers
        retval[offset] = BitOperations.setBitsInByte((byte)0, (byte)0, (byte)8, peerCount);
        offset ++;
        
        //add the content of the peer info objects
        for(int i = 0; i < peerCount; i ++){
            PeerInfo pi = (PeerInfo)peers.elementAt( i );
            byte[] pibytes = pi.getBytes();
            System.arraycopy(pibytes, 0, retval, offset, pibytes.length);
            offset = offset + pibytes.length;
        }

        return retval;
    }
	
	
	/**
	 * Getter method for the entries field.
	 * @return the entries field.
	 */
	public Vector getEntries() {
		return peers;
	}
	
	
}
