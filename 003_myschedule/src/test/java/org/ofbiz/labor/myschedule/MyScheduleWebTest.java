/*
 * Exercises the myschedule control requests over HTTP as different logins. WorkEffort, assignment,
 * to-do and config rows are seeded directly through the delegator and the HostTestCase store, find
 * and list helpers. The tests cover several areas: the personal calendar and its twelve-month
 * event view, and who may confirm or delete an event. They also cover refusals for blank input or
 * a missing login, and an inbox that adds reminder notes and drops notes whose target is gone. The
 * rest cover a borrowing to-do routed to a department manager and the stored to-do settings. Notes
 * are tied to their targets through gtasksParameterOne, which several checks count.
 */
package org.ofbiz.labor.myschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Calendar;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.test.HostTestCase;

/** The 003 jobs over HTTP: calendar, to-do inbox, to-do settings. */
public class MyScheduleWebTest extends HostTestCase {

	/**
	 * Every request path below is relative to this prefix. The borrowing test also posts to
	 * myportal paths directly.
	 */
	private static final String APP = "myschedule/control/";

	@Test
	public void calendarSchedulesAndWorkEfforts() throws Exception {
		createUser("web003cal");
		Client user = new Client("web003cal", "ofbiz");
		// Times are posted to the minute and stored with zero seconds, as the Timestamp asserts
		// below show.
		assertEquals("success", user.post(APP + "createSchedule", "subject", "周会", "startTime", "2026-12-14 09:00", "endTime", "2026-12-14 10:00").get("result"));
		JSONArray list = user.post(APP + "listSchedule").getJSONArray("scheduleInfoList");
		assertEquals(1, list.size());
		String scheduleId = list.getJSONObject(0).getString("scheduleId");
		// The new schedule is owned by the posting login, which shows in a partyId equal to that
		// login's id.
		assertEquals("web003cal", list.getJSONObject(0).getString("partyId"));

		user.post(APP + "updateSchedule", "scheduleId", scheduleId, "subject", "月会", "startTime", "2026-12-15 09:00", "endTime", "2026-12-15 10:00", "status", "N");
		GenericValue schedule = delegator().findByPrimaryKey("ScheduleInfo", UtilMisc.toMap("scheduleId", scheduleId));
		assertEquals("月会", schedule.get("subject"));
		assertEquals(Timestamp.valueOf("2026-12-15 09:00:00"), schedule.get("startTime"));
		// only the time changes
		user.post(APP + "updateSchedule", "scheduleId", scheduleId, "startTime", "2026-12-16 09:00", "endTime", "2026-12-16 10:00");
		schedule = find("ScheduleInfo", "scheduleId", scheduleId);
		assertEquals(Timestamp.valueOf("2026-12-16 09:00:00"), schedule.get("startTime"));
		// status was not posted in the time-only update, so the N from the earlier update
		// survives.
		assertEquals("N", schedule.get("status"));

		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The event starts now, so it falls in the current month of the year-long view queried
		// below.
		delegator().create(delegator().makeValue("WorkEffort", UtilMisc.toMap("workEffortId", "WEB003", "workEffortTypeId", "EVENT", "currentStatusId", "CAL_TENTATIVE", "createdByUserLogin", "web003cal", "estimatedStartDate", now)));
		delegator().create(delegator().makeValue("WorkEffortPartyAssignment", UtilMisc.toMap("workEffortId", "WEB003", "partyId", "web003cal", "roleTypeId", "CAL_OWNER", "fromDate", now)));
		// The seventh argument, WEB003, is what later lookups match as gtasksParameterOne, which
		// ties the note to the event.
		NoteList.createTodoNote(delegator(), "待处理型", "EVENT", "日程确认", "日历", "myschedule/control/x", "WEB003", "x", "web003cal", "");
		JSONObject months = user.post(APP + "WorkEffortItem").getJSONArray("workEffortItem").getJSONObject(0);
		String[] keys = { "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve" };
		// The view returns one object keyed one to twelve. Calendar.MONTH is zero-based, so in
		// March the index 2 picks three.
		assertEquals("WEB003", months.getJSONArray(keys[Calendar.getInstance().get(Calendar.MONTH)]).getJSONObject(0).getString("workEffortId"));

		// Confirming moves the event to CAL_CONFIRMED and removes its to-do. A fresh note is then
		// created, so deleting the event can be shown to remove notes too.
		user.post(APP + "UpdateWorkEffortStaus", "workEffortId", "WEB003");
		assertEquals("CAL_CONFIRMED", delegator().findByPrimaryKey("WorkEffort", UtilMisc.toMap("workEffortId", "WEB003")).get("currentStatusId"));
		assertEquals(0, delegator().findByAnd("TodoNote", UtilMisc.toMap("gtasksParameterOne", "WEB003")).size());
		NoteList.createTodoNote(delegator(), "待处理型", "EVENT", "日程确认", "日历", "myschedule/control/x", "WEB003", "x", "web003cal", "");
		user.post(APP + "delScheduleWork", "workEffortId", "WEB003");
		assertNull(delegator().findByPrimaryKey("WorkEffort", UtilMisc.toMap("workEffortId", "WEB003")));
		assertEquals(0, list("TodoNote", "gtasksParameterOne", "WEB003").size());
		// The view must still succeed once the event and its notes are gone.
		assertEquals("success", user.post(APP + "WorkEffortItem").get("result"));
	}

