/*
 * Date helpers built on Calendar and SimpleDateFormat in the Chinese locale; today and the
 * service-hours check come from getServerTime, which shifts the device clock by the offset
 * BaseProtocol keeps.
 */
package com.lantalio.atom.train.common.utils;

import com.lantalio.atom.train.protocol.base.BaseProtocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具。"现在"一律取服务端时间
 */
public class CalendarUtil {
    /** 12306服务时间 06:00-23:00（分钟） */
    private static final int WORK_START_MINUTE = 6 * 60;
    /**
     * The end is exclusive: 22:59 gives 1379 and counts as working time, 23:00 gives 1380 and does
     * not.
     */
    private static final int WORK_END_MINUTE = 23 * 60;

    /** 按pattern解析；解析不了时抛IllegalArgumentException */
    public static Calendar stringToCalendar(String date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        // Strict parsing rejects out-of-range fields such as a 13th month instead of rolling them
        // over.
        format.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance();
            // A null date becomes the text "null", which fails to parse and so also ends in
            // IllegalArgumentException.
            calendar.setTime(format.parse(String.valueOf(date)));
            return calendar;
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + date + " for " + pattern, e);
        }
    }

    public static String calendarToString(Calendar calendar, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(calendar.getTime());
    }

    /** 服务端时间：本机时间加上最近一次应答Date头与本机的差 */
    public static Calendar getServerTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis() + BaseProtocol.getServerTimeOffset()));
        return calendar;
    }

    /** 服务端时间是否在12306服务时间内 */
    public static boolean isWorkingTime() {
        Calendar now = getServerTime();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return minute >= WORK_START_MINUTE && minute < WORK_END_MINUTE;
    }

    /** 比较两个yyyy-MM-dd日期：负数、0、正数；解析不了的按字符串比较 */
    public static int compareTo(String dateA, String dateB) {
        try {
            // Calendar.compareTo compares full instants, and both sides are parsed to midnight by
            // the same pattern.
            return stringToCalendar(dateA, "yyyy-MM-dd").compareTo(stringToCalendar(dateB, "yyyy-MM-dd"));
        } catch (IllegalArgumentException e) {
            // If either side fails to parse, both are compared as plain strings, so a null side
            // compares as the text "null".
            return String.valueOf(dateA).compareTo(String.valueOf(dateB));
        }
    }

    /** date所在的日子是否在start到end之间（含两端，只比日期） */
    public static boolean isDateInSpecificRange(Calendar date, Calendar start, Calendar end) {
        int day = dayOf(date);
        return day >= dayOf(start) && day <= dayOf(end);
    }

    private static int dayOf(Calendar c) {
        // Packs the date into one int, e.g. month index 2 (March), day 5 gives year*10000+305;
        // month and day each fit in two digits, so int order matches date order and the time of
        // day is ignored.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }
}
