package com.ericsson.p2psip.ui;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.io.IOException;
import java.util.Vector;

/**
 * Model of the buddy list. This class just contains information about the
 * buddies. In order to see this information, the view must observe this object.
 * 
 */
public class BuddyListModel extends Observable implements ISerializable {
	private Vector buddies;

	private P2pSipLogger logger;

	/**
	 * Constructor.
	 */
	public BuddyListModel() {
		logger = P2pSipLogger.getInstance("BuddyListModel");
		buddies = new Vector();
	}

	/**
	 * Adds a buddy to the list and notifies the observers.
	 * 
	 * @param buddy
	 *            Buddy to be added.
	 */
	public void buddyInserted(Buddy buddy) {
		logger.enter("BuddyListModel.buddyInserted( ): number of observers: " + getNumberOfObservers());

		if (getBuddy(buddy.getUri()) != null) {
			logger.warning("BuddyListModel.buddyInserted( ): WARNING: Buddy " + buddy.toString() + " is already present in the buddy list model.");
		} 
		else {
			// Only the add is locked; observers are notified outside the lock so they may call
			// back into the model.
			synchronized (this) {
				buddies.addElement(buddy);
			}

			notifyObservers(new BuddyEvent(BuddyEvent.BUDDY_INSERTED, buddy));
		}

		logger.exit("BuddyListModel.buddyInserted( )");
	}

	/**
	 * Removes a buddy from the list.
	 * 
	 * @param buddy
	 *            Buddy to be removed
	 */
	public synchronized void buddyDeleted(Buddy buddy) {
		// Vector.removeElement uses Object.equals, which Buddy does not override, so only this
		// same instance is removed. Observers are not notified.
		buddies.removeElement(buddy);

		logger.debug("BuddyListModel.buddyDeleted( ): A buddy was removed. Size of the buddy list: " + buddies.size());
	}

	/**
	 * Changes the status of a buddy and notifies the observers.
	 * 
	 * @param buddy
	 *            Buddy whose status is being changed.
	 * @param status
	 *            Status.
	 */
	public void statusOfBuddyChanged(Buddy buddy, int status) {
		logger.enter("BuddyListModel.statusOfBuddyChanged");
		// The buddy is changed in place whether or not it is in this list.
		buddy.setStatus(status);
		notifyObservers(new BuddyEvent(BuddyEvent.STATUS_CHANGED, buddy));
		logger.exit("BuddyListModel.statusOfBuddyChanged");
	}

	/**
	 * Sends a notification about all buddies to the observer of the buddy list
	 * model.
	 * 
	 */
	public void sendNotificationsOfAllBuddies() {
		// The snapshot lets observers change the list during notification without disturbing this
		// loop.
		Vector copyOfBuddies = getBuddies();

		for (int i = 0; i < copyOfBuddies.size(); i++) {
			Buddy buddy = (Buddy) copyOfBuddies.elementAt(i);
			logger.debug("BuddyListModel.sendNotificationsOfAllBuddies( ): Sending a notification of buddy " + buddy.getName());
			notifyObservers(new BuddyEvent(BuddyEvent.BUDDY_INSERTED, buddy));
		}
	}

	/**
	 * Serializes the buddy list model into a stream.
	 * 
	 * @param s
	 *            Serializer to be used.
	 */
	public synchronized void serialize(Serializer s) {
		// First serialize the number of buddies
		logger.debug("BuddyListModel.serialize( ): " + buddies.size() + " buddies will be serialized.");

		try {
			// If writing the count fails, the buddies are still written, so the stream no longer
			// matches what deserialize expects.
			s.writeInt(buddies.size());
		} 
		catch (IOException e) {
			logger.warning("BuddyListModel.serialize( ): An exception was caught: " + e.toString());
			e.printStackTrace();
		}

		// Then serialize the actual buddies
		for (int i = 0; i < buddies.size(); i++) {
			Buddy buddy = (Buddy) buddies.elementAt(i);

			try {
				// A buddy that fails to write is skipped, which leaves fewer entries than the
				// count written above.
				s.writeSerializable(buddy);
			} 
			catch (IOException e) {
				logger.warning("BuddyListModel.serialize( ): An exception was caught: " + e.toString());
			}
		}
	}

	/**
	 * Deserializes the buddy list model from a stream. Data in the stream must
	 * be in the correct order.
	 * 
	 * @param d
	 *            Deserializer.
	 */
	public synchronized void deserialize(Deserializer d) {
		try {
			int size = d.readInt();
			logger.debug("BuddyListModel.deserialize( ): " + size + " buddies will be deserialized.");

			for (int i = 0; i < size; i++) {
				// A null entry is still counted against size, so the loop stays in step with the
				// stream.
				ISerializable o = d.readSerializable();

				if (o == null) {
					logger.warning("BuddyListModel.deserialize( ): WARNING: Deserializer returned an empty buddy!");
					continue;
				}

				Buddy buddy = (Buddy) o;
				logger.debug("BuddyListModel.deserialize( ): Buddy " + buddy.getName() + " was deserialized.");
				// Goes through buddyInserted, so duplicate URIs are dropped and observers are
				// notified for each buddy while this lock is held.
				buddyInserted(buddy);
			}
		} 
		catch (IOException e) {
			P2pSipLogger.getInstance().warning("BuddyListModel.deserialize( ): An exception was caught: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the buddy whose URI is equal to the given parameter.
	 * 
	 * @param uri
	 *            SIP URI of the buddy.
	 * @return Buddy whose URI matches, or null if there is none.
	 */
	public synchronized Buddy getBuddy(String uri) {
		Buddy temp;
		logger.debug("BuddyListModel.getBuddy( ): Size of the buddy list: " + buddies.size() + ".");

		for (int i = 0; i < buddies.size(); i++) {
			temp = (Buddy) buddies.elementAt(i);
			// A buddy with a null URI throws here.
			if (temp.getUri().equals(uri)) {
				logger.debug("BuddyListModel.getBuddy( ): A buddy whose URI matches '" + uri + "' was found: " + temp.getName() + ".");
				return temp;
			}
		}
		return null;
	}

	/**
	 * Returns all buddies.
	 * 
	 * @return all buddies in a vector
	 */
	public synchronized Vector getBuddies() {
		// Returns a new Vector, so callers can change it without affecting the model. The Buddy
		// objects themselves are shared.
		Vector b = new Vector(buddies.size());

		for (int i = 0; i < buddies.size(); i++)
			b.addElement((Buddy) buddies.elementAt(i));

		return b;
	}

	/**
	 * Sets the buddy list.
	 * 
	 * @param b
	 *            Vector containing buddies.
	 */
	public synchronized void setBuddies(Vector b) {
		// The caller's Vector is kept and not copied, so later changes to it reach the model
		// directly. Observers are not notified.
		buddies = b;
	}

	/**
	 * Number of buddies.
	 * 
	 * @return number of buddies.
	 */
	public int size() {
		// Not synchronized, unlike the other accessors.
		return buddies.size();
	}
}
