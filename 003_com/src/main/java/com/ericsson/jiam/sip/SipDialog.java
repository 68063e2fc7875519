package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.CallIDHeader;
import com.ericsson.jiam.sip.header.Contact;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.Header;
import com.ericsson.jiam.sip.header.MaxForwardsHeader;
import com.ericsson.jiam.sip.header.RecordRouteHeader;
import com.ericsson.jiam.sip.header.RouteHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A SIP dialog, as defined in RFC 3261. In order to use it, create a
 * new SipDialog with the 1xx or 2xx response to an INVITE
 * request. Call createRequest( ) to create a request within the
 * dialog (typically no INVITE). The response to such a request is
 * matched (based on dialog identifier) to the right dialog. Note:
 * RFC 3261 talks about User Agent client (UAC) and User Agent server
 * (UAS). This term is not used in this class declaration. Instead the
 * user can use the "isClient" parameter which indicates whether it
 * should be treated as a UAS or UAC.
 */
public class SipDialog {
	/**
	 * State codes for the dialog state field; any other value makes setState log it as
	 * "Terminated" without removing the dialog from the table.
	 */
	protected final static byte EARLY = 1;
	protected final static byte CONFIRMED = 2;
	protected final static byte TERMINATED = 3;
	/**
	 * Last response with which this dialog was created or its route set recomputed.
	 */
	private SipResponse lastResponse;
	/**
	 * The CSeq number of the local endpoint.
	 */
	private int localSeqN = -1;
	/**
	 * The CSeq number of the remote endpoint.
	 */
	private int remoteSeqN = -1;
	/**
	 * The SIP entity (server stack) in which this dialog was created.
	 */
	private SipCore core;
	/**
	 * Object that handles timing of responses in early state. This is to avoid "hanging" dialogs in memory.
	 */
	private MyTimerTask timer;
	/**
	 * Call-ID header field value of all requests within the dialog.
	 */
	private String callId;
	/**
	 * Tag parameter of the To or From header field, whichever corresponds to this local end
	 * point.
	 */
	private String localTag;
	/**
	 * Tag parameter of the To or From header field, whichever corresponds to the remote end
	 * point.
	 */
	private String remoteTag;
	/**
	 * Dialogs have internal state, determining how to handle requests within the dialog, and how to
	 * identify and treat new requests. Dialogs can be in the early, confirmed or terminated state.
	 */
	private byte state;
	/**
	 * The URIs of the local and remote end points, used for the From and To header fields.
	 */
	private URI localURI;
	private URI remoteURI;
	/**
	 * The URI contained in the Contact header field of the message from the remote end point,
	 * used as request URI of requests within the dialog.
	 */
	private URI remoteTarget;
	private boolean secure;
	/**
	 * The ordered list of URIs (Contacts) that represent a route set to be traversed (in the request direction) when
	 * sending a request to the remote resource.
	 */
	private Vector routeSet = new Vector<>();
	/**
	 * A Hashtable to store dialogs in by their dialog id. This is to match requests and responses to the appropriate
	 * dialog.
	 */
	private static final Hashtable dialogTable = new Hashtable<>();
	
