/*
 * Drives the assessment web requests through HumanresTestCase's Client, each test logging in users
 * it creates with chosen permissions and then reading the stored entities back. form builds a
 * plan, its indicator and its person straight in the store, and lets
 * AssessmentEvent.dynamicCreateSetAssessment make the current form, returning its id. rates lists
 * one field of an indicator's rate rows in id order. The tests cover creating and editing
 * indicators, creating plans and forms, editing plans, and deleting forms together with their
 * answers. They also cover answering with the to-do it raises, approval by the department manager
 * and then a general manager, revoking each step, and refusals for missing input or rights.
 */
package org.ofbiz.humanres.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.humanres.HumanresTestCase;

/** The assessment jobs over HTTP: indicators, plans and forms, answers, approvals. */
public class AssessmentWebTest extends HumanresTestCase {

	/** An inactive monthly plan of group prefix+"组" for the person with one indicator, and this period's form. */
	static String form(String prefix, String person) throws Exception {
		// Ids use the upper-cased prefix, while groupName keeps it as given, so form("j15", …)
		// yields the group name "j15组" that a later test reads back.
		String p = prefix.toUpperCase();
		store("PartyGroup", "partyId", p + "ORG", "groupName", prefix + "组");
		// The plan is stored inactive with a monthly count unit and with indicators on; its form
		// comes from the direct call at the end.
		store("SetAssessment", "setAssessmentId", p + "PLAN", "setOrganizationId", p + "ORG", "setAssessmentTypeId", "ASSESS_MONTH",
				"isSetAssessmentItem", "Y", "setAssessmentActive", "N", "setAssessmentCountUnit", "countUnit_month");
		store("SetAssessmentItem", "setItemId", p + "SI", "setAssessmentId", p + "PLAN", "assessmentItemId", p + "ITEM");
		store("SetAssessmentPerson", "setPersonId", p + "SP", "setAssessmentId", p + "PLAN", "personId", person);
		// The returned form id is how callers reach the reply rows, through setAssessmentContentId
		// on SetReplyPersonContent.
		return AssessmentEvent.dynamicCreateSetAssessment(delegator(), find("SetAssessment", "setAssessmentId", p + "PLAN"));
	}

