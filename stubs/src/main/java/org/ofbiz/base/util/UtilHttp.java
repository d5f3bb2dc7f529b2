/* Stand-in for OFBiz's UtilHttp (host framework): a request's locale and parameters. */
package org.ofbiz.base.util;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UtilHttp {

	public static Locale getLocale(HttpServletRequest request) {
		Object locale = request.getSession(true).getAttribute("locale");
		if (locale instanceof Locale) {
			return (Locale) locale;
		}
		return request.getLocale() != null ? request.getLocale() : Locale.getDefault();
	}

	/** The request parameters: one value as a String, several as a List of them. */
	public static Map<String, Object> getParameterMap(HttpServletRequest request) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String[] values = request.getParameterValues(name);
			map.put(name, values.length == 1 ? values[0] : java.util.Arrays.asList(values));
		}
		return map;
	}
}
