/* Stand-in for the OFBiz entity engine's checked exception (host framework, not served by any registry). */
package org.ofbiz.entity;

@SuppressWarnings("serial")
public class GenericEntityException extends Exception {

	public GenericEntityException(String message) {
		super(message);
	}

	public GenericEntityException(String message, Throwable cause) {
		super(message, cause);
	}
}
