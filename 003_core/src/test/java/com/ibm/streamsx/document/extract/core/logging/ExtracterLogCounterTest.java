package com.ibm.streamsx.document.extract.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class ExtracterLogCounterTest {

	@Test
	@Timeout(60)
	void concurrentCallersGetDistinctIds() throws Exception {
		int threads = 8;
		int idsPerThread = 500;
		// The barrier releases all callers at once, so their getId calls on the same name overlap.
		CyclicBarrier barrier = new CyclicBarrier(threads);
		List<Callable<List<Integer>>> callers = new ArrayList<Callable<List<Integer>>>();
		for (int i = 0; i < threads; i++) {
			callers.add(() -> {
				List<Integer> ids = new ArrayList<Integer>();
				barrier.await();
				for (int n = 0; n < idsPerThread; n++) {
					ids.add(ExtracterLogCounter.getId("ConcurrentExtractor"));
				}
				return ids;
			});
		}
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		try {
			Set<Integer> ids = new HashSet<Integer>();
			for (Future<List<Integer>> taken : pool.invokeAll(callers)) {
				ids.addAll(taken.get());
			}
			// 4000 distinct ids from 4000 calls means no id was handed out twice under contention.
			assertEquals(threads * idsPerThread, ids.size());
		} finally {
			pool.shutdownNow();
		}
	}
}
