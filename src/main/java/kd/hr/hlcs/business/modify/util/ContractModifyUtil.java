package kd.hr.hlcs.business.modify.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * Helpers of the contract change bills, and the entry export shared by the batch forms.
 */
public class ContractModifyUtil {

    private static final Log LOGGER = LogFactory.getLog(ContractModifyUtil.class);

    private ContractModifyUtil() {
    }

    /**
     * The export heads in ascending column order; heads of fields that are no grid column (null key) come last.
     */
    public static List<HRExportHeadObject> sortMapByAsc(Map<Integer, HRExportHeadObject> map) {
        List<HRExportHeadObject> heads = new ArrayList<>();
        TreeMap<Integer, HRExportHeadObject> sorted = new TreeMap<>();
        for (Map.Entry<Integer, HRExportHeadObject> entry : map.entrySet()) {
            if (entry.getKey() != null) {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }
        heads.addAll(sorted.values());
        if (map.containsKey(null)) {
            heads.add(map.get(null));
        }
        return heads;
    }

    /**
     * Writes the rows to a workbook with the heads as columns and offers it to the user as a download.
     *
     * @return true when the file was written
     */
    public static boolean exportExcel(IFormView view, List<Map<String, Object>> rows, List<HRExportHeadObject> heads,
            String fileName) {
        try {
            String url = HRExportDataHelper.getExportExcelUrl(fileName, rows, heads);
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
            return true;
        } catch (IOException e) {
            LOGGER.error(e);
            return false;
        }
    }
}
