package com.ericsson.jiam.sip.uri;

import com.ericsson.jiam.sip.util.Printable;
import com.ericsson.jiam.sip.util.SipElement;

/**
 * User part of a SIP URI, with an optional password.
 */
public class UserInfo implements SipElement, Printable {
    private String user;
    private String password;

    public UserInfo() {
    }

    public UserInfo(String user) {
        this.user = user;
    }

    public UserInfo(String user, String password) {
        this(user);
        this.password = password;
    }

    /**
     * Compares this user-info to another.
     * 
     * @param obj
     *            the other user-info
     * @return true if equal else false
     */
    public boolean equals(Object obj) {
        if (obj instanceof UserInfo) {
            UserInfo other = (UserInfo) obj;
            // Both user and password compare case-sensitively and must match, null matching only
            // null.
            if (((user == null && other.user == null) || (user != null && user
                    .equals(other.user)))
                    && ((password == null && other.password == null) || (password != null && password
                            .equals(other.password))))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    public Object clone() {
        UserInfo clned = new UserInfo();

        clned.user = this.user;
        clned.password = this.password;

        return clned;
    }

    public void appendTo(StringBuffer buffer) {
        if (user != null) {
            buffer.append(user);

            // The password is written only when a user is present, e.g. "alice:pw@".
            if (password != null) {
                buffer.append(":");
                buffer.append(password);
            }

            buffer.append("@");
        }
    }

    public void toStringBuffer(StringBuffer sb) {
        appendTo(sb);
    }

    /**
     * Returns the user info as it is written in a SIP URI, including the
     * trailing "@", or an empty string if there is no user.
     * 
     * @return the string representation
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        appendTo(buffer);
        return buffer.toString();
    }

    public String getUser() {
        return user;
    }

    public void setUser(String username) {
        this.user = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
