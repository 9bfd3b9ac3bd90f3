package com.ibm.streamsx.document.extract.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class DECoreLoggerTest {

	@Test
	void logsNothingWhileLoggingIsNotEnabled() {
		List<String> published = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				published.add(record.getMessage());
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		Logger root = Logger.getLogger("");
		// The handler sits on the root logger, so it sees any record that reaches
		// java.util.logging through a named logger.
		root.addHandler(handler);
		try {
			new DECoreLogger("DECoreLoggerTest").info("started");
			assertEquals(List.of(), published);
		} finally {
			// Removed in finally, so a failed assertion does not leave the handler attached for
			// later tests in the same JVM.
			root.removeHandler(handler);
		}
	}
}
