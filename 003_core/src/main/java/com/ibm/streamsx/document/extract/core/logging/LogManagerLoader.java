package com.ibm.streamsx.document.extract.core.logging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.LogManager;

/**
 * Loads the java.util.logging configuration "logging.properties" of a configuration folder.
 * "${uniqueName}" in the file is replaced by the unique name, so that each process (e.g. each
 * out-of-process extractor host) can log to its own file. Without the file the defaults stay.
 */
public class LogManagerLoader {

	private static final String LOGGING_FILE_NAME = "logging.properties";

	private static final String UNIQUE_NAME_VARIABLE = "${uniqueName}";

	private static final String DEFAULT_UNIQUE_NAME = "main";

	/**
	 * The single instance shared by the process.
	 */
	private static final LogManagerLoader s_instance = new LogManagerLoader();

	public static LogManagerLoader getInstance() {
		return s_instance;
	}

	public void load(String configFolder) {
		load(configFolder, DEFAULT_UNIQUE_NAME);
	}

	/**
	 * Synchronized, so concurrent loads of the process-wide LogManager configuration run one after
	 * the other.
	 */
	public synchronized void load(String configFolder, String uniqueName) {
		File file = new File(configFolder, LOGGING_FILE_NAME);
		// A missing file leaves the current configuration as it is.
		if (!file.isFile())
			return;
		try {
			// ISO 8859-1 maps each byte to one char and back, so every byte survives the replace
			// unchanged; java.util.logging also reads properties in that encoding.
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			text = text.replace(UNIQUE_NAME_VARIABLE, uniqueName);
			// This replaces the whole current configuration rather than merging into it.
			LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (IOException e) {
			// System.out may carry the extractor host protocol, so the error goes to System.err
			System.err.println("Failed to load logging configuration " + file.getAbsolutePath() + ": " + e);
		}
	}
}
