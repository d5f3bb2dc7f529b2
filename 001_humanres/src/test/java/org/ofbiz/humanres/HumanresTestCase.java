package org.ofbiz.humanres;

import java.sql.Timestamp;
import java.util.List;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.test.HostTestCase;

/** Rows the humanres tests set up, and short look-ups. */
public abstract class HumanresTestCase extends HostTestCase {

	public static final String APP = "humanres/control/";

	/** Creates the row, or updates the fields given. */
	public static GenericValue store(String entity, Object... fields) throws Exception {
		GenericValue value = delegator().makeValue(entity, UtilMisc.toMap(fields));
		delegator().storeAll(UtilMisc.toList(value));
		return value;
	}

	public static GenericValue find(String entity, Object... keys) throws Exception {
		return delegator().findByPrimaryKey(entity, UtilMisc.toMap(keys));
	}

	public static List<GenericValue> list(String entity, Object... fields) throws Exception {
		return delegator().findByAnd(entity, UtilMisc.toMap(fields));
	}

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
