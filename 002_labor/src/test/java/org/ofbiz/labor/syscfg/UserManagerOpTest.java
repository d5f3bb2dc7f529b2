/*
 * Drives the 002 system-configuration requests over HTTP through Client sessions, then checks the
 * stored rows through the delegator and the HostTestCase lookups. The first test takes one login
 * through editing, password reset, disabling, recovery and role assignment. The second switches
 * one application's permissions off and on again. The third runs a backup program and a psql
 * restore as child processes of the host and waits for the files they write. The fourth seeds
 * orders, invoices, tickets, payments and claims, and checks what six admin-only repair requests
 * change. Each test uses its own id prefix (j6, j7, j10, j11), which keeps their rows apart.
 */
package org.ofbiz.labor.syscfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.security.Security;
import org.ofbiz.test.HostTestCase;

/** 002 user logins, applications on/off, backup and restore and the admin data repairs. */
public class UserManagerOpTest extends HostTestCase {

	/**
	 * Shares the request prefix of SecurityOPNewTest, so both classes post to the same control
	 * paths.
	 */
	private static final String APP = SecurityOPNewTest.APP;

	/**
	 * Each call logs in with a fresh anonymous Client, so no session from an earlier login affects
	 * the answer. It returns true only when the JSON result is exactly success.
	 */
	private static boolean canLogIn(String user, String password) throws Exception {
		return "success".equals(new Client().post(APP + "login", "USERNAME", user, "PASSWORD", password).get("result"));
	}

	/** Waits for a file a child process of the host writes. */
	private static String await(File file) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds, because the child process may still
		// be running when the request that started it has already returned.
		for (int i = 0; i < 100 && !file.isFile(); i++) {
			Thread.sleep(100);
		}
		// The extra 200 ms lets the writer finish once the file first appears, since the file can
		// exist before its content is complete.
		Thread.sleep(200);
		assertTrue("not written (is stubs/bin on the PATH?): " + file, file.isFile());
		// The content is read as UTF-8 and trimmed, so the trailing newline written by echo or
		// \copy does not break the equality checks.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}

	/**
	 * The operator holds SYSCFGMGR_PASSWORDSET. The asserts on the reloaded row show that
	 * updateUser also copies empId into partyId.
	 */
	@Test
	public void userLoginsAreResetDisabledRecoveredAndGivenRoles() throws Exception {
		GenericDelegator delegator = delegator();
		createUser("j6user");
		createUser("j6op", "SYSCFGMGR_PASSWORDSET");
		Client op = new Client("j6op", "ofbiz");
		assertEquals("success", op.post(APP + "updateUser", "userLoginId", "j6user", "empId", "j6emp", "requirePasswordChange", "Y").get("result"));
		GenericValue login = find("UserLogin", "userLoginId", "j6user");
		assertEquals("j6emp", login.get("empId"));
		assertEquals("j6emp", login.get("partyId"));
		assertEquals("Y", login.get("requirePasswordChange"));

		// A login without the reset permission is refused with an error message, and its password
		// stays ofbiz, as the login check right after shows.
		JSONObject refused = new Client("j6user", "ofbiz").post(APP + "PasswordReset", "userLoginId", "j6user");
		assertEquals("没有重置权限，不能执行此操作", refused.get("_ERROR_MESSAGE_"));
		assertTrue(canLogIn("j6user", "ofbiz"));
		// After the operator's reset the old password fails and 88888 works, so the reset sets
		// that fixed password.
		assertEquals("success", op.post(APP + "PasswordReset", "userLoginId", "j6user").get("result"));
		assertFalse(canLogIn("j6user", "ofbiz"));
		assertTrue(canLogIn("j6user", "88888"));

		// The result of delUserLogin is not checked; its effect is read from the row instead.
		// partyId becomes _NA_, and neither the reset password nor the word disable logs in.
		op.post(APP + "delUserLogin", "userLoginId", "j6user");
		assertEquals("_NA_", find("UserLogin", "userLoginId", "j6user").get("partyId"));
		assertFalse(canLogIn("j6user", "88888"));
		assertFalse(canLogIn("j6user", "disable"));
		// Recovery puts partyId back to the empId set earlier, j6emp, and the login works again
		// with 88888.
		assertEquals("success", op.post(APP + "recoverUser", "userLoginId", "j6user").get("result"));
		assertEquals("j6emp", find("UserLogin", "userLoginId", "j6user").get("partyId"));
		assertTrue(canLogIn("j6user", "88888"));

		// a role given to the user lets it reset passwords; taken away, it no longer does
		assertEquals("角色编号不能为空", op.post(APP + "assignRolerOp", "groupId", " ", "userLoginId", "j6user").get("_ERROR_MESSAGE_"));
		// A blank group id and an unknown group id are rejected with different messages. Only an
		// existing group, here the operator's own j6op_GROUP, is accepted.
		assertEquals("操作失败", op.post(APP + "assignRolerOp", "groupId", "j6nogroup", "userLoginId", "j6user").get("_ERROR_MESSAGE_"));
		assertEquals("success", op.post(APP + "assignRolerOp", "groupId", "j6op_GROUP", "userLoginId", "j6user").get("result"));
		// The session opens after the group is assigned and is reused after the group is removed.
		// The refusal that follows shows the permission is checked on each request, not fixed at
		// login.
		Client user = new Client("j6user", "88888");
		assertEquals("success", user.post(APP + "PasswordReset", "userLoginId", "j6op").get("result"));
		assertEquals("success", op.post(APP + "deleteAssignedRoler", "groupId", "j6op_GROUP", "userLoginId", "j6user").get("result"));
		// The UserLoginSecurityGroup row itself is gone, with no date filter involved, so removal
		// deletes the row.
		assertEquals(0, delegator.findByAnd("UserLoginSecurityGroup", UtilMisc.toMap("userLoginId", "j6user", "groupId", "j6op_GROUP")).size());
		assertEquals("error", user.post(APP + "PasswordReset", "userLoginId", "j6op").get("result"));

		// a login linked to an employee by partyId alone gets its empId
		delegator.create(delegator.makeValue("LbEmpBaseInfo", UtilMisc.toMap("empId", "j6emp2", "empName", "j6")));
		delegator.create(delegator.makeValue("UserLogin", UtilMisc.toMap("userLoginId", "j6user2", "partyId", "j6emp2")));
		// j6user2 has only a partyId that matches an LbEmpBaseInfo empId. After aoutRelUserLogin
		// its empId holds that same value.
		assertEquals("success", op.post(APP + "aoutRelUserLogin").get("result"));
		assertEquals("j6emp2", find("UserLogin", "userLoginId", "j6user2").get("empId"));
	}

