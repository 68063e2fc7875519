/*
 * Each time the timer fires, under the chord lock it passes timeout 8 to chord.chord, shows two
 * averages from the measurement data, and then re-arms its own timer.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.measurement.Average;
import com.ericsson.p2psip.timer.ScheduledTask;

class SendDhtCrawlerTask extends ScheduledTask {

	final ChordData chord;

	SendDhtCrawlerTask(final ChordData inChord) {
		this.chord = inChord;
	}
	
	@Override
	public void run() {
		try {
			synchronized(this.chord.getLock()) {
				this.chord.logger.logWithoutTimestamp("ChordData.startSendDhtCrawlerTimer( ): The 'send DHT crawler messages' timer fired.", 5);
				this.chord.chord.receiveTimeout(8);
				Average[] stats = this.chord.getMeasurementData().getAverages();
				// Slots 8 and 22 are read directly; an averages array with fewer than 23 entries
				// throws, and the catch below logs it.
				if (stats != null) {
				this.chord.showInfo(
						"Avg delay: " + stats[8].getAverage() +
						", avg delay non-SLUP: " + stats[22].getAverage(), "ChordData");
				}
			}
		}
		catch (Exception e) {
			this.chord.logger.logWithoutTimestamp("ChordData.startSendDhtCrawlerTimer( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace();
		}
		
		// Re-arming happens outside the lock and after the catch, so an exception does not stop
		// the cycle.
		this.chord.startSendDhtCrawlerTimer();
	}
	
}
