/* Stand-in for OFBiz's ServiceUtil (host framework): result maps and request messages. */
package org.ofbiz.service;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ServiceUtil {

	public static final String RESPONSE_MESSAGE = "responseMessage";

	public static Map<String, Object> returnSuccess() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(RESPONSE_MESSAGE, "success");
		return result;
	}

	public static Map<String, Object> returnError(String errorMessage) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(RESPONSE_MESSAGE, "error");
		result.put("errorMessage", errorMessage);
		return result;
	}

	public static void setMessages(HttpServletRequest request, String errorMessage, String eventMessage, String defaultMessage) {
		if (errorMessage != null) {
			request.setAttribute("_ERROR_MESSAGE_", errorMessage);
		}
		if (eventMessage != null) {
			request.setAttribute("_EVENT_MESSAGE_", eventMessage);
		}
		if (errorMessage == null && eventMessage == null && defaultMessage != null) {
			request.setAttribute("_EVENT_MESSAGE_", defaultMessage);
		}
	}
}
