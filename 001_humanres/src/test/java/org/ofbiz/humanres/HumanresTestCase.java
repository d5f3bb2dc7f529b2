package org.ofbiz.humanres;

import java.sql.Timestamp;

import org.ofbiz.test.HostTestCase;

/** Rows the humanres tests set up, and short look-ups. */
public abstract class HumanresTestCase extends HostTestCase {

	public static final String APP = "humanres/control/";

	/** The to-do switches the humanres events read (one shared row: set, never assumed). */
	public static void todosOn() throws Exception {
		store("TodoConfigSet", "configId", "config", "isBaoxiao", "Y", "isChuqing", "Y", "isKaohe", "Y", "isApTicket", "Y");
	}

	/** Department dept under Company, managed by manager (employed in it); members are its employees. */
	public static void department(String dept, String manager, String... members) throws Exception {
		Timestamp from = Timestamp.valueOf("2000-01-01 00:00:00");
		store("EmployManage", "employmentId", dept, "personId", manager);
		store("PartyRelationship", "partyIdFrom", "Company", "partyIdTo", dept, "roleTypeIdFrom", "_NA_", "roleTypeIdTo", "_NA_", "fromDate", from);
		store("Employment", "partyIdFrom", dept, "partyIdTo", manager, "roleTypeIdFrom", "INTERNAL_ORGANIZATIO", "roleTypeIdTo", "EMPLOYEE", "fromDate", from);
		for (String member : members) {
			store("LbEmpBaseInfo", "empId", member, "departmentId", dept);
			store("Employment", "partyIdFrom", dept, "partyIdTo", member, "roleTypeIdFrom", "INTERNAL_ORGANIZATIO", "roleTypeIdTo", "EMPLOYEE", "fromDate", from);
		}
	}
}
