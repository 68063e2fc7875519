package com.ericsson.jiam.sip.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The representation of an Abstract Parameters. (name=value pair separated by
 * ";")
 * 
 */
public abstract class ParamElement extends Hashtable {
    /**
     * Stands for a parameter present without a value, so appendParams writes only the name, e.g.
     * ";lr".
     */
    private static final Object EMPTY_MARK = new Object();

    /**
     * The constructor.
     */
    public ParamElement() {
        super(1);
    }

    /**
     * Assign the values of another hashtable and internally stores it.
     * 
     * @param ph
     *        the originating hashtable
     */
    public void assignFrom(ParamElement ph) {
        // Replaces the current contents rather than merging; the values themselves are shared, not
        // copied.
        this.clear();
        for (Enumeration e = ph.keys(); e.hasMoreElements();) {
            final Object key = e.nextElement();
            put(key, ph.get(key));
        }
    }

    /**
     * Creates name-value pair in the parameter set.
     * 
     * @param name the name of the parameter to set.
     * @param value the value of the parameter to set. Null or blank values are
     *        treated as EMPTY. If the parameter already exists the value is
     *        updated.
     */
    public void setValue(String name, String value) {
        // A blank value such as "  " is stored as EMPTY_MARK; any other value is kept untrimmed.
        put(name, value == null ? EMPTY_MARK : (value.trim().length() == 0 ? EMPTY_MARK : value));
    }

    /**
     * Gets the value for the given parameter.
     * 
     * @param name the name of the parameter to get.
     * @return the value of the parameter with the given name
     */
    public String getValue(String name) {
        final Object tmpVal = get(name);
        // An absent name gives null, while a name stored without a value gives "".
        return EMPTY_MARK.equals(tmpVal) ? "" : (String) tmpVal;

    }

    /**
     * Gets the value for the given parameter or default value if the value does
     * not exist.
     * 
     * @param name the name of the parameter to get.
     * @param defaultValue the default value to return in the case where the
     *        value was not found
     * @return the value of the parameter with the given name or the default
     *         value if the value was not found.
     */
    public String getValueOrDefault(String name, String defaultValue) {
        final String value = getValue(name);
        // The default applies only to absent names; a name without a value still yields "".
        return (value == null ? defaultValue : value);
    }

    /**
     * Gets the list of all names in the parameter set.
     * 
     * @return the array of parameter names, or null if there are none
     */
    public String[] getNames() {
        final String[] keys = new String[size()];
        int i = 0;
        for (final Enumeration e = keys(); e.hasMoreElements();) {
            // Every key must be a String, or the cast throws ClassCastException.
            keys[i++] = (String) (e.nextElement());
        }
        // An empty set gives null rather than an empty array.
        return keys.length > 0 ? keys : null;
    }

    /**
     * Removes a parameter with the given name.
     * 
     * @param key the name of parameter to remove.
     */
    public void removeParam(String key) {
        remove(key);
    }

    /**
     * Removes all parameters.
     * 
     */
    public void removeAll() {
        clear();
    }

    /**
     * Appends the parameters to a StringBuffer.
     * 
     * @param buffer the buffer to append parameters.
     */
    public void appendParams(StringBuffer buffer) {
        // Output order follows Hashtable enumeration, not insertion order.
        for (Enumeration e = keys(); e.hasMoreElements();) {
            final Object next = e.nextElement();
            buffer.append(";");
            if (next instanceof SipElement) {
                ((SipElement) next).appendTo(buffer);
            } else {
                buffer.append(next);
            }
            final Object value = get(next);
            if (value != EMPTY_MARK) {
                buffer.append("=");
                if (value instanceof SipElement) {
                    ((SipElement) value).appendTo(buffer);
                } else {
                    buffer.append(value);
                }
            }
        }
    }
}
