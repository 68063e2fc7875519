package com.ericsson.p2psip.presence;

import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.p2psip.tasks.Task;

/**
 * This class represents a SIP message that is passed for sending (to the SIP stack) to the short-info service.
 */
public class OutgoingMessage extends Task
{
    private SipMessage message;

    public OutgoingMessage(SipMessage message)
    {
        this.message = message;
    }

    public SipMessage getMessage()
    {
        return message;
    }
}
