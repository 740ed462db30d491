/*
 * Validates externally supplied forecast records and saves them as mds_data documents, then starts
 * a plan synchronization once per demand version. insertMdsDatas first runs three bulk queries
 * (versions, materials that do not exist, versions that already have data), so the per-row loop
 * only does set and map lookups. Nothing is saved unless every row passes. buildMdsDataObject
 * expands each valid row into one entry per date of the version's date set, matched by the
 * version's cytype. batchSave then writes the objects in chunks and, for each distinct version,
 * saves a sync log and calls PlanDataToFcDataTranUtil.
 */
package kd.mmc.mds.mservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.mservice.api.IMdsDataService;

/**
 * 预测数据处理服务实现类（后台）。
 * <p>
 * 服务接口：kd.mmc.mds.mservice.api.IMdsDataService<br>
 * 实体：mds_data 预测数据<br>
 * 操作：新增：校验外部传入的预测数据，按需求版本的时间集合生成分录并批量保存，随后同步到计划。
 * </p>
 */
public class MdsDataServiceImpl implements IMdsDataService {

    private static final Log log = LogFactory.getLog(MdsDataServiceImpl.class);

    /**
     * Entity and field keys shared by the queries, the object builder and the save path; the same
     * keys must be used in each place for lookups to line up.
     */
    private static final String ENTITY_NAME = "mds_data";
    private static final String DETAIL_ENTITY_KEY = "detailentity";
    private static final String VRDS_ENTITY = "mds_vrds";
    private static final String MATERIAL_ENTITY = "bd_material";
    // 默认使用状态
    private static final String ENABLE_STATUS_AVAILABLE = "A";
    // 默认单据状态
    private static final String BILL_STATUS_PENDING = "A";
    // 分批保存的批次大小
    private static final int BATCH_SIZE = 500;

