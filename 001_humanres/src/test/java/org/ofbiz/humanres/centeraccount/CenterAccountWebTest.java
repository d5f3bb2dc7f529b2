/*
 * Checks the centre account jobs. assign and unAssign tie a stored Ofcentertoenterpriseaccount row
 * to an employee's login and release it. getSynchronizationCenterAccount lists free account
 * numbers. createSynchronizationCenterAccount opens an account, creating a UserLogin with a Person
 * and an HRVIEW group membership that can log in with the stored password. Each refusal is read
 * under its own response key and checked against what stays unstored.
 */
package org.ofbiz.humanres.centeraccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.humanres.HumanresTestCase;

/** Centre accounts assigned by hand, and opened over SOAP at the centre (this program's humanres SOAPService). */
public class CenterAccountWebTest extends HumanresTestCase {

	@Test
	public void accountsAreAssignedAndUnassigned() throws Exception {
		createUser("j23hr");
		store("Ofcentertoenterpriseaccount", "account", "j23a1", "pwd", "11111", "isAssigned", "N");
		store("Ofcentertoenterpriseaccount", "account", "j23a2", "pwd", "11111", "isAssigned", "N");
		Client hr = new Client("j23hr", "ofbiz");
		// Assigning fills userLoginId with the partyId and sets isAssigned to Y.
		assertEquals("success", hr.post(APP + "assign", "account", "j23a1", "partyId", "j23emp").get("result"));
		GenericValue account = find("Ofcentertoenterpriseaccount", "account", "j23a1");
		assertEquals("j23emp", account.get("userLoginId"));
		assertEquals("Y", account.get("isAssigned"));
		// The three refusals are an employee who already has an account, a missing partyId, and an
		// unknown account. j23a2 stays unassigned through all of them.
		assertEquals("该员工已经分配了贵宾通帐号", hr.post(APP + "assign", "account", "j23a2", "partyId", "j23emp").get("_ERROR_MESSAGE_"));
		assertEquals("请选择要分配贵宾通帐号的员工", hr.post(APP + "assign", "account", "j23a2").get("_ERROR_MESSAGE_"));
		assertEquals("no the center account.", hr.post(APP + "assign", "account", "j23none", "partyId", "j23emp").get("_ERROR_MESSAGE_"));
		assertEquals("N", find("Ofcentertoenterpriseaccount", "account", "j23a2").get("isAssigned"));

		// unAssign reads the account from the parameter account2, and it leaves userLoginId as an
		// empty string rather than null.
		assertEquals("success", hr.post(APP + "unAssign", "account2", "j23a1").get("result"));
		account = find("Ofcentertoenterpriseaccount", "account", "j23a1");
		assertEquals("N", account.get("isAssigned"));
		assertEquals("", account.get("userLoginId"));
	}

	@Test
	public void accountsAreOpenedAtTheCentreOverSoap() throws Exception {
		createUser("j23admin");
		createUser("j23staff");
		Client hr = new Client("j23admin", "ofbiz");
		JSONArray numbers = hr.post(APP + "getSynchronizationCenterAccount").getJSONArray("resultList");
		// Five numbers come back, each exactly six digits.
		assertEquals(5, numbers.size());
		for (Object number : numbers) {
			assertTrue(String.valueOf(number), String.valueOf(number).matches("[0-9]{6}"));
		}

		// j23staff is already a login, so the request fails under
		// requisitionAccountTimeCenterServerError. The existing login keeps its party and its
		// "ofbiz" password, and no centre row is stored.
		assertEquals("向贵宾通服务申请帐号失败", hr.post(APP + "createSynchronizationCenterAccount", "account", "j23staff", "partyId", "j23admin")
				.get("requisitionAccountTimeCenterServerError"));
		assertEquals("j23staff", find("UserLogin", "userLoginId", "j23staff").get("partyId"));
		assertEquals("success", new Client().post(APP + "login", "USERNAME", "j23staff", "PASSWORD", "ofbiz").get("result"));
		assertNull(find("Ofcentertoenterpriseaccount", "account", "j23staff"));

		// Opening j23new for j23staff stores the row assigned to that employee and creates a login
		// whose Person's firstName is the employee's id. That login belongs to HRVIEW and signs in
		// with the generated pwd.
		JSONObject opened = hr.post(APP + "createSynchronizationCenterAccount", "account", "j23new", "partyId", "j23staff");
		assertEquals("开通贵宾通帐号成功", opened.get("success"));
		GenericValue account = find("Ofcentertoenterpriseaccount", "account", "j23new");
		assertEquals("j23staff", account.get("userLoginId"));
		assertEquals("Y", account.get("isAssigned"));
		GenericValue login = find("UserLogin", "userLoginId", "j23new");
		assertEquals("j23staff", find("Person", "partyId", login.get("partyId")).get("firstName"));
		assertEquals(1, list("UserLoginSecurityGroup", "userLoginId", "j23new", "groupId", "HRVIEW").size());
		assertEquals("success", new Client().post(APP + "login", "USERNAME", "j23new", "PASSWORD", account.get("pwd")).get("result"));
		createUser("j23staff2");
		hr.post(APP + "createSynchronizationCenterAccount", "account", "j23new4", "partyId", "j23staff2");
		String pwd4 = find("Ofcentertoenterpriseaccount", "account", "j23new4").getString("pwd");
		// A second opened account gets a different password from the first.
		assertFalse(pwd4.equals(account.get("pwd")));
		assertEquals("success", new Client().post(APP + "login", "USERNAME", "j23new4", "PASSWORD", pwd4).get("result"));

		// Refusals for an employee who already has an account, an unknown employee, and an account
		// in use; none of them creates a login.
		assertEquals("theEmployeeAccountAsigned", hr.post(APP + "createSynchronizationCenterAccount", "account", "j23new2", "partyId", "j23staff").get("theEmployeeAccountAsigned"));
		assertEquals("EmployeeAccountNotExists", hr.post(APP + "createSynchronizationCenterAccount", "account", "j23new3", "partyId", "j23nobody").get("employeeAccountNotExists"));
		assertEquals("该贵宾通帐号已被使用", hr.post(APP + "createSynchronizationCenterAccount", "account", "j23new", "partyId", "j23admin").get("theCenterAccountUsed"));
		assertNull(find("UserLogin", "userLoginId", "j23new2"));
	}
}
