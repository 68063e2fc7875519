package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.Serializable;

/**
 * Record stands for a node identification - an entry in the 2D vector or it describes 
 * a departed node (when t_join is -1 msec). 
 * 
 */
public class Record implements Serializable{
	
 // Encoded layout:
 //   position         (int,  4 bytes)
 //   node name        (String, 32 bytes, zero padded)
 //   node IP          (IPEndpoint, includes the port)
 //   timestamp joined (long, 8 bytes)
 //   timestamp left   (long, 8 bytes)

	private static final long serialVersionUID = -6334752500624757412L;
	  public static final int L_POSITION = 4;			// Position length, in bytes
	  public static final int L_NAME = 32;				// Name Length, in bytes
	  public static final int L_IP = 16;				// IP-Endpoint length, in bytes;
	  public static final int L_PORT = 4;				// Port length, in bytes;
	  public static final int L_TIMESTAMP = 8;		// Timestamp length, in bytes 
	  /**
	   * LENGTH = 4 + 32 + 16 + 4 + 2*8 = 72 bytes; getBytes sizes its buffer with it, so it must
	   * cover whatever ip.encode writes.
	   */
	  public static final int LENGTH = L_POSITION + L_NAME + L_IP+L_PORT + 2*L_TIMESTAMP;
	  
	private int vectorpos;		   // position in the 2-D vector 
	private String name;
	private IPEndpoint ip;			// it has port!
	
	private long t_join;			// in msec.
	private long t_leave;			// in msec.	  
	  
	/**
	 * Constructor
	 */
	public Record(){ 
		// The default record has position -1, an empty name and both times at -1, the marker for a
		// departed node.
		vectorpos=-1;
		name="";
		ip=new IPEndpoint();
		t_join=-1;
		t_leave=-1;
	}
	
	public Record(Record another){ 
		vectorpos=another.vectorpos;
		name=another.name;
		// The endpoint is shared with the source record, not copied, so changes to it show through
		// both records.
		ip=another.ip;
		t_join=another.t_join;
		t_leave=another.t_leave;
	}
	
	public Record(int vectorpos, String name,IPEndpoint ip,long t_join, long t_leave ){ 
		this.vectorpos=vectorpos;
		this.name=name;
		this.ip=ip;
		this.t_join=t_join;
		this.t_leave=t_leave;	  
	}

	/**
	 * Constructs a bit string representation of this block and adds it
	 * to the end of the given <code>encodedSequence</code>.
	 * 
	 * @param encodedSequence       The bitstring to which this block should be added
	 */

	public void encode( EncodedSequence encodedSequence) {
		encodedSequence.addInt(vectorpos); 
		byte[] namebytes=new byte[Record.L_NAME];
		// Names longer than 32 bytes are cut off, shorter ones are zero padded; bytes use the
		// platform default charset, so a multi-byte character can be split at the cut.
		System.arraycopy(name.getBytes(), 0, namebytes, 0, Math.min(name.getBytes().length, Record.L_NAME));
		encodedSequence.add(namebytes);
		// The field order here must match parse and getBytes exactly, or the two sides misread
		// every field after the first difference.
		ip.encode(encodedSequence);
		encodedSequence.addLong(t_join);
		encodedSequence.addLong(t_leave);
	}
	
	/**
	 * Parses a bitstring from <code>encodedSequence</code> and creates a new object from it.
	 * 
	 * @param encodedSequence       The bitstring that should be parsed
	 * @return                                      The new object
	 */
	public static Record parse( EncodedSequence encodedSequence ) {
		Record record = new Record();
		record.setVectorpos(encodedSequence.parseInt());
		// trim() strips the zero padding along with any leading or trailing spaces, so a name with
		// such spaces does not come back unchanged.
		String nm =new String(encodedSequence.parseByteArray(Record.L_NAME)).trim();
		record.setName(nm);
		IPEndpoint ip= IPEndpoint.parse(encodedSequence);
		record.setIp(ip);
		record.setT_join(encodedSequence.parseLong());
		record.setT_leave(encodedSequence.parseLong());		
		return record;
	}


	public int getVectorpos() {
		return vectorpos;
	}
	public void setVectorpos(int vectorpos) {
		this.vectorpos = vectorpos;
	}
	public IPEndpoint getIp() {
		return ip;
	}
	public void setIp(IPEndpoint ip) {
		this.ip = ip;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getT_join() {
		return t_join;
	}
	public void setT_join(long t_join) {
		this.t_join = t_join;
	}
	public long getT_leave() {
		return t_leave;
	}
	public void setT_leave(long t_leave) {
		this.t_leave = t_leave;
	}
	
	/**
	 * Writes the same layout as encode, but into a fresh sequence of LENGTH bytes.
	 */
	public byte[] getBytes() {
		EncodedSequence eS= new EncodedSequence(LENGTH);
		eS.addInt(vectorpos); 
		byte[] namebytes=new byte[Record.L_NAME];
		System.arraycopy(name.getBytes(), 0, namebytes, 0, Math.min(name.getBytes().length, Record.L_NAME));
		eS.add(namebytes);
		ip.encode(eS);	
		eS.addLong(t_join);
		eS.addLong(t_leave);
		return eS.getBytes();
	}	
	
	@Override
	public String toString(){
		// Fails with a NullPointerException if ip is null or holds no address.
		return "["+vectorpos+" | "+name+" | "+ip.getIpAddress().toString()+":"+ip.getPort()+" | "+t_join +" | "+t_leave+"]";
	}
	
}
