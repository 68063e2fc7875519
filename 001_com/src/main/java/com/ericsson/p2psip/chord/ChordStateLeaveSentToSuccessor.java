/*
 * Handles replies and timeouts while a Leave request forwarded to the successor is still waiting
 * for its answer. A type-4 response and a code-4 timeout end the wait in the same way. The outcome
 * is recorded through the chord's logLookupMiss, a Leave carrying the stored resource records goes
 * out through sendLeave, and performAction(9) is then invoked. Requests and other response types
 * are only logged as warnings, and no further action is taken here.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * This is the Chord state used when a Leave request has been forwarded to the successor.
 */
public class ChordStateLeaveSentToSuccessor extends ChordState {

    @Override
    public void receiveMessageAbstract(P2ppMessage message, ChordContext context) {

            // Anything that is neither a response nor a response ACK counts as a request, so a
            // response ACK falls into the else branch and is handled exactly like a response.
            if( !message.isResponse() && !message.isResponseAck() ) {
    /* A request: not handled in this state */
                context.logMessage("ChordStateLeaveSentToSuccessor.processMessage( ): WARNING: No processing " +
                        "implemented for a " + message.header.getMessageType() + " request.", 2);

            } else {
      /* A response or a response ACK has been received */

                if( message.header.getMessageType() == 4 ) {

                    short statusCode = message.header.getStatusCode();
                    context.logMessage("ChordStateUserDeregistration( ): " +
                            "A Leave response " + statusCode + " '" + P2ppUtils.statusCodeToString( statusCode ) +
                            "' was received from the successor. Next, a Leave " +
                            "request will be sent to the predecessor.", 5);

                    // Any status other than 200, for example 404, is recorded as a failure, but
                    // the Leave sequence continues regardless; the status only changes the
                    // recorded text.
                    if( statusCode != 200 ) {
                        context.getChord().logLookupMiss( "Leave to successor failed: " +
                                statusCode + " '" + P2ppUtils.statusCodeToString( statusCode ) + "'" );
        
                    } else {
                        context.getChord().logLookupMiss( "Leave to successor succeeded" );
                    }

                    // The next Leave goes out before performAction(9) runs, and it carries
                    // whatever resource records the chord's storage holds at this moment.
                    sendLeave( context.getChord().getStorage().getResourceRecords(), context );
                    context.getChord().performAction( 9 );

                } else {

                    context.logMessage("ChordStateLeaveSentToSuccessor.processMessage( ): " +
                            "WARNING: No processing implemented for a " +
                            message.header.getMessageType() + " response.", 2);
                }

            }
    }

    @Override
    public void receiveTimeout2( int code, ChordContext context ) {
        
        context.logMessage("Entering method ChordStateLeaveSentToSuccessor.receiveTimeout( ): a " +
                ChordUtils.describeAction( code ) + " timeout was received.", 5);

        // Code 4 is the only timeout acted on; it follows the same path as a received response,
        // with "local timeout" recorded as the failure reason.
        if( code == 4 ) {

            /* Timeout while waiting for a response from the topological successor. */
            /* Just send a Leave request to the predecessor. */
            context.logMessage("ChordStateLeaveSentToSuccessor." +
                    "receiveTimeout( ): Sending of Leave request to the successor " +
                    "failed. Sending a Leave request to the predecessor.", 5);
            context.getChord().logLookupMiss( "Leave to successor failed: local timeout" );
            sendLeave( context.getChord().getStorage().getResourceRecords(), context );
            context.getChord().performAction( 9 );

        } else {

            context.logMessage("ChordStateLeaveSentToSuccessor.receiveTimeout( ): " +
                    "WARNING: An unsupported timeout event was received.", 2);

        }

        // Written on both branches, including after an unsupported timeout code.
        context.logMessage("Exiting method ChordStateLeaveSentToSuccessor.receiveTimeout( ).", 5);
    }

}
