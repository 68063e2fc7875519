/*
 * Timer task that moves its dialog to terminated when it fires, but only if the dialog is still
 * early.
 */
package com.ericsson.jiam.sip;

import com.ericsson.p2psip.timer.ScheduledTask;

class DialogTimer extends ScheduledTask {

	final SipDialog dialog;

	DialogTimer(final SipDialog dialog) {

        super();

		this.dialog = dialog;
	}

	@Override
	public void run() {

		if (this.dialog.getState() == SipDialog.EARLY) {

			this.dialog.setState(SipDialog.TERMINATED);
		}
	}
}
