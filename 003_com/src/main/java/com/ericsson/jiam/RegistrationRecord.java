package com.ericsson.jiam;

import com.ericsson.p2psip.util.IPEndpoint;

/**
 * A class which represents a simple record in the Rendezvous server for handling the discovery of
 * mini nodes through the registration process. 
 */
public class RegistrationRecord 
{
  /** The Address of Records (AOR) as a String of the Mini Node being registered */
  private String aor;
  
  /** The B side IP (Rendezvous side) of the registered mini node */
  private IPEndpoint bSideIP;
  
  /** The A side IP (Mini Node side) of the registered mini node */
  private IPEndpoint aSideIP;
  
  /** The port the REGISTER message was received on */
  private int registerReceivedOnPort;

  /**
   * Every field starts unset; -1 marks that no receiving port is known.
   */
  public RegistrationRecord()
  {
    this.aor = null;
    this.aSideIP = null;
    this.bSideIP = null;
    // No setter exists for the port, so it stays -1 for records built with this constructor.
    this.registerReceivedOnPort = -1;
  }

  /**
   * The B side endpoint is left null until setBSideIP is called, so readers of getBSideIP must
   * handle null.
   */
  public RegistrationRecord(String aor, IPEndpoint aSideIP, int registerReceivedOnPort)
  {
    this.aor = aor;
    this.aSideIP = aSideIP;
    this.bSideIP = null;
    this.registerReceivedOnPort = registerReceivedOnPort;
  }
  
  /*
   * G E T T E R S / S E T T E R S
   */

  public String getAor()
  {
    return aor;
  }

  public void setAor(final String aor)
  {
    this.aor = aor;
  }

  public IPEndpoint getBSideIP()
  {
    return bSideIP;
  }

  public void setBSideIP(final IPEndpoint sideIP)
  {
    this.bSideIP = sideIP;
  }

  public IPEndpoint getASideIP()
  {
    return aSideIP;
  }

  public void setASideIP(final IPEndpoint sideIP)
  {
    this.aSideIP = sideIP;
  }

  public int getRegisterReceivedOnPort()
  {
    return registerReceivedOnPort;
  }
}
