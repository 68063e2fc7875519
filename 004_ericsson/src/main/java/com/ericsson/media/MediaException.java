/*
 * Checked exception that carries only a message, raised when media or SDP handling fails.
 */
package com.ericsson.media;

public class MediaException extends Exception {
	
	public MediaException( String errorMsg ) {
		super( errorMsg );
	}

}