    /**
     * 批量新增预测数据，按业务规则校验后分批次保存。
     * <p>
     * 处理流程：
     * <ol>
     * <li>批量校验需求版本和物料有效性</li>
     * <li>校验组织、明细分录等必填项</li>
     * <li>分批次保存数据，并将预测数据同步到计划</li>
     * </ol>
     * </p>
     *
     * @param datas 预测数据列表，每个元素为一个预测数据Map
     * @return Map<String, Object> 处理结果，包含：
     *         <ul>
     *         <li>success: Boolean - 是否全部成功</li>
     *         <li>totalCount: Integer - 总数据量</li>
     *         <li>successCount: Integer - 成功数据量</li>
     *         <li>errorCount: Integer - 错误数据量</li>
     *         <li>errorMessages: List<String> - 错误信息列表</li>
     *         </ul>
     */
    @Override
    public Map<String, Object> insertMdsDatas(List<Map<String, Object>> datas) {
        // An empty or null list counts as success with all counters zero, and no query is run.
        if (datas == null || datas.isEmpty()) {
            return buildResult(true, 0, 0, 0, null);
        }

        log.info("开始批量新增计划处理（后台）数据，数据量：" + datas.size());
        List<String> errorMessages = new ArrayList<>();
        List<DynamicObject> validObjects = new ArrayList<>(datas.size());

        // Any exception from the bulk queries, the builder or the save lands in the catch below
        // and becomes a single error message.
        try {
            // 第一步：批量加载需求版本信息，构建版本ID到版本对象的映射
            Map<Object, DynamicObject> versionCache = loadVersionInfo(datas);
            // 第二步：批量校验物料是否存在，返回无效的物料ID集合
            Set<Object> invalidMaterials = findInvalidMaterials(datas);
            // Each of the three bulk lookups scans all rows again; they run before any row is
            // validated, so malformed rows still take part in the queries.
            Set<Object> existingFcvrnnums = findExistingFcvrnnums(datas);

            // 遍历每条数据进行处理
            for (int i = 0; i < datas.size(); i++) {

                Map<String, Object> dataMap = datas.get(i);

                // Row and entry numbers in messages are 1-based, so the first map in datas is
                // reported as row 1.
                int rowNum = i + 1;

                // 1. 校验需求版本参数（fcvrnnum）不能为空
                Object fcvrnnum = dataMap.get("fcvrnnum");
                // Checks run in a fixed order and each failed row check moves on to the next row,
                // so a row reports at most one header-level error.
                if (fcvrnnum == null) {
                    errorMessages.add(String.format(ResManager.loadKDString("第%1$s行：需求版本fcvrnnum不能为空。", "MdsDataServiceImpl_1", "mmc-mds-mservice"), rowNum));
                    continue;
                }

                // 2. 验证需求版本是否存在（从缓存中获取）
                DynamicObject version = versionCache.get(fcvrnnum);
                // Lookup uses equals on the input value against the id returned by the query, so
                // the input fcvrnnum must be of the same type as the stored id to be found.
                if (version == null) {
                    errorMessages.add(String.format(ResManager.loadKDString("第%1$s行：需求版本[%2$s]不存在。", "MdsDataServiceImpl_2", "mmc-mds-mservice"), rowNum, fcvrnnum));
                    continue;
                }

                // 3. 同一需求版本只允许新增一次，已存在则不允许再新增
                if (existingFcvrnnums.contains(fcvrnnum)) {
                    // Versions already holding saved mds_data, or taken by an earlier valid row of
                    // this call, are caught here.
                    errorMessages.add(String.format(ResManager.loadKDString("第%1$s行：需求版本[%2$s]的数据已存在，不允许重复新增。", "MdsDataServiceImpl_11", "mmc-mds-mservice"), rowNum, fcvrnnum));
                    continue;
                }
                // 4. 校验计划组织（org）必填
                Object org = dataMap.get("org");
                if (org == null) {
                    errorMessages.add(String.format(ResManager.loadKDString("第%1$s行：计划组织org不能为空。", "MdsDataServiceImpl_3", "mmc-mds-mservice"), rowNum));
                    continue;
                }

                // 5. 校验明细分录（detailentity）非空
                Object detailObj = dataMap.get(DETAIL_ENTITY_KEY);
                // Anything that is not a non-empty List, including a Map or an array, is rejected
                // here.
                if (!(detailObj instanceof List) || ((List<?>) detailObj).isEmpty()) {
                    errorMessages.add(String.format(ResManager.loadKDString("第%1$s行：明细分录detailentity不能为空。", "MdsDataServiceImpl_4", "mmc-mds-mservice"), rowNum));
                    continue;
                }

                // 6. 根据需求版本获取时间集合
                List<Date> versionDates = DateUtil.getDateByVersionInfo(version);
                // The entries built later come from these dates rather than from the input, so a
                // version with no dates cannot produce an object.
                if (versionDates == null || versionDates.isEmpty()) {
                    errorMessages.add(String.format(ResManager.loadKDString("第%1$s行：根据版本无法获取时间集合。", "MdsDataServiceImpl_9", "mmc-mds-mservice"), rowNum));
                    continue;
                }

                // 7. 校验每条明细分录的必填字段
                List<Map<String, Object>> detailList = (List<Map<String, Object>>) detailObj;
                // Stays false once any entry fails, but the loop keeps going so every bad entry in
                // the row gets its own message.
                boolean entryValid = true;

                for (int j = 0; j < detailList.size(); j++) {
                    Map<String, Object> entryMap = detailList.get(j);
                    int entryNum = j + 1;

                    // 7.1 物料（materialid）必填且必须存在
                    Object materialid = entryMap.get("materialid");
                    if (materialid == null) {
                        errorMessages.add(String.format(ResManager.loadKDString("第%1$s行第%2$s条分录：物料materialid不能为空。", "MdsDataServiceImpl_5", "mmc-mds-mservice"), rowNum, entryNum));
                        entryValid = false;
                        continue;
                    }
                    // The set holds only ids the material query did not return, so ids never
                    // collected (null materialid) are handled by the check above instead.
                    if (invalidMaterials.contains(materialid)) {
                        errorMessages.add(String.format(ResManager.loadKDString("第%1$s行第%2$s条分录：物料[%3$s]不存在。", "MdsDataServiceImpl_6", "mmc-mds-mservice"), rowNum, entryNum, materialid));
                        entryValid = false;
                        continue;
                    }

                    // 7.2 数量（fcqty）必填
                    if (entryMap.get("fcqty") == null) {
                        errorMessages.add(String.format(ResManager.loadKDString("第%1$s行第%2$s条分录：数量fcqty不能为空。", "MdsDataServiceImpl_7", "mmc-mds-mservice"), rowNum, entryNum));
                        entryValid = false;
                        continue;
                    }

                    // 7.3 时间点（datenode）必填
                    if (entryMap.get("datenode") == null) {
                        // Last check in the loop, so no continue is needed after it.
                        errorMessages.add(String.format(ResManager.loadKDString("第%1$s行第%2$s条分录：时间点datenode不能为空。", "MdsDataServiceImpl_8", "mmc-mds-mservice"), rowNum, entryNum));
                        entryValid = false;
                    }
                }

                // 8. 如果所有校验通过，构建DynamicObject对象
                if (entryValid) {
                    // Rows are built even while other rows have errors; the list is simply
                    // discarded if any message was recorded.
                    DynamicObject obj = buildMdsDataObject(dataMap, version, versionDates);
                    validObjects.add(obj);
                    existingFcvrnnums.add(fcvrnnum);
                }
            }

            // 有错误则返回错误信息
            if (!errorMessages.isEmpty()) {
                // All-or-nothing: one message anywhere rejects the whole call, successCount is 0
                // and errorCount is the number of messages, not rows.
                log.info("批量新增计划处理（后台）数据校验失败，错误数：" + errorMessages.size());
                return buildResult(false, datas.size(), 0, errorMessages.size(), errorMessages);
            }
            // 9. 批量保存所有有效数据（分批次保存，避免大数据量问题）
            batchSave(validObjects);

            // Reached only when every row passed, so successCount equals the number of input rows.
            log.info("批量新增计划处理（后台）数据完成，成功数据量：" + validObjects.size());
            return buildResult(true, datas.size(), validObjects.size(), 0, null);

        } catch (Exception e) {
            // A failed batch rolls back the batches saved before it, so successCount 0 holds.
            log.error("批量新增计划处理（后台）数据失败", e);
            errorMessages.add(e.getMessage());
            return buildResult(false, datas.size(), 0, errorMessages.size(), errorMessages);
        }
    }

