/* Stand-in for OFBiz's UtilFormatOut (host framework): zero-padded numbers. */
package org.ofbiz.base.util;

public class UtilFormatOut {

	public static String formatPaddedNumber(long number, int numericPadding) {
		StringBuilder sb = new StringBuilder(Long.toString(number));
		while (sb.length() < numericPadding) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}
}
