/*
 * Runs one Publishor transform on its own thread so a caller can wait with a time limit. The
 * caller starts it and joins; if it is still alive, the caller marks it abandoned and interrupts
 * it, otherwise it reads any exception stored by run.
 */
package com.briretia.common.filter;

import com.davisor.publishor.Publishor;
import com.davisor.transformer.TransformerInputStream;
import com.davisor.transformer.TransformerOutputStream;
import com.davisor.transformer.TransformerParameters;

import java.io.PrintStream;

class PublishorTransformerThread extends Thread {

	PrintStream log;
	
	Publishor p;
	TransformerInputStream tis;
	TransformerParameters tp;
	TransformerOutputStream tos;
	
	boolean abandoned = false;
	
	Exception failure = null;

	public PublishorTransformerThread(PrintStream log, Publishor p,
			TransformerInputStream tis, TransformerParameters tp,
			TransformerOutputStream tos) {
		super();
		this.log = log;
		this.p = p;
		this.tis = tis;
		this.tos = tos;
		this.tp = tp;
	}


	@Override
	public void run() {
		try {
			try {
				p.transform(tis, tp, tos, null, null);
			} finally {
				// Both streams are closed whether transform succeeds or throws; a close failure is
				// also recorded.
				tos.getOutputStream().close();
				tis.close();
			}
		} catch (Exception ex) {
			// Stored rather than thrown so the joining thread can rethrow it; once abandoned it is
			// also logged.
			failure = ex;
			if (isAbandoned()) {
				log.println("Exception reported by abandoned thread: " + ex);
			}
		}
	}


	public boolean isAbandoned() {
		return abandoned;
	}


	public void setAbandoned(boolean abandoned) {
		this.abandoned = abandoned;
	}


	public Exception getFailure() {
		return failure;
	}


}
