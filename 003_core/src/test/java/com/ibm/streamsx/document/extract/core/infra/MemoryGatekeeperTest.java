package com.ibm.streamsx.document.extract.core.infra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.streamsx.document.extract.core.infra.MemoryGatekeeper.Permission;
import com.ibm.streamsx.document.extract.core.infra.MemoryGatekeeper.Status;

import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The process-wide gatekeeper with a budget of 100 KB, where a request is starved at the first
 * release that finds it still waiting.
 */
public class MemoryGatekeeperTest {

	private static final Duration HANG = Duration.ofSeconds(5);

	@BeforeEach
	void budgetOf100KB() {
		reset();
		// The starvation time is 0 seconds, so a waiting request counts as starved at the first
		// release. The timeout is effectively never.
		assertTrue(MemoryGatekeeper.setOptions(100, 0, Integer.MAX_VALUE));
	}

	@AfterEach
	void defaults() {
		reset();
		MemoryGatekeeper.setOptions(MemoryGatekeeper.DEFAULT_MAX_KB, MemoryGatekeeper.DEFAULT_STARVATION_SECONDS,
				MemoryGatekeeper.DEFAULT_TIMEOUT_SECONDS);
	}

	/**
	 * The gatekeeper is a process-wide singleton, so requests queued or granted by an earlier test
	 * are cleared under its lock.
	 */
	private static void reset() {
		MemoryGatekeeper g = MemoryGatekeeper.s_singleton;
		synchronized (g) {
			g.m_queue.clear();
			g.m_granted.clear();
			g.m_used_KBs = 0;
			g.m_starved = null;
			g.m_shutdown = false;
		}
	}

	/** Registers on a new thread and returns once the request waits in the queue. */
	private static Thread queue(FutureTask<Status> request) throws InterruptedException {
		Thread t = new Thread(request);
		t.setDaemon(true);
		int queued;
		// The count is taken before the start, so the loop below waits for this request's own
		// entry.
		synchronized (MemoryGatekeeper.s_singleton) {
			queued = MemoryGatekeeper.s_singleton.m_queue.size();
		}
		t.start();
		while (true) {
			synchronized (MemoryGatekeeper.s_singleton) {
				if (MemoryGatekeeper.s_singleton.m_queue.size() > queued)
					return t;
			}
			Thread.sleep(10);
		}
	}

	@Test
	void acceptsRequestOfTheWholeBudget() {
		Permission whole = new Permission(100);
		// A request equal to the whole budget must be granted, not left waiting forever.
		assertEquals(Status.ACCEPTED, assertTimeoutPreemptively(HANG, () -> whole.register()));
		whole.close();
	}

	@Test
	void cancellingStarvedRequestLetsOthersIn() throws Exception {
		Permission held = new Permission(60);
		assertEquals(Status.ACCEPTED, held.register());
		// 60 held plus 50 would be 110 of 100 KB, so big waits. Small's 30 brings the use to 90,
		// which fits.
		Permission big = new Permission(50);
		FutureTask<Status> waiting = new FutureTask<Status>(big::register);
		queue(waiting);
		Permission small = new Permission(30);
		assertEquals(Status.ACCEPTED, small.register());
		Thread.sleep(20);
		small.close(); // big still does not fit and is marked starved
		// After small closes, 60 is in use and big still does not fit. Unless cancelling clears
		// the starved mark, next's 30 (60 + 30 = 90) would stay queued behind it.
		big.cancel();
		assertEquals(Status.CANCELLED, waiting.get());

		Permission next = new Permission(30);
		assertEquals(Status.ACCEPTED, assertTimeoutPreemptively(HANG, () -> next.register()));
		next.close();
		held.close();
	}

	@Test
	void interruptedRequestLeavesTheQueue() throws Exception {
		Permission held = new Permission(60);
		assertEquals(Status.ACCEPTED, held.register());
		Permission big = new Permission(50);
		FutureTask<Status> waiting = new FutureTask<Status>(big::register);
		// An interrupted register must end as CANCELLED and leave the queue. Otherwise held's
		// release would grant big 50, and next's 60 would no longer fit.
		queue(waiting).interrupt();
		assertEquals(Status.CANCELLED, waiting.get());
		held.close();

		assertEquals(Status.CANCELLED, big.getStatus());
		Permission next = new Permission(60);
		assertEquals(Status.ACCEPTED, assertTimeoutPreemptively(HANG, () -> next.register()));
		next.close();
	}
}