	/**
	 * Creates a dialog from the specified response. If isClient is true, the dialog was initiated
	 * by the local end point.
	 */
	protected SipDialog(SipResponse response, boolean isClient)
	{
		/*
		 * The secure flag in the dialog state indicates whether the request-URI of the request
		 * generating the dialog had a SIPS URI in the request-URI. If it did, the dialog is secure.
		 * This is slightly different than the concept of the connection being secure.
		 */
		if("sips".equals(response.getRequest().getRequestURI().getScheme())&&"tls".equalsIgnoreCase(response.getTransport()))
			secure = true;
		/*
		 * If the dialog is being created in response to a request, then the Call-ID of the dialog is
		 * taken from the Call-ID of the request, and the local and remote tags of the dialog are
		 * taken from the To and From of the response in a manner that depends on whether the
		 * response is from the local or remote end point.
		 */
		callId = ((CallIDHeader)response.getRequest().getHeader("Call-ID")).getCallId();
		
		// Thrown after the Call-ID has been read, so a missing Call-ID header would fail earlier
		// on the cast result; this only catches a header that is present with no value.
		if(callId==null)
			throw new IllegalArgumentException("Missing Call-ID header");
		
		// As client, the local side sent the request, so the local tag comes from the request's
		// From and the remote tag from the response's To; the server case swaps them.
		if (isClient) {
			localSeqN = ((CSeqHeader)response.getRequest().getHeader("CSeq")).getNumber();
			localTag = ((FromHeader)response.getRequest().getHeader("From")).getParameter("tag");
			remoteTag= ((ToHeader)response.getHeader("To")).getParameter("tag");
			remoteURI = ((ToHeader)response.getHeader("To")).getAddress().getURI();
			localURI = ((FromHeader)response.getHeader("From")).getAddress().getURI();
		}
		else
		{
			remoteSeqN = ((CSeqHeader)response.getRequest().getHeader("CSeq")).getNumber();
			localTag = ((ToHeader)response.getHeader("To")).getParameter("tag");
			remoteTag = ((FromHeader)response.getRequest().getHeader("From")).getParameter("tag");
			remoteURI = ((FromHeader)response.getHeader("From")).getAddress().getURI();
			localURI = ((ToHeader)response.getHeader("To")).getAddress().getURI();
		}
		
		// Must run before setState and before the dialog id is computed, because it sets
		// remoteTarget and the route set that later requests depend on.
		recomputeRouteSet(response, isClient);
		
		// Only 1xx and 2xx responses create a dialog; any other status throws before the dialog is
		// registered in the table.
		if(response.getStatusCode()>=100&&response.getStatusCode()<=199)
			setState(EARLY);
		else if(response.getStatusCode()>=200&&response.getStatusCode()<=299)
			setState(CONFIRMED);
		else
			throw new IllegalArgumentException("Cannot create a dialog on "+response);
		
		core = response.getCore();
		response.setDialog(this);
		// The table key is getDialogId(), the lowercased Call-ID followed by the local tag and
		// then the remote tag; matchSipDialog must build the same string to find this dialog.
		dialogTable.put(getDialogId(), this);
		Logger.log("SipDialog.<init>: A new dialog '"+getDialogId()+" was added to the dialog table.", 8);
	}
	
	/**
	 * Looks up the dialog for a message by rebuilding its key in the order Call-ID, local tag,
	 * remote tag; returns null if no dialog matches.
	 */
	protected static SipDialog matchSipDialog(SipMessage message, boolean incomingMessage)
	{
		//The dialog id is identical to the CallId plus the from tag and the to tag
		StringBuffer sb = new StringBuffer();
		sb.append(((CallIDHeader)message.getHeader("Call-ID")).getCallId());
		String fromTag = ((FromHeader)message.getHeader("From")).getParameter("tag");
		String toTag = ((ToHeader)message.getHeader("To")).getParameter("tag");
		if (fromTag == null)
			fromTag = "";
		if (toTag == null)
			toTag = "";
		
		/*
		 * When a dialog is initiated with a request, each participant selects a tag.
		 * The tag is at the server end of the dialog the value that appears in the To field of the request.
		 * At the client end, the tag is in the From field of the request.
		 */
		if((incomingMessage&&message instanceof SipResponse)||((!incomingMessage)&&message instanceof SipRequest))
		{
			sb.append(fromTag);
			sb.append(toTag);
		}
		else
		{
			sb.append(toTag);
			sb.append(fromTag);
		}
		
		//get SipDialog with specified id from the table
		SipDialog d = (SipDialog)dialogTable.get(sb.toString().toLowerCase());
		
		Logger.log((incomingMessage?"<-":"->")+(d != null ? "Found matching "+d : "No dialog found"), 8); 
		
		if(d == null)
			Logger.log("SipDialog.matchSipDialog( ): Size of dialog table: "+dialogTable.size()+", dialog id: '"+sb.toString()+"'.", 8);
		
		return d;
	}
	
