package com.ibm.streamsx.document.extract.core.infra;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.streamsx.document.extract.core.ExtractionServiceTest;
import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The extractor pool on the test configuration, whose DTXExtractorSample pool holds at most two.
 */
public class ExtractorRegistryTest {

	@TempDir
	Path m_tmp;

	@Test
	void shutdownWakesThreadWaitingForFullPool() throws Exception {
		String config = ExtractionServiceTest.copyConfiguration(m_tmp).toString();
		ExtractorRegistry registry = new ExtractorRegistry(new ExtractionServiceConfiguration(config));
		PooledExtractor first = registry.acquire("DTXExtractorSample");
		PooledExtractor second = registry.acquire("DTXExtractorSample");
		FutureTask<PooledExtractor> third = new FutureTask<PooledExtractor>(() -> registry.acquire("DTXExtractorSample"));
		Thread waiter = new Thread(third);
		waiter.setDaemon(true);
		waiter.start();
		// The third acquire must be blocked on the full pool before shutdown, so the test covers
		// waking a waiter rather than a call made afterwards.
		while (waiter.getState() != Thread.State.WAITING)
			Thread.sleep(10);

		registry.shutdown(false);
		registry.release(first);
		registry.release(second);
		// Releases after shutdown must still reach the waiter. The preemptive timeout turns a
		// waiter that is never woken into a failure instead of a hang.
		assertNotNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> third.get()));
	}
}
