/*
 * Pins down DateTimeUtil by example: parsing and formatting in TIME's form, the static mYear to
 * mMillisecond fields that parsing fills, numbered format types, relative-time labels, clock
 * ranges that may cross midnight, seconds as clock strings, and shifting dates by days.
 */
package com.app.fcy.base.util;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {
    /**
     * Every field is below 10, so each check also shows whether that field is zero-padded.
     */
    private static final String TIME = "2026-03-05 08:09:07";

    @Test
    public void parsesAndFormatsWithPaddedFields() {
        // A null pattern means the form TIME is written in.
        Date date = DateTimeUtil.ParseStringToDate(TIME, null);
        assertEquals(TIME, DateTimeUtil.ParseDateToString(date));
        // Parsing also stores each field in the static fields as padded strings.
        assertEquals("03", DateTimeUtil.mMonth);
        assertEquals("08", DateTimeUtil.mHour);

        // With an explicit pattern, unpadded input is accepted, the fields are still stored
        // padded, and missing seconds become "00".
        DateTimeUtil.DateTimeParse("2026/3/5 8:9", "yyyy/M/d H:m");
        assertEquals("2026-03-05 08:09:00", DateTimeUtil.mYear + "-" + DateTimeUtil.mMonth + "-" + DateTimeUtil.mDay
                + " " + DateTimeUtil.mHour + ":" + DateTimeUtil.mMinute + ":" + DateTimeUtil.mSecond);
        // mMillisecond holds the epoch milliseconds as a decimal string, checked against a second
        // parse of the same moment.
        assertEquals(String.valueOf(DateTimeUtil.ParseStringToDate("2026-03-05 08:09:00", null).getTime()), DateTimeUtil.mMillisecond);
        DateTimeUtil.DateTimeParse("2026-3-5", null); // 与格式不符：字段不变
        assertEquals("00", DateTimeUtil.mSecond);
        // Unparseable text gives null, not an exception.
        assertNull(DateTimeUtil.ParseStringToDate("bad", null));
    }

    @Test
    public void formatsDatesInEachForm() {
        // With a null format the string overload uses a two-digit year and Chinese date units, and
        // bad input gives an empty string instead of null.
        assertEquals("26年03月05日", DateTimeUtil.FormatDate(TIME, null));
        assertEquals("03/05 08", DateTimeUtil.FormatDate(TIME, "MM/dd HH"));
        assertEquals("", DateTimeUtil.FormatDate("bad", null));

        Date date = DateTimeUtil.ParseStringToDate(TIME, null);
        assertEquals(TIME, DateTimeUtil.FormatDate(date, (String) null));
        assertEquals("2026", DateTimeUtil.FormatDate(date, "yyyy"));
        // Types 0 to 6 select the forms in this array in order; index 7 passes 99 to show that an
        // unknown type falls back to the full form of type 0.
        String[] types = {TIME, "2026-03", "2026-03-05", "2026-03-05 08:09", "03-05 08:09", "08:09", "08:09:07", TIME};
        for (int type = 0; type < types.length; type++) {
            assertEquals(types[type], DateTimeUtil.FormatDate(date, type == 7 ? 99 : type));
        }
        // The long overload takes epoch milliseconds.
        assertEquals("2026-03-05", DateTimeUtil.FormatDate(date.getTime(), 2));
    }

    @Test
    public void currentTime() {
        SystemClock.setCurrentTimeMillis(DateTimeUtil.ParseStringToDate(TIME, null).getTime()); // Robolectric's clock
        Date current = DateTimeUtil.getCurrentSystemTime();
        // Here mHour comes back as an unpadded "8", unlike the "08" that parsing stores, so
        // getCurrentSystemTime fills the fields in a different way.
        assertEquals("8", DateTimeUtil.mHour);
        assertEquals(TIME, DateTimeUtil.ParseDateToString(current));
        long now = System.currentTimeMillis();
        // Compared in whole seconds with 2 s of slack, because the default string form drops
        // milliseconds and the clock moves between the two reads.
        assertEquals(now / 1000, DateTimeUtil.ParseStringToDate(DateTimeUtil.getCurrentTimeString(), null).getTime() / 1000, 2);
    }

    @Test
    public void relativeTime() {
        long now = System.currentTimeMillis();
        // Under a minute reads 刚刚; the extra 5 s in the next two cases keeps them past the exact
        // minute and hour marks.
        assertEquals("刚刚", DateTimeUtil.converDateToString(new Date(now - 10 * 1000)));
        assertEquals("5分钟", DateTimeUtil.converDateToString(new Date(now - 5 * 60 * 1000 - 5000)));
        assertEquals("3小时", DateTimeUtil.converDateToString(new Date(now - 3 * 3600 * 1000 - 5000)));
        // 50 hours is shown in days with 前, giving 2; the minute and hour labels carry no 前.
        assertEquals("2天前", DateTimeUtil.converDateToString(new Date(now - 50 * 3600 * 1000)));
    }

    @Test
    public void timeInARange() {
        // The start bound is inclusive, and a target with seconds is accepted against hour:minute
        // bounds.
        assertTrue(DateTimeUtil.TimeRangeWithTarget("10:00", "20:00", "10:00"));
        assertTrue(DateTimeUtil.TimeRangeWithTarget("10:00", "20:00", "12:30:15"));
        // One minute past the end falls outside.
        assertFalse(DateTimeUtil.TimeRangeWithTarget("10:00", "20:00", "20:01"));
        // 跨天
        assertTrue(DateTimeUtil.TimeRangeWithTarget("22:00", "06:00", "23:30"));
        // When the start is later than the end, the range wraps past midnight: 23:30 and 05:00
        // fall inside, and 12:00 does not.
        assertTrue(DateTimeUtil.TimeRangeWithTarget("22:00", "06:00", "05:00"));
        assertFalse(DateTimeUtil.TimeRangeWithTarget("22:00", "06:00", "12:00"));
    }

    @Test
    public void secondsToTime() {
        // Under an hour gives mm:ss and otherwise hh:mm:ss; 3725 s is 1 h 2 min 5 s.
        assertEquals("00:00", DateTimeUtil.SecToTime(0));
        assertEquals("01:05", DateTimeUtil.SecToTime(65));
        assertEquals("01:02:05", DateTimeUtil.SecToTime(3725));
        assertEquals("99:59:59", DateTimeUtil.SecToTime(99 * 3600 + 59 * 60 + 59));
        // Durations of 100 hours or more are capped at 99:59:59.
        assertEquals("99:59:59", DateTimeUtil.SecToTime(100 * 3600));
    }

    @Test
    public void cutsAndShiftsDates() {
        // Only the HH:mm part of a full timestamp is kept.
        assertEquals("08:09", DateTimeUtil.CutTimeWithHourMin(TIME));
        Date date = DateTimeUtil.ParseStringToDate(TIME, null);
        // A negative offset moves back by days across the month boundary: the 5th minus 5 days
        // lands on February's last day, the 28th.
        assertEquals("2026-02-28 08:09:07", DateTimeUtil.ParseDateToString(DateTimeUtil.getDateFromSourceDate(date, -5)));
        // Second2Date multiplies by 1000, so 86400 gives the moment one day after the epoch.
        assertEquals(new Date(86400 * 1000L), DateTimeUtil.Second2Date(86400));
    }
}
