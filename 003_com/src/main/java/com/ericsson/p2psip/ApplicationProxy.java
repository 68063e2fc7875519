package com.ericsson.p2psip;

import com.ericsson.jiam.JIAMMidlet;
import com.ericsson.jiam.MIDlet;
import com.ericsson.jiam.OutboundProxy;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.LookupResult;

/**
 * The ApplicationProxy receives the callbacks of the DHT layer
 * and forwards them either to the registered <tt>MIDlet</tt>
 * or to the <tt>P2PEngine</tt>.
 */
public class ApplicationProxy implements IChordCallbackReceiver
{

    /** The midlet. */
    private MIDlet midlet;

    /** The logger. */
    private P2pSipLogger logger;

    /** The p2p engine. */
    private P2PEngine p2pEngine;

    /** The console peer, when the proxy serves a P2pSipMidlet instead of a midlet. */
    private P2pSipMidlet p2pSipMidlet;

    /**
     * Instantiates a new application proxy.
     * 
     * @param m the midlet
     * @param p2pEngine the p2p engine
     */
    public ApplicationProxy( MIDlet m, P2PEngine p2pEngine )
    {
        midlet = m;
        logger = P2pSipLogger.getInstance( "AppProxy" );
        this.p2pEngine = p2pEngine;
    }
    
    /**
     * Instantiates a new application proxy for the console peer, without a registered midlet.
     * 
     * @param m the P2pSipMidlet, which gets the texts, events and lookup results
     */
    public ApplicationProxy( P2pSipMidlet m )
    {
        // p2pEngine stays null in this constructor. Every forwarding method checks midlet before
        // touching p2pEngine, so the null engine is never reached.
        midlet = null;
        p2pSipMidlet = m;
        logger = P2pSipLogger.getInstance( "AppProxy" );
    }

    /** @see com.ericsson.p2psip.IChordCallbackReceiver */
    @Override
    public void showText( String text, int logLevel, String caller )
    {
        // Both branches write to the shared logger; with a midlet present, the text also goes to
        // the console.
        if( midlet != null )           
        {
            logger.logToConsole( text, logLevel, caller );
            P2pSipLogger.getInstance( ).log( text, logLevel );
        }
        else
        {
            P2pSipLogger.getInstance( ).log( text, logLevel );            
            if( p2pSipMidlet != null )
                p2pSipMidlet.showText( text );
        }
    }

    /** @see com.ericsson.p2psip.IChordCallbackReceiver */
    @Override
    public void eventOccurred( int event )
    {
        // Events are dropped without notice when no midlet or console peer is registered.
        if( midlet != null )
            p2pEngine.receiveEvent( new DHTEvent( event ) );
        else if( p2pSipMidlet != null )
            p2pSipMidlet.eventOccurred( event );
    }

    /**
     * Forwards the callback either to the registered <tt>MIDlet</tt>
     * or to the <tt>P2PEngine</tt>. Events of type 20 go to the
     * <tt>MIDlet</tt>, all others to the <tt>P2PEngine</tt>. Without a
     * <tt>MIDlet</tt>, the console peer (<tt>P2pSipMidlet</tt>) gets them.
     */
    @Override
    public void eventOccurred( DHTEvent event )
    {
        if( midlet != null )
        {
            // Only type 20 goes to the midlet. With a midlet present, every other type goes to
            // p2pEngine, which must then be non-null.
            if( event.getType( ) == 20 )
                midlet.receiveEvent( event );
            else
                p2pEngine.receiveEvent( event );
        }
        else if( p2pSipMidlet != null )
            p2pSipMidlet.eventOccurred( event );
    }
    
    /**
     * Forwards the lookup result to the <tt>P2PEngine</tt> if the
     * registered application is a <tt>JIAMMidlet</tt>, or to the
     * <tt>OutboundProxy</tt>, or to the console peer when there is no
     * midlet; otherwise the result is ignored.
     */    
    @Override
    public void eventOccurred(LookupResult lookupEvent)
    {
      if (midlet != null)
      {
              // The JIAMMidlet test runs first, so a midlet that is both types is handled by the
              // engine.
              if(midlet instanceof JIAMMidlet)
                p2pEngine.receiveLookupEvent(lookupEvent);
              else if(midlet instanceof OutboundProxy)
              {
            OutboundProxy op = (OutboundProxy)midlet;
                op.receiveCallback(lookupEvent);
              }
              else 
                logger.warning("ApplicationProxy.eventOccurred( ): Ignoring the LookupResult.");
      }
      else if (p2pSipMidlet != null)
          p2pSipMidlet.eventOccurred(lookupEvent);
    }

    /** @see com.ericsson.p2psip.IChordCallbackReceiver */
    @Override
    public void infoToApplication( String message )
    {
    }

    /**
     * Gets the midlet.
     * 
     * @return the midlet
     */
    @Override
    public MIDlet getMidlet( )
    {
        return midlet;
    }

    /**
     * Gets the logger.
     * 
     * @return the logger
     */
    @Override
    public P2pSipLogger getLogger( )
    {
        return logger;
    }

    @Override
    public byte[] tunneledDataReceived( byte[] data, byte[] senderID, byte[] targetID )
    {
      if (midlet != null) {
          try {
              // Any exception from the midlet is printed and the caller gets null, the same result
              // as when no midlet is registered.
              return midlet.receiveTunneledData( data, senderID, targetID );
          } catch ( Exception e ) {
              e.printStackTrace( );
          }
      }
      return null;
    }
}
