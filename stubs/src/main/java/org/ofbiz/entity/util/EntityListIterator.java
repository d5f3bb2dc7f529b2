/*
 * Stand-in for OFBiz's EntityListIterator (host framework): the rows of a find, read at once,
 * with the cursor moves the code uses (1-based partial lists, last(), currentIndex()).
 */
package org.ofbiz.entity.util;

import java.util.ArrayList;
import java.util.List;

import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

public class EntityListIterator {

	private final List<GenericValue> rows;
	private int index;
	private boolean closed;

	public EntityListIterator(List<GenericValue> rows) {
		this.rows = rows;
	}

	/** The rows from 1-based position start on, at most number of them. */
	public List<GenericValue> getPartialList(int start, int number) throws GenericEntityException {
		checkOpen();
		List<GenericValue> list = new ArrayList<GenericValue>();
		if (start < 1) {
			start = 1;
		}
		for (int i = start - 1; i < rows.size() && list.size() < number; i++) {
			list.add(rows.get(i));
		}
		index = start - 1 + list.size();
		return list;
	}

	public boolean last() throws GenericEntityException {
		checkOpen();
		index = rows.size();
		return !rows.isEmpty();
	}

	public int currentIndex() throws GenericEntityException {
		checkOpen();
		return index;
	}

	public void close() throws GenericEntityException {
		closed = true;
	}

	private void checkOpen() throws GenericEntityException {
		if (closed) {
			throw new GenericEntityException("This EntityListIterator has been closed");
		}
	}
}
