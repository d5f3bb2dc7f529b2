/*
 * Checks the scheduler that the humanres webapp runs each day, and what one pass of
 * AssessmentSchedul writes. startedRunner finds the AssessmentSchedulRunner listener on the
 * /humanres Jetty context by reflection on Start's static server, then waits until the runner has
 * stamped today's date. The first test checks which calendar days open a week, month, quarter or
 * year. The second seeds one active plan per count unit and two labour contracts, then calls every
 * runBy method, with day and one called twice. It expects one form per plan, running from today to
 * the end of its period, one reply row per person, and a to-do only for the contract that is due.
 */
package org.ofbiz.humanres.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.EventListener;
import java.util.GregorianCalendar;
import java.util.List;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.ofbiz.base.start.Start;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.humanres.HumanresTestCase;
import org.ofbiz.humanres.schedul.AssessmentSchedulRunner;

/** Periodic assessment forms and contract reminders, and the runner the humanres webapp starts. */
public class AssessmentSchedulTest extends HumanresTestCase {

	/**
	 * getDeclaredField looks only at the object's own class, so this reads fields declared on
	 * AssessmentSchedulRunner itself and not inherited ones.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** The runner the humanres webapp made, once its first run (10 s after start) is over. */
	private static AssessmentSchedulRunner startedRunner() throws Exception {
		AssessmentSchedulRunner runner = null;
		// Start keeps the Jetty Server in a static field, so get(null) reads it without an
		// instance.
		Field server = Start.class.getDeclaredField("server");
		server.setAccessible(true);
		// Only the context mounted at /humanres is searched; if it held several runner listeners,
		// the last one found would be returned.
		for (Handler handler : ((Server) server.get(null)).getChildHandlersByClass(WebAppContext.class)) {
			if ("/humanres".equals(((WebAppContext) handler).getContextPath())) {
				for (EventListener listener : ((WebAppContext) handler).getEventListeners()) {
					if (listener instanceof AssessmentSchedulRunner) {
						runner = (AssessmentSchedulRunner) listener;
					}
				}
			}
		}
		assertNotNull("the humanres webapp has no scheduler runner", runner);
		assertNotNull(field(runner, "timer"));
		// today is formatted as yyyy-MM-dd, and the equals below holds only if lastRunDate is a
		// String with that value; the loop polls every 100 ms for at most 300 tries, about 30
		// seconds, before the assertion fails.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		for (int i = 0; i < 300 && !today.equals(field(runner, "lastRunDate")); i++) {
			Thread.sleep(100);
		}
		assertEquals(today, field(runner, "lastRunDate"));
		runner.runFor(Calendar.getInstance()); // waits for the first run to end; today is done already
		return runner;
	}

	@Test
	public void theWebappStartsTheRunnerWhichRunsEachPeriodOnItsFirstDay() throws Exception {
		startedRunner();
		// 1 June 2026 is a Monday and the first of its month, but June is not the first month of a
		// quarter, so it opens a week and a month and not a quarter.
		Calendar monday = new GregorianCalendar(2026, Calendar.JUNE, 1);
		assertTrue(AssessmentSchedulRunner.isPeriodStart(monday, Calendar.WEEK_OF_YEAR));
		assertTrue(AssessmentSchedulRunner.isPeriodStart(monday, Calendar.MONTH));
		assertFalse(AssessmentSchedulRunner.isPeriodStart(monday, AssessmentSchedulRunner.QUARTER));
		// 2024 is a leap year, and 1 March still counts as a month start after 29 February.
		assertTrue(AssessmentSchedulRunner.isPeriodStart(new GregorianCalendar(2024, Calendar.MARCH, 1), Calendar.MONTH));
		assertTrue(AssessmentSchedulRunner.isPeriodStart(new GregorianCalendar(2026, Calendar.OCTOBER, 1), AssessmentSchedulRunner.QUARTER));
		assertTrue(AssessmentSchedulRunner.isPeriodStart(new GregorianCalendar(2027, Calendar.JANUARY, 1), Calendar.YEAR));
		// 2 June 2026 is a Tuesday, and 31 December is the last day of a year rather than its
		// first, so both are refused.
		assertFalse(AssessmentSchedulRunner.isPeriodStart(new GregorianCalendar(2026, Calendar.JUNE, 2), Calendar.WEEK_OF_YEAR));
		assertFalse(AssessmentSchedulRunner.isPeriodStart(new GregorianCalendar(2026, Calendar.DECEMBER, 31), Calendar.YEAR));
	}

	@Test
	public void activePlansGetOneFormPerPeriodAndDueContractsAToDo() throws Exception {
		startedRunner();
		createUser("j14hr", "HRMGR_EDIT");
		createUser("j14p");
		LocalDate today = LocalDate.now();
		String[] units = { "countUnit_day", "countUnit_week", "countUnit_month", "countUnit_quarter", "countUnit_year", "countUnit_one" };
		// Expected end dates, in the same order as units. Day ends today and week ends on the next
		// or same Sunday. For quarter, (month + 2) / 3 * 3 gives the quarter's last month, e.g.
		// May: (5 + 2) / 3 = 2, and 2 * 3 = 6, June, then its last day. The one-off unit is
		// expected to end on the month's last day.
		LocalDate[] ends = { today, today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)), today.with(TemporalAdjusters.lastDayOfMonth()),
				today.withMonth((today.getMonthValue() + 2) / 3 * 3).with(TemporalAdjusters.lastDayOfMonth()), today.with(TemporalAdjusters.lastDayOfYear()),
				today.with(TemporalAdjusters.lastDayOfMonth()) };
		for (String unit : units) {
			// The one-off plan carries today's date, and the periodic plans carry 1 January 2000.
			// isSetAssessmentItem N means no indicator rows are attached.
			store("SetAssessment", "setAssessmentId", "J14" + unit, "setAssessmentActive", "Y", "setAssessmentCountUnit", unit, "isSetAssessmentItem", "N",
					"setAssessmentDate", java.sql.Date.valueOf(unit.endsWith("one") ? today : LocalDate.of(2000, 1, 1)));
			store("SetAssessmentPerson", "setPersonId", "J14" + unit, "setAssessmentId", "J14" + unit, "personId", "j14p");
		}
		// Both contracts share the same status; their trial ends are three and four days away, and
		// only the first should produce a to-do.
		store("LbLaborContractRecord", "contractId", "J14DUE", "contractStatusId", "10000", "tryToDate", java.sql.Date.valueOf(today.plusDays(3)));
		store("LbLaborContractRecord", "contractId", "J14LATER", "contractStatusId", "10000", "tryToDate", java.sql.Date.valueOf(today.plusDays(4)));

		// Day and one run twice on the same day; the one-form-per-plan checks below show that a
		// repeat run adds no second form.
		AssessmentSchedul schedul = new AssessmentSchedul();
		schedul.runByOne();
		schedul.runByDay();
		schedul.runByWeek();
		schedul.runByMonth();
		schedul.runByQuarter();
		schedul.runByYear();
		schedul.runByDay();
		schedul.runByOne();
		for (int i = 0; i < units.length; i++) {
			List<GenericValue> forms = list("SetAssessmentContent", "setAssessmentId", "J14" + units[i]);
			assertEquals(units[i], 1, forms.size());
			// Each form begins at midnight today and ends at 23:59:59 on the period's last day
			// from ends.
			assertEquals(units[i], Timestamp.valueOf(today.atStartOfDay()), forms.get(0).get("setAssessmentContentBeginDate"));
			assertEquals(units[i], Timestamp.valueOf(ends[i].atTime(23, 59, 59)), forms.get(0).get("setAssessmentContentEndDate"));
			List<GenericValue> replies = list("SetReplyPersonContent", "setAssessmentContentId", forms.get(0).get("setAssessmentContentId"));
			assertEquals(1, replies.size());
			assertEquals("j14p", replies.get(0).get("replyPersonId"));
			// j14p belongs to no department in this test, and its reply is stored with _NA_ as the
			// approver.
			assertEquals("_NA_", replies.get(0).get("approvalPersonId"));
		}
		// The monthly title uses getMonthValue, so the month has no leading zero, e.g. "2026 年 6
		// 月".
		assertEquals(today.getYear() + " 年 " + today.getMonthValue() + " 月",
				list("SetAssessmentContent", "setAssessmentId", "J14countUnit_month").get(0).get("setAssessmentContentTitle"));

		// The due contract's to-do goes to j14hr, who holds HRMGR_EDIT, and links to the
		// contract's edit page; none goes to the plain user j14p.
		List<GenericValue> todos = list("TodoNote", "gtasksParameterOne", "J14DUE", "gtasksDisposePerson", "j14hr");
		assertEquals(1, todos.size());
		assertEquals("humanres/control/editLaborContract?contractId=J14DUE", todos.get(0).get("gtasksConnect"));
		assertEquals(0, list("TodoNote", "gtasksParameterOne", "J14DUE", "gtasksDisposePerson", "j14p").size());
		assertEquals(0, list("TodoNote", "gtasksParameterOne", "J14LATER").size());
	}
}
