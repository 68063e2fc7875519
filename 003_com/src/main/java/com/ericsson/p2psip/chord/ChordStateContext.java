package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.DHTCrawler;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.redir.ReDiR;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.Peer;

/**
 * This class represents the context of the Chord finite state machine and
 * holds all data that the states need for storing context data.
 */
public class ChordStateContext
{
    // Values of messageDirection: whether the state machine is in the client or server role.
    public static final int CLIENT = 0; // Initiation of a request
    /**
     * CLIENT and SERVER are the only defined roles; a fresh context holds -1, which matches
     * neither, until setMessageDirection is called.
     */
    public static final int SERVER = 1; // Reception of a request

    // Reference to the actual data of this Chord client instance.
    private ChordData data;

    // The destination peer of this state (e.g the current peer to which a request is to be sent or that has caused a timeout)
    private Peer destination;

    // A flag indicating in what role the state machine currently is in.
    private int messageDirection;

    // The key of the transaction for which the processing is being done
    // within a state or in a context of a state.
    private String transactionKey;

    // The possible transaction object for processing the current transaction.
    private P2ppTransaction transaction;
    
    // The connection for the current state
    private P2ppIPConnection conn;
    
    // A reference to the logger of this Chord client instance for debugging purposes
    private P2pSipLogger logger;

    /**
     * A constructor for the context class.
     *
     * @param data      a reference to the Chord data record of this Chord client instance
     * @param logger    a reference to the logger of this Chord client instance
     */
    public ChordStateContext(ChordData data, P2pSipLogger logger)
    {
    	// The context only holds a reference to the shared Chord data, so state changes made
    	// through it are seen by every other context built on the same data.
    	this.data = data;
    	this.destination = null;
    	// -1 marks "no role yet" and differs from both CLIENT and SERVER, so code comparing
    	// against either constant sees a fresh context as neither.
    	this.messageDirection = -1;
    	// An empty key rather than null lets callers append or compare the key without a null
    	// check before one is set.
    	this.transactionKey = "";
        this.logger = logger;
        this.transaction = null;
        conn = null;
    }
    
    /**
     * Same as the two-argument constructor, but binds a transaction from the start so
     * getTransaction does not return null.
     */
    public ChordStateContext(ChordData data, P2pSipLogger logger, P2ppTransaction trans)
    {
    	this.data = data;
    	this.destination = null;
    	this.messageDirection = -1;
    	this.transactionKey = "";
        this.logger = logger;
        this.transaction = trans;
        conn = null;
    }

    /**
     * A method to return the Chord data record of this Chord client instance.
     *
     * @return the Chord data record
     */
    public ChordData getChordData()
    {
        return data;
    }
    
    /**
     * A method for returning the destination peer (of a request or timeout, for example)
     *
     * @return the destination (node) of this state
     */
    public Peer getDestination()
    {
    	return destination;
    }
    
    /**
     * A method for setting the destination of this state.
     *
     * @param destination the Peer to be used as the destination of this state
     */
    public void setDestination(Peer destination)
    {
    	this.destination = destination;
    }

    /**
     * A method for returning the flag indicating in what role the state machine currently is in.
     *
     * @return Values: CLIENT or SERVER
     */
    public int getMessageDirection( )
    {
    	return messageDirection;
    }

    /**
     * A method for setting the flag indicating in what role the state machine currently is in.
     *
     * @param messageDirection the role to set where the state machine currently is in. Values: CLIENT or SERVER
     */
    public void setMessageDirection(int messageDirection)
    {
    	this.messageDirection = messageDirection;
    }
    
    /**
     * A method to get the key of the client transaction
     *
     * @return key of the client transaction 
     */
    public String getTransactionKey( )
    {
    	return transactionKey;
    }
    
    /**
     * A method to set the key of the client transaction
     *
     * @param key Key of the client transaction
     */
    public void setTransactionKey(String key)
    {
   		// The key is stored as given; passing null replaces the empty default, and later readers
   		// then get null.
   		transactionKey = key;
    }

    /**
     * A method for getting the logger of this Chord client instance
     *
     * @return the logger
     */
    public P2pSipLogger getLogger()
    {
        return logger;
    }

    /**
     * A method for logging of text messages in P2PSIP transactions.
     *
     * @param msg the text message to be logged
     * @param logLevel A value indicating the log level of the message to be logged
     */
    public void log(String msg, int logLevel)
    {
        // Assumes a non-null logger was passed to the constructor; otherwise every log call
        // throws.
        logger.log(msg, logLevel);
    }
    
    /**
     * A method for setting of the current transaction.
     *
     * @param transaction the current transaction to be stored
     */    
    public void setTransaction(P2ppTransaction transaction)
    {
    	this.transaction = transaction;
    }

    /**
     * A method for returning the current transaction
     *
     * @return the current transaction (if was set, otherwise null)
     */
    public P2ppTransaction getTransaction()
    {
      return transaction;
    }
    
    /**
     * Each accessor from here on reads through to the shared Chord data on every call, so a
     * component replaced there is seen here at once.
     */
    public IceUtils getIceCore( )
    {
        return data.getIceCore();
    }
    
    public ReDiR getReDiR( )
    {
        return data.getRedir();
    }
    
    public ConfigData getConfigData( )
    {
        return data.getConfigData();
    }

    public ReplicaSet getReplicaSet( )
    {
        return data.getReplicaSet();
    }

    public PNS getPNS( )
    {
        return data.getPNS();
    }
    
    public StrongStabilization getStrongStab( )
    {
        return data.getStrongStab();
    }
    
    public DHTCrawler getCrawlerHandler( )
    {
        return data.getCrawlerHandler();
    }
    
    public Lock getLock( )
    {
        return data.getLock();
    }

    public MeasurementData getMeasurementData( )
    {
        return data.getMeasurementData();
    }
    
    public ConnectionManager getConnectionManager( )
    {
        return data.getConnectionManager();
    }

    /**
     * The connection starts as null in both constructors and stays null until set here.
     */
    public void setConnection(P2ppIPConnection conn)
    {
        this.conn = conn;
    }

    public P2ppIPConnection getConnection()
    {
        return conn;
    }

}
