package com.ericsson.p2psip.crawler;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.tuning.PeerEstimate;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Vector;

/**
 * Every override does nothing: getters return 0, an empty string or null, so callers must handle
 * null arrays and vectors from getDelayStats, getTimeoutCountsByType and getListeners.
 */
public class NoOpCrawlerListener extends NetworkConfig {

	@Override
	public void recordTransactionTimeout(boolean responseFailure, int attempts,
			boolean logError) {
		// no-op

	}

	@Override
	public void recordRequestSent(int type, int peerPingType,
			int responseStatus) {
		// no-op

	}

	@Override
	public void setQueueSize(int size) {
		// no-op

	}

	@Override
	public void recordResponseSent(int code, int status) {
		// no-op

	}

	@Override
	public void recordRequestReceived(int code, int lookUpType, int status) {
		// no-op

	}

	@Override
	public void recordResponseReceived(int code, int status) {
		// no-op

	}

	@Override
	public void recordLocalRequest(int code) {
		// no-op

	}

	@Override
	public void recordStat(int code, int size) {
		// no-op

	}

	@Override
	public void recordLocalDelay(int code, int repetitions, int staleness,
			ConfigData config) {
		// no-op

	}

	@Override
	public void recordAvgDelay(int count, int delay) {
		// no-op

	}

	@Override
	public void recordHopCount(int count, int hops, int type, ConfigData config) {
		// no-op

	}

	@Override
	public void recordProxyDelay(int count, int duration, int reason) {
		// no-op

	}

	@Override
	public void setMaxHops(int hops) {
		// no-op

	}

	@Override
	public void recordProxied(int status) {
		// no-op

	}

	@Override
	public void recordLoop(int count) {
		// no-op

	}

	@Override
	public void recordError(int reason) {
		// no-op

	}

	@Override
	public void recordRequestStat(int count, int loopSize) {
		// no-op

	}

	@Override
	public void incrementCounter(int key) {
		// no-op

	}

	@Override
	public void addToCounter(int key, int value) {
		// no-op

	}

	@Override
	public int getCounter(int key) {
		// This always returns zero, whatever has been passed to incrementCounter or addToCounter.
		return 0;
	}

	@Override
	public void recordExchange(boolean additions, int size) {
		// no-op

	}

	@Override
	public void setSingleValue(int count, int time) {
		// no-op

	}

	@Override
	public void setTimestamp(int key, long value) {
		// no-op

	}

	@Override
	public long getTimestamp(int key) {
		return 0;
	}

	@Override
	public void recordConnectionFailure(boolean isTcp, int type,
			boolean crawler, boolean register, String category) {
		// no-op

	}

	@Override
	public void setState(int state) {
		// no-op

	}

	@Override
	public void markReported() {
		// no-op

	}

	@Override
	public String buildReport(IPEndpoint source, ChordData chord) {
		// The report is empty rather than null, so callers can append it without a null check.
		return "";
	}

	@Override
	public void reportToPrintServer(ChordData chord) {
		// no-op

	}

	@Override
	public void sendReport(IPEndpoint target, ConfigData config) {
		// no-op

	}

	@Override
	public IntStats[] getDelayStats() {
		// This returns null, not an empty array, so callers must null-check before iterating.
		return null;
	}

	@Override
	public int[] getTimeoutCountsByType() {
		return null;
	}

	@Override
	public void attachListener(PeerEstimate delayListener) {
		// no-op

	}

	@Override
	public Vector getListeners() {
		return null;
	}

}
