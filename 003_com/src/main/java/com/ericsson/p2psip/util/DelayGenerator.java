package com.ericsson.p2psip.util;

import com.ericsson.p2psip.timer.MyTimer;

import java.util.Random;

/**
 * Schedules the joins of a measurement run. The bootstrap peer (with central name assignment)
 * hands every peer that sends a Query a join delay, an uptime and the fast startup data, so that
 * the peers join one after the other at a fixed interval however close together their Queries
 * arrive.
 *
 * The run starts at the first join delay handed out. With useFastStartUp the first networkSize
 * peers form the fast startup phase and join joinIntervalFastStart ms apart; the phase lasts
 * networkSize * joinIntervalFastStart ms. Later peers (and all peers without fast startup) join
 * joinDelayInterval ms apart. The run ends measurementDuration seconds after its start.
 * Uptimes are drawn between minUptime and maxUptime seconds.
 *
 * The config keys are read when a value is needed, so a peer that never hands out delays needs
 * none of them.
 */
public class DelayGenerator {

	private ConfigData cfg;

	/** Number of join delays handed out so far; 1 after the first Query. */
	private int count;

	/** Time of the first join delay (start of the run), -1 before it. */
	private long startTime;

	/** Join time of the first and of the latest peer, in ms from the start of the run. */
	private long firstJoinTime;
	private long lastJoinTime;

	/** Whether the latest peer joins within the fast startup phase. */
	private boolean lastPeerFastStart;

	private Random random;

	public DelayGenerator(ConfigData cfg) {
		this.cfg = cfg;
		count = 0;
		startTime = -1;
		firstJoinTime = 0;
		lastJoinTime = 0;
		lastPeerFastStart = false;
		random = cfg.isSimulation() ? new Random(13579L) : new Random();
	}

	private long now() {
		return MyTimer.getTime();
	}

	/** Time since the start of the run in ms (0 before the start). */
	private long elapsed() {
		return (startTime < 0) ? 0 : now() - startTime;
	}

	private boolean useFastStart() {
		return cfg.getBooleanProperty("useFastStartUp");
	}

	/**
	 * Returns the delay (ms from now) after which the next peer should join, and counts it.
	 */
	public synchronized int getJoinDelay() {
		if (startTime < 0)
			startTime = now();
		count++;

		int networkSize = cfg.getIntProperty("networkSize");
		long joinTime;
		if (useFastStart() && count <= networkSize) {
			joinTime = (long) (count - 1) * cfg.getIntProperty("joinIntervalFastStart");
			lastPeerFastStart = true;
		} else {
			int normalPeers = count - 1;
			long base = 0;
			if (useFastStart()) {
				normalPeers = count - networkSize;
				base = getFastStartupPhaseDuration();
			}
			joinTime = base + (long) normalPeers * cfg.getIntProperty("joinDelayInterval");
			lastPeerFastStart = false;
		}

		if (count == 1)
			firstJoinTime = joinTime;
		lastJoinTime = joinTime;

		long delay = joinTime - elapsed();
		return (delay > 0) ? (int) delay : 0;
	}

	/**
	 * Returns an uptime in ms, drawn evenly between minUptime and maxUptime seconds of the given
	 * config.
	 */
	public synchronized int getUptime(ConfigData config) {
		int min = config.getIntProperty("minUptime");
		int max = config.getIntProperty("maxUptime");
		int value = (max > min) ? random.nextInt(max - min) : 0;
		return 1000 * (min + value);
	}

	/**
	 * True if the peer that got the latest join delay joins within the fast startup phase.
	 */
	public synchronized boolean isCurrentPeerFastStartPeer() {
		return lastPeerFastStart && getRemainingFastStartTime() > 0;
	}

	/**
	 * Time in ms from now to the end of the fast startup phase, 0 when it is over or not used.
	 */
	public synchronized int getRemainingFastStartTime() {
		if (!useFastStart())
			return 0;
		long remaining = getFastStartupPhaseDuration() - elapsed();
		return (remaining > 0) ? (int) remaining : 0;
	}

	/**
	 * Time in ms from now to the end of the measurement, 0 when it is over (0 tells the peer that
	 * there is no end to wait for).
	 */
	public synchronized int getTimeToEndOfMeasurement() {
		long remaining = 1000L * cfg.getIntProperty("measurementDuration") - elapsed();
		return (remaining > 0) ? (int) remaining : 0;
	}

	/**
	 * Number of join delays handed out so far.
	 */
	public synchronized int getCount() {
		return count;
	}

	/**
	 * Length of the fast startup phase in ms: networkSize peers, joinIntervalFastStart ms apart.
	 */
	public int getFastStartupPhaseDuration() {
		return cfg.getIntProperty("networkSize") * cfg.getIntProperty("joinIntervalFastStart");
	}

	/**
	 * True if the peer that got the latest join delay would join only after the end of the
	 * measurement.
	 */
	public synchronized boolean isMeasurementOver() {
		return lastJoinTime >= 1000L * cfg.getIntProperty("measurementDuration");
	}

	/**
	 * Average time in ms between the joins handed out so far (0 with fewer than two).
	 */
	public synchronized double getAvgIAT() {
		if (count < 2)
			return 0;
		return (double) (lastJoinTime - firstJoinTime) / (count - 1);
	}
}
