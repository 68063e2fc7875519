package com.ericsson.jiam.sip;

import com.ericsson.jiam.sip.uri.SipUri;
import com.ericsson.p2psip.P2pSipException;

/**
 * Maps a SIP URI to another SIP URI.
 */
public interface MessageFilter {
    /**
     * Maps the given SIP URI.
     * 
     * @param originalRequestUri the SIP URI to map
     * @return the mapped SIP URI 
     * @throws P2pSipException
     * @throws  SipException
     */
    SipUri handle(SipUri originalRequestUri) throws SipException, P2pSipException;
}
