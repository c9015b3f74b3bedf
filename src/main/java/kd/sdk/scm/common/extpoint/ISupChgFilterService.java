package kd.sdk.scm.common.extpoint;

import java.util.Map;

/**
 * 供应商变更前校验扩展点
 */
public interface ISupChgFilterService {

    /**
     * 返回success及不允许变更时的message
     */
    Map<String, Object> supplierChgFilter(Long supId);
}
