package kd.hr.hlcs.business.service.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Finds the persons whose contracts the change, renewal and stop bills may pick.
 */
public class ContractModifyServiceHelper {

    private static final String CONTRACT_ENTITY = "hlcs_laborcontractsource";

    private ContractModifyServiceHelper() {
    }

    /**
     * The persons holding a contract in effect, the condition joined to the extra one by join ("and" / "or");
     * fills contractMap with person id to contract number.
     */
    public static List<Long> addPersonFilter(Map<String, String> contractMap, QFilter extraFilter, String join) {
        QFilter filter = new QFilter("status", "=", "1");
        if (extraFilter != null) {
            if ("or".equals(join)) {
                filter.or(extraFilter);
            } else {
                filter.and(extraFilter);
            }
        }
        List<Long> personIds = new ArrayList<>();
        for (DynamicObject contract : new HRBaseServiceHelper(CONTRACT_ENTITY).query("id,number,person",
                new QFilter[]{filter})) {
            long personId = contract.getLong("person.id");
            if (!personIds.contains(personId)) {
                personIds.add(personId);
            }
            contractMap.put(String.valueOf(personId), contract.getString("number"));
        }
        return personIds;
    }

    /**
     * The persons of the plug-in's business unit (model "org": their employee files there) holding a contract in
     * effect, within personFilter when given; fills contractMap with person id to contract number.
     */
    public static List<Long> getPersonFilterByOrg(Map<String, String> contractMap, QFilter personFilter,
            AbstractFormPlugin plugin) {
        DynamicObject org = (DynamicObject) plugin.getModel().getValue("org");
        QFilter filter = personFilter;
        if (org != null) {
            List<Long> orgPersons = new ArrayList<>();
            for (DynamicObject file : new HRBaseServiceHelper("hers_ermanfile").query("person", new QFilter[]{
                    new QFilter("org", "=", org.getPkValue()), new QFilter("status", "=", "1")})) {
                orgPersons.add(file.getLong("person.id"));
            }
            QFilter orgFilter = new QFilter("person", "in", orgPersons);
            if (personFilter != null) {
                orgFilter.and(personFilter);
            }
            filter = orgFilter;
        }
        return addPersonFilter(contractMap, filter, "and");
    }
}
