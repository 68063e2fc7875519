package com.ericsson.p2psip.hip;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This is a dummy implementation that does nothing useful in it. The purpose is just to provide an architecture in
 * which an implementation can be dropped-in later with relative ease.
 * 
 */

public class Hip {

	private static Hip instance = null; /**< A singleton- Hip instance */

	private HIPInterfaceImpl hipInterface = null;
	private P2pSipLogger logger = null;






	public class HIPInterfaceImpl {

		public Hit getHostIdentityTag() {return null;}
		public void setResolverEntry(HIT hit, InetAddress ip) {return;} /**< This method sets a <HIT,IP-address> mapping to the hosts resolver mapping table. */

	}



	public class HIT {

		public HIT(Inet6Address inet6Address) {
		}
	}



	protected Hip() {

		hipInterface = new HIPInterfaceImpl();

		logger = P2pSipLogger.getInstance("Hip");

	}



	/**
	 * Lazy singleton with an unsynchronized check, so two threads calling this at once may each
	 * build an instance.
	 */
	public static Hip getInstance() {
		if (instance == null) {
			instance = new Hip();
		}
		return instance;
	}



	public Hit getHostIdentityTag() {

		// The inner interface's getHostIdentityTag may return null, in which case i6a stays null.
		Hit hostHit = hipInterface.getHostIdentityTag();
		Inet6Address i6a = (hostHit == null) ? null : hostHit.toInet6Address();

		if (i6a == null) {

			logger.error("Hip.getHostIdentityTag(): HIP interface returned a NULL HIT!");

		} else {

			byte[] temp = i6a.getAddress();

			logger.dev("Hip.getHostIdentityTag(): returning a HIT whose length is "+temp.length);


		}

		// When i6a is null the Hit still wraps null, and its toString will then throw.
		return new Hit(i6a);

	}





	public void setResolverEntry(Hit hit, IPEndpoint ipe) {

		logger.debug("Hip.setResolverEntry( ): HIT: "+hit.toString()+", IP address: "+ipe.toStringWithoutTransport());

		// Only non-IPv6 endpoints get a mapping; an IPv6 address is logged and dropped.
		if (ipe.getVersion() == 6) {

			logger.error("Hip.setResolverEntry( ): Trying to insert a <HIT,IPv6-address> mapping. The mapping won't be inserted.");
			return;

		}



		InetAddress ia = null;

		try {

			// UnknownHostException is logged and swallowed, so callers never learn that the
			// mapping was not set.
			ia = InetAddress.getByAddress(IPEndpoint.ipStrToBytes(ipe.getIpAddress()));
			hipInterface.setResolverEntry(new HIT(hit.toInet6Address()), ia);

		} catch (UnknownHostException e) {

			logger.error("Hip.setResolverEntry( ): An UnknownHostException was caught: "+e.toString());
			e.printStackTrace();
		}

	}

}
