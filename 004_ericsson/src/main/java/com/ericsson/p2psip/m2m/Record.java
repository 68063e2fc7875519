/*
 * Holds one node's routing entry (position, name, endpoint, join and leave times) and converts it
 * to and from a fixed-size binary form in an EncodedSequence. encode and getBytes write the fields
 * in the same order that parse reads them, so the three must change together. getBytes differs
 * only in allocating its own LENGTH-sized sequence. ProxyNode reads and writes its records through
 * these methods.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.Serializable;

public class Record implements Serializable{
	
	/**
	 * Wrapper for the parameters the Proxy node needs to store for routing purposes
	 */
	
	private static final long serialVersionUID = -6334752500624757412L;
	
	private int vectorpos;
	private String name;
	private IPEndpoint ip;
	private long t_join;
	private long t_leave;
	
	public static final int L_POSITION = 4;
	public static final int L_NAME = 32;
	public static final int L_IP = 16;
	public static final int L_PORT = 4;
	public static final int L_TIMESTAMP = 8;
	/**
	 * 4 + 32 + 16 + 4 + 2*8 = 72 bytes; the endpoint is counted as L_IP plus L_PORT bytes.
	 */
	public static final int LENGTH = L_POSITION + L_NAME + L_IP + L_PORT + 2*L_TIMESTAMP;
	
	/**
	 * Empty constructor
	 */
	public Record(){
		vectorpos = -1;
		name = "";
		ip = new IPEndpoint();
		t_join = -1;
		t_leave = -1;
	}
	
	/**
	 * Copy constructor
	 */
	public Record(Record r){
		vectorpos = r.vectorpos;
		name = r.name;
		// The endpoint object is shared with r, not copied.
		ip = r.ip;
		t_join = r.t_join;
		t_leave = r.t_leave;
	}
	
	/**
	 * Constructor
	 */
	public Record(int vectorpos, String name, IPEndpoint ip, long t_join, long t_leave){
		this.vectorpos = vectorpos;
		this.name = name;
		this.ip = ip;
		this.t_join = t_join;
		this.t_leave = t_leave;
	}
	
	public void encode(EncodedSequence seq){
		seq.addInt(vectorpos);
		
		// The name's default-charset bytes are cut or zero-padded to exactly 32; for example, a
		// 40-byte name keeps only its first 32 bytes.
		byte[] nam = new byte[L_NAME];
		System.arraycopy(name.getBytes(), 0, nam, 0, Math.min(name.getBytes().length, L_NAME));
		
		seq.add(nam);
		
		ip.encode(seq);
		seq.addLong(t_join);
		seq.addLong(t_leave);
	}
	
	public static Record parse(EncodedSequence seq){
		Record r = new Record();
		r.setVectorpos( seq.parseInt() );
		
		// trim drops the zero padding, but it also drops any leading or trailing spaces of the
		// original name.
		r.setName( new String( seq.parseByteArray(L_NAME)).trim() );
		
		r.setIp(  IPEndpoint.parse(seq) );
		
		r.setT_join( seq.parseLong() );
		r.setT_leave( seq.parseLong() );
		
		return r;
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
	
	public byte[] getBytes(){
		EncodedSequence seq = new EncodedSequence(LENGTH);
		
		seq.addInt(vectorpos);
		byte[] nam = new byte[L_NAME];
		System.arraycopy(name.getBytes(), 0, nam, 0, Math.min(name.getBytes().length, L_NAME));
		
		seq.add(nam);
		
		ip.encode(seq);
		seq.addLong(t_join);
		seq.addLong(t_leave);
		
		return seq.getBytes();
	}
	@Override
	public String toString(){
		return "[" + vectorpos + " | " + name + " | " + ip.getIpAddress().toString() + ":" + ip.getPort() +
				" | " + t_join + " | " + t_leave + "]";
	}
}
