package org.ofbiz.myportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;
import org.ofbiz.entity.GenericValue;

/** The 004 side of expense claims, borrowings and work hours. */
public class ClaimsBorrowingsWorkHoursTest extends MyPortalTestCase {

	private static void todosOn() throws Exception {
		store("TodoConfigSet", "configId", "config", "isBaoxiao", "Y", "isJiekuan", "Y", "isChuqing", "Y", "isApTicket", "Y");
	}

	/**
	 * Compares with compareTo rather than equals, so scale is ignored: "80.5" matches a stored
	 * 80.50. The failure message shows both values, and the cast fails if the field is not a
	 * BigDecimal.
	 */
	private static void assertAmount(String expected, Object actual) {
		assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
	}

	@Test
	public void claimApprovalMakesPayableAndClaimsAreMarkedUnrelated() throws Exception {
		todosOn();
		createUser("j20mgr");
		Client manager = new Client("j20mgr", "ofbiz");
		// j20c1 carries a content text and a related order, which later reappear on its Ticket and
		// in getCostWriteOffById; j20c2 is bare and is used only for the hand-off and the
		// unrelated mark.
		store("CostWriteOff", "costWriteOffId", "j20c1", "collectPersonId", "j20emp", "writeOffContent", "差旅费", "relationOrder", "j20o1");
		store("CostWriteOff", "costWriteOffId", "j20c2", "collectPersonId", "j20emp");

		// passed on to a higher approver: no payable, a to-do for that approver
		manager.post(APP + "updateCostWriteOff", "costWriteOffId", "j20c2", "isExamine", "j20boss", "examinePerson", "j20mgr", "faceAmount", "50",
				"writeOffDate", "2026-12-01", "gtasksConnect", "humanres/control/", "gtasksModuleLogsaa", "CWO");
		// When isExamine holds another login id instead of Y, the claim goes on to that person, so
		// the to-do names j20boss as the person who must act.
		GenericValue todo = list("TodoNote", "gtasksParameterOne", "j20c2").get(0);
		assertEquals("j20boss", todo.get("gtasksDisposePerson"));
		// The to-do link is the posted gtasksConnect prefix followed by the claim approval page.
		assertEquals("humanres/control/examineCostWriteOff", todo.get("gtasksConnect"));
		assertNull(find("Ticket", "paymentId", "j20c2"));

		assertEquals("success", manager.post(APP + "updateCostWriteOff", "costWriteOffId", "j20c1", "isExamine", "Y", "examinePerson", "j20mgr",
				"faceAmount", "80.5", "writeOffDate", "2026-12-01").get("result"));
		// The payable uses the claim id as its paymentId, and the claim stores the same id back in
		// its own paymentId.
		GenericValue ticket = find("Ticket", "paymentId", "j20c1");
		assertAmount("80.5", ticket.get("amount"));
		assertEquals("EXPENSES_PAYMENT", ticket.get("paymentTypeId"));
		assertEquals("j20emp", ticket.get("partyIdTo"));
		assertEquals("j20o1", ticket.get("orderId"));
		assertAmount("80.5", list("PaymentApplication", "costWriteOffId", "j20c1").get(0).get("amountApplied"));
		GenericValue claim = find("CostWriteOff", "costWriteOffId", "j20c1");
		assertEquals("Y", claim.get("isExamine"));
		assertEquals("j20c1", claim.get("paymentId"));
		// approved again: the claim already has its payable
		assertEquals("success", manager.post(APP + "updateCostWriteOff", "costWriteOffId", "j20c1", "isExamine", "Y", "examinePerson", "j20mgr",
				"faceAmount", "80.5", "writeOffDate", "2026-12-01").get("result"));
		// A second approval of a claim that already has a payable adds no PaymentApplication, so
		// the count stays at one.
		assertEquals(1, list("PaymentApplication", "costWriteOffId", "j20c1").size());

		// The "ro_" plus claim id parameter gives j20c1 its new related order. The claim named by
		// costWriteOffId is marked Y and the one named by ucostWriteOffId is marked U.
		manager.post(APP + "setUnRelCostWriteOff", "costWriteOffId", "j20c1", "ro_j20c1", "j20o2", "ucostWriteOffId", "j20c2");
		assertEquals("j20o2", find("CostWriteOff", "costWriteOffId", "j20c1").get("relationOrder"));
		assertEquals("Y", find("CostWriteOff", "costWriteOffId", "j20c1").get("isUnRelevance"));
		assertEquals("U", find("CostWriteOff", "costWriteOffId", "j20c2").get("isUnRelevance"));

		assertEquals("差旅费", manager.post(APP + "getCostWriteOffById", "costWriteOffId", "j20c1").get("costWirteContent"));
		// An unknown claim id gives an empty content string, not an error result.
		assertEquals("", manager.post(APP + "getCostWriteOffById", "costWriteOffId", "j20none").get("costWirteContent"));
	}

