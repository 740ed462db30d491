/*
 * Patches the field-setting records of two plan forms after the platform runs an upgrade SQL
 * script, so that each has a product-model entry and a product-model-name entry.
 * afterExecuteSqlWithResult calls updatePlandatafieldset, which passes each form number to
 * addProductModelFields. That method loads the matching setting, checks which of the two field
 * codes its entries already have, shifts later entries to open a gap, adds the missing entries
 * there and saves. Any exception is caught once at the top and reported as a failed UpgradeResult.
 */
package kd.mmc.mds.mservice.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * mds_plandatafieldset 计划数据字段设置的升级服务。<br>
 * 仅针对 status='C' 且 enable='1' 的预测计划、计划数据字段设置单据，补齐缺失的 productmodel_p 与 productmodelname 分录：
 * seq>=3（已有 productmodel_p 时为 seq>=4）的分录按缺失字段数整体向后顺移，缺失的字段分别插入到 seq=3/4。
 */
public class MdsPlandatafieldsetUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(MdsPlandatafieldsetUpgradeService.class);

    /**
     * Entity key for the load; ENTRY_KEY names the entry collection whose rows are the field list.
     */
    private static final String ENTITY_KEY = "mds_plandatafieldset";
    private static final String ENTRY_KEY = "entryentity";
    /** 产品型号（型号）字段 */
    private static final String FIELD_PRODUCTMODEL_P = "productmodel_p";
    /** 产品型号（型号名称）辅助字段 */
    private static final String FIELD_PRODUCTMODELNAME = "productmodelname";
          
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            updatePlandatafieldset();
            result.setSuccess(true);
            result.setLog("MdsPlandatafieldsetUpgradeService upgrade success");
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog("MdsPlandatafieldsetUpgradeService upgrade failed");
        }
        return result;
    }

    private void updatePlandatafieldset() {
        // 仅针对预测计划和计划数据两个单据进行补齐
        final List<String> formNumbers = Arrays.asList("mds_forecastplandata", "mds_mdsplandata");
        for (String formNumber : formNumbers) {
            addProductModelFields(formNumber);
        }
    }

    private void addProductModelFields(String formNumber) {
        // All three conditions must match; when no record matches, loadSingle gives null and the
        // form is skipped without error.
        QFilter filter = new QFilter("number", "=", formNumber);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingle(ENTITY_KEY, new QFilter[] { filter });
        if (fieldSetting == null) {
            log.info("MdsPlandatafieldsetUpgradeService: {} not found, skip.", formNumber);
            return;
        }

        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection(ENTRY_KEY);
        boolean hasProductModelP = false;
        boolean hasProductModelName = false;
        // Only fieldcode is compared, so a code that appears more than once just sets its flag
        // again.
        for (DynamicObject entry : entryentity) {
            String fieldcode = entry.getString("fieldcode");
            if (FIELD_PRODUCTMODEL_P.equals(fieldcode)) {
                hasProductModelP = true;
            }
            if (FIELD_PRODUCTMODELNAME.equals(fieldcode)) {
                hasProductModelName = true;
            }
        }
        if (hasProductModelP && hasProductModelName) {
            log.info("MdsPlandatafieldsetUpgradeService: {} already has productmodel_p and productmodelname, skip.", formNumber);
            return;
        }

        // 先将 seq>=3 的字段按缺失字段数整体向后顺移（为缺失的字段腾出 seq=3/4 的位置）
        // 已有 productmodel_p 时它留在原位，只从 seq>=4 顺移，为 productmodelname 腾出 seq=4
        int shiftFrom = hasProductModelP ? 4 : 3;
        int shiftCount = 0;
        if (!hasProductModelP) {
            shiftCount++;
        }
        if (!hasProductModelName) {
            shiftCount++;
        }
        // The shift must run before addNew, or the new entries would be shifted too. Example with
        // both fields missing: shiftCount is 2, so entries at seq 1,2,3,4 become 1,2,5,6, leaving
        // 3 and 4 for the new rows.
        for (DynamicObject entry : entryentity) {
            int seq = entry.getInt("seq");
            if (seq >= shiftFrom) {
                entry.set("seq", seq + shiftCount);
            }
        }

        // 插入产品型号字段，seq=3（如尚无）
        if (!hasProductModelP) {
            // addNew appends at the end of the collection, so the row's place in the list comes
            // only from the seq it is given below.
            DynamicObject newEntry = entryentity.addNew();
            newEntry.set("fieldname", ResManager.loadKDString("产品型号", "MdsPlandatafieldsetUpgradeService_0", "mmc-mds-mservice"));
            newEntry.set("fieldcode", FIELD_PRODUCTMODEL_P);
            // The alias is the code with an "f" prefix, for example "fproductmodel_p", and the
            // b-side columns repeat the same name, code and alias.
            newEntry.set("fieldalias", "f" + FIELD_PRODUCTMODEL_P);
            newEntry.set("fieldnameb", ResManager.loadKDString("产品型号", "MdsPlandatafieldsetUpgradeService_0", "mmc-mds-mservice"));
            newEntry.set("fieldcodeb", FIELD_PRODUCTMODEL_P);
            newEntry.set("fieldaliasb", "f" + FIELD_PRODUCTMODEL_P);
            newEntry.set("isfreeze", true);
            newEntry.set("isunique", true);
            newEntry.set("issync", true);
            newEntry.set("ishistorydata", true);
            newEntry.set("iscalc", true);
            newEntry.set("isnew", true);
            newEntry.set("seq", 3);
        }

        // 插入产品型号名称辅助字段，seq=4（如尚无）
        if (!hasProductModelName) {
            DynamicObject newEntry = entryentity.addNew();
            newEntry.set("fieldname", ResManager.loadKDString("产品型号名称", "MdsPlandatafieldsetUpgradeService_2", "mmc-mds-mservice"));
            newEntry.set("fieldcode", FIELD_PRODUCTMODELNAME);
            // The name entry leaves every b-side column and the alias as a single space, and only
            // isfreeze and isnew are true.
            newEntry.set("fieldalias", " ");
            newEntry.set("fieldnameb", " ");
            newEntry.set("fieldcodeb", " ");
            newEntry.set("fieldaliasb", " ");
            newEntry.set("isfreeze", true);
            newEntry.set("isunique", false);
            newEntry.set("issync", false);
            newEntry.set("ishistorydata", false);
            newEntry.set("iscalc", false);
            newEntry.set("isnew", true);
            newEntry.set("seq", 4);
        }

        // One save writes the shifted seq values and the new rows together; the early returns
        // above skip it, so nothing is written in those cases.
        SaveServiceHelper.save(new DynamicObject[] { fieldSetting });
        log.info("MdsPlandatafieldsetUpgradeService: {} add productmodel fields success.", formNumber);
    }

}
