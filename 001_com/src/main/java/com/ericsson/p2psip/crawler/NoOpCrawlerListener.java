/*
 * Discards every measurement event passed to the overridden MeasurementData methods, so an
 * instance can be given to code that expects a MeasurementData when no statistics should be kept.
 * The class declares no fields, so no call depends on an earlier one, calls may come in any order,
 * and separate instances share nothing through it.
 */
package com.ericsson.p2psip.crawler;

import com.ericsson.p2psip.measurement.Average;
import com.ericsson.p2psip.selftuning.SelfTuningRecord;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Vector;

/**
 * Every override does nothing: getters return 0, an empty string or null, so callers must handle
 * null arrays and vectors from getAverages, getTimeoutsOfLocallyInitReqs and getSelfTuningRecords.
 */
public class NoOpCrawlerListener extends MeasurementData {

	@Override
	public void incrementTransactionTimeouts(boolean responseFailure, int attempts,
			boolean logError) {
		// no-op

	}

	@Override
	public void incrementRequestsSent(int type, int peerPingType,
			int responseStatus) {
		// no-op

	}

	@Override
	public void setPingRTT(int size) {
		// no-op

	}

	@Override
	public void incrementResponsesSent(int code, int status) {
		// no-op

	}

	@Override
	public void incrementRequestsReceived(int code, int lookUpType, int status) {
		// no-op

	}

	@Override
	public void incrementResponsesReceived(int code, int status) {
		// no-op

	}

	@Override
	public void incrementLocallyInitiatedTransactions(int code) {
		// no-op

	}

	@Override
	public void updateAverage(int code, int size) {
		// no-op

	}

	@Override
	public void updateAvgDelayForLocallyInitiatedRequests(int code, int repetitions, int staleness,
			ConfigData config) {
		// no-op

	}

	@Override
	public void updateAvgDelayForAllClientTransactions(int count, int delay) {
		// no-op

	}

	@Override
	public void updateHopCountOfLocallyInitiatedRequests(int count, int hops, int type, ConfigData config) {
		// no-op

	}

	@Override
	public void updateAnswerDelayOfLocallyAnsweredRequests(int count, int duration, int reason) {
		// no-op

	}

	@Override
	public void setLeaveSentToFirstSuccessorFailed(int hops) {
		// no-op

	}

	@Override
	public void updateAvgPredListEmptyTime(int status) {
		// no-op

	}

	@Override
	public void updateAvgSuccListEmptyTime(int count) {
		// no-op

	}

	@Override
	public void incrementCallResultCounters(int reason) {
		// no-op

	}

	@Override
	public void incrementFailedLocallyInitiatedRequests(int count, int loopSize) {
		// no-op

	}

	/**
	 * Increments made here or through the two-argument form are not stored anywhere, so a later
	 * getCounter for the same key still sees nothing.
	 */
	@Override
	public void incrementCounter(int key) {
		// no-op

	}

	@Override
	public void incrementCounter(int key, int value) {
		// no-op

	}

	@Override
	public int getCounter(int key) {
		// Always 0, so a caller reading a counter back cannot tell a key that was never
		// incremented from one whose increments were ignored.
		return 0;
	}

	@Override
	public void incrementExceptionsAtSend(boolean additions, int size) {
		// no-op

	}

	@Override
	public void setOneTimeEventValue(int count, int time) {
		// no-op

	}

	@Override
	public void setLongOneTimeEventValue(int key, long value) {
		// no-op

	}

	@Override
	public long getLongOneTimeEventValue(int key) {
		// Returns 0 for any key, regardless of an earlier setLongOneTimeEventValue with that key.
		return 0;
	}

	@Override
	public void incrementIOExceptionsAtSend(boolean isTcp, int type,
			boolean crawler, boolean register, String category) {
		// no-op

	}

	@Override
	public void setJoinResult(int state) {
		// no-op

	}

	@Override
	public void disableReportSending() {
		// no-op

	}

	@Override
	public String getStatistics(IPEndpoint source, ChordData chord) {
		// Neither the source nor the chord argument is read; a caller appending this to a report
		// adds no text.
		return "";
	}

	@Override
	public void reportResultsToPrintServer(ChordData chord) {
		// no-op

	}

	@Override
	public void writeSamplesToFile(IPEndpoint target, ConfigData config) {
		// no-op

	}

	@Override
	public Average[] getAverages() {
		// Returns null rather than an empty array, so a caller that iterates it or reads its
		// length gets a NullPointerException.
		return null;
	}

	@Override
	public int[] getTimeoutsOfLocallyInitReqs() {
		// Also null rather than an empty array, so the same check is needed before indexing.
		return null;
	}

	@Override
	public void addSelfTuningRecord(SelfTuningRecord delayListener) {
		// no-op

	}

	@Override
	public Vector getSelfTuningRecords() {
		// Returns null even after addSelfTuningRecord, because that override keeps nothing.
		return null;
	}

}
