package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.ui.P2pSipUIUtils;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;
import java.io.IOException;

/**
 * A peer's shared user information and user's contact information (like
 * displayName, IPEndpoint).
 *
 * 
 */
public class Buddy implements Serializable2 {
    private String displayName;
    private String uri;
    private IPEndpoint contact;
    private int status;
    private static final int MAX_DISPLAY_LENGTH = 28;

    /**
     * Default constructor.
     */
    public Buddy() {
        displayName = null;
        uri = null;
        contact = null;
        // New buddies start with status 1. The meaning of the value belongs to the caller.
        status = 1;
    }

    /**
     * Constructor with display name and URI parameters.
     *
     * @param displayName
     * @param uri
     */
    public Buddy(String displayName, String uri) {
        this.displayName = displayName;
        this.uri = uri;
        contact = null;
        status = 1;
    }

    /**
     * Constructor with display name, URI and contact parameters.
     *
     * @param displayName
     * @param uri
     * @param contact
     */
    public Buddy(String displayName, String uri, IPEndpoint contact) {
        this.displayName = displayName;
        this.uri = uri;
        this.contact = contact;
        status = 1;
    }

    /**
     * @return buddy dislay name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the display name.
     *
     * @param displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Gets the buddy URI
     *
     * @return the buddy URI.
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the buddy URI.
     *
     * @param uri
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    public IPEndpoint getContact() {
        return contact;
    }

    public void setContact(IPEndpoint contact) {
        this.contact = contact;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void serialize(ByteArraySerializer os) {
        try {
            os.writeString(displayName);
            os.writeString(uri);
        } catch (IOException e) {
            Log.createDefault()
                    .warning(
                            "Buddy.serialize( ): " +
                            "An exception was caught: " +
                            e.toString()
                    );
            e.printStackTrace();
        }
    }

    @Override
    public void deserialize(Deserializer is) {
        Log.createDefault()
                .logMethodEntry("Buddy.deserialize( )");
        try {
            displayName = is.readString();
            uri = is.readString();
        } catch (IOException e) {
            Log.createDefault()
                    .warning(
                            "Buddy.deserialize( ): " +
                            "An exception was caught: " +
                            e.toString()
                    );
            e.printStackTrace();
        }

        Log.createDefault()
                .logMethodExit("Buddy.deserialize( )");
    }

    /**
     * Checks if the given user is the same as this.
     *
     * @param u user to check for.
     * @return true if the parameter is the same as this user, false otherwise.
     */
    public boolean matches(Buddy u) {
        // Matching is by display name only, not URI, and throws if the given buddy's name is null.
        if (u.getDisplayName().equals(displayName)) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        String uri2 = P2pSipUIUtils.removeSipUriScheme(uri);
        String str = displayName + " <" + uri2;

        // The text is cut at MAX_DISPLAY_LENGTH-4 = 24 characters plus "...", giving 27. The
        // closing ">" makes 28. Shorter text stays under 28 with the bracket.
        if (str.length() > (MAX_DISPLAY_LENGTH - 1)) {
            str = str.substring(0, (MAX_DISPLAY_LENGTH - 4));
            str += "...";
        }

        str += ">";

        return str;
    }
}
