package com.selrivex.wpan;

/**
 * marker interface for processing WaspmoteExplicitApplicationMessage
 * */
public abstract interface WaspmoteExplicitApplicationMessageHandler {
}
