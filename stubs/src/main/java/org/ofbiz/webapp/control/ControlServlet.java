/*
 * Stand-in for OFBiz's ControlServlet and request handler (host framework). It routes
 * /<mount>/control/<uri> by the webapp's WEB-INF/controller.xml to java events and services,
 * puts delegator, dispatcher and security on the request, keeps userLogin in the session (plain
 * login/logout requests), and, where the event did not write the response itself, answers with a
 * plain JSON view of the outcome, the session attributes the event set or changed included (but userLogin).
 */
package org.ofbiz.webapp.control;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ofbiz.base.crypto.HashCrypt;
import org.ofbiz.base.util.UtilHttp;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.common.login.LoginServices;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.security.Security;
import org.ofbiz.service.LocalDispatcher;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class ControlServlet extends HttpServlet {

	static class RequestMap {
		boolean auth;
		String type;
		String path;
		String invoke;
	}

	private final Map<String, RequestMap> requestMaps = new HashMap<String, RequestMap>();
	private GenericDelegator delegator;
	private LocalDispatcher dispatcher;
	private Security security;

	@Override
	public void init() throws ServletException {
		delegator = GenericDelegator.getGenericDelegator("default");
		dispatcher = LocalDispatcher.getInstance(delegator);
		security = new Security(delegator);
		getServletContext().setAttribute("delegator", delegator);
		getServletContext().setAttribute("dispatcher", dispatcher);
		getServletContext().setAttribute("security", security);
		try (InputStream in = getServletContext().getResourceAsStream("/WEB-INF/controller.xml")) {
			NodeList maps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagName("request-map");
			for (int i = 0; i < maps.getLength(); i++) {
				Element map = (Element) maps.item(i);
				RequestMap requestMap = new RequestMap();
				NodeList security = map.getElementsByTagName("security");
				requestMap.auth = security.getLength() > 0 && "true".equals(((Element) security.item(0)).getAttribute("auth"));
				NodeList events = map.getElementsByTagName("event");
				if (events.getLength() > 0) {
					Element event = (Element) events.item(0);
					requestMap.type = event.getAttribute("type");
					requestMap.path = event.getAttribute("path");
					requestMap.invoke = event.getAttribute("invoke");
				}
				requestMaps.put(map.getAttribute("uri"), requestMap);
			}
		} catch (Exception e) {
			throw new ServletException("Could not read WEB-INF/controller.xml: " + e.getMessage(), e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		String uri = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/", "");
		request.setAttribute("delegator", delegator);
		request.setAttribute("dispatcher", dispatcher);
		request.setAttribute("security", security);
		List<String> hostAttributes = names(request.getAttributeNames());

		Map<String, Object> outcome = new LinkedHashMap<String, Object>();
		if ("login".equals(uri) && !requestMaps.containsKey(uri)) {
			login(request, response, outcome);
			answer(response, outcome);
			return;
		}
		if ("logout".equals(uri) && !requestMaps.containsKey(uri)) {
			request.getSession().invalidate();
			outcome.put("result", "success");
			answer(response, outcome);
			return;
		}
		RequestMap requestMap = requestMaps.get(uri);
		// An unmapped uri gets a 404 JSON error here; OFBiz's request handler throws on an unknown
		// request instead.
		if (requestMap == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			outcome.put("result", "error");
			outcome.put("_ERROR_MESSAGE_", "Unknown request [" + uri + "]");
			answer(response, outcome);
			return;
		}
		// A request-map with auth needs a userLogin in the session; here a missing one gets a 401
		// JSON error, where OFBiz runs its checkLogin request and sends the browser to the login
		// page.
		if (requestMap.auth && request.getSession().getAttribute("userLogin") == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			outcome.put("result", "error");
			outcome.put("_ERROR_MESSAGE_", "请先登录");
			answer(response, outcome);
			return;
		}
		Map<String, Object> sessionBefore = attributes(request.getSession(false));
		TrackingResponse tracking = new TrackingResponse(response);
		String result;
		try {
			if ("service".equals(requestMap.type)) {
				result = runService(request, requestMap.invoke, outcome);
			} else if ("soap".equals(requestMap.type)) {
				SOAPEventHandler.invoke(request, response, dispatcher);
				return;
			} else if ("java".equals(requestMap.type)) {
				result = (String) Class.forName(requestMap.path).getMethod(requestMap.invoke, HttpServletRequest.class, HttpServletResponse.class)
						.invoke(null, request, tracking);
			} else {
				result = "success";
			}
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			cause.printStackTrace();
			result = "error";
			request.setAttribute("_ERROR_MESSAGE_", String.valueOf(cause));
		} catch (Exception e) {
			e.printStackTrace();
			result = "error";
			request.setAttribute("_ERROR_MESSAGE_", String.valueOf(e));
		}
		if (tracking.written || response.isCommitted()) {
			return;
		}
		outcome.put("result", result);
		for (String name : names(request.getAttributeNames())) {
			if (!hostAttributes.contains(name) && !name.startsWith("javax.servlet") && !name.startsWith("org.eclipse")) {
				outcome.put(name, request.getAttribute(name));
			}
		}
		HttpSession session = request.getSession(false);
		for (Map.Entry<String, Object> attribute : attributes(session).entrySet()) {
			String name = attribute.getKey();
			if (attribute.getValue() != sessionBefore.get(name) && !"userLogin".equals(name) && !name.startsWith("javax.servlet") && !name.startsWith("org.eclipse")) {
				outcome.put(name, attribute.getValue());
			}
		}
		answer(response, outcome);
	}

	private String runService(HttpServletRequest request, String serviceName, Map<String, Object> outcome) throws Exception {
		Map<String, Object> context = UtilHttp.getParameterMap(request);
		for (Map.Entry<String, String> attribute : dispatcher.getModelService(serviceName).inTypes.entrySet()) {
			Object value = context.get(attribute.getKey());
			if (value instanceof String) {
				context.put(attribute.getKey(), convert((String) value, attribute.getValue()));
			}
		}
		context.put("userLogin", request.getSession().getAttribute("userLogin"));
		context.put("locale", UtilHttp.getLocale(request));
		Map<String, Object> result = dispatcher.runSync(serviceName, context);
		// Service results go straight into the JSON outcome; OFBiz's service event handler copies
		// them onto the request as attributes instead.
		outcome.putAll(result);
		if (result.get("errorMessage") != null) {
			request.setAttribute("_ERROR_MESSAGE_", result.get("errorMessage"));
		}
		return "error".equals(result.get("responseMessage")) ? "error" : "success";
	}

	/** A request parameter as the type a service attribute declares; an empty one is no value. */
	private static Object convert(String value, String type) {
		String text = value.trim();
		if (type.isEmpty() || "String".equals(type) || "java.lang.String".equals(type) || "Object".equals(type)) {
			return value;
		} else if (text.isEmpty()) {
			return null;
		} else if (type.endsWith("Timestamp")) {
			return text.length() == 10 ? java.sql.Timestamp.valueOf(text + " 00:00:00") : java.sql.Timestamp.valueOf(text.length() == 16 ? text + ":00" : text);
		} else if (type.endsWith("Date")) {
			return java.sql.Date.valueOf(text.substring(0, 10));
		} else if (type.endsWith("BigDecimal")) {
			return new java.math.BigDecimal(text);
		} else if (type.endsWith("Long")) {
			return Long.valueOf(text);
		} else if (type.endsWith("Integer")) {
			return Integer.valueOf(text);
		} else if (type.endsWith("Double")) {
			return Double.valueOf(text);
		} else if (type.endsWith("Boolean")) {
			return Boolean.valueOf(text);
		}
		return value;
	}

	/** Checks USERNAME and PASSWORD against UserLogin.currentPassword, as security.properties says it is kept. */
	private void login(HttpServletRequest request, HttpServletResponse response, Map<String, Object> outcome) {
		String username = request.getParameter("USERNAME");
		String password = request.getParameter("PASSWORD");
		GenericValue userLogin = null;
		try {
			if (username != null && password != null) {
				userLogin = delegator.findByPrimaryKey("UserLogin", UtilMisc.toMap("userLoginId", username));
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		boolean encrypt = "true".equals(UtilProperties.getPropertyValue("security.properties", "password.encrypt"));
		String given = encrypt && password != null ? HashCrypt.getDigestHash(password, LoginServices.getHashType()) : password;
		// Only the stored password and the enabled flag are checked; OFBiz's login also counts
		// failed attempts and can disable the account, which this stub never does.
		if (userLogin == null || "N".equals(userLogin.getString("enabled")) || given == null || !given.equals(userLogin.getString("currentPassword"))) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			outcome.put("result", "error");
			outcome.put("_ERROR_MESSAGE_", "用户名或密码错误");
			return;
		}
		request.getSession().setAttribute("userLogin", userLogin);
		// The session locale is always Simplified Chinese here, whatever the request asks for,
		// unlike OFBiz.
		request.getSession().setAttribute("locale", Locale.SIMPLIFIED_CHINESE);
		outcome.put("result", "success");
		outcome.put("userLoginId", userLogin.getString("userLoginId"));
		outcome.put("partyId", userLogin.getString("partyId"));
	}

	private static void answer(HttpServletResponse response, Map<String, Object> outcome) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.write(JsonWriter.write(outcome));
		out.flush();
	}

	private static List<String> names(Enumeration<String> names) {
		List<String> list = new ArrayList<String>();
		while (names.hasMoreElements()) {
			list.add(names.nextElement());
		}
		return list;
	}

	private static Map<String, Object> attributes(HttpSession session) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		if (session != null) {
			for (String name : names(session.getAttributeNames())) {
				attributes.put(name, session.getAttribute(name));
			}
		}
		return attributes;
	}

	/** Notes whether the event wrote the response itself. */
	static class TrackingResponse extends HttpServletResponseWrapper {
		boolean written;

		TrackingResponse(HttpServletResponse response) {
			super(response);
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			written = true;
			return super.getWriter();
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			written = true;
			return super.getOutputStream();
		}

		@Override
		public void sendRedirect(String location) throws IOException {
			written = true;
			super.sendRedirect(location);
		}
	}
}