	/**
	 * Sets this SipDialog to be automatically terminated if it has not progressed to confirmed state within 64*T1.
	 */
	protected void setTimer()
	{
		// The task only terminates a dialog that is still early, so a timer that fires after
		// confirmation changes nothing.
		timer = new MyTimerTask()
		{
			@Override
			public void run() {
				if(getState()==EARLY)
					setState(TERMINATED);
			}
		};
		
		int timerT1 = Configuration.getProperty("sipTimerT1", 500); //Round-trip time estimate
		MyTimer newTimer = new MyTimer(); //creates new timer
		// 64*T1 as a left shift; with the default T1 of 500 ms this is 32000 ms.
		newTimer.schedule(timer, timerT1<<6);
	}
	
	/**
	 * Updates the routeSet according to the header field Record-Route in the specified response message.
	 * If the response message does not contain any such header field, then the route set will be empty.
	 */
	protected void recomputeRouteSet(SipResponse response, boolean isClient)
	{
		// Stored before the route set is rebuilt, so getLastResponse always returns the response
		// the current route set came from.
		lastResponse = response;
		
		//If the response has a Contact field, update the remoteTarget variable
		ContactHeader ch = null;
		// The remote target is the Contact in the message sent by the remote side: the response
		// when acting as client, the original request when acting as server.
		if(isClient)
			ch = (ContactHeader)response.getHeader("Contact");
		else
			ch = (ContactHeader)response.getRequest().getHeader("Contact");
		
		if(ch!=null)
			remoteTarget = ch.getContact(0).getAddress().getURI();

		// Cleared first so that a response with no Record-Route leaves an empty route set rather
		// than the old routes.
		routeSet.removeAllElements();
		Header h[] = response.getHeaders("Record-Route");

		if (h!=null)
			for (int i=0; i<h.length; i++)
			{
				RecordRouteHeader rrh = (RecordRouteHeader)h[i];
				for (int j=0; j<rrh.getNumberOfRoutes(); j++)
				{
					/*
					 * When a client sends a request within a dialog, the client has to determine the request URI
					 * & the route set for the request.
					 */
					if (isClient)
						routeSet.insertElementAt(rrh.getRoute(j), 0); //reversed order
					else
						routeSet.addElement(rrh.getRoute(j)); //same order
					
				}
			}
	}
	
	public SipResponse getLastResponse()
	{
		return lastResponse;
	}
	
	/**
	 * Throws on a terminated dialog or a null method. Each call except an ACK advances the local
	 * CSeq, so requests created but never sent still use up sequence numbers.
	 */
	public SipRequest createRequest(String method)
	{
		//The UAC bases each request within the dialog on the format of the initial request which initiated the dialog
		if (state == TERMINATED)
			throw new IllegalStateException("Dialog is terminated");
		if (method == null)
			throw new IllegalArgumentException("SipDialog.createRequest( ): the argument 'method' is NULL");
		
		SipRequest request = new SipRequest();
		request.setMethod(method);
		
		if(remoteURI == null)
			throw new NullPointerException("SipDialog.createRequest( ): remoteURI is NULL!");
		// Cloned so that the headers built here do not share the dialog's stored remoteURI.
		Address to = new Address((URI)remoteURI.clone());
		ToHeader toHeader = new ToHeader(to);
		if (remoteTag!=null)
			toHeader.setParameter("tag", remoteTag);
		request.setHeader(toHeader);
		
		if(localURI == null)
			throw new NullPointerException("SipDialog.createRequest( ): localURI is NULL!");
		Address from = new Address((URI)localURI.clone());
		FromHeader fromHeader = new FromHeader(from);
		if (localTag!=null)
			fromHeader.setParameter("tag", localTag);
		request.setHeader(fromHeader);
		
		request.setHeader(new CallIDHeader(callId));
		
		//The local sequence number for this dialog; an ACK reuses the INVITE's number
		if(localSeqN==-1)
			localSeqN = 1;
		else if(!SipConstants.SIP_METHOD_ACK.equals(method))
			localSeqN++;
		Logger.log("SipDialog.createRequest( ): localSeqN="+localSeqN, 8);
		request.setHeader(new CSeqHeader(localSeqN, method));
		
		fillInRouteSet(request);
		request.setHeader(new MaxForwardsHeader(70));
		request.setHeader(new ContentLengthHeader(0));
		
		request.setCore(core);
		//this is the SipDialog now
		request.setDialog(this);
		
		return request;
	}
	
