/* Stand-in for OFBiz's UtilDateTime (host framework): now, and dates formatted by a pattern. */
package org.ofbiz.base.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class UtilDateTime {

	public static Timestamp nowTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static String nowDateString(String format) {
		return new SimpleDateFormat(format).format(new java.util.Date());
	}

	/** The date written in the given pattern; null for no date. */
	public static String DateToString(String format, java.util.Date date) {
		return date == null ? null : new SimpleDateFormat(format).format(date);
	}
}
