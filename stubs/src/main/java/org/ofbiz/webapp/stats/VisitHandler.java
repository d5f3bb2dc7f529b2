/* Stand-in for OFBiz's VisitHandler (host framework): one visit id per HTTP session. */
package org.ofbiz.webapp.stats;

import javax.servlet.http.HttpSession;

import org.ofbiz.entity.GenericDelegator;

public class VisitHandler {

	public static String getVisitId(HttpSession session) {
		synchronized (session) {
			String visitId = (String) session.getAttribute("visitId");
			if (visitId == null) {
				visitId = GenericDelegator.getGenericDelegator("default").getNextSeqId("Visit");
				session.setAttribute("visitId", visitId);
			}
			return visitId;
		}
	}
}