	/**
	 * Sets the request URI and the Route header fields of the specified request according to the
	 * route set and the remote target of this dialog.
	 */
	protected void fillInRouteSet(SipRequest request)
	{
		if(routeSet == null)
			throw new NullPointerException("SipDialog.fillInRouteSet( ): The routeSet is NULL!");
		
		/*
		 * If the route set is empty, or its first URI has an "lr" parameter, the remote target is the
		 * request URI and the whole route set is used as Route. Otherwise the first URI of the route set
		 * is the request URI, and the remote target is appended to the tail of the Route.
		 */
		if (routeSet.size()==0 || ((Contact)routeSet.elementAt(0)).getAddress().getURI().getParameter("lr")!=null)
		{
			if(remoteTarget == null)
				throw new NullPointerException("SipDialog.fillInRouteSet( ): The remoteTarget is NULL (1)!");
			request.setRequestURI((URI)remoteTarget.clone());
			
			for (int i=0; i<routeSet.size(); i++)
				request.addHeader(new RouteHeader((Contact)routeSet.elementAt(i)), false);
		}
		else
		{
			// Always true on this branch, because an empty set takes the first branch.
			if (routeSet.size()>0)
			{
				request.setRequestURI((URI)((Contact)routeSet.elementAt(0)).getAddress().getURI().clone());
				for (int i=1; i<routeSet.size(); i++)
					request.addHeader(new RouteHeader((Contact)routeSet.elementAt(i)), false);
				
				if(remoteTarget == null)
					throw new NullPointerException("SipDialog.fillInRouteSet( ): The remoteTarget is NULL (2)!");
				
				Contact toAppend = new Contact((URI)remoteTarget.clone());
				request.addHeader(new RouteHeader(toAppend), false);
			}
		}
	}
	
	protected String getDialogId()
	{
		/*
		 * The dialog id is comprised of the Call-ID, and the local and remote tags.
		 */
		StringBuffer sb = new StringBuffer(callId);
		if (localTag != null)
			sb.append(localTag);
		if (remoteTag != null)
			sb.append(remoteTag);
		return sb.toString().toLowerCase();
	}
	
	/**
	 * Gets the state of this SipDialog: early, confirmed or terminated.
	 */
	protected byte getState()
	{
		return state;
	}
	
	/**
	 * Sets the state of this SipDialog. If the state is terminated, this dialog is removed from the dialog table.
	 * If the specified state is early, this SipDialog will be automatically terminated when it is not progressed to
	 * a confirmed state within a specified time period.
	 * Parameters: state is a byte determining the state of the dialog. Should have one of the following values: EARLY ,
	 * CONFIRMED , TERMINATED .
	 */
	protected void setState(byte state)
	{
		// Terminated is final; any later setState, including one from the early timer, throws.
		if (this.state==TERMINATED)
			throw new IllegalStateException("Dialog is terminated");
		
		this.state = state;

		//If the state is early, set a timer to terminate this dialog after a while!
		if (state==EARLY)
			setTimer();
		else if (this.timer!=null)
		{
			this.timer.cancel();
			this.timer = null;
		}

		// Uses the current tags; if they had changed since the dialog was registered, the table
		// entry would not be removed.
		if (state==TERMINATED)
			dialogTable.remove(getDialogId());
		
		Logger.log((state==EARLY? "Early" : (state==CONFIRMED? "Confirmed" : "Terminated"))+" "+this, 8);
	}
	
	protected int getRemoteSeqN()
	{
		return remoteSeqN;
	}
	
	/**
	 * Sets the remote sequence number for this SipDialog object.
	 */
	protected void setRemoteSeqN(int remoteSeqN)
	{
		this.remoteSeqN = remoteSeqN;
	}
	
	/**
	 * Returns a String which identifies this SipDialog object. This method is automatically called when strings are created from this SipDialog.
	 */
	@Override
	public String toString()
	{
		return "SIP Dialog ["+getDialogId()+"]";
	}

	public URI getRemoteTarget()
	{
		return this.remoteTarget;
	}
	
	public void setRemoteTarget(URI value)
	{
		remoteTarget = value;
	}
}
