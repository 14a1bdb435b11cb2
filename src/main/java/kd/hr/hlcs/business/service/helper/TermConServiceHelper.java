/*
 * Loads contract termination bills by primary key. A single shared instance holds a helper bound
 * to hlcs_termconsinglebill, and callers reach it through getInstance.
 */
package kd.hr.hlcs.business.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads contract termination bills (hlcs_termconsinglebill).
 */
public class TermConServiceHelper {

    private static final TermConServiceHelper INSTANCE = new TermConServiceHelper();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_termconsinglebill");

    private TermConServiceHelper() {
    }

    public static TermConServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Passes the key unchanged to the helper's queryOne and returns its row.
     */
    public DynamicObject queryOne(Object pk) {
        return helper.queryOne(pk);
    }
}
