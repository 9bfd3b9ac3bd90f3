package com.ibm.streamsx.document.extract.core.samples;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.ExtractionService;
import com.ibm.streamsx.document.extract.core.OutputOptions;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sample caller: starts a service from a configuration folder, prints the results XML of each
 * file, then shuts the service down.
 * Usage: ExtractFiles &lt;configurationFolder&gt; &lt;file&gt;...
 */
public class ExtractFiles {

	public static void main(String[] args) throws Exception {
		// A folder and at least one file are needed; a usage error exits with status 2.
		if (args.length < 2) {
			System.err.println("usage: ExtractFiles <configurationFolder> <file>...");
			System.exit(2);
		}
		ExtractionService.enableDefaultLogging();
		ExtractionService service = new ExtractionService(args[0]);
		try {
			OutputOptions options = new OutputOptions();
			// One buffer is reused for every file.
			byte[] buffer = new byte[8192];
			for (int i = 1; i < args.length; i++) {
				try {
					InputStream results = service.extractDocument(new Document(args[i]), options);
					int len;
					while ((len = results.read(buffer)) != -1) {
						System.out.write(buffer, 0, len);
					}
					results.close();
					// The newline separates the results of one file from those of the next.
					System.out.println();
				} catch (ExtractionException e) {
					// A failed file is reported, and the loop goes on with the next one.
					System.err.println(args[i] + ": " + e.getFormattedText());
				} catch (IOException e) {
					// a failure met while the results are read
					System.err.println(args[i] + ": " + e.getMessage());
				}
			}
			System.out.flush();
		} finally {
			// Runs even when an unexpected exception ends the loop.
			service.shutdown(false);
		}
	}
}
