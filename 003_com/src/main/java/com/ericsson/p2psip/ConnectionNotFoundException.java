/*
 * Checked exception, message only, thrown when getConnection may neither find nor create a
 * connection.
 */
package com.ericsson.p2psip;

public class
ConnectionNotFoundException extends Exception
{
    public ConnectionNotFoundException( String message )
    {
        super( message );
    }
}
