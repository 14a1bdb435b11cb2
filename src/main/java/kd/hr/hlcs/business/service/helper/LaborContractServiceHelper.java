package kd.hr.hlcs.business.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads and writes labour contracts (hlcs_laborcontractsource) for the form plug-ins.
 */
public class LaborContractServiceHelper {

    private static final String CONTRACT_ENTITY = "hlcs_laborcontractsource";

    /** Status of a contract in effect. */
    private static final String STATUS_EFFECT = "1";

    private static final HRBaseServiceHelper CONTRACT_HELPER = new HRBaseServiceHelper(CONTRACT_ENTITY);

    private LaborContractServiceHelper() {
    }

    /**
     * Every contract with the given status, as full objects that can be updated.
     */
    public static DynamicObject[] queryAllConstractByStatus(String status) {
        return CONTRACT_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("status", "=", status)});
    }

    /**
     * The contracts of the given ids, as full objects that can be updated.
     */
    public static DynamicObject[] queryContractByIdList(List<Long> ids) {
        return CONTRACT_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Writes the given contracts back.
     */
    public static void updateNewContract(DynamicObject[] contracts) {
        CONTRACT_HELPER.update(contracts);
    }

    /**
     * The contract with its person, for the event checks of one contract.
     */
    public static DynamicObject queryPersonById(Object contractId) {
        return CONTRACT_HELPER.queryOne("id,person", new QFilter[]{new QFilter("id", "=", contractId)});
    }

    /**
     * The contracts of the given ids with their persons.
     */
    public static DynamicObject[] queryPersonByIds(Object[] contractIds) {
        return CONTRACT_HELPER.query("id,person", new QFilter[]{new QFilter("id", "in", contractIds)});
    }

    /**
     * The ids of the contracts with these numbers.
     */
    public static List<Long> queryByContractNumber(List<String> contractNumbers) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject contract : CONTRACT_HELPER.query("id", new QFilter[]{new QFilter("number", "in", contractNumbers)})) {
            ids.add(contract.getLong("id"));
        }
        return ids;
    }

    /**
     * The person's contract in effect, else the newest of the person's contracts; null when the person has none.
     */
    public static DynamicObject queryIdByPersonId(Long personId) {
        QFilter personFilter = new QFilter("person", "=", personId);
        DynamicObject[] effect = CONTRACT_HELPER.query("id,status,enddate",
                new QFilter[]{personFilter, new QFilter("status", "=", STATUS_EFFECT)}, "enddate desc");
        if (effect.length > 0) {
            return effect[0];
        }
        DynamicObject[] all = CONTRACT_HELPER.query("id,status,enddate", new QFilter[]{personFilter}, "enddate desc");
        return all.length == 0 ? null : all[0];
    }

    /**
     * The person card of an onboarding bill (hpbs_onbrdbillbase), under the keys the person-info panel reads.
     */
    public static Map<String, Object> queryOndoardBill(Object billId) {
        Map<String, Object> card = new HashMap<>();
        DynamicObject bill = new HRBaseServiceHelper("hpbs_onbrdbillbase").queryOne(billId);
        if (bill == null) {
            return card;
        }
        card.put("PERSONHEADIMAGE", bill.getString("headsculpture"));
        card.put("PERSONNAME", bill.getString("name"));
        card.put("PERSONNUM", bill.getString("empnumber"));
        card.put("ADMINORGNAME", bill.getString("aadminorg.name"));
        card.put("COMPANYNAME", bill.getString("acompany.name"));
        card.put("POSITIONNAME", bill.getString("aposition.name"));
        card.put("JOBNAME", bill.getString("ajob.name"));
        card.put("LABORTYPENAME", bill.getString("alaborreltype.name"));
        card.put("LABORSTATUNAME", bill.getString("alaborrelstatus.name"));
        card.put("PERSONGENDER", bill.getString("gender.id"));
        card.put("ENTRELSTARTDATE", bill.getDate("effectdate"));
        return card;
    }
}
