/*
 * Wraps a numeric callback completion code and renders it as text: 0 gives "success", 1 "failed",
 * and any other value "unknown".
 */
package com.ericsson.p2psip.m2m;

public class P2P4M2MCallbackResult
{
  public final static int SUCCESS = 0;

  public final static int FAILED = 1;

  int code;

  public P2P4M2MCallbackResult(int code)
  {
    this.code = code;
  }

  @Override
  public String toString()
  {
    String v = "";

    switch (code)
    {
      case SUCCESS:
        v = "success";
        break;

      case FAILED:
        v = "failed";
        break;
      default:
        v = "unknown";
        break;
    }
    return v;
  }
}
