package org.snmp4j.agent.request;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The <code>SubRequestIterator</code> consolidates all multilevel sub requests
 * and does iterate over them. If the current sub request is complete (all
 * contained variable bindings have been processed) then a
 * <code>SubRequestIterator</code> will proceed to the next sub request.
 *
 */
public interface SubRequestIterator extends Iterator {

    /**
     * Returns the next sub request or fails with a runtime exception if no
     * further subrequests are available.
     * @return
     *    the next sub request.
     * @throws NoSuchElementException
     *    if there is no sub request left.
     */
    public SubRequest nextSubRequest() throws NoSuchElementException;

    /**
     * Returns <code>true</code> if there is another sub request available.
     * This does not mean that contained variable bindings have to be processed
     * but that there is already a new sub request (which may be an empty set,
     * i.e. index is out of range.
     * @return
     *    <code>true</code> if a sub request is available.
     */
    public boolean hasNext();
}
