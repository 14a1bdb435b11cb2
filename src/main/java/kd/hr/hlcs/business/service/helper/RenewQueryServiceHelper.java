package kd.hr.hlcs.business.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Access to the renewal intention queries (hlcs_querymessage), each tied to one renewal bill.
 */
public class RenewQueryServiceHelper {

    private static final RenewQueryServiceHelper INSTANCE = new RenewQueryServiceHelper();

    private static final HRBaseServiceHelper QUERY_HELPER = new HRBaseServiceHelper("hlcs_querymessage");

    private RenewQueryServiceHelper() {
    }

    public static RenewQueryServiceHelper getInstance() {
        return INSTANCE;
    }

    /** A new, unsaved intention query. */
    public DynamicObject getDynamicObject() {
        return QUERY_HELPER.generateEmptyDynamicObject();
    }

    /** Stores new intention queries under their preset ids. */
    public void saveQueryMessage(DynamicObject[] queryMessages) {
        QUERY_HELPER.save(queryMessages);
    }

    /** Writes stored intention queries back (the message-center id among them). */
    public void updateMessage(DynamicObject[] queryMessages) {
        QUERY_HELPER.update(queryMessages);
    }

    /** The intention query of a renewal bill; null when there is none. */
    public DynamicObject queryQueryMsgByRenewBillId(Object renewBillId) {
        return QUERY_HELPER.loadDynamicObject(
                new QFilter[]{new QFilter("renewbill", "=", RenewSignServiceHelper.toId(renewBillId))});
    }

    /**
     * What the mobile query form shows for an intention query: its renewal bill (the person taken from the
     * query when the bill has none), else the query itself, else an empty query.
     */
    public DynamicObject queryMobValueById(Object id) {
        DynamicObject query = QUERY_HELPER.loadDynamicObject(
                new QFilter[]{new QFilter("id", "=", RenewSignServiceHelper.toId(id))});
        if (query == null) {
            return getDynamicObject();
        }
        DynamicObject bill = RenewSignServiceHelper.getInstance().queryOne(query.get("renewbill"));
        if (bill == null) {
            return query;
        }
        if (bill.getDynamicObject("person") == null) {
            bill.set("person", query.get("person"));
        }
        return bill;
    }
}
