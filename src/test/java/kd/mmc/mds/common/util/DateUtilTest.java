/*
 * Checks the dates DateUtil builds for daily, weekly and monthly versions against a Calendar set
 * to today's midnight, and that an unknown cycle type or zero periods gives an empty list.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

class DateUtilTest {

    @Test
    void datesFollowDayWeekAndMonthRules() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        List<Date> days = DateUtil.getDateByVersionInfo(version("0", 3));
        Calendar expected = (Calendar) today.clone();
        expected.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(3, days.size());
        assertEquals(today.getTime(), days.get(0));
        assertEquals(expected.getTime(), days.get(2));

        List<Date> weeks = DateUtil.getDateByVersionInfo(version("1", 2));
        Calendar week = Calendar.getInstance();
        week.setTime(weeks.get(0));
        // The helper fixes dayofweek to Monday, so the first weekly date is this week's Monday
        // even when that is before today.
        assertEquals(Calendar.MONDAY, week.get(Calendar.DAY_OF_WEEK));
        assertEquals(today.get(Calendar.WEEK_OF_YEAR), week.get(Calendar.WEEK_OF_YEAR));
        // Seven days on equals the code's one-step WEEK_OF_YEAR add.
        week.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(week.getTime(), weeks.get(1));

        List<Date> months = DateUtil.getDateByVersionInfo(version("3", 2));
        expected = (Calendar) today.clone();
        // The monthly list starts at the first of the current month, not at today.
        expected.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(expected.getTime(), months.get(0));
        expected.add(Calendar.MONTH, 1);
        assertEquals(expected.getTime(), months.get(1));

        assertTrue(DateUtil.getDateByVersionInfo(version("2", 3)).isEmpty());
        assertTrue(DateUtil.getDateByVersionInfo(version("0", 0)).isEmpty());
    }

    /**
     * Builds an unsaved version object; dayofweek is always Monday and only the weekly case reads
     * it.
     */
    private static DynamicObject version(String cytype, int periods) {
        DynamicObject version = ORM.create().newDynamicObject("mds_vrds");
        version.set("cytype", cytype);
        version.set("dayofweek", Calendar.MONDAY);
        version.set("periods", periods);
        return version;
    }
}