    /**
     * 构建返回结果Map。
     *
     * @param success       是否全部成功
     * @param totalCount   总数据量
     * @param successCount 成功数据量
     * @param errorCount    错误数量
     * @param errorMessages 错误信息列表
     * @return Map<String, Object> 结果Map
     */
    private Map<String, Object> buildResult(boolean success, int totalCount, int successCount, int errorCount, List<String> errorMessages) {
        // errorMessages is never null in the result, so callers can read it without a null check.
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        result.put("totalCount", totalCount);
        result.put("successCount", successCount);
        result.put("errorCount", errorCount);
        result.put("errorMessages", errorMessages != null ? errorMessages : new ArrayList<>());
        return result;
    }

    /**
     * 批量加载需求版本信息，一次性查询所有版本，避免循环查询。
     *
     * @param datas 待处理的预测数据列表
     * @return Map<Object, DynamicObject> 版本ID到版本对象的映射
     */
    private Map<Object, DynamicObject> loadVersionInfo(List<Map<String, Object>> datas) {
        // 收集所有需要查询的版本ID
        Set<Object> versionIds = new HashSet<>();
        // Ids are deduplicated so the IN filter lists each version once.
        for (Map<String, Object> dataMap : datas) {
            Object fcvrnnum = dataMap.get("fcvrnnum");
            if (fcvrnnum != null) {
                versionIds.add(fcvrnnum);
            }
        }
        Map<Object, DynamicObject> cache = new HashMap<>();
        if (versionIds.isEmpty()) {
            return cache;
        }
        // 批量查询版本信息，一次性查询所有版本，包含校验所需的字段
        DynamicObjectCollection versions = QueryServiceHelper.query(
                VRDS_ENTITY,
                "id,number,cytype,dayofweek,periods",
                new QFilter[] { new QFilter("id", "in", versionIds.toArray()) }
        );
        // 构建版本缓存映射
        for (DynamicObject version : versions) {
            // Keys are the id values as returned by the query, which is what the row loop looks up
            // against.
            cache.put(version.get("id"), version);
        }
        return cache;
    }

