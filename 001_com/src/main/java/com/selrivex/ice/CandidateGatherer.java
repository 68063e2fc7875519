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
		TransportAddress curAddr;
		if ((clientId % 2) == 0) {
			curAddr = new TransportAddress(TestProgram.serverHost, 50500,
					(byte) 2);
		} else {
			curAddr = new TransportAddress(TestProgram.currentHost, 50500,
					(byte) 1);
		}
		localHosts.addElement(curAddr);

		IceAgent agent;
		if ((clientId % 2) == 0) {
			agent = new IceAgent(localHosts, TestProgram.sharedKey, true);
		} else {
			agent = new IceAgent(localHosts, TestProgram.sharedKey, false);
		}
		Vector candidateSet;
		try {
			candidateSet = agent.gatherCandidates();
			if ((clientId % 2) == 0) {
				TestProgram.removeNonZeroEntries(candidateSet);
			}
		} catch (Exception ex) {
			TestProgramForIce.println("------------\n"
					+ "----------- TEST PROGRAM: Gathering Candidates "
					+ "failed for client " + clientId + ".\n"
					+ "------------");
			return;
		}

		synchronized (TestProgram.pendingByKey) {
			TestProgram.resultsByKey.put(Integer.toString(clientId), candidateSet);
			TestProgram.pendingByKey.put(Integer.toString(clientId), agent);

			TestProgram.pendingByKey.notify();
		}
	}
}
