/*
 * A timer task that, each time it fires, sends a 32-byte filler packet on the connection of every
 * stream in the handler's table, then asks the handler to schedule the next run unless closeAll( )
 * has set closed, giving a loop roughly every 20 ms.
 */
package com.ericsson.media;

import com.ericsson.p2psip.timer.ScheduledTask;

import java.util.Enumeration;

class SendMediaTask extends ScheduledTask
{

    final MediaHandler handler;

    SendMediaTask( MediaHandler handler)
    {
        this.handler = handler;
    }

    public void run( )
    {
        if( handler.streams.isEmpty( ) )
        {
            handler.log.debug( "MediaHandler.startSendMediaTimer( ): "
              + "The 'send media' timer fired but there are no media streams!" );
        }
        for( Enumeration e = handler.streams.elements( ); e.hasMoreElements( );)
        {
            MediaStream stream = (MediaStream)e.nextElement( );
            RtpConnection conn = stream.getConnection( );
            // Bytes hold 0, 1, …, 31.
            byte[] data = new byte[ 32 ];
            for( int k = 0; k < 32; k++ )
            {
                data[ k ] = (byte)k;
            }
            try
            {
                // ICE connections get a null address; others send to the stream's remote address.
                if( conn instanceof RtpIceConnection )
                {
                    conn.send( data, null );
                }
                else
                {
                    conn.send( data, stream.getRemoteAddress( ) );
                }
                handler.log.debug( "MediaHandler.startSendMediaTimer( ): Sending 'media'");
            }
            catch( Exception e1 )
            {
                handler.log.error( "MediaHandler.startSendMediaTimer( ): "
                  + "An Exception was caught: " + e1.toString( ) );
            }
        }
        // Checking closed and restarting under the same lock closeAll( ) holds keeps a timer from
        // starting after close.
        synchronized ( handler.lock )
        {
            if( !handler.closed )
            {
                handler.startSendMediaTimer( );
            }
        }
    }
}
