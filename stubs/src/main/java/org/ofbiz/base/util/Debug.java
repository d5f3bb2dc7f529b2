/* Stand-in for OFBiz's Debug logger (host framework): writes to standard error. */
package org.ofbiz.base.util;

public class Debug {

	/**
	 * Every level is printed here, whereas OFBiz's Debug writes only the levels its settings
	 * switch on.
	 */
	private static void log(String level, Throwable t, String msg, String module) {
		System.err.println("[" + level + "] " + module + ": " + msg);
		if (t != null) {
			t.printStackTrace();
		}
	}

	public static void logError(String msg, String module) {
		log("ERROR", null, msg, module);
	}

	public static void logError(Throwable t, String module) {
		log("ERROR", t, String.valueOf(t), module);
	}

	public static void logError(Throwable t, String msg, String module) {
		log("ERROR", t, msg, module);
	}

	public static void logWarning(String msg, String module) {
		log("WARN", null, msg, module);
	}

	public static void logWarning(Throwable t, String msg, String module) {
		log("WARN", t, msg, module);
	}

	public static void logInfo(String msg, String module) {
		log("INFO", null, msg, module);
	}
}
