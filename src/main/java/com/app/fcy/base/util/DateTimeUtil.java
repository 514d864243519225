/*
 * Converts between date strings, Date objects and epoch values, formats durations and relative
 * ages, and tests whether a clock time falls inside a daily window. DateTimeParse,
 * getCurrentSystemTime and ParseDateToString all write the same public static fields. Those fields
 * therefore reflect whichever of them ran last, and every caller and thread shares them. Parsing
 * uses a new SimpleDateFormat on each call with the default time zone, and mDateFormat is the
 * fallback pattern whenever a null pattern is passed.
 */
package com.app.fcy.base.util;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressWarnings("all")
public class DateTimeUtil {

    /**
     * Stays empty until one of the parsing or current-time methods writes it; after that it holds
     * the year from the most recent such call.
     */
    public static String mYear = "";
    public static String mMonth = "";
    public static String mDay = "";
    public static String mHour = "";
    public static String mMinute = "";
    public static String mSecond = "";
    /**
     * Despite the name, holds the whole epoch time in milliseconds, not the millisecond part of
     * the time; getCurrentSystemTime never updates it.
     */
    public static String mMillisecond = "";
    /**
     * Pattern used whenever a null pattern reaches DateTimeParse or ParseStringToDate, and the
     * layout TimeRangeWithTarget builds its strings to match.
     */
    public static String mDateFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Splits DateTime into the static fields and pads month, day, hour, minute and second to two
     * digits; 5 March at 7:04:09 leaves mMonth "03", mDay "05", mHour "07", mMinute "04", mSecond
     * "09".
     */
    public static void DateTimeParse(String DateTime, String DateFormat) {
        if (DateFormat == null) {
            DateFormat = mDateFormat;
        }
        Date date = null;
        //注意格式需要与上面一致，不然会出现异常
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat);
        try {

            date = sdf.parse(DateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return; // 解析失败：各字段保持不变
        }
        //年 +1900、月 +1、日时分秒不用
        mYear = String.valueOf(date.getYear() + 1900);
        mMonth = String.valueOf(date.getMonth() + 1);
        mDay = String.valueOf(date.getDate());
        mHour = String.valueOf(date.getHours());
        mMinute = String.valueOf(date.getMinutes());
        mSecond = String.valueOf(date.getSeconds());
        mMillisecond = String.valueOf(date.getTime());
        if (date.getMonth() + 1 < 10) {
            mMonth = "0" + mMonth;
        }
        if (date.getDate() < 10) {
            mDay = "0" + mDay;
        }
        if (date.getHours() < 10) {
            mHour = "0" + mHour;
        }
        if (date.getMinutes() < 10) {
            mMinute = "0" + mMinute;
        }
        if (date.getSeconds() < 10) {
            mSecond = "0" + mSecond;
        }
    }

    /**
     * 获取当前时间
     *
     * @return
     */
    public static Date getCurrentSystemTime() {

        // Reads the device clock through android.text.format.Time, whose month is zero-based like
        // Date's, so month + 1 is stored in the fields but the raw month goes to the Date
        // constructor.
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int year = t.year;
        int month = t.month;
        int date = t.monthDay;
        int hour = t.hour; // 0-23
        int minute = t.minute;
        int second = t.second;
        // Unlike DateTimeParse, these fields are not zero-padded, so 7 minutes is stored as "7",
        // not "07".
        mYear = String.valueOf(year);
        mMonth = String.valueOf(month + 1);
        mDay = String.valueOf(date);
        mHour = String.valueOf(hour);
        mMinute = String.valueOf(minute);
        mSecond = String.valueOf(second);
        // The deprecated Date constructor takes years since 1900, hence year - 1900; the result
        // keeps whole seconds only.
        return new Date(year - 1900, month, date, hour, minute, second);
    }

