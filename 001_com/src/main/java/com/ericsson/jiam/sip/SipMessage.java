/*
 * Stores a SIP message's headers as the entries of the Hashtable it extends, keyed by header name:
 * a name with one value maps to a single SipHeader and a repeated name maps to a Vector of them.
 * The add, get and remove methods keep that two-shape layout, and encode() and copyTo() depend on
 * it. Next to the headers it keeps the body, body streams created on first use, and links such as
 * transaction, dialog, branch, connection and source address. Subclasses supply the start line,
 * the owner core, the description and clone().
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.sip.util.SipElement;
import com.ericsson.jiam.header.SipHeader;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class SipMessage
extends Hashtable
implements SipElement
{
  private String protocol = "SIP";
  private String version = "2.0";
  /**
   * Raw body bytes; null means no body, and encode() and getBodyInput() then treat the body as
   * empty.
   */
  private byte[] body;

  /**
   * Created on the first getBodyOutput() call; once it is set, every encode() replaces body with
   * its current contents.
   */
  private java.io.ByteArrayOutputStream bodyOut;
  /**
   * Built from body on the first getBodyInput() call; a later setBody() does not change a stream
   * that already exists.
   */
  private java.io.ByteArrayInputStream bodyIn;  
  private SipSession transaction;


  private SipDialog dialog;
  private String branch;
  
  private SipIPConnection connection;
  private int priority;
  
  private boolean lenient = false;
  private IPEndpoint sourceAddress;

  
 
  /**
   * Passes this message to the owner core's send(); does nothing when getOwner() returns null.
   */
  public void notifyOwner() throws SipException  {
    if ( getOwner() != null )  {
      getOwner().send(this);
    }
  }


  public SipSession getTransaction() {
    return transaction;
  }
  protected void setTransaction(SipSession transaction) {
    this.transaction = transaction;
  }


  public SipDialog getDialog() {
    return dialog;
  }
  protected void setDialog(SipDialog dialog) {
    this.dialog = dialog;
  }


  public String getBranch() {
    return branch;
  }
  protected void setBranch(String branch) {
    this.branch = branch;
  }


  public abstract SipCore getOwner();

 

  /**
   * Adds a header without dropping existing values of the same name. Example: with one Via stored,
   * adding a second Via with aInsertFirst=true stores the Vector [new, old]. If a Vector is
   * already stored, it is changed in place and put back.
   */
  public void addHeader(SipHeader aValue, boolean aInsertFirst) {
    Object existingValue = get(aValue.getName());

    //  existingValue was null - add this as single header
    if ( existingValue==null )  {
      addHeader(aValue);
    }

    //  there is already a value of this header
    else  {
      Vector headers = null;
      if ( existingValue instanceof SipHeader )  {
        // Wraps the existing single value in a Vector so that both values are kept.
        headers = new Vector(2,1);
        headers.addElement(existingValue);
      }
      else if ( existingValue instanceof java.util.Vector )  {
        headers = (Vector)existingValue;
      }
      if ( headers!=null )  {
        if ( aInsertFirst )  {
          headers.insertElementAt(aValue,0);
        }
        else  {
          headers.addElement(aValue);
        }
        put(aValue.getName(),headers);
      }
    } 
  }
  
  
  /**
   * Replaces any value or Vector already stored under this name, unlike the two-argument form.
   */
  public void addHeader(SipHeader aValue) {
    put(aValue.getName(),aValue);
  }
  

  /**
   * Every element is stored under the first element's name. One element is stored as a single
   * header, two or more as a new Vector, and either replaces the previous entry. An empty array
   * changes nothing.
   */
  public void addHeaders(SipHeader[] aValue) {
    if (aValue==null )  {
      return;
    }
    if ( aValue.length==1 )  {
      put(aValue[0].getName(),aValue[0]);
    }  
    if ( aValue.length>1 )  {
      Vector headers = new Vector(aValue.length);
      for ( int i=0;  i<aValue.length;  i++ )  {
        headers.addElement(aValue[i]);
      }
      put(aValue[0].getName(),headers);
    }  
  }
  

  /**
   * Returns the single value, or the first value of a repeated header; returns null when the name
   * is absent.
   */
  public SipHeader getHeader(String aName) {
    Object o = get(aName);
    if ( (o==null) || (o instanceof SipHeader) )  {
      return (SipHeader)o;
    }
    if ( o instanceof Vector )  {
      return (SipHeader)((Vector)o).firstElement();
    }
    return null;
  }
  
  
  /**
   * Builds a new array even when only one header is stored, and returns null rather than an empty
   * array when the name is absent.
   */
  public SipHeader[] getHeaders(String aName) {
    Object o = get(aName);
    if ( o instanceof SipHeader )  {
      return new SipHeader[] { (SipHeader)o };
    }
    if ( o instanceof Vector )  {
      SipHeader[] headers = new SipHeader[((Vector)o).size()];
      ((Vector)o).copyInto(headers);
      return headers;
    }
    return null;
  }
  

  /**
   * Returns only the value strings, in stored order; returns null when the name is absent.
   */
  public String[] getHeaderValues(String aName) {
    Object o = get(aName);
    if ( o instanceof SipHeader )  {
      return new String[] { ((SipHeader)o).getValue() };
    }
    if ( o instanceof Vector )  {
      String[] values = new String[((Vector)o).size()];
      for ( int i=0;  i<((Vector)o).size();  i++ )  {
        values[i] = ((SipHeader)((Vector)o).elementAt(i)).getValue();
      }
      return values;
    }
    return null;
  }

  
  /**
   * For a repeated header only the first value is removed, and the Vector is taken out of the
   * table when it becomes empty.
   */
  public void removeHeader(String aName) {
    Object o = get(aName);
    if ( o instanceof SipHeader )  {
      remove(aName);
    }
    if ( o instanceof Vector )  {
      ((Vector)o).removeElementAt(0);
      if ( ((Vector)o).isEmpty() )  {
        remove(aName);
      }
    }
  }
  
  /**
   * Returns the same stream after the first call, so writes from separate callers build up in one
   * buffer.
   */
  public OutputStream getBodyOutput() {
    if ( bodyOut!=null )  {
      return bodyOut;
    }
    bodyOut = new java.io.ByteArrayOutputStream();
    return bodyOut;
  }
  
  /**
   * Later calls return the same stream, at whatever read position it has reached.
   */
  public InputStream getBodyInput() {
    if ( bodyIn!=null )  {
      return bodyIn;
    }
    bodyIn = new java.io.ByteArrayInputStream(body!=null ? body : new byte[0]);
    return bodyIn;
  }
  
  @Override
  public void encode(StringBuffer aBuffer) {
    
    // Hashtable key order does not follow insertion order, so header names may come out in any
    // order; the values of one repeated name keep their Vector order.
    Enumeration names = keys();
    while ( names.hasMoreElements() )  {
      // Most of the headers are stored directly but headers with
      // several values are stored as a Vector.
      SipHeader[] headers = getHeaders((String)names.nextElement());  
      // getHeaders() cannot return null here, because the name was taken from the table's own
      // keys.
      for ( int n=0;  n<headers.length;  n++ )  { aBuffer.append(headers[n]); }
    }
    
    // The empty line marks the end of the header section and the start of the body.
    aBuffer.append("\r\n");
    // Copying the output stream into body here keeps the stream, so bytes written after an
    // encode still reach the body the next time encode runs.
    if ( bodyOut!=null )  {
      body = bodyOut.toByteArray();
    }
    if ( body!=null )  {
      // The body bytes are turned into text with the platform's default charset.
      aBuffer.append(new String(body));
    }
  }  
  
  @Override
  public String toString() {
    StringBuffer b = new StringBuffer();
    encode(b);
    return b.toString();
  }  
 
  
  public abstract String describe();




  public String getProtocol() {
    return protocol;
  }
  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }





  public String getVersion() {
    return version;
  }
  public void setVersion(String version) {
    this.version = version;
  }




  public byte[] getBody() {
    return body;
  }
  public void setBody(byte[] body) {
    this.body = body;
  }



  public void setLenient(boolean lenient) {
    this.lenient = lenient;
  }
  public boolean isLenient() {
    return lenient;
  }






  public void setSourceAddress(IPEndpoint sourceAddress) {
    this.sourceAddress = sourceAddress;
  }
  public IPEndpoint getSourceAddress() {
    return sourceAddress;
  }



  @Override
  public abstract Object clone();
  
  
  /**
   * Copies the body bytes and clones every header into aMessage. Protocol, version, branch,
   * dialog, connection, priority and the other fields are not copied. Each name's entry replaces
   * whatever aMessage already held under that name.
   */
  public void copyTo(SipMessage aMessage) {
    if ( body!=null )  {
      aMessage.body = new byte[body.length];
      System.arraycopy(body,0,aMessage.body,0,body.length);
    }
    for ( Enumeration e=elements();  e.hasMoreElements();  )  
    {
      Object obj = e.nextElement();
      if ( obj instanceof SipHeader )  {
        aMessage.addHeader((SipHeader)((SipHeader)obj).clone());
      }
      else if ( obj instanceof java.util.Vector )  {
        Vector v = (java.util.Vector)obj;
        SipHeader[] h = new SipHeader[v.size()];
        for ( int i=0;  i<v.size();  i++ )  {
          h[i] = (SipHeader)((SipHeader)v.elementAt(i)).clone();
        }
        aMessage.addHeaders(h);
      }
      else  {
        throw new RuntimeException("SipRequest.clone(): ERROR: SipMessage's hash table contains an object of invalid type!");
      }
    }
  }


  public void setConnection(SipIPConnection aConnection) {
    connection = aConnection;
  }
  public SipIPConnection getConnection() {
    return connection;
  }


  //=============================================
  // handling priority

  /**
   * Sets the priority of the message.
   * @param aPriority the message priority
   */
  public void setPriority(int aPriority) {
    priority = aPriority;
  }
  /**
   * Returns the priority of the message.
   * @return the message priority
   */
  public int getPriority() {
    return priority;
  }
  
}
