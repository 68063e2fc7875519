/*
 * Empty public class with no fields or methods.
 */
package com.ericsson.p2psip.m2m;

public class PlaceholderClass {
    
}
