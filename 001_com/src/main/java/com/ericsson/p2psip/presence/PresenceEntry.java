package com.ericsson.p2psip.presence;

/**
 * Holds one watcher's subscription record: the Buddy passed as its state, the watcher entity, and
 * the expire time. Fields are set only in the constructor and are never changed.
 */
public class PresenceEntry
{
    /** This is the state of the subscription. */
    private Buddy state;
    /** This is the watcher of the entry. */
    private String entity;
    /** This is the expire time of the entry. */
    private int expires;

    /** Possible values of the subscription state. */
    public static final int STATE_PENDING = 0;
    /**
     * The subscription state constants are plain ints. The state field is a Buddy, so nothing here
     * ties it to these values.
     */
    public static final int STATE_ACTIVE = 1;
    
    public static final int STATE_TERMINATED = 2;
    
    /**
     * Creates a new instance of PresenceEntry
     *
     * @param newState The state of the entry
     * @param newEntity The watcher of this entry
     * @param newExpires The expire time for this entry
     */
    public PresenceEntry( Buddy newState, String newEntity, int newExpires )
    {
        // Stores the arguments as given, with no null or range checks. A null entity or negative
        // expires is kept unchanged.
        state = newState;
        entity = newEntity;
        expires = newExpires;
    }
    
    /**
     * Gets the expire time for a subscription entry
     *
     * @return the expire time for this entry
     */
    public int getExpires()
    {
        return expires;
    }
    
    /**
     * Gets the entity for a subscription entry
     *
     * @return the entity for this entry
     */
    public String getEntity()
    {
        return entity;
    }
    
    /**
     * Gets the state for a subscription entry
     *
     * @return returns state for this entry
     */
    public Buddy getState()
    {
        return state;
    }
}
