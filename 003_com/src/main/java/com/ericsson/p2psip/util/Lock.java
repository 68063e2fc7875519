package com.ericsson.p2psip.util;

/**
 * Simple object used as a lock for synchronised access to data.
 *
 */
public class Lock {
}
