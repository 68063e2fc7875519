package com.ericsson.jiam.sip;

import com.ericsson.jiam.Settings;
import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.header.CSeqHeader;
import com.ericsson.jiam.header.CallIdHeader;
import com.ericsson.jiam.header.ContactHeader;
import com.ericsson.jiam.header.ContactListHeader;
import com.ericsson.jiam.header.ContentLengthHeader;
import com.ericsson.jiam.header.FromHeader;
import com.ericsson.jiam.header.MaxForwardsHeader;
import com.ericsson.jiam.header.RecordRouteHeader;
import com.ericsson.jiam.header.RouteHeader;
import com.ericsson.jiam.header.SipHeader;
import com.ericsson.jiam.header.ToHeader;
import com.ericsson.jiam.sip.uri.NameAddr;
import com.ericsson.jiam.sip.uri.SipUri;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A class that represents a SIP Dialog.
 *
 *
 */

public class SipDialog {

	/**
	 * Dialog states; once TERMINATED, setState and createRequest throw, so a dialog never comes
	 * back to life.
	 */
	protected static final byte EARLY = 1;
	protected static final byte CONFIRMED = 2;
	protected static final byte TERMINATED = 3;

	/** Reference to the message that created the dialog. */
	private SipResponse message;

	/** Reference to the SIP Core. */
	private SipCore stack;

	/**
	 * Pending early-dialog timeout; set only while the state is EARLY and cleared on any other
	 * state change.
	 */
	private ScheduledTask timer;

	/** The Call-ID. */
	private String callId;

	/** The local tag. */
	private String localTag;

	/** The remote tag. */
	private String remoteTag;

	/** The local CSeq number. */
	private int localSeq = -1;

	/** The remote CSeq number. */
	private int remoteSeq = -1;

	/** The local URI. */
	private SipUri localUri;

	/** The remote URI. */
	private SipUri remoteUri;

	/** true=the dialog is secure. */
	private boolean secure;

	/**
	 * Starts at 0, which is none of the named states, until the constructor sets EARLY or
	 * CONFIRMED.
	 */
	private byte state;

	/**
	 * Request-URI target for in-dialog requests, taken from the first Contact of the peer's
	 * message.
	 */
	private SipUri remoteTarget;

	/**
	 * Route set in the order requests must traverse it; rebuilt on every initFromMessage call.
	 */
	private Vector routeSet = new Vector();

	/**
	 * Shared by all dialogs and keyed by the lower-cased id from getDialogId; an entry is removed
	 * only on the TERMINATED transition.
	 */
	private static final Hashtable dialogTable = new Hashtable();

	/**
	 * Builds a dialog from a 1xx or 2xx response; any other status throws after the fields are set
	 * but before the dialog is registered.
	 */
	protected SipDialog(final SipResponse message, final boolean uac) {

		// Test if this is a secure dialog
		if ("sips".equals(message.getRequest().getRequestUri().getScheme())&&("tls".equalsIgnoreCase(message.getTransport()))) {

			// Secure only when the request URI is sips and the transport is TLS; either alone
			// leaves it false.
			this.secure = true;
		}

        /* <p>Unique identifier of this dialog, which consits of a
		 * Call-Id together with the tags of the participants.
		 */

		this.callId = ((CallIdHeader) message.getRequest().getHeader("Call-ID")).getCallId();

		// getCallId can return null here, which would otherwise fail later when the id string is
		// built.
		if (this.callId == null) {

			throw new IllegalArgumentException("Missing Call-ID header");
		}

		// As UAC the request's From tag is local and the response's To tag is remote; as UAS the
		// roles swap. Only the sending side's CSeq is known, so the other stays -1.
		if (uac) {

			this.localSeq = ((CSeqHeader) message.getRequest().getHeader("CSeq")).getSequence();
			this.localTag = ((FromHeader) message.getRequest().getHeader("From")).getParameter("tag");
			this.remoteTag = ((ToHeader) message.getHeader("To")).getParameter("tag");
			this.remoteUri = ((ToHeader) message.getHeader("To")).getAddress().getUri();
			this.localUri = ((FromHeader) message.getHeader("From")).getAddress().getUri();
		} else {

			this.remoteSeq = ((CSeqHeader) message.getRequest().getHeader("CSeq")).getSequence();
			this.localTag = ((ToHeader) message.getHeader("To")).getParameter("tag");
			this.remoteTag = ((FromHeader) message.getRequest().getHeader("From")).getParameter("tag");
			this.remoteUri = ((FromHeader) message.getHeader("From")).getAddress().getUri();
			this.localUri = ((ToHeader) message.getHeader("To")).getAddress().getUri();
		}

		// Must run before setState so remoteTarget and routeSet are ready once the dialog can be
		// matched.
		initFromMessage(message, uac);

		if (message.getStatusCode() >= 100 && message.getStatusCode() <= 199) {

			this.setState(EARLY);
		} else if (message.getStatusCode() >= 200 && message.getStatusCode() <= 299) {

			this.setState(CONFIRMED);
		} else {

			throw new IllegalArgumentException("Cannot create a dialog on " + message);
		}

		// The dialog is put in the table only after its state is set, so a rejected status never
		// leaves a stale entry.
		this.stack = message.getOwner();

		message.setDialog(this);

		// A second dialog with the same Call-ID and tags replaces the earlier table entry.
		dialogTable.put(getDialogId(), this);

		SipLog.logDebug("SipDialog.<init>: A new dialog '" + this.getDialogId() + " was added to the dialog table.",
				8);

	}

