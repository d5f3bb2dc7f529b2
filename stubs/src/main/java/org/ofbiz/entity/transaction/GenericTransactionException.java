/* Stand-in for the OFBiz transaction exception (host framework). */
package org.ofbiz.entity.transaction;

import org.ofbiz.entity.GenericEntityException;

@SuppressWarnings("serial")
public class GenericTransactionException extends GenericEntityException {

	public GenericTransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
