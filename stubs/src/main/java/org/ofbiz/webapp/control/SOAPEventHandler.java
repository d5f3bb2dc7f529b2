/*
 * Stand-in for OFBiz's SOAP event handler (host framework): answers SOAP RPC calls for services
 * marked export="true". The body's operation element names the service and its child elements are
 * the parameters; the answer's first part is responseMessage (the RPC return value) and the other
 * scalar results follow as out-parameters.
 */
package org.ofbiz.webapp.control;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ofbiz.service.LocalDispatcher;
import org.ofbiz.service.ModelService;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPEventHandler {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public static void invoke(HttpServletRequest request, HttpServletResponse response, LocalDispatcher dispatcher) throws IOException {
		String operation = null;
		String namespace = "";
		StringBuilder parts = new StringBuilder();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// The body is always parsed as a call, so a ?wsdl request gets a fault here, whereas
			// OFBiz's SOAP handler answers such a request with the WSDL generated for the service.
			Element envelope = factory.newDocumentBuilder().parse(request.getInputStream()).getDocumentElement();
			Element call = firstChild(firstChild(envelope, "Body"), null);
			if (call == null) {
				throw new IllegalArgumentException("No operation in the SOAP body");
			}
			operation = call.getLocalName();
			namespace = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
			ModelService service = dispatcher.getModelService(operation);
			if (!service.export) {
				throw new IllegalArgumentException("Service " + operation + " is not exported");
			}
			Map<String, Object> context = new HashMap<String, Object>();
			NodeList params = call.getChildNodes();
			for (int i = 0; i < params.getLength(); i++) {
				if (params.item(i) instanceof Element) {
					Element param = (Element) params.item(i);
					boolean nil = "true".equals(param.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
					context.put(param.getLocalName(), nil ? null : param.getTextContent());
				}
			}
			Map<String, Object> result = dispatcher.runSync(operation, context);
			part(parts, "responseMessage", result.get("responseMessage"));
			for (Map.Entry<String, Object> entry : result.entrySet()) {
				Object value = entry.getValue();
				if (!"responseMessage".equals(entry.getKey()) && (value instanceof String || value instanceof Number || value instanceof Boolean)) {
					part(parts, entry.getKey(), value);
				}
			}
		} catch (Exception e) {
			fault(response, String.valueOf(e));
			return;
		}
		String element = namespace.isEmpty() ? operation + "Response" : "ns1:" + operation + "Response";
		write(response, HttpServletResponse.SC_OK, "<" + element + " soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ (namespace.isEmpty() ? "" : " xmlns:ns1=\"" + escape(namespace) + "\"") + ">" + parts + "</" + element + ">");
	}

	private static void part(StringBuilder sb, String name, Object value) {
		if (value == null) {
			sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
		} else {
			sb.append('<').append(name).append(" xsi:type=\"xsd:string\">").append(escape(value.toString())).append("</").append(name).append('>');
		}
	}

	private static void fault(HttpServletResponse response, String message) throws IOException {
		write(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(message) + "</faultstring></soapenv:Fault>");
	}

	private static void write(HttpServletResponse response, int status, String body) throws IOException {
		response.setStatus(status);
		response.setContentType("text/xml;charset=UTF-8");
		response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>");
	}

	private static Element firstChild(Element parent, String localName) {
		if (parent == null) {
			return null;
		}
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
