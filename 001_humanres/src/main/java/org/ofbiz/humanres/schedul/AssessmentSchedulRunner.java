/*
 * Runs the AssessmentSchedul jobs from a daemon Timer that is created when the web context starts.
 * One task fires 10 seconds after start-up; the other fires at 00:05 the next day and then every
 * 24 hours. Both tasks call runFor, which uses lastRunDate to skip a date it has already handled.
 * runFor then runs the one-off and daily jobs, plus each period job whose first day is today
 * according to isPeriodStart. contextDestroyed cancels the timer.
 */
package org.ofbiz.humanres.schedul;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.ofbiz.base.util.Debug;
import org.ofbiz.humanres.assessment.AssessmentSchedul;
import org.ofbiz.humanres.util.UtilDate;

/**
 * 人事模块启动时开始的定时任务：每天执行 AssessmentSchedul 的 runByOne、runByDay，
 * 在周、月、季度、年的第一天再执行 runByWeek、runByMonth、runByQuarter、runByYear。
 * 启动后先执行一次当天的任务，之后每天 0 点 5 分执行；同一天只执行一次。
 */
public class AssessmentSchedulRunner implements ServletContextListener {
	public static final String module = AssessmentSchedulRunner.class.getName();

	private static final long ONE_DAY = 24L * 60 * 60 * 1000;
	private static final long START_DELAY = 10 * 1000;
	/** isPeriodStart 的季度 */
	public static final int QUARTER = -1;

	private Timer timer;
	private Schedul schedul;
	/**
	 * Date key (yyyy-MM-dd) of the last day runFor handled; it is null until the first run, so the
	 * first call always proceeds.
	 */
	private String lastRunDate;

	public void contextInitialized(ServletContextEvent sce) {
		schedul = new AssessmentSchedul();
		// The second argument makes the timer thread a daemon, so the timer alone does not keep
		// the JVM running.
		timer = new Timer("AssessmentSchedul", true);
		timer.schedule(new TimerTask() {
			public void run() {
				runFor(Calendar.getInstance());
			}
		}, START_DELAY);
		// The next run is tomorrow at 00:05:00.000 local time. At a fixed rate of ONE_DAY, delayed
		// runs are caught up, and the date check in runFor turns repeats for the same day into
		// no-ops.
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DATE, 1);
		next.set(Calendar.HOUR_OF_DAY, 0);
		next.set(Calendar.MINUTE, 5);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				runFor(Calendar.getInstance());
			}
		}, next.getTime(), ONE_DAY);
	}

	public void contextDestroyed(ServletContextEvent sce) {
		// The null check covers a destroy without a prior init, and a second destroy.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 执行某一天的任务，同一天只执行一次
	 * @param day
	 */
	public synchronized void runFor(Calendar day) {
		// The key has day precision, so the start-up run and the 00:05 run on the same date run
		// the jobs only once.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		if (date.equals(lastRunDate)) {
			return;
		}
		// The key is saved before the jobs run, so a job that fails is not retried that day.
		lastRunDate = date;
		// The one-off and daily jobs run every day, before any period job; on a Monday that is
		// also the first of a month, the week and month jobs both run in turn.
		run("one");
		run("day");
		if (isPeriodStart(day, Calendar.WEEK_OF_YEAR)) {
			run("week");
		}
		if (isPeriodStart(day, Calendar.MONTH)) {
			run("month");
		}
		if (isPeriodStart(day, QUARTER)) {
			run("quarter");
		}
		if (isPeriodStart(day, Calendar.YEAR)) {
			run("year");
		}
	}

	private void run(String unit) {
		try {
			if ("one".equals(unit)) {
				schedul.runByOne();
			} else if ("day".equals(unit)) {
				schedul.runByDay();
			} else if ("week".equals(unit)) {
				schedul.runByWeek();
			} else if ("month".equals(unit)) {
				schedul.runByMonth();
			} else if ("quarter".equals(unit)) {
				schedul.runByQuarter();
			} else if ("year".equals(unit)) {
				schedul.runByYear();
			}
		} catch (RuntimeException e) {
			//不能让异常结束定时器
			Debug.logError(e, "AssessmentSchedul " + unit, module);
		}
	}

	/**
	 * 判断某天是否为周（周一开始）、月、季度或年的第一天：前一天是其所在周期的最后一天
	 * @param day
	 * @param period Calendar.WEEK_OF_YEAR、Calendar.MONTH、QUARTER 或 Calendar.YEAR
	 * @return
	 */
	public static boolean isPeriodStart(Calendar day, int period) {
		// Works from the previous day: a day starts a period exactly when the previous day is the
		// last day of its period. For 2026-06-01 the previous day is May 31. The month end of May
		// 31 is May 31, so a month starts; its quarter end is June 30, so no quarter starts.
		Calendar prev = (Calendar) day.clone();
		prev.add(Calendar.DATE, -1);
		Calendar end = (Calendar) prev.clone();
		if (period == Calendar.WEEK_OF_YEAR) {
			UtilDate.addDateByDayOfWeek(end);
		} else if (period == Calendar.MONTH) {
			UtilDate.addDateByMonth(end);
		} else if (period == Calendar.YEAR) {
			UtilDate.addDateByYear(end);
		} else {
			//季度末从本季度第一个月的1号算起
			end.set(Calendar.DAY_OF_MONTH, 1);
			// Any period value other than the three Calendar fields takes this quarter branch, not
			// only QUARTER. The day is set to 1 before the month so that a 31st does not roll into
			// the next month.
			end.set(Calendar.MONTH, end.get(Calendar.MONTH) - end.get(Calendar.MONTH) % 3);
			UtilDate.addDateByQuarter(end, end.get(Calendar.MONTH));
		}
		// Comparing year and day of year compares calendar dates only and ignores the time of day.
		return end.get(Calendar.YEAR) == prev.get(Calendar.YEAR) && end.get(Calendar.DAY_OF_YEAR) == prev.get(Calendar.DAY_OF_YEAR);
	}
}