	@Test
	public void borrowingWaitsForTheManagerWhoseApprovalMakesThePayable() throws Exception {
		todosOn();
		createUser("j21emp");
		createUser("j21mgr");
		// Puts j21emp in a department headed by j21mgr; the assertions below expect j21mgr as the
		// approver.
		department("j21dep", "j21mgr", "j21emp");
		new Client("j21emp", "ofbiz").post(APP + "CreateBorrowing", "borrowingPerson", "j21emp", "borrowingDate", "2026-11-05", "borrowingAmount", "300",
				"borrowingContent", "出差借款", "gtasksModuleLogsaa", "BW", "gtasksConnect", "humanres/control/");
		GenericValue borrowing = list("Borrowing", "borrowingPerson", "j21emp").get(0);
		String id = borrowing.getString("borrowingId");
		assertEquals("j21mgr", borrowing.get("isExamine"));
		// borrowingMonth is the year and month of borrowingDate, written as six digits with no
		// separator.
		assertEquals("202611", borrowing.get("borrowingMonth"));
		assertNull(find("Ticket", "paymentId", id));
		GenericValue todo = list("TodoNote", "gtasksModuleLogsaa", "BW", "gtasksParameterOne", id).get(0);
		assertEquals("j21mgr", todo.get("gtasksDisposePerson"));
		assertEquals("humanres/control/bwingByDepartment", todo.get("gtasksConnect"));

		// Approval by the department head creates a BORRBWO_PAYMENT Ticket for the borrower and
		// removes the borrowing's to-do.
		new Client("j21mgr", "ofbiz").post(APP + "updateBorrowing", "borrowingId", id, "isExamine", "Y", "examinePerson", "j21mgr", "borrowingDate", "2026-11-05");
		GenericValue ticket = find("Ticket", "paymentId", id);
		assertAmount("300", ticket.get("amount"));
		assertEquals("BORRBWO_PAYMENT", ticket.get("paymentTypeId"));
		assertEquals("j21emp", ticket.get("partyIdTo"));
		assertEquals(id, find("Borrowing", "borrowingId", id).get("paymentId"));
		assertEquals(id, list("PaymentApplication", "borrowingId", id).get(0).get("paymentId"));
		assertTrue(list("TodoNote", "gtasksModuleLogsaa", "BW", "gtasksParameterOne", id).isEmpty());

		// turned down: the to-do goes, no payable is made
		Client employee = new Client("j21emp", "ofbiz");
		employee.post(APP + "CreateBorrowing", "borrowingPerson", "j21emp", "borrowingDate", "2026-11-07", "borrowingAmount", "40", "gtasksModuleLogsaa", "BW");
		// After the first borrowing was approved its isExamine is Y, so only the new 40 borrowing
		// still waits for j21mgr. The loop keeps the last match, which is that one.
		String refusedId = null;
		for (GenericValue b : list("Borrowing", "borrowingPerson", "j21emp", "isExamine", "j21mgr")) {
			refusedId = b.getString("borrowingId");
		}
		// Sending N as isExamine refuses the borrowing: the N is stored, no Ticket is made and the
		// to-do is removed.
		new Client("j21mgr", "ofbiz").post(APP + "updateBorrowing", "borrowingId", refusedId, "isExamine", "N", "examinePerson", "j21mgr", "borrowingDate", "2026-11-07");
		assertEquals("N", find("Borrowing", "borrowingId", refusedId).get("isExamine"));
		assertNull(find("Ticket", "paymentId", refusedId));
		assertTrue(list("TodoNote", "gtasksModuleLogsaa", "BW", "gtasksParameterOne", refusedId).isEmpty());

		// an amount too large to be kept: nothing is stored, no to-do, and the borrower is told
		int todos = list("TodoNote", "gtasksModuleLogsaa", "BW").size();
		// A 17-digit amount makes the create answer with result "error" rather than store
		// anything.
		assertEquals("error", employee.post(APP + "CreateBorrowing", "borrowingPerson", "j21emp", "borrowingDate", "2026-11-08",
				"borrowingAmount", "10000000000000000", "gtasksModuleLogsaa", "BW").get("result"));
		assertEquals(todos, list("TodoNote", "gtasksModuleLogsaa", "BW").size());

		// nobody above the borrower: the payable is made at once
		createUser("j21top");
		// j21top belongs to no department, so nobody has to approve: the borrowing is stored as Y
		// and its 20 Ticket is made in the same request.
		new Client("j21top", "ofbiz").post(APP + "CreateBorrowing", "borrowingPerson", "j21top", "borrowingDate", "2026-11-06", "borrowingAmount", "20");
		String topId = list("Borrowing", "borrowingPerson", "j21top").get(0).getString("borrowingId");
		assertEquals("Y", find("Borrowing", "borrowingId", topId).get("isExamine"));
		assertAmount("20", find("Ticket", "paymentId", topId).get("amount"));
	}

