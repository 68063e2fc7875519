package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.log.Log;
import java.io.IOException;
import java.util.Vector;

/**
 * Contains all the essential information on user's contacts (i.e. buddy list).
 *
 * 
 */
public class BuddyListModel extends EventSource
    implements Serializable2 {
    /**
     * Vector of Buddy objects. Uniqueness by URI is enforced only in buddyInserted, not in
     * setBuddies.
     */
    private Vector buddies;
    private Log log;

    /**
     * Creates an empty buddy list model.
     */
    public BuddyListModel() {
        log = Log.create("BuddyListModel");
        buddies = new Vector();
    }

    /**
     * Adds a buddy to the buddy list model. The call is ignored if the buddy
     * is already in the model.
     *
     * @param b buddy to be added to the list.
     */
    public void buddyInserted(Buddy b) {
        log.logMethodEntry(
            "BuddyListModel.buddyInserted( ): number of observers: " +
            countObservers());

        // A duplicate is detected by URI equality, and getBuddy throws if any stored buddy has a
        // null URI.
        if (getBuddy(b.getUri()) != null) {
            log.warning("BuddyListModel.buddyInserted( ): WARNING: Buddy " +
                b.toString() + " is already present in the buddy " +
                "list model.");
        } else {
            // Only the add is locked. The duplicate check runs before it, so two concurrent
            // inserts of the same URI can both succeed.
            synchronized (this) {
                buddies.addElement(b);
            }
            // Observers are notified outside the lock, so they may call back into the model.
            notifyObservers(new BuddyEvent(BuddyEvent.ADDED,
                    b));
        }

        log.logMethodExit("BuddyListModel.buddyInserted( )");
    }

    /**
     * Removes a buddy from the model.
     *
     * @param b
     */
    public synchronized void buddyDeleted(Buddy b) {
        buddies.removeElement(b);

        log.debug(
            "BuddyListModel.buddyDeleted( ): A buddy was removed. Size of the buddy list: " +
            buddies.size());
    }

    public void updateBuddyStatus(Buddy b, int state) {
        log.logMethodEntry("BuddyListModel.statusOfBuddyChanged");

        // Status is set on the given object even if that buddy is not in this model.
        b.setStatus(state);
        notifyObservers(new BuddyEvent(BuddyEvent.STATUS_CHANGED,
                b));

        log.logMethodExit("BuddyListModel.statusOfBuddyChanged");
    }

    public void sendNotificationsOfAllBuddies() {
        // Iterating over a copy lets observers change the model without breaking this loop.
        Vector buddies = getBuddies();

        for (int i = 0; i < buddies.size(); i++) {
            Buddy buddy = (Buddy) buddies.elementAt(i);

            log.debug(
                "BuddyListModel.sendNotificationsOfAllBuddies( ): Sending a notification of buddy " +
                buddy.getDisplayName());

            notifyObservers(new BuddyEvent(BuddyEvent.ADDED,
                    buddy));
        }
    }

    /**
     * Writes the number of buddies followed by each buddy.
     */
    @Override
    public synchronized void serialize(ByteArraySerializer os) {
        log.debug("BuddyListModel.serialize( ): " + buddies.size() +
            " buddies will be serialized.");

        try {
            // The count comes first so deserialize knows how many objects follow. If writing it
            // fails, the object writes still proceed.
            os.writeInt(buddies.size());
        } catch (IOException e) {
            log.warning(
                "BuddyListModel.serialize( ): An exception was caught: " +
                e.toString());
            e.printStackTrace();
        }

        for (int i = 0; i < buddies.size(); i++) {
            Buddy b = (Buddy) buddies.elementAt(i);

            try {
            	// Each buddy goes through writeObject, so it is preceded by a flag byte and its
            	// class name.
            	os.writeObject(b);
            } catch (IOException e) {
            	log.warning(
                 "BuddyListModel.serialize( ): An exception was caught: " +
                 e.toString());
            }
        }
    }

    /**
     * Reads the number of buddies followed by each buddy from the
     * deserializer and adds the buddies to this model.
     *
     * @param is the deserializer to read from.
     */
    @Override
    public synchronized void deserialize(Deserializer is) {
        try {
            int buddy_count = is.readInt();

            log.debug(
                "BuddyListModel.deserialize( ): " + buddy_count +
                " buddies " + "will be deserialized.");

            // A negative count reads zero buddies. A truncated stream fails with IOException
            // partway, leaving earlier buddies added.
            for (int i = 0; i < buddy_count; i++) {
                Serializable2 obj = is.readSerializable();
                if ( obj == null ) {
                	log.warning("BuddyListModel.deserialize( ): WARNING: Deserializer returned an empty buddy!");
                	continue;
                }
                // A null object is skipped after the warning, so the remaining buddies still
                // load.
                Buddy b = (Buddy)obj;
                
                log.debug("BuddyListModel.deserialize( ): Buddy " +
                    b.getDisplayName() +
                    " was deserialized.");

                // Buddies go through buddyInserted, so ones whose URI is already present are
                // skipped and observers get ADDED events.
                buddyInserted(b);
            }
        } catch (IOException e) {
            Log.createDefault()
                    .warning(
                            "BuddyListModel.deserialize( ): " +
                            "An exception was caught: " +
                            e.toString()
                    );
            e.printStackTrace();
        }
    }

    /**
     * Goes through the buddy list and returns a buddy or null
     * if none of the buddies match URI.
     *
     * @param uri
     * @return the matching buddy or null.
     */
    public synchronized Buddy getBuddy(String uri) {
        log.debug("BuddyListModel.getBuddy( ): Size of the buddy list: " +
            buddies.size() + ".");

        for (int i = 0; i < buddies.size(); i++) {
            Buddy b = (Buddy) buddies.elementAt(i);

            if (b.getUri().equals(uri)) {
                log.debug(
                    "BuddyListModel.getBuddy( ): A buddy whose URI matches '" +
                    uri + "' was found: " + b.getDisplayName() + ".");

                return b;
            }
        }

        return null;
    }

    /**
     * Gets a copy of the buddies of this model.
     *
     * @return a vector of Buddy objects.
     */
    public synchronized Vector getBuddies() {
        // Only the vector is copied; the Buddy objects are shared with the model.
        Vector ret = new Vector(buddies.size());

        for (int i = 0; i < buddies.size(); i++) {
            ret.addElement((Buddy) buddies.elementAt(i));
        }

        return ret;
    }

    /**
     * Replaces existing buddies with the specified buddies.
     *
     * @param buddies a new list of buddies.
     */
    public synchronized void setBuddies(Vector buddies) {
        // The caller's vector is kept, not copied, so later changes to it affect this model.
        this.buddies = buddies;
    }
    
    /**
     * @return the number of buddies in this table
     */
    public int getBuddyCount ( )
    {
    	// Not synchronized, unlike the other accessors.
    	return buddies.size ( );
    }
}
