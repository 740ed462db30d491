/*
 * Looks up the demand version by number, reads the forecast records that point at its id, and
 * builds one plan record per detail entry, all saved in a single call at the end.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预测数据与计划数据的转换工具类。
 */
public class PlanDataToFcDataTranUtil {

    /**
     * 将需求版本的预测数据（mds_data）同步转换为计划数据（mds_mdsplandata），每条明细分录生成一条计划数据。
     *
     * @param versionNumber 需求版本编码
     * @param logId         同步日志ID
     */
    public static void tranFcDataToPlanDataByTask(String versionNumber, Object logId) {
        DynamicObject version = BusinessDataServiceHelper.loadSingle("mds_vrds",
                new QFilter[] { new QFilter("number", "=", versionNumber) });
        // An unknown version number returns with nothing saved, so a caller cannot tell it from a
        // version with no forecast data.
        if (version == null) {
            return;
        }
        DynamicObject[] fcDatas = BusinessDataServiceHelper.load("mds_data", "id,org,detailentity",
                new QFilter[] { new QFilter("fcvrnnum", "=", version.getPkValue()) });
        List<DynamicObject> planDatas = new ArrayList<>();
        for (DynamicObject fcData : fcDatas) {
            for (DynamicObject entry : fcData.getDynamicObjectCollection("detailentity")) {
                DynamicObject planData = ORM.create().newDynamicObject("mds_mdsplandata");
                planData.set("version", version);
                // The organisation is taken from the parent forecast record; the other copied
                // fields come from the entry.
                planData.set("org", fcData.get("org"));
                planData.set("materialid", entry.get("materialid"));
                planData.set("datenode", entry.get("datenode"));
                planData.set("fcqty", entry.get("fcqty"));
                planData.set("cycletyped", entry.get("cycletyped"));
                planData.set("synclog", logId);
                planDatas.add(planData);
            }
        }
        SaveServiceHelper.save(planDatas.toArray(new DynamicObject[0]));
    }
}
