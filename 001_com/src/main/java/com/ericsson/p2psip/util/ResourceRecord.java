/*
 * Abstract base for records keyed by a PeerID resource id, with a numeric kind and an absolute
 * expiry time taken from TimerFacade.currentTime(). Both constructors turn a positive lifetime
 * into now plus lifetime and store -1 otherwise, and getRemainingLifetime reads that value back
 * relative to the current time. Each kind constant pairs a number with a name, and kindToName and
 * nameToKind translate between the two. Subclasses supply getKindCode and toBytes.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.timer.TimerFacade;

public abstract class ResourceRecord {
    public static final int CONTACT_KIND = 0;
    public static final String CONTACT_NAME = "contact-record";
    public static final int TURN_KIND = 1;
    public static final String TURN_NAME = "turn-server";
    public static final int TEST_KIND = 2;
    public static final String TEST_NAME = "test-record";
    public static final int BYTES_KIND = 3;
    public static final String BYTES_NAME = "byte-sequence-record";
    public static final int REDIR_KIND = 4;
    public static final String REDIR_NAME = "redir-record";
    public static final int UNKNOWN_KIND = -1;

    private PeerID resourceId;
    private long expires;
    private int kind;

    /**
     * A lifetime of zero or less stores -1, meaning the record never expires; for example, with
     * currentTime 1000 and expiresIn 30, expires becomes 1030.
     */
    public ResourceRecord(PeerID resourceId, int kind, int expiresIn) {
        this.resourceId = resourceId;
        this.kind = kind;

        // Converts the lifetime into an absolute expiry time
        if (expiresIn > 0) {
            setExpires(TimerFacade.currentTime() + expiresIn);
        } else {
            setExpires(-1);
        }
    }


    public ResourceRecord(byte[] bytes, int kind, long expiresIn) {
        this.kind = kind;

        if (bytes == null) {
            this.resourceId = null;
        } else {
            // A null byte array leaves resourceId null, and the comparison methods, toString and
            // isSameRecord then throw NullPointerException when they dereference it.
            this.resourceId = new PeerID(bytes, bytes.length);
        }
        if (expiresIn > 0) {
            this.expires = TimerFacade.currentTime() + expiresIn;
        } else {
            this.expires = -1;
        }
    }

    public PeerID getResourceId() {
        return resourceId;
    }

    public void setResourceId(PeerID resourceId) {
        this.resourceId = resourceId;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public long getExpires() {
        return expires;
    }

    /**
     * For a record stored with -1 (never expires), the result is Integer.MAX_VALUE. Differences
     * that do not fit in an int are clamped to the int range.
     */
    public int getRemainingLifetime() {
        long now = TimerFacade.currentTime();

        if (this.expires == -1) {
            return Integer.MAX_VALUE;
        }
        // Subtracts the current time from the stored expiry and clamps the result to the int
        // range. For example, expires 1030 at now 1000 gives 30, while now 1100 gives -70, so an
        // expired record reports a negative value.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, this.expires - now));
    }


    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int compareResourceId(ResourceRecord b) {
        // The sign of the result follows PeerID.compareTo on the two resource ids.
        return resourceId.compareTo(b.resourceId);
    }

    public int compareId(PeerID resourceIdIn) {
        return resourceId.compareTo(resourceIdIn);
    }


    public abstract int getKindCode();

    public abstract byte[] toBytes();


    @Override
    public String toString() {
        String rr = "";
        rr = rr + "Resource ID: " + this.resourceId.toHexString() + "\n";
        rr = rr + "Kind-ID: " + this.kind + "\n";
        rr = rr + "Expires: " + this.expires + "\n";

        return rr;
    }

    /** Determines by value, the equality of ResourceRecord - type objects.
     *
     * @param b the parameter node.
     */
    public boolean isSameRecord(ResourceRecord b) {
        // Records match on kind and resource id only, so two records with different expiry times
        // still count as the same record.
        if (this.kind != b.kind) {
            return false;
        }
        if (resourceId.compareTo(b.resourceId) != 0) {
            return false;
        }

        return true;
    }

    public static String kindToName(int kind) {
        String name;
        switch (kind) {
        case ResourceRecord.CONTACT_KIND:
            name = ResourceRecord.CONTACT_NAME;
            break;
        case ResourceRecord.TURN_KIND:
            name = ResourceRecord.TURN_NAME;
            break;
        case ResourceRecord.BYTES_KIND:
            name = ResourceRecord.BYTES_NAME;
            break;
        case ResourceRecord.TEST_KIND:
            name = ResourceRecord.TEST_NAME;
            break;
        case ResourceRecord.REDIR_KIND:
            name = ResourceRecord.REDIR_NAME;
            break;
        // Any number without a named constant, UNKNOWN_KIND included, maps to "Unknown" rather
        // than to a record name.
        default:
            name = "Unknown";
            break;
        }

        return name;
    }

    public static int nameToKind(String name) {
        int kind = ResourceRecord.UNKNOWN_KIND;

        // Matching ignores case, and an unmatched name leaves UNKNOWN_KIND (-1). A null name
        // throws NullPointerException, because equalsIgnoreCase is called on it.
        if (name.equalsIgnoreCase(ResourceRecord.CONTACT_NAME)) {
            kind = ResourceRecord.CONTACT_KIND;
        } else if (name.equalsIgnoreCase(ResourceRecord.TURN_NAME)) {
            kind = ResourceRecord.TURN_KIND;
        } else if (name.equalsIgnoreCase(ResourceRecord.BYTES_NAME)) {
            kind = ResourceRecord.BYTES_KIND;
        } else if (name.equalsIgnoreCase(ResourceRecord.TEST_NAME)) {
            kind = ResourceRecord.TEST_KIND;
        } else if (name.equalsIgnoreCase(ResourceRecord.REDIR_NAME)) {
            kind = ResourceRecord.REDIR_KIND;
        }

        return kind;
    }
}
