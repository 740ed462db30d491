/*
 * Checks MdsPlandatafieldsetUpgradeService on field settings seeded straight into the in-memory
 * store. Missing productmodel_p and productmodelname entries are expected at seq 3 and 4 with
 * later fields pushed back, while a field already present keeps its seq. Settings that are already
 * complete, disabled or absent are left alone, and the upgrade still reports success.
 */
package kd.mmc.mds.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MdsPlandatafieldsetUpgradeServiceTest {

    @BeforeEach
    void clear() {
        SaveServiceHelper.DATABASE.clear();
    }

    @Test
    void missingFieldsAreAddedAtSeqThreeAndFour() {
        seed("mds_forecastplandata", "1", "materialid", "materialname", "datenode", "fcqty");

        assertTrue(upgrade());

        DynamicObject setting = load("mds_forecastplandata");
        // Keys follow entry order, so the two added fields show last; datenode and fcqty move from
        // 3 and 4 to 5 and 6.
        assertEquals("{materialid=1, materialname=2, datenode=5, fcqty=6, productmodel_p=3, productmodelname=4}",
                seqs(setting).toString());
        // Index 4 is the first appended entry, productmodel_p, since new entries go after the
        // existing ones.
        DynamicObject model = setting.getDynamicObjectCollection("entryentity").get(4);
        assertEquals("fproductmodel_p", model.get("fieldalias"));
        assertEquals(Arrays.asList(true, true, true, true, true, true), Arrays.asList(model.get("isfreeze"),
                model.get("isunique"), model.get("issync"), model.get("ishistorydata"), model.get("iscalc"), model.get("isnew")));
        DynamicObject name = setting.getDynamicObjectCollection("entryentity").get(5);
        // productmodelname is only frozen and new; the other four flags stay false.
        assertEquals(Arrays.asList(true, false, false, false, false, true), Arrays.asList(name.get("isfreeze"),
                name.get("isunique"), name.get("issync"), name.get("ishistorydata"), name.get("iscalc"), name.get("isnew")));
    }

    @Test
    void presentProductModelKeepsSeqThree() {
        seed("mds_mdsplandata", "1", "materialid", "materialname", "productmodel_p", "datenode");

        assertTrue(upgrade());

        // productmodel_p keeps seq 3, productmodelname gets 4 and datenode moves from 4 to 5.
        assertEquals("{materialid=1, materialname=2, productmodel_p=3, datenode=5, productmodelname=4}",
                seqs(load("mds_mdsplandata")).toString());
    }

    @Test
    void completeMissingOrDisabledSettingsAreLeftAlone() {
        seed("mds_forecastplandata", "1", "materialid", "productmodel_p", "productmodelname", "fcqty");
        // Enable 0 marks this setting off, so it stays as is although both fields are missing.
        seed("mds_mdsplandata", "0", "materialid", "materialname", "datenode");

        assertTrue(upgrade());

        assertEquals("{materialid=1, productmodel_p=2, productmodelname=3, fcqty=4}",
                seqs(load("mds_forecastplandata")).toString());
        assertEquals("{materialid=1, materialname=2, datenode=3}", seqs(load("mds_mdsplandata")).toString());
        // With no settings stored at all, the upgrade must still succeed.
        SaveServiceHelper.DATABASE.clear();
        assertTrue(upgrade());
    }

    private static boolean upgrade() {
        // Only isSuccess is checked here; the log and error text are not.
        return new MdsPlandatafieldsetUpgradeService().afterExecuteSqlWithResult("1.0", "1", "mmc", "upgrade.sql").isSuccess();
    }

    private static void seed(String number, String enable, String... fieldcodes) {
        DynamicObject setting = ORM.create().newDynamicObject("mds_plandatafieldset");
        setting.set("number", number);
        setting.set("enable", enable);
        // Each seeded setting has status C, and its seqs run from 1 in the given field order.
        setting.set("status", "C");
        for (int i = 0; i < fieldcodes.length; i++) {
            DynamicObject entry = setting.getDynamicObjectCollection("entryentity").addNew();
            entry.set("seq", i + 1);
            entry.set("fieldcode", fieldcodes[i]);
        }
        SaveServiceHelper.save(new DynamicObject[] { setting });
    }

    private static DynamicObject load(String number) {
        return BusinessDataServiceHelper.loadSingle("mds_plandatafieldset",
                new QFilter[] { new QFilter("number", "=", number) });
    }

    private static Map<String, Object> seqs(DynamicObject setting) {
        // LinkedHashMap keeps collection order, so toString lists the fieldcode=seq pairs as
        // stored.
        Map<String, Object> seqs = new LinkedHashMap<>();
        for (DynamicObject entry : setting.getDynamicObjectCollection("entryentity")) {
            seqs.put(entry.getString("fieldcode"), entry.get("seq"));
        }
        return seqs;
    }
}
