/*
 * Drives insertMdsDatas against an in-memory store seeded before each case, checking both the
 * returned map and the records left behind. The cases cover a valid daily row followed through to
 * its sync log and plan data, a batch of bad or conflicting rows that must reject the whole call,
 * weekly entries over 110 weeks, and an empty request.
 */
package kd.mmc.mds.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.mservice.api.IMdsDataService;

class MdsDataServiceImplTest {

    private final IMdsDataService service = new MdsDataServiceImpl();

    @BeforeEach
    void seed() {
        // The store is static and shared by all cases, so it is emptied before reseeding.
        SaveServiceHelper.DATABASE.clear();
        // User 7 gives the creator check on the saved record a known value.
        RequestContext.signIn(7L);
        save("mds_vrds", 1L, "number", "V-DAY", "cytype", "0", "periods", 3);
        // Cycle type 2 is not one DateUtil handles, so this version yields no dates, as row 6 of
        // the rejection case needs.
        save("mds_vrds", 2L, "number", "V-OTHER", "cytype", "2", "periods", 3);
        // Version 3 gets an existing forecast record below, so any new row for it counts as a
        // duplicate.
        save("mds_vrds", 3L, "number", "V-OLD", "cytype", "0", "periods", 3);
        // Only materials 101 and 102 exist; 999 serves as the unknown material.
        save("bd_material", 101L);
        save("bd_material", 102L);
        save("mds_data", 201L, "fcvrnnum", 3L, "org", 1001L);
    }

    @Test
    void validRowIsSavedPerVersionDateAndSyncedToPlan() {
        Calendar day = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String today = format.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, 2);
        Map<String, Object> result = service.insertMdsDatas(Collections.singletonList(
                row(1L, 1001L, entry(101L, today, 5L), entry(102L, format.format(day.getTime()), 7L),
                        entry(101L, today + " 08:30", 9L))));

        // successCount counts rows, not entries: one row with three entries gives 1.
        assertEquals(true, result.get("success"));
        assertEquals(1, result.get("successCount"));
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mds_data", filter("fcvrnnum", 1L));
        assertEquals(7L, data.get("creator"));
        // Entries come back as 101, 101, 102 with quantities 5, null, 7; the 08:30 entry's
        // quantity 9 does not appear.
        assertEquals(Arrays.asList(101L, 101L, 102L), values(data.getDynamicObjectCollection("detailentity"), "materialid"));
        assertEquals(Arrays.asList(5L, null, 7L), values(data.getDynamicObjectCollection("detailentity"), "fcqty"));
        assertEquals(Arrays.asList("0", "0", "0"), values(data.getDynamicObjectCollection("detailentity"), "cycletyped"));

