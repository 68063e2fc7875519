package com.ericsson.p2psip.hip;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.IPEndpoint;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Singleton giving access to the HIP layer.
 */
public class Hip {

    /**
     * Created lazily and never guarded by a lock, so two threads calling getInstance at once may
     * each build an instance.
     */
    private static Hip instance = null;

    private HipInterface hipInterface = new HipInterface(this); // HIP interface.

    private Logger logger = Logger.getLogger("Hip");
    
    /**
     * Constructor for the singleton class.
     */
    protected Hip() { }

    /**
     * Returns singleton instance. Creates it at first call.
     * @return Instance of this class.
     */
    public static Hip getInstance() {

        // The first call creates the instance; every later call returns that same object.
        if (instance == null) {
            instance = new Hip();
        }

        return instance;
    }

    /**
     * Contacts the HIP layer to get this peer's own HIT
     * @return this peer's Host Identity Tag.
     */
    public Hit getHostIdentityTag() {

        Inet6Address hit = hipInterface.getHit() == null ? null : hipInterface.getHit().getAddress();

        // A null HIT is only logged, not rejected; the Hit returned below still wraps the null.
        if (hit == null) {
           logger.error("Hip.getHostIdentityTag(): HIP interface returned a NULL HIT!");
        }
        else {
           byte[] hitData = hit.getAddress();
           logger.debug("Hip.getHostIdentityTag(): returning a HIT whose length is " + hitData.length);
        }

        return new Hit(hit);
    }

    /**
     * This method creates a <HIT,IP address> mapping in the local resolver.
     * Only IPv4 addresses are accepted; IPv6 mappings are not inserted.
     *
     * @param hi the HIT to be mapped.
     * @param ipAddress the IP address to be mapped.
     */
   public void setResolverEntry(Hit hi, IPEndpoint ipAddress) {

        logger.info("Hip.setResolverEntry( ): HIT: " + hi.toString() + ", IP address: " +
                ipAddress.toStringWithoutTransport());

        // IPv6 endpoints are refused before any resolver work, so only IPv4 mappings reach the HIP
        // interface.
        if (ipAddress.getVersion() == 6) {
            logger.error("Hip.setResolverEntry( ): Trying to insert a <HIT,IPv6-address> mapping. " +
                    "The mapping won't be inserted.");
            return;
        } // else: IP version 4 mapping admitted.

        InetAddress resolvedIPaddress = null;

        try {
            // The address string becomes raw bytes, so getByAddress does no name lookup; it throws
            // UnknownHostException only when the byte length is not a valid address length.
            resolvedIPaddress = InetAddress.getByAddress(IPEndpoint.ipStrToBytes(ipAddress.getIpAddress()));

            hipInterface.addResolverEntry(new ResolverEntry(this,hi.getValue()),resolvedIPaddress);
        } catch (UnknownHostException e) {
            // When the exception is caught the mapping is simply not added; the caller gets no
            // sign that it failed.
            logger.error("Hip.setResolverEntry( ): An UnknownHostException was caught: " + e.toString());
            e.printStackTrace();
        }
   }

}
