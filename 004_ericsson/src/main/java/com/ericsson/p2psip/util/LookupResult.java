/*
 * Carries the outcome of a lookup: the endpoint found, a status code with a success flag, optional
 * info text, a retry hint, a response code, and the fetched peer ID, kind ID and data. Callers
 * fill it through the constructors and setters and read it back. Nothing is derived except the
 * text that toString builds.
 */
package com.ericsson.p2psip.util;

public class LookupResult
{
  private IPEndpoint ipEndpoint;
  
  private int status;
  
  private boolean success;
  
  private String info;
  
  private boolean tryAgain;
  
  private int respCode;
  
  private String lookupID;
  
  private byte[] hit;
  private byte[] fetchedPeerID;
  private byte[] data;
  private int kindID;
  
  /**
   * Starts with success set to true while status, respCode and kindID hold -1; lookupID and data
   * stay null.
   */
  public LookupResult()
  {
    ipEndpoint = null;
    status = -1;
    success = true;
    info = null;
    tryAgain = false;
    respCode = -1;
    hit = null;
    fetchedPeerID = null;
    kindID = -1;
  }
  
  /**
   * The kindID argument is stored as given.
   */
  public LookupResult(IPEndpoint ipEndpoint, int status, boolean success, byte[] fetchedPeerID, int kindID)
  {
    this.ipEndpoint = ipEndpoint;
    this.status = status;
    this.success = success;
    info = null;
    tryAgain = false;
    respCode = -1;
    hit = null;
    this.fetchedPeerID = fetchedPeerID;
    this.kindID = kindID;
  }
  
  public IPEndpoint getIpEndpoint()
  {
    return ipEndpoint;
  }
  
  public void setIpEndpoint(IPEndpoint ipEndpoint)
  {
    this.ipEndpoint = ipEndpoint;
  }
  
  public int getStatus()
  {
    return status;
  }
  
  public boolean isSuccessful()
  {
    return success;
  }
  
  /**
   * Status and success are set together, so one cannot be changed without the other.
   */
  public void setStatus(int status, boolean success)
  {
    this.status = status;
    this.success = success;
  }
  
  public void setInfo(String info)
  {
    this.info = info;
  }
  
  /**
   * Overloaded with the getter below; this form takes the boolean and stores it as the retry hint.
   */
  public void shouldLookupBeRetried(boolean tryAgain)
  {
    this.tryAgain = tryAgain;
  }
  
  public boolean shouldLookupBeRetried()
  {
    return tryAgain;
  }
  
  public void setResponseCode(int responseCode)
  {
    respCode = responseCode;
  }
  
  public int getResponseCode()
  {
    return respCode;
  }
  
  /**
   * Names the status through DHTEvent.eventToString and appends the info text after ': ' when one
   * was set.
   */
  public String toString()
  {    
    String lookupResultStr = DHTEvent.eventToString(status);
   
    if(info != null)
    {
      lookupResultStr += ": " + info;
    }
    
    return lookupResultStr;
  }
  
  public void setLookupID(String lookupID) {
    this.lookupID = lookupID;
  }
  
  public String getLookupID() {
    return lookupID;
  }
  
  public byte[] getHit()
  {
    return hit;
  }
  
  public void setHit(byte[] portion)
  {
    hit = portion;
  }
  
  public byte[] getFetchedPeerID()
  {
    return fetchedPeerID;
  }
  
  public void setFetchedPeerID(byte[] fetchPeerID)
  {
    fetchedPeerID = fetchPeerID;
  }
  
  public void setData(byte[] data) {
    this.data = data;
  }
  
  public byte[] getData() {
    return data;
  }

public void setKindID(int kindID) {
	this.kindID = kindID;
}

public int getKindID() {
	return kindID;
}
  
}
