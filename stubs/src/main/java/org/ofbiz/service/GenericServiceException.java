/* Stand-in for the OFBiz service engine's checked exception (host framework). */
package org.ofbiz.service;

@SuppressWarnings("serial")
public class GenericServiceException extends Exception {

	public GenericServiceException(String message) {
		super(message);
	}

	public GenericServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
