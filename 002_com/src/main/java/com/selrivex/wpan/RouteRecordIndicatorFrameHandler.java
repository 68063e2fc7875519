package com.selrivex.wpan;

/**
 * marker interface for handlers of route record indicator frames
 */
public interface RouteRecordIndicatorFrameHandler {
	
}
