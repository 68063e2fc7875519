package com.ericsson.jiam.sip.address;

import com.ericsson.jiam.sip.util.Printable;

/**
 * User part of a SIP URI, with an optional password; printed as "user[:password]@".
 */
public class UserInfo implements Printable {

	//***************************************************************
    //                        Instance Variables
	//***************************************************************

	private String user;
	private String password;

	//***************************************************************
    //                        Public Methods
	//***************************************************************

	/**
     * Creates an 'empty' instance of a UserInfo object
     */
	public UserInfo() {
	}

	public UserInfo(String user) {
		this.user = user;
	}

	public UserInfo(String user, String password) {
		this(user);
		this.password = password;
	}

	public boolean equals(Object o) {
		if (o instanceof UserInfo) {
			UserInfo ui = (UserInfo)o;
			// User and password compare case-sensitively (RFC 3261 19.1.4).
			if (((user == null && ui.user == null) || (user != null && user.equals(ui.user))) &&
				((password == null && ui.password == null) || (password != null && password.equals(ui.password)))) {
				return true;
			}
			return false;
		}
		return false;
	}

	public Object clone() {
		UserInfo ui = new UserInfo();
		ui.user = user;
		ui.password = password;
		return ui;
	}

	public void toStringBuffer(StringBuffer sb) {
		// Nothing is printed without a user, so the URI goes straight to the host.
		if (user != null) {
			sb.append(user);
			if (password != null) {
				sb.append(":");
				sb.append(password);
			}
			sb.append("@");
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		toStringBuffer(sb);
		return sb.toString();
	}

	//***************************************************************
	//                        Getters/Setters
	//***************************************************************

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