	@Test
	public void workHoursGoToTheManagerForApproval() throws Exception {
		todosOn();
		createUser("j22emp");
		department("j22dep", "j22mgr", "j22emp");
		// j22mgr is never created as a login, yet the entry still names that id as its approver
		// from the department setup alone.
		new Client("j22emp", "ofbiz").post(APP + "CreateWrokHourAcount", "porParyId", "j22emp", "workDate", "2026-12-03", "workType", "DEV",
				"workload", "7.5", "workFare", "150", "workContent", "编码", "gtasksConnect", "humanres/control/");
		// The entry is a ProjectInfo row. The posted workload is kept in iniWorkload and the
		// approver in examePerson.
		GenericValue hours = list("ProjectInfo", "porParyId", "j22emp").get(0);
		assertEquals("j22mgr", hours.get("examePerson"));
		// workMonth is the six-digit year and month of workDate, as for borrowings.
		assertEquals("202612", hours.get("workMonth"));
		assertAmount("7.5", hours.get("iniWorkload"));
		assertAmount("150", hours.get("workFare"));
		GenericValue todo = list("TodoNote", "gtasksParameterOne", hours.get("projectInfoId")).get(0);
		assertEquals("j22mgr", todo.get("gtasksDisposePerson"));
		assertEquals("humanres/control/branchWorkHourAcount", todo.get("gtasksConnect"));

		// a fare too large to be kept: no entry, no to-do, and the employee is told
		assertEquals("error", new Client("j22emp", "ofbiz").post(APP + "CreateWrokHourAcount", "porParyId", "j22emp", "workDate", "2026-12-04",
				"workload", "1", "workFare", "10000000000000000", "gtasksModuleLogsaa", "WH22").get("result"));
		// The unique WH22 module tag limits this check to to-dos from the refused post, so to-dos
		// from the first entry do not count.
		assertTrue(list("TodoNote", "gtasksModuleLogsaa", "WH22").isEmpty());
	}
}
