package com.selrivex.wpan;

/**
 * marker interface for handlers of responses to local AT commands
 */
public interface AtCommandResponseHandler {
}
