/*
 * Turns one assessment plan into the current period's form. It reads the plan's persons and
 * computes a period that runs from today's midnight to the last day of the period named by the
 * plan's count unit. It then queues one form row, one reply row per person and, when items are
 * enabled, one item row per plan item. Nothing is written until the single storeAll at the end, so
 * a plan with no persons leaves the database untouched. setPeriodEnd moves the end calendar
 * through UtilDate and returns the form title.
 */
package org.ofbiz.humanres.assessment;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import javolution.util.FastList;

import org.ofbiz.base.util.Debug;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.humanres.salary.SalaryService;
import org.ofbiz.humanres.util.UtilDate;

/**
 * 周期考评：按考评计划生成考评表
 */
public class AssessmentEvent {
	public static final String module = AssessmentEvent.class.getName();

	/**
	 * 按考评计划（SetAssessment）生成本期的考评表：一条 SetAssessmentContent，
	 * 计划的每个考评对象（SetAssessmentPerson）一条 SetReplyPersonContent，
	 * 考评指标（SetAssessmentItem，计划按指标考评时）每个一条 SetReplyItemContent。
	 * 考评期从今天开始，按计划的统计单位（setAssessmentCountUnit）到本日、本周、本月、本季度或本年的最后一天结束，
	 * 其他单位按月计。
	 * @param delegator
	 * @param setAssessment 考评计划
	 * @return 新考评表的 setAssessmentContentId；计划没有考评对象时不生成，返回 null
	 * @throws GenericEntityException
	 */
	public static String dynamicCreateSetAssessment(GenericDelegator delegator, GenericValue setAssessment) throws GenericEntityException {
		String setAssessmentId = setAssessment.getString("setAssessmentId");
		String isSetAssessmentItem = setAssessment.getString("isSetAssessmentItem");
		// The person count decides both the early return and setAssessmentTotalCount below, so an
		// empty list yields no form and a null id.
		List<GenericValue> personList = delegator.findByAnd("SetAssessmentPerson", UtilMisc.toMap("setAssessmentId", setAssessmentId));
		if (personList.size() == 0) {
			Debug.logWarning("考评计划 " + setAssessmentId + " 没有考评对象，不生成考评表", module);
			return null;
		}
		// Collects every new row so that storeAll can write them together; nothing reaches the
		// database before that call.
		List<GenericValue> storeValue = FastList.newInstance();

		//考评期
		Calendar cal = Calendar.getInstance();
		// Clearing the time fields makes beginDate today's local midnight, 00:00:00.000 of the run
		// day.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp beginDate = new Timestamp(cal.getTimeInMillis());
		// A clone is moved to the period end, so cal and the begin timestamp taken from it stay at
		// midnight.
		Calendar endCal = (Calendar) cal.clone();
		String title = setPeriodEnd(endCal, setAssessment.getString("setAssessmentCountUnit"));
		// The end is the last second of the last day, e.g. 23:59:59 on the month's last day;
		// milliseconds stay 0 from the cleared start calendar.
		endCal.set(Calendar.HOUR_OF_DAY, 23);
		endCal.set(Calendar.MINUTE, 59);
		endCal.set(Calendar.SECOND, 59);
		Timestamp endDate = new Timestamp(endCal.getTimeInMillis());

		//考评表
		String setAssessmentContentId = delegator.getNextSeqId("SetAssessmentContent");
		GenericValue content = delegator.makeValue("SetAssessmentContent", UtilMisc.toMap("setAssessmentContentId", setAssessmentContentId));
		content.set("setAssessmentId", setAssessmentId);
		content.set("setAssessmentContentTitle", title);
		content.set("setAssessmentContentBeginDate", beginDate);
		content.set("setAssessmentContentEndDate", endDate);
		content.set("setIsSetAssessmentItem", isSetAssessmentItem);
		// The total is the number of plan persons, and the submit and approval counters start at
		// 0; the answer and approval events raise them later, and the web tests expect 1 after one
		// answer or one approval.
		content.set("setAssessmentTotalCount", Long.valueOf(personList.size()));
		content.set("setAssessmentSubmitCount", Long.valueOf(0));
		content.set("setAssessmentApprovalCount", Long.valueOf(0));
		content.set("isConfirmed", "N");
		storeValue.add(content);

		//考评对象：未回复、未审核，审核人为部门负责人，没有时为 _NA_
		for (GenericValue person : personList) {
			String personId = person.getString("personId");
			String approvalPersonId = SalaryService.getApprovePerson(delegator, personId);
			// The value "B" from getApprovePerson is stored as _NA_; any other value is kept as
			// the approver.
			if (approvalPersonId.equals("B")) {
				approvalPersonId = "_NA_";
			}
			String replyId = delegator.getNextSeqId("SetReplyPersonContent");
			GenericValue replyPerson = delegator.makeValue("SetReplyPersonContent", UtilMisc.toMap("replyId", replyId));
			replyPerson.set("setAssessmentContentId", setAssessmentContentId);
			replyPerson.set("replyPersonId", personId);
			replyPerson.set("isReply", "N");
			replyPerson.set("isApproval", "N");
			replyPerson.set("approvalPersonId", approvalPersonId);
			storeValue.add(replyPerson);
		}

		//考评指标
		if ("Y".equals(isSetAssessmentItem)) {
			List<GenericValue> itemList = delegator.findByAnd("SetAssessmentItem", UtilMisc.toMap("setAssessmentId", setAssessmentId));
			for (GenericValue item : itemList) {
				String setReplyItemContentId = delegator.getNextSeqId("SetReplyItemContent");
				GenericValue replyItem = delegator.makeValue("SetReplyItemContent", UtilMisc.toMap("setReplyItemContentId", setReplyItemContentId));
				replyItem.set("setAssessmentContentId", setAssessmentContentId);
				replyItem.set("assessmentItemId", item.getString("assessmentItemId"));
				storeValue.add(replyItem);
			}
		}

		// One call persists the form, its person rows and its item rows built above.
		delegator.storeAll(storeValue);
		return setAssessmentContentId;
	}