    /**
     * 批量查询已存在的需求版本数据，用于检查重复新增。
     *
     * @param datas 待处理的预测数据列表
     * @return Set<Object> 已存在的需求版本ID集合
     */
    private Set<Object> findExistingFcvrnnums(List<Map<String, Object>> datas) {
        // 收集所有需要查询的版本ID（去重）
        Set<Object> versionIds = new HashSet<>();
        // Same collection as in loadVersionInfo; repeated here so each helper stands alone.
        for (Map<String, Object> dataMap : datas) {
            Object fcvrnnum = dataMap.get("fcvrnnum");
            if (fcvrnnum != null) {
                versionIds.add(fcvrnnum);
            }
        }
        // Holds fcvrnnum values as the query returns them, compared by equals against the input
        // values.
        Set<Object> existing = new HashSet<>(versionIds.size());
        if (versionIds.isEmpty()) {
            return existing;
        }

        // 批量查询已存在的记录，只查询fcvrnnum字段
        DynamicObjectCollection existRecords = QueryServiceHelper.query(
                ENTITY_NAME,
                "fcvrnnum",
                new QFilter[] { new QFilter("fcvrnnum", "in", versionIds.toArray()) }
        );
        // 构建集合，存储所有已存在的版本ID
        for (DynamicObject record : existRecords) {
            existing.add(record.get("fcvrnnum"));
        }
        return existing;
    }

    /**
     * 批量校验物料是否存在。
     *
     * @param datas 待处理的数据列表
     * @return Set<Object> 不存在的物料ID集合
     */
    private Set<Object> findInvalidMaterials(List<Map<String, Object>> datas) {
        // 收集所有需要查询的物料ID
        Set<Object> materialIds = new HashSet<>();
        // Walks every row's detail list without checking the row's other fields, so materials from
        // rows that later fail are still queried.
        for (Map<String, Object> dataMap : datas) {
            Object detailObj = dataMap.get(DETAIL_ENTITY_KEY);
            if (detailObj instanceof List) {
                // Assumes each element of the list is a Map; a different element type fails here
                // and is caught in insertMdsDatas.
                for (Map<String, Object> entryMap : (List<Map<String, Object>>) detailObj) {
                    Object materialid = entryMap.get("materialid");
                    if (materialid != null) {
                        materialIds.add(materialid);
                    }
                }
            }
        }
        Set<Object> invalidMaterials = new HashSet<>(materialIds.size());
        // No materials means nothing can be invalid, so the query is skipped.
        if (materialIds.isEmpty()) {
            return invalidMaterials;
        }
        // 批量查询物料信息，一次性查询所有物料
        DynamicObjectCollection existMaterials = QueryServiceHelper.query(
                MATERIAL_ENTITY,
                "id",
                new QFilter[] { new QFilter("id", "in", materialIds.toArray()) }
        );
        // 构建存在的物料ID集合
        Set<Object> existIds = new HashSet<>(existMaterials.size());
        for (DynamicObject mat : existMaterials) {
            existIds.add(mat.get("id"));
        }
        // 找出不存在的物料ID
        for (Object materialId : materialIds) {
            // Difference of requested ids minus found ids; for example requesting {1,2,3} with
            // {1,3} found yields {2}.
            if (!existIds.contains(materialId)) {
                invalidMaterials.add(materialId);
            }
        }
        return invalidMaterials;
    }

