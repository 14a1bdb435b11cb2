/*
 * A single shared instance wraps one HRBaseServiceHelper for hlcs_dissconsinglebill. queryOne
 * passes the primary key straight to that helper and returns what it loads.
 */
package kd.hr.hlcs.business.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads contract dissolution bills (hlcs_dissconsinglebill).
 */
public class DissConServiceHelper {

    private static final DissConServiceHelper INSTANCE = new DissConServiceHelper();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_dissconsinglebill");

    private DissConServiceHelper() {
    }

    public static DissConServiceHelper getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(Object pk) {
        return helper.queryOne(pk);
    }
}
