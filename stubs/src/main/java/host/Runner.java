/*
 * Stand-in for the host platform's part: seeds the in-memory database from a JSON file, signs in a
 * user, calls the plug-in as the host would and prints what came back, with the stored records.
 * Usage: <db.json> insert <request.json> | <db.json> upgrade
 */
package host;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.mservice.MdsDataServiceImpl;
import kd.mmc.mds.mservice.api.IMdsDataService;
import kd.mmc.mds.mservice.upgrade.MdsPlandatafieldsetUpgradeService;

public class Runner {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS)
                .enable(SerializationFeature.INDENT_OUTPUT)
                .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                .setTimeZone(TimeZone.getDefault());
        Map<String, List<Map<String, Object>>> db = mapper.readValue(new File(args[0]),
                new TypeReference<Map<String, List<Map<String, Object>>>>() { });
        for (Map.Entry<String, List<Map<String, Object>>> table : db.entrySet()) {
            for (Map<String, Object> record : table.getValue()) {
                SaveServiceHelper.save(new DynamicObject[] { toObject(table.getKey(), record) });
            }
        }
        RequestContext.signIn(1L);

        Map<String, Object> printed = new LinkedHashMap<>();
        String[] shown;
        if ("insert".equals(args[1])) {
            List<Map<String, Object>> rows = mapper.readValue(new File(args[2]),
                    new TypeReference<List<Map<String, Object>>>() { });
            IMdsDataService service = new MdsDataServiceImpl();
            printed.put("result", service.insertMdsDatas(rows));
            shown = new String[] { "mds_data", "mds_syncplanlog", "mds_mdsplandata" };
        } else if ("upgrade".equals(args[1])) {
            UpgradeResult result = new MdsPlandatafieldsetUpgradeService()
                    .afterExecuteSqlWithResult("1.0", "1", "mmc", "mds_plandatafieldset.sql");
            printed.put("success", result.isSuccess());
            printed.put("log", result.getLog());
            printed.put("errorInfo", result.getErrorInfo());
            shown = new String[] { "mds_plandatafieldset" };
        } else {
            throw new IllegalArgumentException("usage: <db.json> insert <request.json> | <db.json> upgrade");
        }
        for (String entity : shown) {
            printed.put(entity, BusinessDataServiceHelper.load(entity, null, new QFilter[0]));
        }
        System.out.write(mapper.writeValueAsBytes(printed));
        System.out.println();
    }

    /** A record of db.json as a stored object; a list value becomes an entry collection. */
    private static DynamicObject toObject(String entity, Map<String, Object> record) {
        DynamicObject obj = new DynamicObject(entity);
        for (Map.Entry<String, Object> field : record.entrySet()) {
            if (field.getValue() instanceof List) {
                for (Object entry : (List<?>) field.getValue()) {
                    obj.getDynamicObjectCollection(field.getKey()).addNew().putAll((Map<String, Object>) entry);
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
        return obj;
    }
}