    /**
     * 构建预测数据DynamicObject对象，用于后续批量保存。
     * 业务规则：
     * <ul>
     *   <li>按需求版本的时间集合，每个时间点生成一条明细分录</li>
     *   <li>与时间点处于同一周期的明细数据写入该分录</li>
     *   <li>未匹配到明细数据的分录，以第一条明细（不含时间点和数量）作为默认值填充</li>
     * </ul>
     *
     * @param dataMap 数据Map
     * @param version 需求版本对象
     * @param versionDates 版本对应的时间集合（已校验不为空）
     * @return DynamicObject 预测数据对象
     */
    private DynamicObject buildMdsDataObject(Map<String, Object> dataMap, DynamicObject version, List<Date> versionDates) {
        // A new object has no primary key yet; it is assigned when batchSave stores it.
        DynamicObject obj = ORM.create().newDynamicObject(ENTITY_NAME);
        obj.set("fcvrnnum", dataMap.get("fcvrnnum"));
        obj.set("org", dataMap.get("org"));
        Object enablestatus = dataMap.get("enablestatus");
        // Input values take precedence; the constants are used only when the key is missing or
        // null.
        obj.set("enablestatus", enablestatus != null ? enablestatus : ENABLE_STATUS_AVAILABLE);
        Object billstatus = dataMap.get("billstatus");
        obj.set("billstatus", billstatus != null ? billstatus : BILL_STATUS_PENDING);
        // Creator and create time come from the current request and clock, not from the input map.
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("createtime", new Date());

        // 设置其他表头字段（处理日期类型转换）
        // 排除已处理的标准字段和明细分录，避免重复处理
        Set<String> processedHeadKeys = new HashSet<>();
        // Keys already written above, plus the detail list, which is expanded separately below.
        processedHeadKeys.add("fcvrnnum");
        processedHeadKeys.add("org");
        processedHeadKeys.add("enablestatus");
        processedHeadKeys.add("billstatus");
        processedHeadKeys.add(DETAIL_ENTITY_KEY);
        // Every other non-null header key is written as is after date conversion, so each key must
        // be a valid mds_data field or the set call fails.
        for (Map.Entry<String, Object> headEntry : dataMap.entrySet()) {
            String key = headEntry.getKey();
            Object value = headEntry.getValue();
            if (value != null && !processedHeadKeys.contains(key)) {
                obj.set(key, convertDateValue(value));
            }
        }
        // cytype decides both the period match below and the cycletyped value on every entry.
        String cytype = version.getString("cytype");

        // 添加明细分录（版本时间集合中的每个时间点作为一条分录）
        DynamicObjectCollection entryCollection = obj.getDynamicObjectCollection(DETAIL_ENTITY_KEY);
        // Safe to cast here because insertMdsDatas has already checked it is a non-empty List.
        List<Map<String, Object>> detailList = (List<Map<String, Object>>) dataMap.get(DETAIL_ENTITY_KEY);
        // Entry count follows the version's dates, not the input entries; input entries whose date
        // matches no version date are dropped.
        for (Date versionDate : versionDates) {
            DynamicObject entry = entryCollection.addNew();
            entry.set("datenode", versionDate);

            // 根据周期类型匹配该时间点的明细数据
            boolean matched = false;
            // The first input entry in the same period wins; for cytype "3" with two inputs in the
            // same month, only the earlier one in the list is used.
            for (Map<String, Object> entryMap : detailList) {
                // 获取明细数据的时间点（字符串日期转换为Date）
                Object inputDate = convertDateValue(entryMap.get("datenode"));
                // A datenode string that does not parse stays a String and never matches.
                if (inputDate instanceof Date && isSamePeriod((Date) inputDate, versionDate, cytype)) {
                    // 设置明细数据中的其他字段，跳过时间点字段
                    for (Map.Entry<String, Object> entryItem : entryMap.entrySet()) {
                        String fieldKey = entryItem.getKey();
                        Object value = entryItem.getValue();
                        // The entry's own datenode stays the version date; materialid, fcqty and
                        // any other keys are copied from the input.
                        if (value != null && !"datenode".equals(fieldKey)) {
                            entry.set(fieldKey, convertDateValue(value));
                        }
                    }
                    // Stops at the first match so later entries cannot overwrite it.
                    matched = true;
                    break;
                }
            }

            // 未匹配到明细数据时，以第一条明细作为默认值填充
            if (!matched && !detailList.isEmpty()) {
                // 取第一条明细作为默认值填充（排除时间点和数量，保留物料等信息）
                Map<String, Object> firstEntry = detailList.get(0);
                // Entries without a match take the first input entry's other fields, so they carry
                // its material but no input quantity.
                for (Map.Entry<String, Object> entryItem : firstEntry.entrySet()) {
                    String fieldKey = entryItem.getKey();
                    Object value = entryItem.getValue();
                    // 排除时间点和数量字段，保留物料等其他字段
                    if (value != null && !"datenode".equals(fieldKey) && !"fcqty".equals(fieldKey)) {
                        entry.set(fieldKey, convertDateValue(value));
                    }
                }
            }
            // 无论是否匹配到明细数据，都设置周期类型
            entry.set("cycletyped", cytype);
        }
        // Every entry carries cycletyped, whether or not it matched.
        return obj;
    }

