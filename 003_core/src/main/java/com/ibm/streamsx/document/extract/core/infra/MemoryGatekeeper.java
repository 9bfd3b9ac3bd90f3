/*
 * Limits how many kilobytes callers may hold at once, through one shared gatekeeper that each
 * Permission reaches through static calls. register either grants a Permission at once, rejects
 * it, or queues it and blocks the caller until its status changes. Later, close returns the grant,
 * which makes release rescan the queue in arrival order. A request that has waited past the
 * starvation period stops other requests from overtaking it.
 */
package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.Closeable;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class MemoryGatekeeper {

	public enum Status {
		NONE,
		ACCEPTED,
		REJECTED,
		TIMED_OUT,
		CANCELLED
	};

	private static DECoreLogger s_logger =
		new DECoreLogger(MemoryGatekeeper.class.getName());

    static final int DEFAULT_MAX_KB = 100 * 1024;
    static final int DEFAULT_STARVATION_SECONDS = 180;
    static final int DEFAULT_TIMEOUT_SECONDS = Integer.MAX_VALUE;

    /**
     * Starts with a budget of 102400 KB and starvation after 180 s; setOptions replaces these
     * values later.
     */
    static MemoryGatekeeper s_singleton =
        new MemoryGatekeeper(	DEFAULT_MAX_KB,
						    	DEFAULT_STARVATION_SECONDS,
						    	DEFAULT_TIMEOUT_SECONDS);

    int m_maxKB = 0;
    long m_timeoutPeriod = 0;
	long m_starvationPeriod = 0;
    /**
     * The one queued request that has waited past the starvation period. While it is set, nothing
     * is granted at once and releases grant only this request.
     */
    Permission m_starved = null;
    boolean m_shutdown = false;

    int m_used_KBs = 0;
    LinkedList<Permission> m_queue = new LinkedList<Permission>();
    HashSet<Permission> m_granted = new HashSet<Permission>();

	public static class Permission implements Closeable {
		int KBSize;
		Status status = Status.NONE;
		long date = 0;
		public Permission(int requestedKBs)   {
			KBSize = requestedKBs;
		}

	    /**
	     * Blocks until the request is settled. A Permission can be registered only once, since any
	     * status other than NONE is rejected.
	     */
	    public Status register() {
	    	return s_singleton.register(this);
	    }

	    public void cancel() {
	    	s_singleton.cancel(this);
	    }

	    @Override
		public void close() {
	    	// Does nothing for a token that was never granted, such as one that was rejected or
	    	// timed out.
	    	s_singleton.release(this);
		}

	    public Status getStatus() {
	    	return status;
	    }
	}

    private MemoryGatekeeper(int maxKB, int starvationSeconds, int timeoutSeconds) {
		doOptions(maxKB, starvationSeconds, timeoutSeconds);
    }


    public static boolean setOptions(int maxKB, int starvationSeconds, int timeoutSeconds) {
    	return s_singleton.doOptions(maxKB, starvationSeconds, timeoutSeconds);
    }

    public static void shutdown(boolean force) {
    	s_singleton.doShutdown(force);
    }

    synchronized private boolean doOptions(int maxKB, int starvationSeconds, int timeoutSeconds) {
    	// Rejected settings leave the old ones in place. New limits affect later checks only, not
    	// grants already made.
    	if (timeoutSeconds < starvationSeconds)
    		return false;

		m_maxKB = maxKB;
		m_starvationPeriod = starvationSeconds * 1000;
		// Integer.MAX_VALUE stays unscaled, because multiplying it by 1000 in int arithmetic would
		// overflow. As milliseconds it is about 24.8 days.
		m_timeoutPeriod = (timeoutSeconds == Integer.MAX_VALUE)? timeoutSeconds: timeoutSeconds * 1000;
		return true;
    }


    synchronized public void doShutdown(boolean force) {
    	m_shutdown = true;
    	s_logger.finest("Shutting down");
    	// Without force, queued requests stay and releases can still grant them; only new
    	// registrations are refused.
    	if (force) {
    		for (Permission token: m_queue) {
    			token.status = Status.CANCELLED;
    			synchronized (token) {
    				token.notify();
    			}
    		}
    		m_queue.clear();
    		m_starved = null;
    	}
    }

    private Status register(Permission token) {
    	// A request larger than the whole budget could never fit, so it is refused instead of
    	// queued.
    	if (m_shutdown || token.status != Status.NONE || token.KBSize > m_maxKB) {
        	s_logger.finest("Rejected request, size " + token.KBSize);
    		token.status = Status.REJECTED;
    		return token.status;
    	}

    	if (accepted(token))
    		return token.status;

    	// Enter queue
    	synchronized (token) {
    		// The status is re-checked under the token's monitor, which every notifier also takes.
    		// A status set before the wait starts therefore ends the loop instead of blocking.
    		while (token.status == Status.NONE) {
    			try {
    				token.wait();
    			} catch (InterruptedException e) {
	               	s_logger .finest("Interrupted request, size " + token.KBSize);
    				break;
    			}
    		}
    	}
    	// An interrupted request leaves the queue, unless a release granted it meanwhile.
    	if (token.status == Status.NONE)
    		cancel(token);
    	return token.status;
    }

    synchronized private boolean accepted(Permission token) {
    	// The total may reach m_maxKB. While a request is starved, newcomers queue behind it
    	// instead of overtaking it.
    	if ( (m_used_KBs + token.KBSize) <= m_maxKB && m_starved == null) {
           	s_logger.finest("Accepted request immediately, size " + token.KBSize);
    		m_used_KBs += token.KBSize;
    		token.status = Status.ACCEPTED;
  			m_granted.add(token);
       		return true;
    	}
       	s_logger.finest("Addded request to queue, size " + token.KBSize);
		token.date = new Date().getTime();
    	m_queue.add(token);
    	return false;
    }

    synchronized public void release(Permission token) {
    	if (!m_granted.remove(token))  // Token not accepted
    		return;

    	m_used_KBs -=  token.KBSize;		// Update size for returned memory
    	if (m_queue.isEmpty()) 	// If waiting queue is empty, exit
    		return;

        long now = 0;	// Don't get time if we don't need to...
        // See if requests will be accepted in queue order
        for (Iterator<Permission> it = m_queue.iterator(); it.hasNext();) {
        	Permission pending = it.next();
        	if ((m_used_KBs + pending.KBSize) <= m_maxKB) {
        		if (m_starved != null && m_starved != pending)
        			continue;
               	s_logger.finest("Accepted request from queue, size " + pending.KBSize);
                it.remove();
                m_granted.add(pending);
                m_used_KBs += pending.KBSize;
                pending.status = Status.ACCEPTED;
                synchronized (pending) {
                	pending.notify();
                }
                m_starved = null;
        	} else {
        		if (now == 0)
        			now =  new Date().getTime();
        		// Timeouts are only detected during this scan, so a queued request cannot time out
        		// while no memory is released.
        		long waited = now - pending.date;
        		if (waited > m_timeoutPeriod) {
                   	s_logger.finest("Timed out request, size " + pending.KBSize);
                	it.remove();
                	pending.status = Status.TIMED_OUT;
                	synchronized (pending) {
                		pending.notify();
                	}
                	if (m_starved == pending)
                		m_starved = null;
                } else if (waited > m_starvationPeriod && m_starved == null) {
                   	s_logger.finest("Starved request, size " + pending.KBSize);
                	m_starved = pending;
                }
 		}
    }
 }


    synchronized private void cancel(Permission token) {
    	// Only queued tokens are affected; a granted token keeps its memory until close.
    	if (m_queue.remove(token)) {
           	s_logger.finest("Cancelled request, size " + token.KBSize);
    		token.status = Status.CANCELLED;
    		if (m_starved == token)
    			m_starved = null;
    		synchronized (token) {
   				token.notify();
    		}
    	}
    }
}
