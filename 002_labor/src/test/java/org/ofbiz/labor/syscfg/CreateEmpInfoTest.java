/*
 * Checks the employee create and delete events of the syscfgmgr webapp end to end: it posts
 * through a logged-in client and then reads the stored rows straight from the delegator. A valid
 * create must add the employee row plus its Party, Person, EMPLOYEE PartyRole and an Employment
 * row that links it to the department. A blank name and a failed store must add nothing. Deleting
 * is refused while a UserLogin points at the employee, and once allowed it only changes the
 * status, so the row stays in place.
 */
package org.ofbiz.labor.syscfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.test.HostTestCase;

/** 002 employee master record: a new employee gets its ERP rows; one with a login cannot be deleted. */
public class CreateEmpInfoTest extends HostTestCase {

	/**
	 * Reuses the webapp path prefix from the role tests, so both classes post to the same
	 * controller.
	 */
	private static final String APP = SecurityOPNewTest.APP;

	@Test
	public void employeesAreCreatedWithTheirErpRowsAndMarkedDeleted() throws Exception {
		GenericDelegator delegator = delegator();
		createUser("j8op");
		Client op = new Client("j8op", "ofbiz");
		// The name is sent with surrounding spaces, and the lookup below uses the bare name, so
		// this passes only if the event trims it.
		assertEquals("创建成功！", op.post(APP + "createNewInfo", "empName", " j8张三 ", "departmentId", "j8dept", "empStatusId", "10001").get("_EVENT_MESSAGE_"));
		List<GenericValue> emps = delegator.findByAnd("LbEmpBaseInfo", UtilMisc.toMap("empName", "j8张三"));
		assertEquals(1, emps.size());
		String empId = emps.get(0).getString("empId");
		assertEquals("j8dept", emps.get(0).get("departmentId"));
		assertEquals("PERSON", delegator.findByPrimaryKey("Party", UtilMisc.toMap("partyId", empId)).get("partyTypeId"));
		assertEquals("j8张三", delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", empId)).get("firstName"));
		assertNotNull(delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", empId, "roleTypeId", "EMPLOYEE")));
		List<GenericValue> employments = delegator.findByAnd("Employment", UtilMisc.toMap("partyIdTo", empId));
		assertEquals(1, employments.size());
		assertEquals("j8dept", employments.get(0).get("partyIdFrom"));

		// A blank name must fail before anything is stored.
		JSONObject nameless = op.post(APP + "createNewInfo", "empName", "", "departmentId", "j8dept");
		assertEquals("员工姓名不能为空", nameless.get("_ERROR_MESSAGE_"));
		// Still one Employment for the department, which proves the rejected request wrote no ERP
		// rows.
		assertEquals(1, delegator.findByAnd("Employment", UtilMisc.toMap("partyIdFrom", "j8dept")).size());

		// the employee row cannot be stored (its number is already taken): no ERP rows, and the user is told
		String taken = "EBI" + (Long.parseLong(delegator.getNextSeqId("LbEmpBaseInfo")) + 1);
		// The id is one past the sequence value just drawn, for example "EBI10021" when
		// getNextSeqId returns "10020". Storing it first is what makes the next create hit an
		// existing key and report failure.
		delegator.create(delegator.makeValue("LbEmpBaseInfo", UtilMisc.toMap("empId", taken, "empName", "j8旧")));
		assertEquals("操作失败", op.post(APP + "createNewInfo", "empName", "j8李四", "departmentId", "j8dept").get("_ERROR_MESSAGE_"));
		// No Person exists under the colliding id, and the Employment count below is unchanged, so
		// nothing partial was left behind.
		assertNull(delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", taken)));
		assertEquals(1, delegator.findByAnd("Employment", UtilMisc.toMap("partyIdFrom", "j8dept")).size());

		// A login tied to the employee's party is the reference that blocks deletion.
		delegator.create(delegator.makeValue("UserLogin", UtilMisc.toMap("userLoginId", "j8login", "partyId", empId)));
		assertEquals("该员工已关联登录用户，不能删除", op.post(APP + "delectDepartment", "empId", empId).get("_ERROR_MESSAGE_"));
		// A refused delete leaves the status at "10001".
		assertEquals("10001", delegator.findByPrimaryKey("LbEmpBaseInfo", UtilMisc.toMap("empId", empId)).get("empStatusId"));
		delegator.removeValue(delegator.findByPrimaryKey("UserLogin", UtilMisc.toMap("userLoginId", "j8login")));
		assertEquals("删除成功！", op.post(APP + "delectDepartment", "empId", empId).get("_EVENT_MESSAGE_"));
		// A successful delete keeps the row and only moves its status from "10001" to "10002".
		assertEquals("10002", delegator.findByPrimaryKey("LbEmpBaseInfo", UtilMisc.toMap("empId", empId)).get("empStatusId"));
	}
}
