package kd.hr.hlcs.business.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Access to the renewal bills (hlcs_renewsinglebill) and the renewal rules (hlcs_renewrule).
 */
public class RenewSignServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(RenewSignServiceHelper.class);

    private static final RenewSignServiceHelper INSTANCE = new RenewSignServiceHelper();

    private static final HRBaseServiceHelper BILL_HELPER = new HRBaseServiceHelper("hlcs_renewsinglebill");

    private static final HRBaseServiceHelper RULE_HELPER = new HRBaseServiceHelper("hlcs_renewrule");

    private RenewSignServiceHelper() {
    }

    public static RenewSignServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The id behind a value that may be an id, a numeric text or a referenced object; 0 when empty. */
    static long toId(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty() ? 0L : DynamicObject.toLong(value);
    }

    /**
     * The person name of a renewal bill; null when there is no such bill.
     */
    public static String getPersonNameById(Object renewBillId) {
        DynamicObject bill = BILL_HELPER.queryOne("personname,person.name",
                new QFilter[]{new QFilter("id", "=", toId(renewBillId))});
        if (bill == null) {
            return null;
        }
        String name = bill.getString("personname");
        return name == null || name.isEmpty() ? bill.getString("person.name") : name;
    }

    /**
     * The renewal bill of the given id; null when there is none.
     */
    public DynamicObject queryOne(Object renewBillId) {
        return BILL_HELPER.loadDynamicObject(new QFilter[]{new QFilter("id", "=", toId(renewBillId))});
    }

    /**
     * The renewal rule of a business unit (the first one by id), with its condition rows; null when the unit
     * has none.
     */
    public DynamicObject queryRenewRuleByOrgId(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        DynamicObject[] rules = RULE_HELPER.query(null, new QFilter[]{new QFilter("org", "=", orgId)}, "id");
        return rules.length == 0 ? null : rules[0];
    }

    /**
     * Writes an intention-query answer on its renewal bill: quiryresult, and the renewal-agreed flag
     * (isbillrenew) when isRenew is "0" or "1".
     */
    public void updateQueryResult(Object renewBillId, String quiryResult, String isRenew) {
        DynamicObject bill = queryOne(renewBillId);
        if (bill == null) {
            LOGGER.info("updateQueryResult: no renewal bill " + renewBillId);
            return;
        }
        bill.set("quiryresult", quiryResult);
        if (isRenew != null && !isRenew.isEmpty()) {
            bill.set("isbillrenew", "1".equals(isRenew));
        }
        BILL_HELPER.updateOne(bill);
    }

    /**
     * The renewal bill shown on the mobile approval form; an empty bill when there is none.
     */
    public DynamicObject queryMobOne(Object renewBillId) {
        DynamicObject bill = queryOne(renewBillId);
        return bill == null ? BILL_HELPER.generateEmptyDynamicObject() : bill;
    }
}
