package kd.hr.hlcs.business.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Loads labour contracts (hlcs_laborcontractsource) for the renewal, change and stop bills.
 */
public class DueContractServiceHelper {

    private static final HRBaseServiceHelper CONTRACT_HELPER = new HRBaseServiceHelper("hlcs_laborcontractsource");

    private DueContractServiceHelper() {
    }

    /**
     * The person name of a contract, given its id as a number or a text; null when there is no such contract.
     */
    public static String getPersonNameById(Object contractId) {
        if (contractId == null || String.valueOf(contractId).trim().isEmpty()) {
            return null;
        }
        DynamicObject contract = CONTRACT_HELPER.queryOne("personname,person.name",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(contractId).trim()))});
        if (contract == null) {
            return null;
        }
        String name = contract.getString("personname");
        return name == null || name.isEmpty() ? contract.getString("person.name") : name;
    }

    /**
     * The contract of the given id; null when there is none.
     */
    public static DynamicObject getContractById(Object contractId) {
        return CONTRACT_HELPER.loadDynamicObject(new QFilter[]{new QFilter("id", "=", contractId)});
    }

    /**
     * The contracts of the given ids, never null.
     */
    public static DynamicObject[] getContractByIdList(List<Long> contractIds) {
        return CONTRACT_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", contractIds)});
    }

    /**
     * The contracts with the given numbers, never null.
     */
    public static DynamicObject[] getContractByNumberList(List<String> numbers) {
        return CONTRACT_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", numbers)});
    }
}
