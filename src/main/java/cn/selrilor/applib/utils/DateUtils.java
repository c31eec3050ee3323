/*
 * Day-of-week and time-of-day checks against the device's current time in its default time zone.
 */
package cn.selrilor.applib.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/** 星期几：0 星期日 … 6 星期六 */
	public static int getWeekOfDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives 0 to 6.
		return c.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/** 现在早于今天的 hour:minute */
	public static boolean beforeTime(int hour, int minute) {
		// Compares minutes since midnight, so 14:30 becomes 870; when the minute is equal, both
		// beforeTime and afterTime return false.
		return minutesNow() < hour * 60 + minute;
	}

	/** 现在晚于今天的 hour:minute */
	public static boolean afterTime(int hour, int minute) {
		return minutesNow() > hour * 60 + minute;
	}

	private static int minutesNow() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}
}