	private static String rates(String itemId, String field) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Rows are ordered by itemRateId and their values joined with single spaces, so three
		// rates scored 10, 0 and 30 give "10 0 30".
		for (GenericValue rate : delegator().findByAnd("ItemsRate", UtilMisc.toMap("assessmentItemId", itemId), UtilMisc.toList("itemRateId"))) {
			sb.append(rate.get(field)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void indicatorsAreCreatedFoundUpdatedAndARateDeleted() throws Exception {
		createUser("j12hr", "HUMANRES_ASSESSMENT_ITEM_CREATE", "HUMANRES_ASSESSMENT_ITEM_UPDATE", "HUMANRES_ASSESSMENT_ITEM_DELETE");
		Client hr = new Client("j12hr", "ofbiz");
		// A blank second score, " ", is stored as 0, as the "10 0 30" check below shows.
		assertEquals("success", hr.post(APP + "createAssessmentItem", "assessmentItemName", "j12执行力", "rateScores", "10", "rateScores", " ", "rateScores", "30").get("result"));
		// The search text starts with an upper-case J and is only part of the stored name
		// "j12执行力", and it still finds exactly one match.
		JSONObject found = hr.post(APP + "findAssessmentItem", "assessmentItemName", "J12执行");
		assertEquals(1, found.getInt("partyListSize"));
		JSONObject item = found.getJSONArray("partyList").getJSONObject(0);
		String itemId = item.getString("assessmentItemId");
		assertEquals(3, item.getInt("rateCount"));
		assertEquals("10 0 30", rates(itemId, "rateScore"));

		List<GenericValue> old = delegator().findByAnd("ItemsRate", UtilMisc.toMap("assessmentItemId", itemId), UtilMisc.toList("itemRateId"));
		// Each existing itemRateId is paired with the rateScores value at the same position, so
		// the empty second score becomes 0. newRateScores appends a fourth rate, and the rate
		// numbers then run 1 to 4.
		hr.post(APP + "updateAssessmentItem", "assessmentItemId", itemId, "assessmentItemName", "j12协作", "rateCount", "4", "itemRateIds", old.get(0).get("itemRateId"),
				"rateScores", "15", "itemRateIds", old.get(1).get("itemRateId"), "rateScores", "", "itemRateIds", old.get(2).get("itemRateId"), "rateScores", "30",
				"newRateScores", "40");
		assertEquals("j12协作", find("AssessmentItems", "assessmentItemId", itemId).get("assessmentItemName"));
		assertEquals("15 0 30 40", rates(itemId, "rateScore"));
		assertEquals("1 2 3 4", rates(itemId, "rate"));
		// Deleting the third rate leaves scores 15, 0 and 40, and the indicator's stored rateCount
		// drops to 3.
		assertEquals("success", hr.post(APP + "deleteAssessmentItemRate", "assessmentItemId", itemId, "itemRateId", old.get(2).get("itemRateId")).get("result"));
		assertEquals("15 0 40", rates(itemId, "rateScore"));
		assertEquals(3L, find("AssessmentItems", "assessmentItemId", itemId).get("rateCount"));
	}

	@Test
	public void formsAreCreatedPlansEditedAndFormsDeletedWithTheirAnswers() throws Exception {
		createUser("j13hr", "HUMANRES_ASSESSMENT_UPDATE", "HUMANRES_ASSESSMENT_DELETE");
		for (String person : new String[] { "j13p1", "j13p2", "j13p3" }) {
			createUser(person);
		}
		Client hr = new Client("j13hr", "ofbiz");
		// Creates a form for two persons and two indicators over April 2026; the response carries
		// the new form's id as contentId.
		String contentId = hr.post(APP + "createAssessment", "contentBeginDate", "2026-04-01", "contentEndDate", "2026-04-30", "selectedPersons", "j13p1,j13p2",
				"isAssessItem", "Y", "selectedItems", "J13I1,J13I2", "partyId", "J13ORG", "assessmentType", "ASSESS_MONTH", "assessmentTypeName", "月度考评",
				"organizationName", "J13部", "periods", "1", "isTemplate", "N").getString("contentId");
		GenericValue content = find("SetAssessmentContent", "setAssessmentContentId", contentId);
		// The title ends with the organisation name and the type name after the month part; the
		// date range is stretched to the last second of the end day.
		assertTrue(content.getString("setAssessmentContentTitle").endsWith(" 月 J13部 月度考评"));
		assertEquals(Timestamp.valueOf("2026-04-01 00:00:00"), content.get("setAssessmentContentBeginDate"));
		assertEquals(Timestamp.valueOf("2026-04-30 23:59:59"), content.get("setAssessmentContentEndDate"));
		// The total count equals the two selected persons, and the poster, j13hr, is recorded as
		// the releasing party.
		assertEquals(2L, content.get("setAssessmentTotalCount"));
		assertEquals("j13hr", content.get("releasePartyId"));
		// One SetReplyItemContent row per selected indicator and one unanswered reply per selected
		// person.
		assertEquals(2, list("SetReplyItemContent", "setAssessmentContentId", contentId).size());
		assertEquals(2, list("SetReplyPersonContent", "setAssessmentContentId", contentId, "isReply", "N").size());

		String formId = form("j13", "j13p1");
		// The edit replaces j13p1 with j13p2 and j13p3, keeps only J13I2, and switches the unit to
		// quarter; the organisation set by form is left as it was.
		hr.post(APP + "updateAssessment", "setAssessmentId", "J13PLAN", "selectedPersons", "j13p2,j13p3", "isAssessItem", "Y", "selectedItems", "J13I2",
				"setAssessmentCountUnit", "countUnit_quarter", "setAssessmentActive", "N");
		JSONObject plan = hr.post(APP + "findAssessmentContextOne", "setAssessmentId", "J13PLAN");
		assertEquals("countUnit_quarter", plan.get("setAssessmentCountUnit"));
		assertEquals("J13ORG", plan.get("organizationId"));
		// Selected items come back as a comma-joined list with a trailing comma.
		assertEquals("J13I2,", plan.get("selectedItems"));
		// Persons are compared as sets because their order is not fixed; their names here come
		// back equal to their ids.
		assertEquals(new TreeSet<String>(Arrays.asList("j13p2", "j13p3")), new TreeSet<String>(Arrays.asList(plan.getString("selectedPersons").split(","))));
		assertEquals(new TreeSet<String>(Arrays.asList("j13p2", "j13p3")), new TreeSet<String>(Arrays.asList(plan.getString("selectedPersonsNames").split(","))));

		String replyId = list("SetReplyPersonContent", "setAssessmentContentId", formId).get(0).getString("replyId");
		// An answer and a score are hung on the form's reply so that the delete below must cascade
		// to them.
		store("ReplyAssessmentContent", "replyAssessmentContentId", "J13RAC", "replyId", replyId, "replyAssessmentContent", "x");
		store("ReplyAssessmentItem", "replyItemId", "J13RAI", "replyId", replyId, "replyAssessmentItemId", "J13ITEM");
		assertEquals("success", hr.post(APP + "deleteAssessmentContent", "setAssessmentContentId", formId, "setAssessmentId", "J13PLAN").get("result"));
		// This second delete of the HTTP-made form sends no setAssessmentId.
		hr.post(APP + "deleteAssessmentContent", "setAssessmentContentId", contentId);
		assertNull(find("SetAssessmentContent", "setAssessmentContentId", formId));
		assertNull(find("SetAssessmentContent", "setAssessmentContentId", contentId));
		assertEquals(0, list("SetReplyPersonContent", "setAssessmentContentId", formId).size());
		assertEquals(0, list("SetReplyItemContent", "setAssessmentContentId", formId).size());
		assertNull(find("ReplyAssessmentContent", "replyAssessmentContentId", "J13RAC"));
		assertNull(find("ReplyAssessmentItem", "replyItemId", "J13RAI"));
	}

	@Test
	public void aPlanEditRemovesAPersonAndAnItemWhoseIdsArePartOfKeptOnes() throws Exception {
		createUser("j33hr", "HUMANRES_ASSESSMENT_UPDATE");
		createUser("j33p1");
		createUser("j33p10");
		// "J33I1" and "j33p1" are prefixes of "J33I10" and "j33p10". Keeping only the "10" ids
		// must still remove the "1" rows, as the single remaining person and item show.
		store("SetAssessment", "setAssessmentId", "J33PLAN", "isSetAssessmentItem", "Y", "setAssessmentActive", "N");
		for (String id : new String[] { "1", "10" }) {
			store("SetAssessmentPerson", "setPersonId", "J33SP" + id, "setAssessmentId", "J33PLAN", "personId", "j33p" + id);
			store("SetAssessmentItem", "setItemId", "J33SI" + id, "setAssessmentId", "J33PLAN", "assessmentItemId", "J33I" + id);
		}
		new Client("j33hr", "ofbiz").post(APP + "updateAssessment", "setAssessmentId", "J33PLAN", "selectedPersons", "j33p10", "isAssessItem", "Y",
				"selectedItems", "J33I10", "setAssessmentCountUnit", "countUnit_month", "setAssessmentActive", "N");
		List<GenericValue> persons = list("SetAssessmentPerson", "setAssessmentId", "J33PLAN");
		assertEquals(1, persons.size());
		assertEquals("j33p10", persons.get(0).get("personId"));
		List<GenericValue> items = list("SetAssessmentItem", "setAssessmentId", "J33PLAN");
		assertEquals(1, items.size());
		assertEquals("J33I10", items.get(0).get("assessmentItemId"));
	}

	@Test
	public void aFormMadeHereIsFoundByItsPersonAnsweredApprovedAndConfirmed() throws Exception {
		todosOn();
		createUser("j13gm", "HUMANRES_ASSESSMENT_APPROVAL", "HUMANRES_ASSESSMENT_UPDATE");
		createUser("j13emp");
		// The form is made with only an end date and no indicators (isAssessItem N).
		String formId = new Client("j13gm", "ofbiz").post(APP + "createAssessment", "contentEndDate", "2026-05-31", "selectedPersons", "j13emp", "isAssessItem", "N",
				"partyId", "J13ORG", "assessmentType", "ASSESS_MONTH", "assessmentTypeName", "月度考评", "organizationName", "J13部").getString("contentId");
		Client emp = new Client("j13emp", "ofbiz");
		// The employee's own list holds the new form first, with the replyId needed to answer it.
		JSONObject mine = emp.post(APP + "findAssessmentByPerson", "partyId", "j13emp").getJSONArray("partyList").getJSONObject(0);
		assertEquals(formId, mine.get("setAssessmentContentId"));
		String replyId = mine.getString("replyId");
		emp.post(APP + "createManagerAnswerContent", "replyId", replyId, "setAssessmentContentId", formId, "replyAssessmentContent", "完成");
		String answerId = list("ReplyAssessmentContent", "replyId", replyId).get(0).getString("replyAssessmentContentId");
		// A user who holds HUMANRES_ASSESSMENT_APPROVAL approves on the general-manager tab, and
		// the form becomes confirmed.
		new Client("j13gm", "ofbiz").post(APP + "ApprovalManagerAnswerContent", "replyId", replyId, "setAssessmentContentId", formId, "replyAssessmentContentId", answerId,
				"tabButtonItem", "AssessmentByGenMana", "assessmentTitle", "2026 年 5 月");
		assertEquals("Y", find("SetAssessmentContent", "setAssessmentContentId", formId).get("isConfirmed"));
	}

	@Test
	public void anEmployeeAnswersAndTheManagerGetsAToDo() throws Exception {
		todosOn();
		createUser("j15emp");
		createUser("j15mgr");
		createUser("j15other");
		department("J15D", "j15mgr", "j15emp");
		String formId = form("j15", "j15emp");
		GenericValue reply = list("SetReplyPersonContent", "setAssessmentContentId", formId).get(0);
		String replyId = reply.getString("replyId");
		// Because j15emp is in J15D under j15mgr, the reply is routed to that manager for
		// approval.
		assertEquals("j15mgr", reply.get("approvalPersonId"));

		Client emp = new Client("j15emp", "ofbiz");
		// The first answer marks the reply answered and raises the submit count to 1. It also
		// files a to-do for the manager whose link is the posted gtasksConnect plus
		// "assessmentByDepartment".
		JSONObject answered = emp.post(APP + "createManagerAnswerContent", "replyId", replyId, "setAssessmentContentId", formId, "replyAssessmentContent", "完成了计划",
				"gtasksConnect", "humanres/control/");
		assertEquals("操作成功", answered.get("_EVENT_MESSAGE_"));
		assertEquals("J15PLAN", answered.get("setAssessmentId"));
		assertEquals("Y", find("SetReplyPersonContent", "replyId", replyId).get("isReply"));
		assertEquals(1L, find("SetAssessmentContent", "setAssessmentContentId", formId).get("setAssessmentSubmitCount"));
		GenericValue todo = list("TodoNote", "gtasksParameterOne", replyId).get(0);
		assertEquals("j15mgr", todo.get("gtasksDisposePerson"));
		assertEquals("humanres/control/assessmentByDepartment", todo.get("gtasksConnect"));

		String answerId = list("ReplyAssessmentContent", "replyId", replyId).get(0).getString("replyAssessmentContentId");
		// Resubmitting with the existing answer id updates that answer: the submit count stays 1
		// and no second to-do appears.
		emp.post(APP + "createManagerAnswerContent", "replyId", replyId, "setAssessmentContentId", formId, "replyAssessmentContentId", answerId,
				"replyAssessmentContent", "再次提交");
		assertEquals(1L, find("SetAssessmentContent", "setAssessmentContentId", formId).get("setAssessmentSubmitCount"));
		assertEquals(1, list("TodoNote", "gtasksParameterOne", replyId).size());
		emp.post(APP + "updatePersonAnswerContent", "replyAssessmentContentId", answerId, "replyAssessmentContent", "超额完成");
		assertEquals("超额完成", find("ReplyAssessmentContent", "replyAssessmentContentId", answerId).get("replyAssessmentContent"));
		Client other = new Client("j15other", "ofbiz");
		// j15other is neither the author nor in the department, and both edit paths answer with
		// the same permission error.
		assertEquals("您没有此操作的权限", other.post(APP + "updatePersonAnswerContent", "replyAssessmentContentId", answerId, "replyAssessmentContent", "改").get("_ERROR_MESSAGE_"));
		assertEquals("您没有此操作的权限", other.post(APP + "createManagerAnswerContent", "replyId", replyId, "setAssessmentContentId", formId,
				"replyAssessmentContentId", answerId, "replyAssessmentContent", "改").get("_ERROR_MESSAGE_"));
		// No response is checked here; the unchanged content afterwards shows that the outsider's
		// save was not applied.
		other.post(APP + "synchronizationSaveAssessment", "replyId", replyId, "replyAssessmentContentId", answerId, "replyAssessmentContent", "改");
		assertEquals("超额完成", find("ReplyAssessmentContent", "replyAssessmentContentId", answerId).get("replyAssessmentContent"));

		JSONObject mine = emp.post(APP + "findAssessmentByPerson", "partyId", "j15emp");
		assertEquals(1, mine.getInt("partyListSize"));
		assertEquals("Y", mine.getJSONArray("partyList").getJSONObject(0).get("isReply"));
		assertEquals("j15组", mine.getJSONArray("partyList").getJSONObject(0).get("groupName"));
		// The department lookup returns two people, which here are j15mgr and j15emp from
		// department("J15D", …).
		JSONArray staff = emp.post(APP + "getSynchronizationPerson", "partyIdFrom", "J15D").getJSONArray("resultList");
		assertEquals(2, staff.size());
		// With an answer id the save overwrites that answer; the next call, without one, adds a
		// second answer row to the reply.
		emp.post(APP + "synchronizationSaveAssessment", "replyId", replyId, "replyAssessmentContentId", answerId, "replyAssessmentContent", "上级代填");
		assertEquals("上级代填", find("ReplyAssessmentContent", "replyAssessmentContentId", answerId).get("replyAssessmentContent"));
		emp.post(APP + "synchronizationSaveAssessment", "replyId", replyId, "replyAssessmentContent", "第二份");
		assertEquals(2, list("ReplyAssessmentContent", "replyId", replyId).size());
	}

	/** Each general manager has one to-do for the answer. */
	private static void topToDos(String replyId, String... managers) throws Exception {
		// Exactly one to-do per manager, so a duplicate for any of them also fails.
		for (String manager : managers) {
			assertEquals(1, list("TodoNote", "gtasksParameterOne", replyId, "gtasksDisposePerson", manager).size());
		}
	}

	@Test
	public void anAnswerForTheTopStepReachesEveryGeneralManager() throws Exception {
		todosOn();
		createUser("j15top");
		// j15top is in no department, so its answer goes to the top step; both users holding
		// HUMANRES_COSTWRITE_MANAGER must get one to-do each.
		createUser("j15gm1", "HUMANRES_COSTWRITE_MANAGER");
		createUser("j15gm2", "HUMANRES_COSTWRITE_MANAGER");
		String formId = form("j15b", "j15top");
		String replyId = list("SetReplyPersonContent", "setAssessmentContentId", formId).get(0).getString("replyId");
		new Client("j15top", "ofbiz").post(APP + "createManagerAnswerContent", "replyId", replyId, "setAssessmentContentId", formId, "replyAssessmentContent", "完成");
		topToDos(replyId, "j15gm1", "j15gm2");
	}

	@Test
	public void theManagerThenTheTopApproveAndTheApprovalIsRevoked() throws Exception {
		todosOn();
		createUser("j16emp");
		createUser("j16mgr", "HUMANRES_ASSESSMENT_APPROVAL");
		createUser("j16gm", "HUMANRES_ASSESSMENT_APPROVAL", "HUMANRES_COSTWRITE_MANAGER");
		createUser("j16gm2", "HUMANRES_COSTWRITE_MANAGER");
		department("J16D", "j16mgr", "j16emp");
		String formId = form("j16", "j16emp");
		String replyId = list("SetReplyPersonContent", "setAssessmentContentId", formId).get(0).getString("replyId");
		// The reply, the submit count and the answer are stored directly, so approval starts from
		// an already answered form.
		store("SetReplyPersonContent", "replyId", replyId, "isReply", "Y");
		store("SetAssessmentContent", "setAssessmentContentId", formId, "setAssessmentSubmitCount", 1L);
		store("ReplyAssessmentContent", "replyAssessmentContentId", "J16RAC", "replyId", replyId, "replyAssessmentContent", "完成");
		String approve = APP + "ApprovalManagerAnswerContent";

		Client mgr = new Client("j16mgr", "ofbiz");
		// assessmentCount 1 with answer1 given three times sends one indicator as item id, score
		// and remark.
		Object[] byDepartment = { "replyId", replyId, "setAssessmentContentId", formId, "replyAssessmentContentId", "J16RAC", "tabButtonItem",
				"AssessmentByDepartment", "managerEvaluate", "认真", "assessmentCount", "1", "answer1", "J16ITEM", "answer1", "80", "answer1", "按时" };
		JSONObject byManager = mgr.post(approve, byDepartment);
		// The manager's step answers "department". It hands the reply on with _NA_ as approver and
		// leaves isApproval N, stores the evaluation, and files one to-do per general manager.
		assertEquals("department", byManager.get("result"));
		GenericValue reply = find("SetReplyPersonContent", "replyId", replyId);
		assertEquals("_NA_", reply.get("approvalPersonId"));
		assertEquals("N", reply.get("isApproval"));
		assertEquals("认真", find("ReplyAssessmentContent", "replyAssessmentContentId", "J16RAC").get("managerEvaluate"));
		topToDos(replyId, "j16gm", "j16gm2");
		// Revoking on the department tab puts j16mgr back as approver with an approval count of 0;
		// the approval is then repeated so the top step can follow.
		mgr.post(APP + "revokeApproval", "replyId", replyId, "setAssessmentContentId", formId, "tabButtonItem", "AssessmentByDepartment");
		assertEquals("j16mgr", find("SetReplyPersonContent", "replyId", replyId).get("approvalPersonId"));
		assertEquals(0L, find("SetAssessmentContent", "setAssessmentContentId", formId).get("setAssessmentApprovalCount"));
		mgr.post(approve, byDepartment);

		Client top = new Client("j16gm", "ofbiz");
		// The top step answers "manager". The padded title is stored trimmed, and sumRateValue
		// lands in the field named sumRetaValue.
		assertEquals("manager", top.post(approve, "replyId", replyId, "setAssessmentContentId", formId, "replyAssessmentContentId", "J16RAC", "tabButtonItem",
				"AssessmentByGenMana", "sumRateValue", "90", "assessmentTitle", " 2026 年 3 月 ", "assessmentCount", "1", "answer1", "J16ITEM", "answer1", "90",
				"answer1", "优秀").get("result"));
		reply = find("SetReplyPersonContent", "replyId", replyId);
		assertEquals("Y", reply.get("isApproval"));
		assertEquals("j16gm", reply.get("approvalPersonId"));
		assertEquals("90", reply.get("sumRetaValue"));
		assertEquals("2026 年 3 月", reply.get("replyDateString"));
		GenericValue form = find("SetAssessmentContent", "setAssessmentContentId", formId);
		assertEquals(1L, form.get("setAssessmentApprovalCount"));
		assertEquals("Y", form.get("isConfirmed"));
		List<GenericValue> scores = list("ReplyAssessmentItem", "replyId", replyId);
		assertEquals(1, scores.size());
		assertEquals("90", scores.get(0).get("replyAssessmentItemScore"));
		// Two ReplyAssessmentItemEmp rows stay for the reply alongside the single
		// ReplyAssessmentItem score.
		assertEquals(2, list("ReplyAssessmentItemEmp", "replyId", replyId).size());

		// Revoking on the general-manager tab undoes the top step. Approval goes back to N with
		// j16mgr as approver, both score tables are emptied, the approval count returns to 0, and
		// the form is unconfirmed.
		assertEquals("manager", top.post(APP + "revokeApproval", "replyId", replyId, "setAssessmentContentId", formId, "tabButtonItem", "AssessmentByGenMana").get("result"));
		reply = find("SetReplyPersonContent", "replyId", replyId);
		assertEquals("N", reply.get("isApproval"));
		assertEquals("j16mgr", reply.get("approvalPersonId"));
		assertEquals(0, list("ReplyAssessmentItem", "replyId", replyId).size());
		assertEquals(0, list("ReplyAssessmentItemEmp", "replyId", replyId).size());
		form = find("SetAssessmentContent", "setAssessmentContentId", formId);
		assertEquals(0L, form.get("setAssessmentApprovalCount"));
		assertEquals("N", form.get("isConfirmed"));
	}

	@Test
	public void mistakesAndMissingRightsAreRefused() throws Exception {
		createUser("j12clerk");
		Client clerk = new Client("j12clerk", "ofbiz");
		Client admin = new Client("admin", "ofbiz");
		// The clerk has no rights, and the admin omits the indicator name; the check below
		// confirms that neither stored an indicator.
		assertEquals("您没有此操作的权限", clerk.post(APP + "createAssessmentItem", "assessmentItemName", "j12无权").get("_ERROR_MESSAGE_"));
		assertEquals("考评指标名称不能为空", admin.post(APP + "createAssessmentItem", "rateScores", "1").get("_ERROR_MESSAGE_"));
		assertEquals(0, list("AssessmentItems", "assessmentItemName", "j12无权").size());
		// A form with no end date is refused with result "error".
		JSONObject noEnd = admin.post(APP + "createAssessment", "selectedPersons", "j13p1", "partyId", "J13ORG", "isAssessItem", "N", "assessmentType", "ASSESS_MONTH");
		assertEquals("error", noEnd.get("result"));
		assertEquals("考评截止日期不能为空", noEnd.get("_ERROR_MESSAGE_"));
		assertEquals("您没有此操作的权限", clerk.post(APP + "createAssessment", "contentEndDate", "2026-05-31", "selectedPersons", "j12clerk", "isAssessItem", "N",
				"partyId", "J16NOORG", "assessmentType", "ASSESS_MONTH").get("_ERROR_MESSAGE_"));
		// No form exists afterwards for the clerk's organisation.
		assertEquals(0, list("SetAssessmentContent", "organizationId", "J16NOORG").size());
		// An answer without content is refused before the reply is looked at, so an unknown
		// replyId like J15X is enough.
		assertEquals("考评内容不能为空", clerk.post(APP + "createManagerAnswerContent", "replyId", "J15X").get("_ERROR_MESSAGE_"));
		JSONObject noRight = clerk.post(APP + "ApprovalManagerAnswerContent", "replyId", "J16X", "tabButtonItem", "AssessmentByDepartment");
		assertEquals("error", noRight.get("result"));
		assertEquals("您没有此操作的权限", noRight.get("_ERROR_MESSAGE_"));
	}
}
