package com.selrivex.wpan;

/**
 * marker interface for processing WaspmoteApplicationMessage
 * */
public interface WaspmoteApplicationMessageHandler {
}