	@Test
	public void onlyOwnerAndInviteeChangeEventsAndSchedules() throws Exception {
		createUser("web003own");
		createUser("web003att");
		createUser("web003oth");
		// Three logins: the creator, an invitee assigned later, and an outsider with no link to
		// either row.
		Client owner = new Client("web003own", "ofbiz"), invitee = new Client("web003att", "ofbiz"), other = new Client("web003oth", "ofbiz");
		owner.post(APP + "createSchedule", "subject", "周会", "startTime", "2026-12-14 09:00", "endTime", "2026-12-14 10:00");
		String scheduleId = list("ScheduleInfo", "partyId", "web003own").get(0).getString("scheduleId");
		// The outsider's edit is refused and the subject stays as it was created.
		assertEquals("error", other.post(APP + "updateSchedule", "scheduleId", scheduleId, "subject", "月会", "startTime", "2026-12-15 09:00", "endTime", "2026-12-15 10:00").get("result"));
		assertEquals("周会", find("ScheduleInfo", "scheduleId", scheduleId).get("subject"));

		// an event of the owner, not yet dated, to which the invitee is assigned without a to-do
		store("WorkEffort", "workEffortId", "WEB003O", "workEffortTypeId", "EVENT", "currentStatusId", "CAL_TENTATIVE", "createdByUserLogin", "web003own");
		store("WorkEffortPartyAssignment", "workEffortId", "WEB003O", "partyId", "web003att", "roleTypeId", "CAL_ATTENDEE", "fromDate", new Timestamp(System.currentTimeMillis()));
		// The event has no estimatedStartDate and the invitee has no to-do, and the view must
		// still succeed for such a row.
		assertEquals("success", invitee.post(APP + "WorkEffortItem").get("result"));
		// The refusals come before any success, so the unchanged CAL_TENTATIVE status proves none
		// of them wrote. The outsider may neither confirm nor delete, and the invitee may not
		// delete.
		assertEquals("error", other.post(APP + "UpdateWorkEffortStaus", "workEffortId", "WEB003O").get("result"));
		assertEquals("error", other.post(APP + "delScheduleWork", "workEffortId", "WEB003O").get("result"));
		assertEquals("error", invitee.post(APP + "delScheduleWork", "workEffortId", "WEB003O").get("result"));
		assertEquals("CAL_TENTATIVE", find("WorkEffort", "workEffortId", "WEB003O").get("currentStatusId"));
		// The invitee may confirm the event, but only the creator may delete it.
		assertEquals("success", invitee.post(APP + "UpdateWorkEffortStaus", "workEffortId", "WEB003O").get("result"));
		assertEquals("CAL_CONFIRMED", find("WorkEffort", "workEffortId", "WEB003O").get("currentStatusId"));
		assertEquals("success", owner.post(APP + "delScheduleWork", "workEffortId", "WEB003O").get("result"));
		assertNull(find("WorkEffort", "workEffortId", "WEB003O"));
	}

