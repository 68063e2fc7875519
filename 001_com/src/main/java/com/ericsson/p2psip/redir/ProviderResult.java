package com.ericsson.p2psip.redir;

/** 
 * Provides a message and a code that define the outcome of a call. 
 */
public class ProviderResult extends RedirStatus {

  /*
   *  The service Provider.
   */
  private RedirServiceProvider provider;


  /**
   * Constructor. Defines the outcome of a call.
   * 
   * @param status The status code.
   * @param provider The Provider.
   */
  public ProviderResult(int status, RedirServiceProvider provider) {
    super(status);
    // Stored as passed; it is not copied.
    this.provider = provider;
  }

  /**
   * Returns the Provider.
   */
  public RedirServiceProvider getProvider() {
    return provider;
  }
}
