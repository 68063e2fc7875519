/*
 * Holds an ordered list of ContactHeader entries, or a wildcard flag, for the Contact header.
 * writeValue prints the entries comma-separated in list order, or a single "*" when wildcard is
 * set, in which case any stored entries are kept but not written.
 */
package com.ericsson.jiam.header;

import com.ericsson.jiam.sip.uri.SipUri;
import java.util.Enumeration;
import java.util.Vector;

public class ContactListHeader extends SipHeader {
    private boolean wildcard;
    private Vector contacts = new Vector();

    public ContactListHeader() {
    }

    public ContactListHeader(SipUri uri) {
        // The list is empty at this point, so prepending just makes the contact element 0.
        addContact(new ContactHeader(uri), true);
    }

    public String getName() {
        return "Contact";
    }

    public void writeValue(StringBuffer buffer) {
        if (!wildcard) {
            Enumeration e = contacts.elements();
            while (e.hasMoreElements()) {
                ((ContactHeader) e.nextElement()).appendTo(buffer);

                if (e.hasMoreElements()) {
                    buffer.append(",");
                }
            }
        } else {
            buffer.append("*");
        }
    }

    public void addContact(ContactHeader contact, boolean startOfList) {
        // With startOfList true the new contact becomes index 0 and the others shift up; adding C
        // to [A, B] gives [C, A, B].
        if (startOfList) {
            contacts.insertElementAt(contact, 0);
        } else {
            contacts.addElement(contact);
        }
    }

    public ContactHeader getContact(int index) {
        return (ContactHeader) contacts.elementAt(index);
    }

    public int getContactCount() {
        return contacts.size();
    }

    public void setWildcard(boolean wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Replaces the list by reference, so later changes to the passed Vector show up in this
     * header.
     */
    public void setContacts(Vector contacts) {
        this.contacts = contacts;
    }

    public Object clone() {
        ContactListHeader clned = new ContactListHeader();

        clned.wildcard = this.wildcard;

        clned.contacts = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            clned.contacts.addElement((ContactHeader) ((ContactHeader) contacts
                    .elementAt(i)).clone());
        }
        clned.assignFrom(this);

        return clned;
    }
}
