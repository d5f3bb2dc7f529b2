/*
 * Moves a Calendar forward in place to the last day of its week, month, year or a three-month
 * window, using fixed day counts and a Gregorian leap-year test.
 */
package org.ofbiz.humanres.util;

import java.util.Calendar;

public class UtilDate {
	/**
	 * 将日历设置为周的最后一天（周日）
	 * 
	 * @param cal
	 */
	public static void addDateByDayOfWeek(Calendar cal) {
		// 获得是周几（周日为0）
		int dw = cal.get(Calendar.DAY_OF_WEEK) - 1;
		// 如果 不为周日则添加天数
		if (dw != 0)
			// 添加天数得到周日
			cal.add(Calendar.DAY_OF_WEEK, (7 - dw));
	}

	/**
	 * 判断是平年还是闰年，平年返回 true
	 * 
	 * @param year
	 *            为当前的年份
	 */
	public static boolean isPingYear(int year) {
		// By the Gregorian rule, 1900 is a common year and yields true, while 2000 and 2024 are
		// leap years and yield false.
		if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 将日历设置为月的最后一天
	 * 
	 * @param cal
	 */
	public static void addDateByMonth(Calendar cal) {
		// 取得月份，从0变化为11
		int month = cal.get(Calendar.MONTH);
		// 当前日期为几号
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// 如果月是 从0到11之间选取n月，为1,3,5,7,8,10,12则需要用三十一天
		if (month == 0 || month == 2 || month == 4 || month == 6 || month == 7
				|| month == 9 || month == 11) {
			// 如果不是31号就添加天数
			if (day != 31)
				cal.add(Calendar.DAY_OF_MONTH, 31 - day);
		}
		// 如果月份为3，5,8,10的的话则需要用三十天
		else if (month == 3 || month == 5 || month == 8 || month == 10) {
			if (day != 30)
				cal.add(Calendar.DAY_OF_MONTH, 30 - day);
		} else {
			// Only February reaches here, and its last day is 28 or 29 depending on the leap-year
			// test.
			int years = cal.get(Calendar.YEAR);
			if (isPingYear(years)) {
				if (day != 28)
					cal.add(Calendar.DAY_OF_MONTH, 28 - day);
			} else {
				if (day != 29)
					cal.add(Calendar.DAY_OF_MONTH, 29 - day);
			}
		}
	}

	// 返回12月份是第几个季度
	public static String addDateByQuarter(Calendar cal, int month) {
		int year = cal.get(Calendar.YEAR);
		String yearAndQuarter = year + " 年  第 ";
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// The month argument, not the calendar's own month, picks both the day offset and the
		// label.
		switch (month) {
		case 0:
		case 1:
		case 2:
			if (isPingYear(year)) {
				// Offsets count from the quarter's first day, e.g. January 10 in a common year
				// plus 80 days is March 31.
				cal.add(Calendar.DATE, 90 - day);
			} else {
				cal.add(Calendar.DATE, 91 - day);
			}
			// Months 0 to 2 are labeled as the previous year's fourth quarter; the other cases
			// name the preceding quarter of the same year.
			year = year - 1;
			yearAndQuarter = year + " 年  第 " + "四 季度";
			break;
		case 3:
		case 4:
		case 5:
			cal.add(Calendar.DATE, 91 - day);
			yearAndQuarter = yearAndQuarter + "一 季度";
			break;
		case 6:
		case 7:
		case 8:
			cal.add(Calendar.DATE, 92 - day);
			yearAndQuarter = yearAndQuarter + "二 季度";
			break;
		default:
			cal.add(Calendar.DATE, 92 - day);
			yearAndQuarter = yearAndQuarter + "三 季度";
			break;
		}
		return yearAndQuarter;

	}

	/**
	 * 将日历设置为当年的最后一天
	 * 
	 * @param cal
	 */
	public static void addDateByYear(Calendar cal) {
		// 取得在年中的第多少天
		int days = cal.get(Calendar.DAY_OF_YEAR);
		// 取得年份
		int years = cal.get(Calendar.YEAR);
		// 如果为平年，一年365天，则添加相应的天数
		if (isPingYear(years)) {
			// Example: day 40 of a common year adds 325 days, landing on day 365, December 31.
			cal.add(Calendar.DATE, 365 - days);
		} else {
			cal.add(Calendar.DATE, 366 - days);
		}
	}

}