	@Test
	public void employeeLoginSeesItsTentativeEventsAndSupplierProducts() throws Exception {
		createUser("web003empP");
		// A second login, web003emp, points at web003empP's party. The rows below are created
		// under this login id, and each count of 1 shows the lists match on the login.
		store("UserLogin", "userLoginId", "web003emp", "partyId", "web003empP", "currentPassword", "ofbiz", "enabled", "Y");
		store("WorkEffort", "workEffortId", "WEB003E", "workEffortTypeId", "EVENT", "currentStatusId", "CAL_TENTATIVE", "createdByUserLogin", "web003emp",
				"estimatedStartDate", new Timestamp(System.currentTimeMillis()));
		store("SupplierProduct", "partyId", "SUP3", "sproductId", "SP3", "createdByUserLogin", "web003emp");
		Client employee = new Client("web003emp", "ofbiz");
		// scheduleInfoList1 holds the tentative event, undoListSize counts it as undone, and
		// ListSize counts the one supplier product.
		assertEquals(1, employee.post(APP + "ScheduleInfoListss").getJSONArray("scheduleInfoList1").size());
		assertEquals(1, employee.post(APP + "FindUndoSchedule").get("undoListSize"));
		assertEquals(1, employee.post(APP + "findProductList").get("ListSize"));
	}

	@Test
	public void mistakesAndMissingLoginAreRefused() throws Exception {
		createUser("web003err");
		// A subject of a single space counts as empty. It is refused with a message, and no
		// ScheduleInfo row is written.
		JSONObject empty = new Client("web003err", "ofbiz").post(APP + "createSchedule", "subject", " ", "startTime", "2026-12-14 09:00", "endTime", "2026-12-14 10:00");
		assertEquals("error", empty.get("result"));
		assertEquals("日程标题不能为空", empty.get("_ERROR_MESSAGE_"));
		assertEquals(0, delegator().findByAnd("ScheduleInfo", UtilMisc.toMap("partyId", "web003err")).size());

		// An anonymous Client has no session, so listing is refused. A wrong password is refused
		// at login.
		JSONObject anonymous = new Client().post(APP + "listSchedule");
		assertEquals("error", anonymous.get("result"));
		assertEquals("error", new Client("web003err", "wrong").post(APP + "login", "USERNAME", "web003err", "PASSWORD", "wrong").get("result"));
	}

	@Test
	public void inboxCreatesReminderNotesAndDropsStaleOnes() throws Exception {
		createUser("web003todo");
		Client user = new Client("web003todo", "ofbiz");
		store("WorkEffort", "workEffortId", "WEB003T", "workEffortTypeId", "EVENT", "currentStatusId", "CAL_TENTATIVE", "createdByUserLogin", "web003todo",
				"estimatedStartDate", new Timestamp(System.currentTimeMillis()));
		// Reading this list also creates one reminder note of each kind, PHONE, EMAIL and
		// EMAILPWD, found by gtasksModuleLogsaa. lookInfo then returns those three.
		assertEquals(1, user.post(APP + "ScheduleInfoListss").getJSONArray("scheduleInfoList1").size());
		for (String kind : new String[] { "PHONE", "EMAIL", "EMAILPWD" }) {
			assertEquals(kind, 1, delegator().findByAnd("TodoNote", UtilMisc.toMap("gtasksDisposePerson", "web003todo", "gtasksModuleLogsaa", kind)).size());
		}
		assertEquals(3, user.post(APP + "lookInfo").getJSONArray("todoNoteInfoList").size());

		// a claim to-do whose claim is gone is dropped when the inbox is read
		NoteList.createTodoNote(delegator(), "待处理型", "CWO", "报销审批", "m", "url", "NO_SUCH_CLAIM", "x", "web003todo", "");
		assertEquals(0, user.post(APP + "ListTodoNote").getJSONArray("todoNoteList").size());
		assertEquals(0, delegator().findByAnd("TodoNote", UtilMisc.toMap("gtasksParameterOne", "NO_SUCH_CLAIM")).size());

		// A note with the fixed id 002 must exist by this point. An admin reading the list still
		// succeeds, and deleTodoForHelp posted by the user removes the note.
		assertNotNull(find("TodoNote", "gtasksId", "002"));
		assertEquals("success", new Client("admin", "ofbiz").post(APP + "ScheduleInfoListss").get("result"));
		user.post(APP + "deleTodoForHelp");
		assertNull(delegator().findByPrimaryKey("TodoNote", UtilMisc.toMap("gtasksId", "002")));
	}

