package com.ericsson.jiam;

import com.ericsson.p2psip.util.IPEndpoint;

/**
 * A registration database entry.
 */
public class Registration
{
  /** The SIP address of record (AoR) of the registering UA. */
  private String aor;

  /** The source of a SIP REGISTER request. */
  private IPEndpoint source;

  /** The contact of the registering UA. */
  private IPEndpoint contact;

  /** The expiry value given when registering. */
  private int expires;

  /**
   * An empty entry: the fields are null and expires -1, meaning nothing was set.
   */
  public Registration()
  {
    aor = null;
    contact = null;
    source = null;
    expires = -1;
  }

  /**
   * The source endpoint is left null; only setSource fills it.
   */
  public Registration(
                      String aor,
                      IPEndpoint contact,
                      int expires)
  {
    this.aor = aor;
    this.contact = contact;
    this.source = null;
    this.expires = expires;
  }

  public String getAor()
  {
    return aor;
  }

  public void setAor(String aor)
  {
    this.aor = aor;
  }

  public IPEndpoint getSource()
  {
    return source;
  }

  public void setSource(IPEndpoint source)
  {
    this.source = source;
  }

  public IPEndpoint getContact()
  {
    return contact;
  }

  public void setContact(IPEndpoint contact)
  {
    this.contact = contact;
  }


  public int getExpires()
  {
    return expires;
  }


}
