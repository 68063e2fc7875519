/*
 * Records when each stage of call setup starts and ends, and turns each pair into a delay by
 * subtracting the start time from the finish time. Each start setter must be called before its
 * matching finish method, because the finish method reads the stored start time when it runs. The
 * overall call and media setup delays both measure from the lookup send time. Each difference is
 * cast to int.
 */
package com.ericsson.p2psip.ui;

/**
 * This class can be used for storing call statistics.
 * 
 */
public class CallStatistics {
	/**
	 * Start of the lookup, and also the base for callSetupDelay and mediaSetupDelay.
	 */
	private long lookupSendTime;
	
	private int lookupDelay;
	
	private long appAttachSendTime;
	
	private int appAttachDelay;
	
	private long iceForSipStartTime;
	
	private int iceForSipDelay;
	
	private long inviteSendTime;
	
	private int inviteDelay;
	
	private long iceForMediaStartTime;
	
	private int iceForMediaDelay;
	
	private int callSetupDelay;
	
	private int mediaSetupDelay;

	/**
	 * Constructor.
	 * 
	 */
	public CallStatistics() {
		// Everything starts at zero, so a finish method called before its start setter returns the
		// raw finish time as the delay.
		lookupSendTime = 0;
		lookupDelay = 0;
		appAttachSendTime = 0;
		appAttachDelay = 0;
		iceForSipStartTime = 0;
		iceForSipDelay = 0;
		inviteSendTime = 0;
		inviteDelay = 0;
		iceForMediaStartTime = 0;
		iceForMediaDelay = 0;
		callSetupDelay = 0;
		mediaSetupDelay = 0;
	}
	
	public void setLookupSendTime(long lookupSendTime) {
		this.lookupSendTime = lookupSendTime;
	}
	
	public void lookupRespReceived(long lookupResponseTime) {
		// Example: send time 1000 and response time 1250 give a delay of 250; the long difference
		// is narrowed to int.
		lookupDelay = (int) (lookupResponseTime - lookupSendTime);
	}

	public int getLookupDelay() {
		return lookupDelay;
	}
	
	public void setAppAttachSendTime(long appAttachSendTime) {
		this.appAttachSendTime = appAttachSendTime;
	}
	
	public void appAttachRespReceived(long appAttachResponseTime) {
		appAttachDelay = (int) (appAttachResponseTime - appAttachSendTime);
	}

	public int getAppAttachDelay() {
		return appAttachDelay;
	}
	
	public void setIceForSipStartTime(long iceForSipStartTime) {
		this.iceForSipStartTime = iceForSipStartTime;
	}
	
	public void iceForSipFinished(long iceForSipFinishTime) {
		iceForSipDelay = (int) (iceForSipFinishTime - iceForSipStartTime);
	}

	public int getIceForSipDelay() {
		return iceForSipDelay;
	}
	
	public void setInviteSendTime(long inviteSendTime) {
		this.inviteSendTime = inviteSendTime;
	}
	
	public void inviteRespReceived(long inviteResponseTime) {
		inviteDelay = (int) (inviteResponseTime - inviteSendTime);
	}
	
	public int getInviteDelay() {
		return inviteDelay;
	}
	
	public void setIceForMediaStartTime(long iceForMediaStartTime) {
		this.iceForMediaStartTime = iceForMediaStartTime;
	}
	
	public void iceForMediaFinished(long iceForMediaFinishTime) {
		iceForMediaDelay = (int) (iceForMediaFinishTime - iceForMediaStartTime);
	}

	public int getIceForMediaDelay() {
		return iceForMediaDelay;
	}
	
	public void callSetupDone(long callSetupFinishTime) {
		// Measured from lookupSendTime, not from inviteSendTime, so it spans every stage: a lookup
		// sent at 1000 and setup done at 1800 gives 800.
		callSetupDelay = (int) (callSetupFinishTime - lookupSendTime);
	}

	public int getCallSetupDelay() {
		return callSetupDelay;
	}
	
	public void firstMediaPacketReceived(long firstMediaPacketReceiveTime) {
		// Uses the same base as callSetupDelay, so this covers the time from the lookup until the
		// first media packet.
		mediaSetupDelay = (int) (firstMediaPacketReceiveTime - lookupSendTime);
	}

	public int getMediaSetupDelay() {
		return mediaSetupDelay;
	}
}
