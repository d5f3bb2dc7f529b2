/* Stand-in for OFBiz's UtilValidate (host framework): the checks the code uses. */
package org.ofbiz.base.util;

import java.util.Collection;
import java.util.Map;

public class UtilValidate {

	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return ((String) value).length() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		return false;
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	/** A date written yyyy-MM-dd (or yyyy-M-d) that exists in the calendar. */
	public static boolean isDate(String date) {
		if (isEmpty(date)) {
			return false;
		}
		String[] parts = date.trim().split("-");
		if (parts.length != 3) {
			return false;
		}
		try {
			int year = Integer.parseInt(parts[0]);
			int month = Integer.parseInt(parts[1]);
			int day = Integer.parseInt(parts[2]);
			if (parts[0].length() != 4 || month < 1 || month > 12 || day < 1) {
				return false;
			}
			return day <= java.time.YearMonth.of(year, month).lengthOfMonth();
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** A plain address user@host.domain with no spaces; as in OFBiz, an empty value passes (defaultEmptyOK). */
	public static boolean isEmail(String address) {
		if (isEmpty(address)) {
			return true;
		}
		int at = address.indexOf('@');
		int dot = address.lastIndexOf('.');
		return at > 0 && at == address.lastIndexOf('@') && dot > at + 1 && dot < address.length() - 1 && address.indexOf(' ') < 0;
	}
}
