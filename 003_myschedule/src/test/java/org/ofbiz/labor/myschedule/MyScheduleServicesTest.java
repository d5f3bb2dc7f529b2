/*
 * Runs the myschedule services through the host's LocalDispatcher as a created user, and calls the
 * NoteList to-do helpers directly. It checks the lists, counts and page bounds they return against
 * rows inserted just before. run builds the service context from name/value pairs plus the
 * userLogin and fails the test unless responseMessage is success. workEffort inserts a WorkEffort
 * whose start and completion are the same instant.
 */
package org.ofbiz.labor.myschedule;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.security.Security;
import org.ofbiz.service.LocalDispatcher;
import org.ofbiz.test.HostTestCase;

/** The 003 services as the host's dispatcher runs them, and the to-do API the other parts call. */
public class MyScheduleServicesTest extends HostTestCase {

	private Map<String, Object> run(String service, GenericValue userLogin, Object... params) throws Exception {
		Map<String, Object> context = UtilMisc.toMap(params);
		context.put("userLogin", userLogin);
		// The dispatcher is looked up from the test delegator on every call.
		Map<String, Object> result = LocalDispatcher.getInstance(delegator()).runSync(service, context);
		assertEquals("success", result.get("responseMessage"));
		return result;
	}

	/**
	 * Names each effort after its id and uses the start for both estimated dates, so only type,
	 * status, creator and start differ between rows.
	 */
	private static void workEffort(String id, String type, String status, String createdBy, String start) throws Exception {
		delegator().create(delegator().makeValue("WorkEffort", UtilMisc.toMap("workEffortId", id, "workEffortTypeId", type, "currentStatusId", status,
				"createdByUserLogin", createdBy, "workEffortName", id, "estimatedStartDate", Timestamp.valueOf(start), "estimatedCompletionDate", Timestamp.valueOf(start))));
	}

	@Test
	public void calendarPagesTheUsersEventsAndTentativeSchedules() throws Exception {
		GenericValue user = createUser("svc003cal");
		// Three EVENT rows and one TASK by the same creator. The TASK is left out, so the total is
		// 3, and SVCCAL2 has the earliest start, so it comes first.
		workEffort("SVCCAL1", "EVENT", "CAL_CONFIRMED", "svc003cal", "2026-03-03 09:00:00");
		workEffort("SVCCAL2", "EVENT", "CAL_TENTATIVE", "svc003cal", "2026-03-01 09:00:00");
		workEffort("SVCCAL3", "EVENT", "CAL_CONFIRMED", "svc003cal", "2026-03-02 09:00:00");
		workEffort("SVCCAL4", "TASK", "CAL_CONFIRMED", "svc003cal", "2026-03-02 09:00:00");

		// PAGE_INDEX 0 with PAGE_SIZE 2 gives rows 0 and 1 and highIndex 2. Page 1 gives the third
		// row alone, with highIndex clipped to the size 3.
		Map<String, Object> page = run("FindworkEffortList", user, "PAGE_INDEX", "0", "PAGE_SIZE", "2");
		List<GenericValue> events = (List<GenericValue>) page.get("workEffortList");
		assertEquals(3, page.get("workEffortListSize"));
		assertEquals(2, events.size());
		assertEquals("SVCCAL2", events.get(0).get("workEffortId"));
		assertEquals(2, page.get("highIndex"));
		Map<String, Object> last = run("FindworkEffortList", user, "PAGE_INDEX", "1", "PAGE_SIZE", "2");
		assertEquals(1, ((List<?>) last.get("workEffortList")).size());
		assertEquals(3, last.get("highIndex"));

		// Only the CAL_TENTATIVE event counts as an unconfirmed schedule.
		Map<String, Object> undo = run("FindUndoSchedule", user);
		assertEquals(1, undo.get("undoListSize"));
		assertEquals("SVCCAL2", ((List<GenericValue>) undo.get("undoList")).get(0).get("workEffortId"));
	}

	@Test
	public void todoListHoldsOnlyTheUsersOpenNotes() throws Exception {
		GenericValue user = createUser("svc003todo");
		GenericDelegator delegator = delegator();
		// Two open notes go to different people and one done note goes to this user. Only the open
		// one addressed to svc003todo is listed.
		NoteList.createTodoNote(delegator, "待处理型", "CWO", "open", "m", "url", "P1", "P2", "svc003todo", "c");
		NoteList.createTodoNote(delegator, "待处理型", "CWO", "other", "m", "url", "P1", "P2", "someoneElse", "c");
		// Built by hand because gtasksStatus Y marks the note as done, and the list must leave it
		// out.
		GenericValue done = delegator.makeValue("TodoNote", UtilMisc.toMap("gtasksId", delegator.getNextSeqId("TodoNote"), "gtasksStatus", "Y", "gtasksDisposePerson", "svc003todo"));
		done.create();

		Map<String, Object> page = run("FindTodoInfoList", user);
		assertEquals(1, page.get("todoListSize"));
		assertEquals("open", ((List<GenericValue>) page.get("todoList")).get(0).get("gtasksTitle"));
	}

	@Test
	public void supplierProductsAreThoseTheUserCreated() throws Exception {
		GenericValue user = createUser("svc003prod");
		// The listing filters on createdByUserLogin, so admin's SP2 is left out and the count is
		// 1.
		delegator().create(delegator().makeValue("SupplierProduct", UtilMisc.toMap("partyId", "SUP1", "sproductId", "SP1", "productName", "螺丝", "createdByUserLogin", "svc003prod")));
		delegator().create(delegator().makeValue("SupplierProduct", UtilMisc.toMap("partyId", "SUP1", "sproductId", "SP2", "productName", "other", "createdByUserLogin", "admin")));

		Map<String, Object> page = run("findProductList", user);
		assertEquals(1, page.get("ListSize"));
		assertEquals("螺丝", ((List<GenericValue>) page.get("supplierProductList")).get(0).get("productName"));
	}

	@Test
	public void approvalTodosGoToThoseWithThePermissionAndAreDeletedTogether() throws Exception {
		createUser("svc003approver", "ORDERMGR_SALES_APPROVE");
		createUser("svc003clerk");
		GenericDelegator delegator = delegator();
		// Creates a to-do for order SO003 for each holder of the sales-order approve permission.
		// The clerk, who lacks it, gets none, and so does admin.
		NoteList.createTodoForHavePermissionPerson(delegator, new Security(delegator), "SALES_ORDER", "SO003", "销售订单");

		assertEquals(1, delegator.findByAnd("TodoNote", UtilMisc.toMap("gtasksParameterOne", "SO003", "gtasksDisposePerson", "svc003approver")).size());
		assertEquals(0, delegator.findByAnd("TodoNote", UtilMisc.toMap("gtasksParameterOne", "SO003", "gtasksDisposePerson", "svc003clerk")).size());
		assertEquals(0, delegator.findByAnd("TodoNote", UtilMisc.toMap("gtasksParameterOne", "SO003", "gtasksDisposePerson", "admin")).size());

		// Deletes every to-do of that type and id, whoever it was addressed to.
		NoteList.deleteTodoList(delegator, "SALES_ORDER", "SO003");
		assertEquals(0, delegator.findByAnd("TodoNote", UtilMisc.toMap("gtasksParameterOne", "SO003")).size());
	}
}