	/**
	 * 把日历移到考评期的最后一天，返回考评表标题
	 * @param cal 考评期第一天
	 * @param countUnit 统计单位
	 * @return 标题，按月为 "yyyy 年 M 月"（与薪酬取绩效时的 "年 月" 格式一致）
	 */
	private static String setPeriodEnd(Calendar cal, String countUnit) {
		// The start-day text is built before any branch moves the calendar; the day unit returns
		// it as the title and leaves the end on the same day.
		String day = cal.get(Calendar.YEAR) + " 年 " + (cal.get(Calendar.MONTH) + 1) + " 月 " + cal.get(Calendar.DAY_OF_MONTH) + " 日";
		if ("countUnit_day".equals(countUnit)) {
			return day;
		} else if ("countUnit_week".equals(countUnit)) {
			// The week title joins the start day with the day the helper has moved the calendar
			// to, as "start 至 end".
			UtilDate.addDateByDayOfWeek(cal);
			return day + " 至 " + cal.get(Calendar.YEAR) + " 年 " + (cal.get(Calendar.MONTH) + 1) + " 月 " + cal.get(Calendar.DAY_OF_MONTH) + " 日";
		} else if ("countUnit_quarter".equals(countUnit)) {
			//从本季度第一个月的1号算到季度末
			cal.set(Calendar.DAY_OF_MONTH, 1);
			// Setting the day to 1 first keeps the month change from rolling over: from May 31,
			// moving to April would give April 31, which the lenient calendar turns into May 1.
			// The month is then rounded down to the quarter's first month, e.g. August (7) becomes
			// 7 - 7 % 3 = 6, which is July.
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - cal.get(Calendar.MONTH) % 3);
			// The quarter helper both moves the calendar and returns the title, given the
			// quarter's first month as a 0-based Calendar month.
			return UtilDate.addDateByQuarter(cal, cal.get(Calendar.MONTH));
		} else if ("countUnit_year".equals(countUnit)) {
			// The year title is taken before the calendar is moved, as in the month branch below.
			String title = cal.get(Calendar.YEAR) + " 年";
			UtilDate.addDateByYear(cal);
			return title;
		}
		// Any other unit, including null and countUnit_one, falls through to monthly, e.g. a run
		// on 2026-04-15 gets the title "2026 年 4 月".
		String title = cal.get(Calendar.YEAR) + " 年 " + (cal.get(Calendar.MONTH) + 1) + " 月";
		UtilDate.addDateByMonth(cal);
		return title;
	}
}
