/* Stand-in for OFBiz's DispatchContext (host framework): what a service is handed. */
package org.ofbiz.service;

import org.ofbiz.entity.GenericDelegator;

public class DispatchContext {

	private final LocalDispatcher dispatcher;

	DispatchContext(LocalDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public GenericDelegator getDelegator() {
		return dispatcher.getDelegator();
	}
}
