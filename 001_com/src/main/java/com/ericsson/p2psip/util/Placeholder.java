package com.ericsson.p2psip.util;

/**
 * Empty placeholder class.
 */
public class Placeholder
{
}//end class Placeholder
