/*
 * Keeps the ordered route set of the Route header as ContactHeader entries and writes them
 * comma-separated. Entries can be prepended or appended, read by index, and dropped from the head
 * with removeFirst, so the list can be consumed front to back.
 */
package com.ericsson.jiam.header;

import java.util.Enumeration;
import java.util.Vector;

public class RouteHeader extends SipHeader {
    private Vector routes = new Vector();

    public RouteHeader() {
    }

    public RouteHeader(ContactHeader route) {
        addRoute(route, true);
    }

    public String getName() {
        return "Route";
    }

    public void writeValue(StringBuffer buffer) {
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

    /**
     * Removes index 0 and shifts the rest down; on an empty list Vector.removeElementAt throws
     * ArrayIndexOutOfBoundsException, so check getRouteCount first.
     */
    public void removeFirst() {
        routes.removeElementAt(0);
    }

    public int getRouteCount() {
        return routes.size();
    }

    public Object clone() {
        RouteHeader clned = new RouteHeader();

        for (int i = 0; i < routes.size(); i++)
            clned.routes.addElement((ContactHeader) ((ContactHeader) routes.elementAt(i))
                    .clone());

        clned.assignFrom(this);

        return clned;
    }
}
