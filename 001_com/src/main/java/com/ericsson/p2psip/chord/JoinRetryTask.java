/*
 * Runs once per scheduled join retry. Under the lock, it first raises the retry delay and then
 * resends according to the current state.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

class JoinRetryTask extends ScheduledTask {
    final ChordData chordData;

    JoinRetryTask(ChordData context) {
        super();
        this.chordData = context;
    }

    /**
     * This task runs under the lock, like the other timer tasks.
     */
    public void run() {
      synchronized (chordData.lock) {
        // the retry delay starts at 2000 ms and doubles on every retry
        if (chordData.joinRetryDelay == 0)
            chordData.joinRetryDelay = 2000;
        else
            chordData.joinRetryDelay *= 2;

        final ChordContext channelHandler = new ChordContext(chordData,
                chordData.logger);
        // State 4 resends Join and state 15 restarts Attach. Any other state throws a
        // RuntimeException out of run after the delay has already been raised, since run has no
        // catch block.
        if (chordData.state == 4) {
            chordData.logger.debug("ChordData.startJoinRetryTimer( ): The join retry timer fired. "
                    + "Join will be re-sent.");
            JoinSentState.usesIceOrTurn(channelHandler);

        } else if (chordData.state == 15)
                    {
            chordData.logger.debug("ChordData.startJoinRetryTimer( ): The join retry timer fired. "
                    + "Attach will be re-sent.");

            AttachSentToApState.restartAttach(channelHandler);
        } else {
            throw new RuntimeException(new StringBuilder().append(
                    "ChordData.startJoinRetryTimer(): " + "Illegal state: ")
                    .append(PeerState.getStateName(chordData.state))
                    .toString());
        }
      }
    }
}