    /**
     * 判断两个日期是否属于同一个周期。
     *
     * @param date1 日期1
     * @param date2 日期2
     * @param cycletype 周期类型
     * @return boolean 是否属于同一周期
     */
    private boolean isSamePeriod(Date date1, Date date2, String cycletype) {
        // Both calendars use the default time zone and locale, which set the week and day
        // boundaries used below.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        // "0" compares calendar day, "3" compares month, each within the same year; "1" compares
        // week of year within the same week-based year, so a week spanning New Year matches.
        if ("0".equals(cycletype)) {
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                    && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        } else if ("1".equals(cycletype)) {
            return cal1.getWeekYear() == cal2.getWeekYear()
                    && cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
        } else if ("3".equals(cycletype)) {
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                    && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        }
        // Any other cytype, including null, never matches, so every entry falls back to the first
        // input entry.
        return false;
    }

    /**
     * 转换日期值。
     * 如果值是字符串格式的日期，则转换为Date对象。
     *
     * @param value 原始值
     * @return Object 转换后的值
     */
    private Object convertDateValue(Object value) {
        // Non-string values such as Date or Number pass through unchanged.
        if (!(value instanceof String)) {
            return value;
        }
        String str = (String) value;
        // Only strings starting with four digits, dash, two digits, dash, two digits are tried;
        // others are returned unchanged.
        if (!str.matches("^\\d{4}-\\d{2}-\\d{2}.*")) {
            return value;
        }
        try {
            // Up to 10 characters is parsed as a date at midnight; longer strings use at most the
            // first 19 characters as date plus time.
            if (str.length() <= 10) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(str);
            } else {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str.substring(0, Math.min(19, str.length())));
            }
        } catch (ParseException e) {
            // A failed parse keeps the original string, which then never matches in isSamePeriod.
            log.warn("日期转换失败：" + str, e);
            return value;
        }
    }

    /**
     * 分批次保存预测数据，保存后按需求版本同步数据到计划。
     *
     * @param objects 预测数据对象列表
     */
    private void batchSave(List<DynamicObject> objects) {
        // 分批保存，避免一次性保存过多数据导致性能问题
        int total = objects.size();
        // Ceiling division; for 1201 objects, (1201 + 499) / 500 = 3 batches covering 0–500,
        // 500–1000 and 1000–1201.
        int batchCount = (total + BATCH_SIZE - 1) / BATCH_SIZE;

        // 循环分批次保存预测数据（同一事务内，任一批次失败则已保存的批次一并回滚）
        TXHandle tx = TX.required();
        try {
            for (int batch = 0; batch < batchCount; batch++) {
                // 计算当前批次的起始和结束索引
                int fromIndex = batch * BATCH_SIZE;
                // The last batch is cut at total so subList never goes past the end.
                int toIndex = Math.min(fromIndex + BATCH_SIZE, total);

                // 提取当前批次的数据
                List<DynamicObject> subList = objects.subList(fromIndex, toIndex);
                // 批量保存预测数据
                SaveServiceHelper.save(subList.toArray(new DynamicObject[0]));
            }
        } catch (Throwable e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }

        // 保存后按需求版本同步数据到计划
        Map<Object, DynamicObject> versionObjMap = new LinkedHashMap<>();
        // All batches are saved before any sync starts, so the sync reads data that is already
        // stored.
        for (DynamicObject obj : objects) {
            Object versionId = obj.get("fcvrnnum");
            // LinkedHashMap keeps the first object per version in input order; later objects of
            // the same version do not trigger a second sync.
            if (versionId != null && !versionObjMap.containsKey(versionId)) {
                // 使用fcvrnnum作为key，记录每个版本的第一个预测数据对象
                versionObjMap.put(versionId, obj);
            }
        }
        // 批量加载版本，减少数据库查询次数
        if (!versionObjMap.isEmpty()) {
            // Reloads the versions as full business objects, since the id held in fcvrnnum is not
            // enough for the sync.
            DynamicObject[] versions = BusinessDataServiceHelper.load(
                    VRDS_ENTITY,
                    "id,number,cytype",
                    new QFilter[] { new QFilter("id", "in", versionObjMap.keySet().toArray()) }
            );
            // 构建版本ID到版本对象的映射，便于后续查找
            Map<Object, DynamicObject> loadedVersions = new HashMap<>(versions.length);
            for (DynamicObject ver : versions) {
                // Keyed by primary key so the lookup below uses the same values as fcvrnnum.
                loadedVersions.put(ver.getPkValue(), ver);
            }
            // 同步计划
            for (Map.Entry<Object, DynamicObject> entry : versionObjMap.entrySet()) {
                // Versions not returned by the load are skipped without a message.
                DynamicObject versionObj = loadedVersions.get(entry.getKey());
                if (versionObj != null) {
                    try {
                        // 使用完整的版本对象设置到预测数据中
                        entry.getValue().set("fcvrnnum", versionObj);
                        syncDataToNewPlan(entry.getValue());
                    } catch (Exception e) {
                        // Sync failures are only logged: the saved data stays, the remaining
                        // versions still sync and insertMdsDatas still reports success.
                        log.error("同步数据到新计划失败", e);
                    }
                }
            }
        }

    }

    /**
     * 同步该条记录所属版本的数据到新的计划。
     *
     * @param dynamicObject 预测数据动态对象
     */
    private void syncDataToNewPlan(DynamicObject dynamicObject) {
        // Needs the version object placed on fcvrnnum by batchSave; a bare id here fails the cast.
        DynamicObject version = (DynamicObject) dynamicObject.get("fcvrnnum");
        // 创建并保存同步日志
        DynamicObject objlog = ORM.create().newDynamicObject("mds_syncplanlog");
        objlog.set("version", version);
        objlog.set("direction", "B");
        objlog.set("status", "C");
        objlog.set("enable", 1);
        objlog.set("creator", RequestContext.get().getCurrUserId());
        objlog.set("createtime", Calendar.getInstance().getTime());
        // Saving first gives the log its primary key, which is passed to the transfer together
        // with the version number.
        SaveServiceHelper.save(new DynamicObject[]{ objlog });
        // 调用已有接口，将预测数据同步到计划中
        PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"),objlog.getPkValue());
    }

}
