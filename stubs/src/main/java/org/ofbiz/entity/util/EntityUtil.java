/* Stand-in for OFBiz's EntityUtil (host framework): the list helpers the code uses. */
package org.ofbiz.entity.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.ofbiz.entity.GenericValue;

public class EntityUtil {

	public static GenericValue getFirst(List<GenericValue> values) {
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** The values in force now: fromDate not after now and thruDate empty or after now. */
	public static List<GenericValue> filterByDate(List<GenericValue> datedValues, boolean allAreSame) {
		if (datedValues == null) {
			return null;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		List<GenericValue> result = new ArrayList<GenericValue>();
		for (GenericValue value : datedValues) {
			Timestamp from = value.getTimestamp("fromDate");
			Timestamp thru = value.getTimestamp("thruDate");
			if ((from == null || !from.after(now)) && (thru == null || thru.after(now))) {
				result.add(value);
			}
		}
		return result;
	}
}
