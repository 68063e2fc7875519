/*
 * Keeps an ordered Vector of ContactHeader route entries for the Record-Route header and writes
 * them comma-separated with no spaces. addRoute can prepend or append and getRoute reads by index,
 * so list order is exactly the order written out.
 */
package com.ericsson.jiam.header;

import java.util.Enumeration;
import java.util.Vector;

public class RecordRouteHeader extends SipHeader {
    private Vector routes = new Vector();

    public RecordRouteHeader() {
    }

    public RecordRouteHeader(ContactHeader route) {
        addRoute(route, true);
    }

    public String getName() {
        return "Record-Route";
    }

    public void writeValue(StringBuffer buffer) {
        // An empty list writes nothing, leaving the header with an empty value.
        Enumeration e = routes.elements();
        while (e.hasMoreElements()) {
            ((ContactHeader) e.nextElement()).appendTo(buffer);

            if (e.hasMoreElements()) {
                buffer.append(",");
            }
        }
    }

    public void addRoute(ContactHeader route, boolean startOfList) {
        if (startOfList) {
            routes.insertElementAt(route, 0);
        } else {
            routes.addElement(route);
        }
    }

    public ContactHeader getRoute(int index) {
        return (ContactHeader) routes.elementAt(index);
    }

    public int getRouteCount() {
        return routes.size();
    }

    public Object clone() {
        RecordRouteHeader clned = new RecordRouteHeader();

        // Each route is cloned so editing the copy's entries leaves the original list untouched.
        for (int i = 0; i < routes.size(); i++)
            clned.routes.addElement((ContactHeader) ((ContactHeader) routes.elementAt(i))
                    .clone());

        clned.assignFrom(this);

        return clned;
    }
}