	/**
	 * The user holds J7APP_VIEW, J7APP_ADMIN and J7APPX_VIEW. The last shares the J7APP prefix but
	 * not the underscore, which shows that switching off J7APP leaves it alone.
	 */
	@Test
	public void applicationsAreSwitchedOffAndOn() throws Exception {
		GenericValue user = createUser("j7user", "J7APP_VIEW", "J7APP_ADMIN", "J7APPX_VIEW");
		Client op = new Client("j7user", "ofbiz");
		// Security reads permissions straight from the delegator, so the switch is checked without
		// another HTTP round trip.
		Security security = new Security(delegator());
		// Without an operate value the request fails and hasPermissionForApp stays false. These
		// asserts treat a true answer from it as meaning the application is switched off.
		assertEquals("error", op.post(APP + "setAppMgr", "hasPermission", "J7APP").get("result"));
		assertFalse(UserManagerOp.hasPermissionForApp("J7APP", delegator()));

		assertEquals("success", op.post(APP + "setAppMgr", "hasPermission", "J7APP", "operate", "disable").get("result"));
		assertFalse(security.hasPermission("J7APP_VIEW", user));
		assertFalse(security.hasPermission("J7APP_ADMIN", user));
		assertTrue(security.hasPermission("J7APPX_VIEW", user));
		assertTrue(UserManagerOp.hasPermissionForApp("J7APP", delegator()));
		// Two entries come back, matching the two J7APP_ permissions the user held.
		assertEquals(2, UserManagerOp.getDisablePermission("J7APP", delegator()).size());

		// The enable result is not read. Instead the group j7user_GROUP must hold all three
		// permissions again.
		op.post(APP + "setAppMgr", "hasPermission", "J7APP", "operate", "enable");
		assertEquals(3, SecurityOPNew.searchGroupExisitSecurity(delegator(), "j7user_GROUP").size());
		assertFalse(UserManagerOp.hasPermissionForApp("J7APP", delegator()));
	}

