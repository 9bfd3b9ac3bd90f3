package com.ibm.streamsx.document.extract.core.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting shared by the results and the logs.
 */
public class XMLLogRecordFormatter {

	/**
	 * @return the date as "yyyy-MM-dd'T'HH:mm:ss" in the default time zone
	 */
	public static String getStandardDate(Date date) {
		// a new formatter per call, since SimpleDateFormat is not thread-safe
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}
}
