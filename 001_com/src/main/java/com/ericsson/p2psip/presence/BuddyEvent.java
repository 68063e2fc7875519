package com.ericsson.p2psip.presence;

/**
 * Represents a single buddy event. Used to update a specific buddy's GUI status
 * accordingly.
 *
 *
 */
public class BuddyEvent {
    /**
     * A new buddy was added to the buddy list
     */
    public static final int ADDED = 0;
    /**
     * The status of a buddy changed.
     */
    public static final int STATUS_CHANGED = 1;
    private int type;
    private Buddy buddy;

    /**
     * Constructs a new buddy event.
     *
     * @param type event type.
     * @param buddy a buddy affected.
     */
    public BuddyEvent(int type, Buddy buddy) {
        this.type = type;
        this.buddy = buddy;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @return the buddy
     */
    public Buddy getBuddy() {
        return buddy;
    }
}
