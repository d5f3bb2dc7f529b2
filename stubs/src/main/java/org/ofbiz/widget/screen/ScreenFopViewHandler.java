/*
 * Stand-in for the host's licence check (not stock OFBiz). The licence server is not rebuilt:
 * this stand-in always refuses, and nothing may pass it.
 */
package org.ofbiz.widget.screen;

import javax.servlet.http.HttpServletRequest;

public class ScreenFopViewHandler {

	public static boolean checkInvalidateCompany(HttpServletRequest request) {
		return false;
	}
}
