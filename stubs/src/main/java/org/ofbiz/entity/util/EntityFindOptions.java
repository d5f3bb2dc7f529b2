/* Stand-in for OFBiz's EntityFindOptions (host framework): cursor options of a find. */
package org.ofbiz.entity.util;

import java.sql.ResultSet;

public class EntityFindOptions {

	public static final int TYPE_SCROLL_INSENSITIVE = ResultSet.TYPE_SCROLL_INSENSITIVE;
	public static final int CONCUR_READ_ONLY = ResultSet.CONCUR_READ_ONLY;

	final boolean distinct;

	public EntityFindOptions(boolean specifyTypeAndConcur, int resultSetType, int resultSetConcurrency, boolean distinct) {
		this.distinct = distinct;
	}

	public boolean getDistinct() {
		return distinct;
	}
}