	/**
	 * The backup program sits in a backup directory relative to the working directory and is
	 * passed as currentFile. Its output file goes to a temporary directory so the test can wait on
	 * it.
	 */
	@Test
	public void backupRunsTheNamedProgramAndRestoreRunsPsqlOnOfbiz1() throws Exception {
		createUser("j10op");
		Client op = new Client("j10op", "ofbiz");
		File dir = Files.createTempDirectory("j10").toFile();
		File programs = new File("backup");
		programs.mkdir();
		File program = new File(programs, "j10backup.sh");
		File backup = new File(dir, "backup.out");
		Files.write(program.toPath(), ("#!/bin/sh\necho backed-up > " + backup + "\n").getBytes(StandardCharsets.UTF_8));
		// The host runs the script itself, so it must be executable.
		program.setExecutable(true);
		JSONObject answer = op.post(APP + "backupData", "currentFile", program.getPath(), "backupPath", dir.getPath());
		assertEquals("数据备份成功", answer.get("_EVENT_MESSAGE_"));
		// The success message can arrive before the program has run, so the file is awaited rather
		// than read at once.
		assertEquals("backed-up", await(backup));
		// The directory can only be deleted once the script in it is gone. The second call then
		// points at a missing program and must report failure.
		program.delete();
		programs.delete();
		JSONObject missing = op.post(APP + "backupData", "currentFile", program.getPath(), "backupPath", dir.getPath());
		assertEquals("数据备份失败", missing.get("_ERROR_MESSAGE_"));

		// recoveryDB is wired to the user's database ofbiz1: the script only makes and drops a scratch table of its own
		File script = new File(dir, "restore.sql");
		File restored = new File(dir, "restore.out");
		// The script touches only its own temporary table. psql's \copy writes on the client side,
		// so the output file lands in the local temp directory. current_database() shows which
		// database ran the script, giving the tab-separated line ofbiz1 and restored.
		Files.write(script.toPath(), ("CREATE TEMP TABLE j10_restore_scratch (v text);\nINSERT INTO j10_restore_scratch VALUES ('restored');\n"
				+ "\\copy (SELECT current_database(), v FROM j10_restore_scratch) TO '" + restored + "'\nDROP TABLE j10_restore_scratch;\n").getBytes(StandardCharsets.UTF_8));
		assertEquals("success", op.post(APP + "recoveryDB", "recoveryPath", script.getPath()).get("result"));
		assertEquals("ofbiz1\trestored", await(restored));
		// listFiles covers only direct children, which is all this directory holds, and the
		// directory must be empty before dir.delete succeeds.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	@Test
	public void adminRepairsFixOrdersInvoicesPaymentsAndClaims() throws Exception {
		GenericDelegator delegator = delegator();
		createUser("j11maker");
		createUser("j11user");
		// Each of the six repair requests refuses a non-admin login with the same message. The uri
		// is passed as the assert message, so a failure names the request.
		for (String uri : new String[] { "xghUpdateOrderForSalesPerson", "xghUpdateInvoiceTable", "xghUpdateInvoiceStatus", "xghUpdateFeihua", "xghUpdateBoyan", "xghUpdateCostWriteOff" }) {
			JSONObject refused = new Client("j11user", "ofbiz").post(APP + uri);
			assertEquals(uri, "操作失败，该功能为临时功能，需要admin帐号登录！", refused.get("_ERROR_MESSAGE_"));
		}
		BigDecimal hundred = new BigDecimal("100.00");
		// Each row is an entity name followed by field and value pairs. For example, the first row
		// becomes an OrderHeader with orderId j11o1 and createdBy j11maker.
		Object[][] rows = {
				{ "OrderHeader", "orderId", "j11o1", "createdBy", "j11maker" },
				{ "OrderHeader", "orderId", "j11o2", "createdBy", "j11maker", "salesPerson", "j11seller" },
				{ "OrderItem", "orderId", "j11o1", "orderItemSeqId", "00001", "statusId", "ITEM_COMPLETED" },
				{ "OrderItem", "orderId", "j11o2", "orderItemSeqId", "00001", "statusId", "ITEM_COMPLETED" },
				{ "OrderItem", "orderId", "j11o2", "orderItemSeqId", "00002", "statusId", "ITEM_CREATED" },
				{ "Invoice", "invoiceId", "j11i1", "invoiceAmount", hundred, "statusId", "INVOICE_READY" },
				{ "Invoice", "invoiceId", "j11i2", "invoiceAmount", hundred, "statusId", "INVOICE_READY" },
				{ "Invoice", "invoiceId", "j11i3", "invoiceAmount", hundred, "statusId", "INVOICE_READY" },
				{ "OrderItemBilling", "orderId", "j11o1", "orderItemSeqId", "00001", "invoiceId", "j11i1", "invoiceItemSeqId", "00001" },
				{ "Ticket", "paymentId", "j11t1", "statusId", "TCKT_CONFIRMED", "actualCurrencyAmount", hundred },
				{ "PaymentApplication", "paymentApplicationId", "j11pa1", "paymentId", "j11t1", "invoiceId", "j11i1", "amountApplied", hundred },
				{ "PaymentApplication", "paymentApplicationId", "j11pa2", "paymentId", "j11t1", "invoiceId", "j11i2", "amountApplied", new BigDecimal("60.00") },
				{ "Ticket", "paymentId", "j11t2", "statusId", "TCKT_NOT_PAID" },
				{ "PaymentApplication", "paymentApplicationId", "j11pa3", "paymentId", "j11t2", "invoiceId", "j11i3", "amountApplied", hundred },
				{ "TicketAssociatedPayment", "paymentIdForm", "j11t1", "paymentIdTo", "j11p1", "amountApplied", new BigDecimal("30.00") },
				{ "TicketAssociatedPayment", "paymentIdForm", "j11t1", "paymentIdTo", "j11p2", "amountApplied", new BigDecimal("5.00") },
				{ "Payment", "paymentId", "j11p1", "amount", new BigDecimal("10.00"), "actualCurrencyAmount", new BigDecimal("20.00") },
				{ "Payment", "paymentId", "j11p2", "amount", new BigDecimal("10.00"), "actualCurrencyAmount", new BigDecimal("15.00") },
				{ "CostWriteOff", "costWriteOffId", "j11c1", "relationOrder", "j11o1", "isUnRelevance", "N" },
				{ "CostWriteOff", "costWriteOffId", "j11c2", "isUnRelevance", "U" },
				{ "CostWriteOff", "costWriteOffId", "j11c3" } };
		for (Object[] row : rows) {
			// copyOfRange drops the entity name at index 0, leaving an even number of elements for
			// UtilMisc.toMap to pair up.
			Map<String, Object> fields = UtilMisc.toMap(java.util.Arrays.copyOfRange(row, 1, row.length));
			delegator.create(delegator.makeValue((String) row[0], fields));
		}
		Client admin = new Client("admin", "ofbiz");
		// The admin runs all six repairs in this order before any check, so each assertion below
		// sees their combined effect.
		for (String uri : new String[] { "xghUpdateOrderForSalesPerson", "xghUpdateInvoiceTable", "xghUpdateInvoiceStatus", "xghUpdateFeihua", "xghUpdateBoyan", "xghUpdateCostWriteOff" }) {
			assertEquals(uri, "success", admin.post(APP + uri).get("result"));
		}
		// salesPerson is filled from createdBy only where it is empty: j11o1 gets j11maker, while
		// j11o2 keeps j11seller.
		assertEquals("j11maker", find("OrderHeader", "orderId", "j11o1").get("salesPerson"));
		assertEquals("j11seller", find("OrderHeader", "orderId", "j11o2").get("salesPerson"));
		// The invoice's orderId comes through OrderItemBilling. j11i2 has no billing row and stays
		// without an order.
		assertEquals("j11o1", find("Invoice", "invoiceId", "j11i1").get("orderId"));
		assertNull(find("Invoice", "invoiceId", "j11i2").get("orderId"));
		// j11i1 is paid because 100 is applied from the confirmed ticket j11t1 against an amount
		// of 100. j11i2 has only 60 of its 100 applied. j11i3's 100 comes from ticket j11t2, whose
		// status is TCKT_NOT_PAID. Both of those stay ready.
		assertEquals("INVOICE_PAID", find("Invoice", "invoiceId", "j11i1").get("statusId"));
		assertEquals("INVOICE_READY", find("Invoice", "invoiceId", "j11i2").get("statusId"));
		assertEquals("INVOICE_READY", find("Invoice", "invoiceId", "j11i3").get("statusId"));
		// compareTo ignores scale, so 10 matches a stored 10.00. j11p1 drops from 20 to its amount
		// of 10, and j11p2 keeps 15. Ticket j11t1 becomes 35, the sum of its associated amounts 30
		// and 5.
		assertEquals(0, new BigDecimal("10").compareTo(find("Payment", "paymentId", "j11p1").getBigDecimal("actualCurrencyAmount")));
		assertEquals(0, new BigDecimal("15").compareTo(find("Payment", "paymentId", "j11p2").getBigDecimal("actualCurrencyAmount")));
		assertEquals(0, new BigDecimal("35").compareTo(find("Ticket", "paymentId", "j11t1").getBigDecimal("actualCurrencyAmount")));
		// j11o1's only item is ITEM_COMPLETED, so the order is marked Y. j11o2 still has an
		// ITEM_CREATED item and is left null.
		assertEquals("Y", find("OrderHeader", "orderId", "j11o1").get("isDeliveryOfComplete"));
		assertNull(find("OrderHeader", "orderId", "j11o2").get("isDeliveryOfComplete"));
		// j11c1, linked to order j11o1 with flag N, becomes Y. The flag U is left as it is, and a
		// null flag becomes N.
		assertEquals("Y", find("CostWriteOff", "costWriteOffId", "j11c1").get("isUnRelevance"));
		assertEquals("U", find("CostWriteOff", "costWriteOffId", "j11c2").get("isUnRelevance"));
		assertEquals("N", find("CostWriteOff", "costWriteOffId", "j11c3").get("isUnRelevance"));
	}
}
