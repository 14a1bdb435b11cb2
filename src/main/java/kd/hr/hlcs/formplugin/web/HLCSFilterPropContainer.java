/*
 * Holds a static map from list or bill form id to a small JSON object naming that form's filter
 * fields. Every entry has adminorgfilterfield, and the three query lists also have bufilterfield
 * and bufilterentityname. The map is filled on the first read that finds it empty, and callers
 * then read it directly.
 */
package kd.hr.hlcs.formplugin.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HLCSFilterPropContainer {

    /**
     * The private constructor leaves only the static members for use.
     */
    private HLCSFilterPropContainer() {

    }

    /**
     * ConcurrentHashMap lets callers read while entries are being put. The values are JSON text
     * that HLCSFilterList parses later.
     */
    private static Map<String, String> filterPropMap = new ConcurrentHashMap<>();

    public static Map<String, String> getFilterPropMap() {
        // The empty check makes the fill lazy; once the eight entries are in, later calls skip it.
        if (filterPropMap.size() == 0) {
            registerFilterProp();
        }
        return filterPropMap;
    }

    /**
     * 注册各列表/单据的过滤字段配置
     */
    private static void registerFilterProp() {
        //合同信息列表
        filterPropMap.put("hlcs_contractinfolist", "{\"adminorgfilterfield\":\"hers_ermanfile.affiliateadminorg\"," +
                "\"bufilterfield\":\"hers_ermanfile.org\",\"bufilterentityname\":\"hlcs_contractinfoquery\"}");
        //未签合同清单
        filterPropMap.put("hlcs_notsignbilllist", "{\"adminorgfilterfield\":\"aadminorg\"," +
                "\"bufilterfield\":\"org\",\"bufilterentityname\":\"hlcs_notsignbillquery\"}");
        //到期合同清单
        filterPropMap.put("hlcs_duecontractlist", "{\"adminorgfilterfield\":\"hers_ermanfile.affiliateadminorg\"," +
                "\"bufilterfield\":\"hers_ermanfile.org\",\"bufilterentityname\":\"hlcs_duecontractquery\"}");
        //劳动合同签单
        filterPropMap.put("hlcs_signbillsingle", "{\"adminorgfilterfield\":\"affiliateadminorg\"}");
        //合同变更签单
        filterPropMap.put("hlcs_contractmodsinbill", "{\"adminorgfilterfield\":\"affiliateadminorg\"}");
        //续签单
        filterPropMap.put("hlcs_renewsinglebill", "{\"adminorgfilterfield\":\"affiliateadminorg\"}");
        //终止合同
        filterPropMap.put("hlcs_termconsinglebill", "{\"adminorgfilterfield\":\"affiliateadminorg\"}");
        //解除合同
        filterPropMap.put("hlcs_dissconsinglebill", "{\"adminorgfilterfield\":\"affiliateadminorg\"}");
    }

}
