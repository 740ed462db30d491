package kd.mmc.mds.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 预测数据处理服务接口（微服务）。
 */
public interface IMdsDataService {

    /**
     * 批量新增预测数据。
     *
     * @param datas 预测数据列表，每个元素为一个预测数据Map
     * @return Map<String, Object> 处理结果：success、totalCount、successCount、errorCount、errorMessages
     */
    Map<String, Object> insertMdsDatas(List<Map<String, Object>> datas);
}
