package org.ofbiz.myportal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.ofbiz.test.HostTestCase;

/** Rows the myportal tests set up, short look-ups, and the plain text answers of events that write their own response. */
public abstract class MyPortalTestCase extends HostTestCase {

	public static final String APP = "myportal/control/";

	/** The body an event wrote itself, for a form post to myportal/control/uri. */
	public static String text(Client client, String uri, Object... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
		}
		return new String(client.send(APP + uri, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/** Employee emp in department dept, whose manager is manager. */
	public static void department(String dept, String manager, String emp) throws Exception {
		store("EmployManage", "employmentId", dept, "personId", manager);
		store("LbEmpBaseInfo", "empId", emp, "departmentId", dept);
	}
}