	@Test
	public void borrowingToDoStaysWithItsApproverUntilApproved() throws Exception {
		// Borrowing to-dos are switched on through isJiekuan in the single config row.
		store("TodoConfigSet", "configId", "config", "isJiekuan", "Y");
		createUser("web003bemp");
		// The manager holds HUMANRES_COSTWRITE_MANAGER and manages the department web003bdep
		// through EmployManage. The employee belongs to that department, which is how the to-do
		// reaches the manager.
		createUser("web003bmgr", "HUMANRES_COSTWRITE_MANAGER");
		store("EmployManage", "employmentId", "web003bdep", "personId", "web003bmgr");
		store("LbEmpBaseInfo", "empId", "web003bemp", "departmentId", "web003bdep");
		new Client("web003bemp", "ofbiz").post("myportal/control/CreateBorrowing", "borrowingPerson", "web003bemp", "borrowingDate", "2026-11-05",
				"borrowingAmount", "300", "gtasksModuleLogsaa", "BW", "gtasksStatus", "N", "gtasksConnect", "humanres/control/");
		// The borrowing id is read back from the stored row, since CreateBorrowing's answer is not
		// used.
		String id = list("Borrowing", "borrowingPerson", "web003bemp").get(0).getString("borrowingId");
		Client manager = new Client("web003bmgr", "ofbiz");
		// The manager's first to-do refers to the borrowing, and exactly one note exists for it.
		assertEquals(id, manager.post(APP + "ListTodoNote").getJSONArray("todoNoteList").getJSONObject(0).get("gtasksParameterOne"));
		assertEquals(1, list("TodoNote", "gtasksParameterOne", id).size());

		// Approval with isExamine Y clears the borrowing to-do from the manager's inbox.
		manager.post("myportal/control/updateBorrowing", "borrowingId", id, "isExamine", "Y", "examinePerson", "web003bmgr", "borrowingDate", "2026-11-05");
		assertEquals(0, manager.post(APP + "ListTodoNote").getJSONArray("todoNoteList").size());
	}

	@Test
	public void todoSettingsAreStored() throws Exception {
		createUser("web003cfg");
		Client user = new Client("web003cfg", "ofbiz");
		assertEquals("success", user.post(APP + "TodoConfigSet", "isBaoxiao", "N", "isJiekuan", "Y").get("result"));
		user.post(APP + "ModeSet", "demoTypes", "email");
		store("TodoNote", "gtasksId", "WEB003U", "gtasksUrgency", "1");
		// UrgencySet changes the existing note's urgency from 1 to 3.
		user.post(APP + "UrgencySet", "gtasksId", "WEB003U", "gtasksUrgency", "3");
		assertEquals("3", find("TodoNote", "gtasksId", "WEB003U").get("gtasksUrgency"));
		GenericValue config = delegator().findByPrimaryKey("TodoConfigSet", UtilMisc.toMap("configId", "config"));
		assertNotNull(config);
		assertEquals("N", config.get("isBaoxiao"));
		assertEquals("Y", config.get("isJiekuan"));
		// A flag that was not posted, isChuqing, stays null rather than taking a default.
		// isApInvoice only has to be present.
		assertNull(config.get("isChuqing"));
		assertEquals("email", config.get("demoTypes"));
		assertTrue(config.containsKey("isApInvoice"));
	}
}