	/**
	 * Method that matches a SipMessage to
	 * a SipDialog. If this is not the first request
	 * that is sent from the UserAgent, a SipDialog
	 * exists.
	 *
	 * @param message SipMessage under matching.
	 * @param uac type of role
	 * @return SipDialog that matches, null if no match.
	 */
	protected static SipDialog matchSipDialog(final SipMessage message, final boolean uac) {

		// Looks up the dialog by building the same key as getDialogId: Call-ID, then local tag,
		// then remote tag.
		SipDialog retVal = null;

		final StringBuffer s = new StringBuffer();

		s.append(((CallIdHeader) message.getHeader("Call-ID")).getCallId());

		String from = ((FromHeader) message.getHeader("From")).getParameter("tag");

		String to = ((ToHeader) message.getHeader("To")).getParameter("tag");

		if (from == null) {

			from = "";
		}

		if (to == null) {

			to = "";
		}

		// A response received by a UAC or a request received by a UAS carries the local tag in
		// From. In the other two cases the local tag is in To, so the order flips.
		if ((uac && message instanceof SipResponse) || (!uac && message instanceof SipRequest)) {

			s.append(from);

			s.append(to);
		} else {

			s.append(to);

			s.append(from);
		}

		// Lower-cased to match getDialogId. A missing tag adds nothing, as in getDialogId.
		retVal = (SipDialog) dialogTable.get(s.toString().toLowerCase());

		SipLog.logDebug((uac ? "<-" : "->")
				+ (retVal != null ? "Found matching " + retVal : "No dialog found"), 8);

		if (retVal == null) {

			SipLog.logDebug("SipDialog.matchSipDialog( ): Size of dialog table: " + dialogTable.size()
					+ ", dialog id: '" + s.toString() + "'.", 8);
		}

		return retVal;
	}

	/**
	 * Starts a timer that terminates the dialog
	 * if it is still early after 64 times timer T1.
	 *
	 */
	protected void startTimer() {

		// Shift by 6 gives 64 x T1; with the default T1 of 500 ms that is 32000 ms.
		this.timer = new DialogTimer(this);

		final int initialTimeout = Settings.getIntProperty("sipTimerT1", 500);

		new TimerFacade().schedule(this.timer, initialTimeout << 6);
	}

	/**
	 * Initializes the SipDialog from the SipResponse
	 * that is sent by the SipCore.
	 *
	 * @param message SipResponse that created the SipDialog,
	 * or was sent out by a SipTransaction.
	 * @param uac id if this is an UA client or not.
	 */
	protected void initFromMessage(final SipResponse message, final boolean uac) {


		// Keep reference to message
		this.message = message;

		// The remote target shall be set by the contact URI
		ContactListHeader clh = null;

		// The peer's Contact is in the response when this side is the UAC and in the original
		// request when it is the UAS.
		if (uac) clh = (ContactListHeader) message.getHeader("Contact");
		else clh = (ContactListHeader) message.getRequest().getHeader("Contact");

		if (clh != null) {

			// Only the first Contact is used; any further entries are ignored.
			this.remoteTarget = clh.getContact(0).getAddress().getUri();
		}

		// Cleared first so a refresh from a later response replaces the routes instead of adding
		// to them.
		this.routeSet.removeAllElements();

		final SipHeader[] rhs = message.getHeaders("Record-Route");

		if (rhs != null) {

			for (int i = 0; i < rhs.length; i++) {

				final RecordRouteHeader rh = (RecordRouteHeader) rhs[i];

				// A UAC reverses the Record-Route order by inserting each route at the front; a
				// UAS keeps the received order.
				for (int j = 0; j < rh.getRouteCount(); j++) {

					if (uac) {

						this.routeSet.insertElementAt(rh.getRoute(j), 0);
					} else {

						this.routeSet.addElement(rh.getRoute(j));
					}
				}
			}
		}
	}

	/**
	 * Returns the SIP Response message.
	 *
	 * @return SipResponse the response.
	 */
	public SipResponse getMessage() {

		return this.message;
	}