    /**
     * 将字符串转为日期格式
     *
     * @param date
     * @param DateFormat
     * @return
     */
    public static Date ParseStringToDate(String date, String DateFormat) {
        // A null pattern falls back to mDateFormat; on a parse failure the exception is printed
        // and null is returned, so callers must check the result.
        if (DateFormat == null) {
            DateFormat = mDateFormat;
        }
        Date dateTime = null;
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat);
        try {
            dateTime = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    /**
     * 将 Date 对象转换为指定时间格式字符串
     *
     * @param date
     * @return
     */
    public static String ParseDateToString(Date date) {
        // Fills the same static fields as DateTimeParse, then joins them, so the result always has
        // the yyyy-MM-dd HH:mm:ss shape regardless of mDateFormat; a null date throws
        // NullPointerException on this line.
        mYear = String.valueOf(date.getYear() + 1900);
        mMonth = String.valueOf(date.getMonth() + 1);
        mDay = String.valueOf(date.getDate());
        mHour = String.valueOf(date.getHours());
        mMinute = String.valueOf(date.getMinutes());
        mSecond = String.valueOf(date.getSeconds());
        mMillisecond = String.valueOf(date.getTime());
        if (date.getMonth() + 1 < 10) {
            mMonth = "0" + mMonth;
        }
        if (date.getDate() < 10) {
            mDay = "0" + mDay;
        }
        if (date.getHours() < 10) {
            mHour = "0" + mHour;
        }
        if (date.getMinutes() < 10) {
            mMinute = "0" + mMinute;
        }
        if (date.getSeconds() < 10) {
            mSecond = "0" + mSecond;
        }
        return mYear + "-" + mMonth + "-" + mDay + " " + mHour + ":" + mMinute + ":" + mSecond;
    }

    /**
     * 将 Date 转为距今的相对时间描述（如 3天前、2小时、刚刚）
     *
     * @return
     */
    public static String converDateToString(Date date) {
        // 秒
        long data1 = date.getTime() / 1000;
        // Both times are cut to whole seconds before subtracting, so the interval is in seconds
        // and positive for dates in the past.
        long data2 = System.currentTimeMillis() / 1000;
        long interval = data2 - data1;

        // Thresholds are strict, so an interval of exactly 60 seconds, or a future date that gives
        // a negative interval, stays 刚刚. Integer division truncates: 90000 seconds gives 1天前 and
        // 7199 seconds gives 1小时.
        String result = "刚刚";
        if (interval > 86400) {
            result = (interval / 86400) + "天前";
        } else {
            if (interval > 3600) {
                result = (interval / 3600) + "小时";
            } else {
                if (interval > 60) {
                    result = (interval / 60) + "分钟";
                }
            }
        }
        return result;

    }

    /**
     * 判断某一时间是否在一个区间内（闭区间，结束时间早于开始时间时视为跨天）
     *
     * @param BeginTime  开始时间 如10:00
     * @param EndTime    结束时间 如20:00
     * @param TargetTime 需要判断的时间 如10:00
     * @return
     */
    public static boolean TimeRangeWithTarget(String BeginTime, String EndTime, String TargetTime) {
        boolean isRange = false;
        // Every time is placed on this one fixed day, so only the clock part affects the timestamp
        // comparisons.
        String strDate = "1990-01-01";
        // Values of five characters or fewer are taken as HH:mm and get seconds appended, so 10:00
        // becomes 10:00:00 and matches the default pattern.
        if (BeginTime.length() <= 5) {
            BeginTime = BeginTime + ":00";
        }
        if (EndTime.length() <= 5) {
            EndTime = EndTime + ":00";
        }
        if (TargetTime.length() <= 5) {
            TargetTime = TargetTime + ":00";
        }
        Date beginDate = DateTimeUtil.ParseStringToDate(strDate + " " + BeginTime, null);
        Date endDate = DateTimeUtil.ParseStringToDate(strDate + " " + EndTime, null);
        Date targetDate = DateTimeUtil.ParseStringToDate(strDate + " " + TargetTime, null);
        // If any input fails to parse, the whole test returns false instead of throwing.
        if (beginDate == null || endDate == null || targetDate == null) return false;
        long beginstamp = beginDate.getTime();
        long endstamp = endDate.getTime();
        long targetstamp = targetDate.getTime();

        // A begin later than the end means the window crosses midnight, so the end moves to the
        // next day. For 22:00 to 06:00 with target 02:00, the target is also before the begin, so
        // it moves to the next day too and falls inside the window. A target of 23:00 stays on the
        // first day and also passes.
        if (beginstamp > endstamp) {
            String newEndDate = "1990-01-02";
            Date newEndt = DateTimeUtil.ParseStringToDate(newEndDate + " " + EndTime, null);
            endstamp = newEndt.getTime();
            if (targetstamp < beginstamp) { // 跨天后半段（次日凌晨）
                targetstamp = DateTimeUtil.ParseStringToDate(newEndDate + " " + TargetTime, null).getTime();
            }
        }
        // Both bounds are inclusive, so a target equal to the begin or end time counts as in
        // range.
        if (beginstamp <= targetstamp && endstamp >= targetstamp) {
            isRange = true;
        }
        return isRange;
    }

    /**
     * 截取时间，只返回小时分数
     *
     * @param date yyyy-MM-dd HH:mm:ss 格式的时间
     * @return
     */
    public static String CutTimeWithHourMin(String date) {
        // Takes characters 11 to 15, which hold the HH:mm of a yyyy-MM-dd HH:mm:ss string; a
        // string shorter than 16 characters throws StringIndexOutOfBoundsException.
        return date.substring(11, 16);
    }


    /**
     * 获取当前日期的前后时间
     *
     * @return
     */
    public static Date getDateFromSourceDate(Date currentDate, int num) {
        // Adds num days through the calendar, so a negative num moves backwards and month or year
        // boundaries roll over; the Date passed in is not changed.
        GregorianCalendar cal = new GregorianCalendar();
        // 设置当前时间
        cal.setTime(currentDate);
        cal.add(Calendar.DAY_OF_MONTH, num);
        return cal.getTime();
    }

    /**
     * 秒 转 Date
     *
     * @param second
     * @return
     */
    public static Date Second2Date(Integer second) {
        // Widening to long before multiplying keeps large second counts from overflowing int; a
        // null argument fails on unboxing.
        return new Date((long) second * 1000);
    }


    /***
     * 秒转时间
     * @param time_sec
     * @return
     */
    public static String SecToTime(int time_sec) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        // Input of zero or less gives 00:00. Under an hour the result is mm:ss, so 125 gives
        // 02:05. From one hour up it is HH:mm:ss: 3725 is 62 minutes, which splits into 1 hour, 2
        // minutes and 5 seconds, giving 01:02:05.
        if (time_sec <= 0) {
            return "00:00";
        } else {
            minute = time_sec / 60;
            if (minute < 60) {
                second = time_sec % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;

                // From 100 hours (360000 seconds) upward, the text is capped instead of growing a
                // third hour digit.
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                second = time_sec - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * Pads only 0 to 9 to two digits; negative values and values of 10 or more come back as plain
     * decimal text.
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * 获取当前时间
     *
     * @return
     */
    public static String getCurrentTimeString() {
        // Uses a fixed pattern and ignores mDateFormat and the static fields.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(System.currentTimeMillis()));
    }

    /***
     * 将时间字符串转为时间格式
     * @param dateStr
     * @param dataFormat
     * @return
     */
    public static String FormatDate(String dateStr, String dataFormat) {
        // The input must match yyyy-MM-dd HH:mm:ss. It is parsed and rewritten in dataFormat, or
        // in yy年MM月dd日 when dataFormat is null. Any failure, including an invalid pattern, is
        // printed and the method returns the empty string.
        String returndate = "";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = df.parse(dateStr);
            DateFormat df1 = null;
            if (dataFormat == null) {
                df1 = new SimpleDateFormat("yy年MM月dd日");
            } else {
                df1 = new SimpleDateFormat(dataFormat);
            }
            returndate = df1.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returndate;
    }

    /**
     * Same as the string overload but starts from a Date, with yyyy-MM-dd HH:mm:ss as the default
     * when the pattern is null; any failure returns the empty string.
     */
    public static String FormatDate(Date date, String dataFormat) {
        String returndate = "";
        try {
            DateFormat df1 = null;
            if (dataFormat == null) {
                df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else {
                df1 = new SimpleDateFormat(dataFormat);
            }
            returndate = df1.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returndate;
    }

    /**
     * Type codes map to patterns: 0 full timestamp, 1 year-month, 2 date, 3 date with minutes, 4
     * month-day with minutes, 5 HH:mm, 6 HH:mm:ss. Any other code falls back to the full
     * timestamp.
     */
    public static String FormatDate(Date date, int type) {
        String returndate = "";
        try {
            DateFormat df1 = null;
            if (type == 0) {
                df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else if (type == 1) {
                df1 = new SimpleDateFormat("yyyy-MM");
            } else if (type == 2) {
                df1 = new SimpleDateFormat("yyyy-MM-dd");
            } else if (type == 3) {
                df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            } else if (type == 4) {
                df1 = new SimpleDateFormat("MM-dd HH:mm");
            } else if (type == 5) {
                df1 = new SimpleDateFormat("HH:mm");
            } else if (type == 6) {
                df1 = new SimpleDateFormat("HH:mm:ss");
            } else {
                df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            returndate = df1.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returndate;
    }

    /**
     * datetime is epoch milliseconds; it is wrapped in a Date and formatted by the type-code
     * overload.
     */
    public static String FormatDate(long datetime, int type) {
        return FormatDate(new Date(datetime), type);
    }

}
