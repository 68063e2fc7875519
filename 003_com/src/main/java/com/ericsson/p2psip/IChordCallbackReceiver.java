package com.ericsson.p2psip;

import com.ericsson.jiam.MIDlet;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.LookupResult;

/**
 * Callbacks from the P2P stack to the hosting application. They may be called on stack threads,
 * not the UI thread.
 */
public interface IChordCallbackReceiver {

   /**
    * Gives user information, errors, statuses.
    * This information may be parsed and displayed.
    */
   public void showText( String text, int level, String category );
   
   /**
    * Gets the P2pSipLogger instance.
    */
   public P2pSipLogger getLogger();
   
   /**
    * Notifies the user about an event.
    */
   public void eventOccurred( DHTEvent event);
   
   /**
    * Notifies the user about an event.
    */
   public void eventOccurred( int event );

   /**
    * Notifies the user about a lookup result.
    */
   public void eventOccurred( LookupResult result );
   
   public void infoToApplication( String appInfo );
   
   public MIDlet getMidlet();


/**
 * Returns the application's reply bytes for tunnelled data, which are sent back to the sender.
 */
public byte[] tunneledDataReceived(byte[] appName, byte[] key, byte[] data);

   
}
