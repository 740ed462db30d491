/*
 * Turns a demand version's cycle type and period count into the list of period start dates, each
 * set to midnight.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日期工具类。
 */
public class DateUtil {

    /**
     * 根据需求版本获取时间集合：从当前日期起，按周期类型取 periods 个周期的起始时间点（00:00）。
     * <ul>
     * <li>cytype "0"（日）：今天及之后每天</li>
     * <li>cytype "1"（周）：本周及之后每周的第 dayofweek 天（Calendar 编号，1 为周日）</li>
     * <li>cytype "3"（月）：本月及之后每月的第一天</li>
     * </ul>
     * 其他周期类型或 periods 小于 1 时返回空集合。
     *
     * @param version 需求版本（cytype、dayofweek、periods）
     * @return List<Date> 时间集合
     */
    public static List<Date> getDateByVersionInfo(DynamicObject version) {
        List<Date> dates = new ArrayList<>();
        String cytype = version.getString("cytype");
        int field;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if ("0".equals(cytype)) {
            field = Calendar.DAY_OF_MONTH;
        } else if ("1".equals(cytype)) {
            field = Calendar.WEEK_OF_YEAR;
            // Setting the weekday keeps the current week and may move back: on a Wednesday with
            // dayofweek Monday, the first date lies two days earlier.
            cal.set(Calendar.DAY_OF_WEEK, version.getInt("dayofweek"));
        } else if ("3".equals(cytype)) {
            field = Calendar.MONTH;
            // The month start may fall before today; starting from day 1 also keeps later month
            // steps from being clamped to a shorter month.
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            return dates;
        }
        for (int i = 0; i < version.getInt("periods"); i++) {
            dates.add(cal.getTime());
            // add carries past month and year ends, so 31 Dec plus one day gives 1 Jan.
            cal.add(field, 1);
        }
        return dates;
    }
}
