/*
 * Supplies per-list filter field names to the HRFilterList base. Each hook reads the bill form id
 * of the list being shown and looks up one key in the JSON config that HLCSFilterPropContainer
 * holds for that id. A list with no entry, or whose entry lacks the key, gets an empty string.
 */
package kd.hr.hlcs.formplugin.web;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRFilterList;

public class HLCSFilterList extends HRFilterList {

    private static final Log logger = LogFactory.getLog(HLCSFilterList.class);

    /**
     * 行政组织过滤字段
     */
    @Override
    protected String getAdminOrgFilterField() {
        // The cast assumes this plugin runs on a list view, whose show parameter is a
        // ListShowParameter.
        ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = listParameter.getBillFormId();
        return getFilterPropValue(billFormId, "adminorgfilterfield");
    }

    /**
     * 业务单元过滤字段
     */
    @Override
    protected String getBUFilterField() {
        ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = listParameter.getBillFormId();
        return getFilterPropValue(billFormId, "bufilterfield");
    }

    /**
     * 业务单元过滤所用的应用id
     */
    @Override
    protected String getBUFilterAppId() {
        return "/UHHATA9CLWU";
    }

    /**
     * 业务单元过滤所用的实体名
     */
    @Override
    protected String getBUFilterEntityName() {
        ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = listParameter.getBillFormId();
        return getFilterPropValue(billFormId, "bufilterentityname");
    }

    /**
     * Does a two-stage lookup: form id to JSON text, then JSON key to value. For
     * hlcs_renewsinglebill and key bufilterfield the JSON holds only adminorgfilterfield, so the
     * result is empty; for hlcs_notsignbilllist the same key gives org.
     */
    private String getFilterPropValue(String billFormId, String filterPropKey) {
        String filterPropJson = "";
        Map<String, String> filterPropMap = HLCSFilterPropContainer.getFilterPropMap();
        if (filterPropMap.containsKey(billFormId)) {
            filterPropJson = filterPropMap.get(billFormId);
        }

        if (HRStringUtils.isEmpty(filterPropJson)) {
            return filterPropJson;
        }
        Map<String, String> filterPropDetailMap = null;
        try {
            // If the JSON cannot be parsed, the error is logged, the map stays null and the method
            // returns an empty string instead of failing.
            filterPropDetailMap = (Map<String, String>) HRJSONUtils.cast(filterPropJson, HashMap.class);
        } catch (IOException e) {
            logger.error(e);
        }

        String filterPropValue = "";
        if (filterPropDetailMap != null && filterPropDetailMap.containsKey(filterPropKey)) {
            filterPropValue = filterPropDetailMap.get(filterPropKey);
        }
        return filterPropValue;
    }
}
