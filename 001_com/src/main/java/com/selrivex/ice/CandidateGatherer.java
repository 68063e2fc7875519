/*
 * Gathers ICE candidates for one test client on its own thread, then publishes the candidate set
 * and the Ice agent into TestProgram's shared maps and wakes a thread waiting on
 * TestProgram.queue.
 */
package com.selrivex.ice;

import java.util.Vector;

class CandidateGatherer extends Thread {
	private final int clientId;

	CandidateGatherer(int clientId) {
		this.clientId = clientId;
	}

	@Override
	public void run() {
		Vector localHosts = new Vector();
		Address curAddr;
		// Client id parity picks the setup: even ids use the TURN server, the true agent flag and
		// relayed-only filtering, while odd ids use the STUN server and false.
		if ((clientId % 2) == 0) {
			curAddr = new Address(TestProgram.turnAddress, 50500,
					Address.TURN_SERVER);
		} else {
			curAddr = new Address(TestProgram.stunAddress, 50500,
					Address.STUN_SERVER);
		}
		localHosts.addElement(curAddr);

		Ice agent;
		if ((clientId % 2) == 0) {
			agent = new Ice(localHosts, TestProgram.componentIDs, true);
		} else {
			agent = new Ice(localHosts, TestProgram.componentIDs, false);
		}
		Vector candidateSet;
		try {
			candidateSet = agent.gatherCandidates();
			if ((clientId % 2) == 0) {
				TestProgram.onlyRelayedCandidates(candidateSet);
			}
		} catch (Exception ex) {
			TestProgramForIce.println("------------\n"
					+ "----------- TEST PROGRAM: Gathering Candidates "
					+ "failed for client " + clientId + ".\n"
					+ "------------");
			// On failure nothing is published and no notify is sent for this client.
			return;
		}

		synchronized (TestProgram.queue) {
			TestProgram.candies.put(Integer.toString(clientId), candidateSet);
			TestProgram.queue.put(Integer.toString(clientId), agent);

			TestProgram.queue.notify();
		}
	}
}
