/*
 * Stand-in for OFBiz's service dispatcher (host framework): services are looked up by name in
 * every component's servicedef/*.xml and run as the static java method they name.
 */
package org.ofbiz.service;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ofbiz.base.component.ComponentConfig;
import org.ofbiz.entity.GenericDelegator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocalDispatcher {

	private static final Map<String, LocalDispatcher> dispatchers = new LinkedHashMap<String, LocalDispatcher>();

	private final GenericDelegator delegator;
	private final Map<String, ModelService> services = new LinkedHashMap<String, ModelService>();
	private final DispatchContext dctx = new DispatchContext(this);

	public static synchronized LocalDispatcher getInstance(GenericDelegator delegator) {
		LocalDispatcher dispatcher = dispatchers.get(delegator.getDelegatorName());
		if (dispatcher == null) {
			dispatcher = new LocalDispatcher(delegator);
			dispatchers.put(delegator.getDelegatorName(), dispatcher);
		}
		return dispatcher;
	}

	private LocalDispatcher(GenericDelegator delegator) {
		this.delegator = delegator;
		for (File file : ComponentConfig.getFiles("servicedef", ".xml")) {
			try {
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getElementsByTagName("service");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);
					// A missing auth attribute counts as true here; in OFBiz's service definitions
					// auth defaults to false.
					ModelService service = new ModelService(e.getAttribute("name"), e.getAttribute("location"), e.getAttribute("invoke"),
							"true".equals(e.getAttribute("export")), !"false".equals(e.getAttribute("auth")));
					NodeList attributes = e.getElementsByTagName("attribute");
					for (int j = 0; j < attributes.getLength(); j++) {
						Element attribute = (Element) attributes.item(j);
						if (!"OUT".equals(attribute.getAttribute("mode"))) {
							service.inTypes.put(attribute.getAttribute("name"), attribute.getAttribute("type"));
						}
					}
					services.put(service.name, service);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Could not read service definitions " + file + ": " + e.getMessage(), e);
			}
		}
	}

	public GenericDelegator getDelegator() {
		return delegator;
	}

	public ModelService getModelService(String serviceName) throws GenericServiceException {
		ModelService service = services.get(serviceName);
		if (service == null) {
			throw new GenericServiceException("Cannot locate service by name (" + serviceName + ")");
		}
		return service;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> runSync(String serviceName, Map<String, ? extends Object> context) throws GenericServiceException {
		ModelService service = getModelService(serviceName);
		try {
			// The engine attribute is ignored and the context goes in unchecked; OFBiz's runSync
			// picks the engine, validates IN parameters, checks auth and by default wraps the call
			// in a transaction.
			Method method = Class.forName(service.location).getMethod(service.invoke, DispatchContext.class, Map.class);
			Object result = method.invoke(null, dctx, context);
			if (result == null) {
				throw new GenericServiceException("Service " + serviceName + " did not return a result");
			}
			return (Map<String, Object>) result;
		} catch (InvocationTargetException e) {
			throw new GenericServiceException("Service " + serviceName + " failed: " + e.getTargetException(), e.getTargetException());
		} catch (ReflectiveOperationException e) {
			throw new GenericServiceException("Service " + serviceName + " cannot be invoked: " + e, e);
		}
	}
}