	/**
	 * Method that creates a new request using the dialog.
	 *
	 * @param name name of the request to send.
	 * @return SipRequest that has been created.
	 */
	public SipRequest createRequest(String name) {

		// Also applies to a dialog timed out by DialogTimer.
		if (this.state == TERMINATED) {

			throw new IllegalStateException("Dialog is terminated");
		}

		if (name == null) {
			throw new IllegalArgumentException("SipDialog.createRequest( ): the argument 'method' is NULL");
		}

		SipRequest request = (SipRequest) new SipRequest();

		request.setMethod(name);

		if (this.remoteUri == null) {

			throw new NullPointerException("SipDialog.createRequest( ): remoteURI is NULL!");
		}

		// The stored URIs are cloned so the headers built here do not share the dialog's
		// own copies.
		NameAddr nameAddr = new NameAddr((SipUri) this.remoteUri.clone());

		final ToHeader toHeader = new ToHeader(nameAddr);

		if (this.remoteTag != null) {

			toHeader.setParameter("tag", this.remoteTag);
		}

		request.addHeader(toHeader);

		if (this.localUri == null) {

			throw new NullPointerException("SipDialog.createRequest( ): localURI is NULL!");
		}

		nameAddr = new NameAddr((SipUri) this.localUri.clone());

		final FromHeader fromHeader = new FromHeader(nameAddr);

		if (this.localTag != null) {

			fromHeader.setParameter("tag", this.localTag);
		}

		request.addHeader(fromHeader);

		request.addHeader(new CallIdHeader(this.callId));

		// -1 means no CSeq is known yet, as on the UAS side, so numbering starts at 1; otherwise
		// it goes up by one per request, except ACK, which reuses the INVITE's number.
		if (this.localSeq == -1) {

			this.localSeq = 1;
		} else if (!"ACK".equals(name)) {

			this.localSeq++;
		}

		SipLog.logDebug("SipDialog.createRequest( ): localSeqN=" + this.localSeq, 8);

		request.addHeader(new CSeqHeader(this.localSeq, name));

		this.fillInRouteSet(request);

		request.addHeader(new MaxForwardsHeader(70));

		request.addHeader(new ContentLengthHeader(0));

		request.setCore(this.stack);

		request.setDialog(this);

		return request;
	}

	/**
	 * Sets the Request-URI and Route headers from the route set. A first route with an lr
	 * parameter, or no routes at all, means loose routing.
	 */
	protected void fillInRouteSet(final SipRequest request) {

		if (this.routeSet == null) {

			throw new NullPointerException("SipDialog.fillInRouteSet( ): The routeSet is NULL!");
		}

		// Loose routing: the Request-URI is the remote target and every route becomes a Route
		// header.
		if (routeSet.size() == 0 || ((ContactHeader) routeSet.elementAt(0)).getAddress().getUri().getParameter("lr") != null) {

			if (this.remoteTarget == null) {

				throw new NullPointerException(
						"SipDialog.fillInRouteSet( ): The remoteTarget is NULL (1)!");
			}

			request.setRequestUri((SipUri) this.remoteTarget.clone());

			for (int i = 0; i < this.routeSet.size(); i++) {

				request.addHeader(new RouteHeader((ContactHeader) this.routeSet.elementAt(i)), false);
			}
		} else if (this.routeSet.size() > 0){ // No loose route

			// Strict routing: the first route becomes the Request-URI, the remaining routes follow
			// as Route headers, and the remote target goes last.
			request.setRequestUri((SipUri) ((ContactHeader) this.routeSet.elementAt(0)).getAddress().getUri().clone());

			for (int i = 1; i < this.routeSet.size(); i++) {

				request.addHeader(new RouteHeader((ContactHeader) this.routeSet.elementAt(i)), false);
			}

			if (this.remoteTarget == null) {

				throw new NullPointerException(
						"SipDialog.fillInRouteSet( ): The remoteTarget is NULL (2)!");
			}

			request.addHeader(new RouteHeader(new ContactHeader((SipUri) this.remoteTarget.clone())), false);
		}
	}

	/**
	 * Call-ID followed by the local and remote tags, lower-cased. Absent tags are left out, as in
	 * the key built by matchSipDialog.
	 */
	protected String getDialogId() {

		StringBuffer s = new StringBuffer(this.callId);

		if (this.localTag != null) {

			s.append(this.localTag);
		}

		if (this.remoteTag != null) {

			s.append(this.remoteTag);
		}

		return s.toString().toLowerCase();
	}

	protected byte getState() {

		return this.state;
	}

	/**
	 * Entering EARLY starts the timeout; any other state cancels a pending one. TERMINATED also
	 * removes the dialog from the shared table.
	 */
	protected void setState(final byte state) {

		// The check reads the current state before assigning, so terminating twice throws.
		if (this.state == TERMINATED) {

			throw new IllegalStateException("Dialog is terminated");
		}

		this.state = state;

		if (state == EARLY) {

			this.startTimer();
		} else if (this.timer != null) {

			this.timer.cancel();

			this.timer = null;
		}

		if (state == TERMINATED) {

			dialogTable.remove(this.getDialogId());
		}

		SipLog.logDebug((state == EARLY ? "Early" : state == CONFIRMED ? "Confirmed" : "Terminated") + " "
				+ this, 8);
	}

	protected int getRemoteSeq() {

		return this.remoteSeq;
	}

	protected void setRemoteSeq(final int seqNo) {

		this.remoteSeq = seqNo;
	}

	@Override
	public String toString() {

		return "SIP Dialog [" + this.getDialogId() + "]";
	}

	public SipUri getRemoteTarget() {

		return this.remoteTarget;
	}

	public void setRemoteTarget(SipUri remoteTarget) {

		this.remoteTarget = remoteTarget;
	}
}