        // The run's sync log is found by version, and its id then finds the plan records it
        // produced.
        DynamicObject syncLog = BusinessDataServiceHelper.loadSingle("mds_syncplanlog", filter("version", 1L));
        List<DynamicObject> plans = Arrays.asList(
                BusinessDataServiceHelper.load("mds_mdsplandata", null, filter("synclog", syncLog.getPkValue())));
        assertEquals(Arrays.asList(5L, null, 7L), values(plans, "fcqty"));
        assertEquals(Arrays.asList(1001L, 1001L, 1001L), values(plans, "org"));
    }

    @Test
    void anyInvalidRowRejectsTheWholeCall() {
        // Messages number rows from 1; rows 8 and 9 are each valid alone but share version 1, so
        // row 9 is reported as a duplicate within the same call.
        List<Map<String, Object>> rows = Arrays.asList(
                row(null, 1001L, entry(101L, "2026-01-01", 1L)),
                row(99L, 1001L, entry(101L, "2026-01-01", 1L)),
                row(3L, 1001L, entry(101L, "2026-01-01", 1L)),
                row(1L, null, entry(101L, "2026-01-01", 1L)),
                row(1L, 1001L),
                row(2L, 1001L, entry(101L, "2026-01-01", 1L)),
                row(1L, 1001L, entry(null, "2026-01-01", 1L), entry(999L, "2026-01-01", 1L),
                        entry(101L, "2026-01-01", null), entry(101L, null, 1L)),
                row(1L, 1001L, entry(101L, "2026-01-01", 1L)),
                row(1L, 1001L, entry(101L, "2026-01-01", 1L)));

        Map<String, Object> result = service.insertMdsDatas(rows);

        assertEquals(false, result.get("success"));
        assertEquals(0, result.get("successCount"));
        // errorCount counts messages, not rows: rows 1 to 6 give one each, row 7 gives four (one
        // per bad entry) and row 9 one, so 11.
        assertEquals(11, result.get("errorCount"));
        assertEquals(Arrays.asList(
                "第1行：需求版本fcvrnnum不能为空。",
                "第2行：需求版本[99]不存在。",
                "第3行：需求版本[3]的数据已存在，不允许重复新增。",
                "第4行：计划组织org不能为空。",
                "第5行：明细分录detailentity不能为空。",
                "第6行：根据版本无法获取时间集合。",
                "第7行第1条分录：物料materialid不能为空。",
                "第7行第2条分录：物料[999]不存在。",
                "第7行第3条分录：数量fcqty不能为空。",
                "第7行第4条分录：时间点datenode不能为空。",
                "第9行：需求版本[1]的数据已存在，不允许重复新增。"), result.get("errorMessages"));
        // Only the seeded record for version 3 remains, so valid row 8 was not stored either.
        assertEquals(1, SaveServiceHelper.DATABASE.get("mds_data").size());
        assertNull(SaveServiceHelper.DATABASE.get("mds_syncplanlog"));
    }

    @Test
    void weeklyEntriesMatchTheirWeekAcrossNewYear() {
        Calendar week = Calendar.getInstance();
        // dayofweek is the locale's first weekday, so each version period starts on the same
        // weekday as the loop's weeks.
        save("mds_vrds", 4L, "number", "V-WEEK", "cytype", "1", "dayofweek", week.getFirstDayOfWeek(), "periods", 110);
        // 110 weeks span two New Years, at least one of them inside a week.
        List<Map<String, Object>> entries = new ArrayList<>();
        List<Object> expected = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        for (long i = 0; i < 110; i++) {
            // Each entry is dated six days after its period start, so it lands in its own week
            // only if placement is by the week containing it rather than by exact date.
            week.add(Calendar.DAY_OF_MONTH, 6);
            entries.add(entry(101L, format.format(week.getTime()), i));
            expected.add(i);
            week.add(Calendar.DAY_OF_MONTH, 1);
        }
        Map<String, Object> row = row(4L, 1001L);
        row.put("detailentity", entries);

        assertEquals(true, service.insertMdsDatas(Collections.singletonList(row)).get("success"));
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mds_data", filter("fcvrnnum", 4L));
        // Quantities must come back 0 to 109 in order, one per week, with none dropped or shifted.
        assertEquals(expected, values(data.getDynamicObjectCollection("detailentity"), "fcqty"));
    }

    @Test
    void emptyInputSucceedsWithZeroCounts() {
        Map<String, Object> result = service.insertMdsDatas(Collections.emptyList());

        assertEquals(true, result.get("success"));
        assertEquals(0, result.get("totalCount"));
        assertEquals(Collections.emptyList(), result.get("errorMessages"));
    }

    /**
     * fields must come as key, value pairs; the fixed id lets rows and filters refer to the
     * record.
     */
    private static void save(String entity, Long id, Object... fields) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            obj.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
    }

    @SafeVarargs
    private static Map<String, Object> row(Object fcvrnnum, Object org, Map<String, Object>... entries) {
        Map<String, Object> row = new HashMap<>();
        row.put("fcvrnnum", fcvrnnum);
        row.put("org", org);
        row.put("detailentity", Arrays.asList(entries));
        return row;
    }

    private static Map<String, Object> entry(Object materialid, String datenode, Object fcqty) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("materialid", materialid);
        entry.put("datenode", datenode);
        entry.put("fcqty", fcqty);
        return entry;
    }

    private static QFilter[] filter(String property, Object value) {
        return new QFilter[] { new QFilter(property, "=", value) };
    }

    private static List<Object> values(List<DynamicObject> objects, String key) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject obj : objects) {
            values.add(obj.get(key));
        }
        return values;
    }
}
