package kd.hr.hlcs.business.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Relates persons to their employee files (hers_ermanfile).
 */
public class ERFileAndContractRelService {

    private static final ERFileAndContractRelService INSTANCE = new ERFileAndContractRelService();

    private ERFileAndContractRelService() {
    }

    public static ERFileAndContractRelService getInstance() {
        return INSTANCE;
    }

    /**
     * Person id to the fields of the person's valid employee file in service (org, affiliateadminorg, empgroup,
     * dependency, dependencytype, id, vid). A person without such a file, one who has left, is absent.
     */
    public Map<Long, Object> getERFileRel(List<Long> personIds) {
        Map<Long, Object> result = new HashMap<>();
        QFilter filter = new QFilter("person", "in", personIds);
        filter.and(new QFilter("status", "=", "1"));
        filter.and(new QFilter("filetype.laborreltype.laborreltypecls", "=", 1010L));
        filter.and(new QFilter("filetype.laborreltype.labrelstatusprd", "=", 1020L));
        DynamicObject[] files = new HRBaseServiceHelper("hers_ermanfile").query(
                "id,vid,person,org,affiliateadminorg,empgroup,dependency,dependencytype", new QFilter[]{filter});
        for (DynamicObject file : files) {
            Map<String, Object> rel = new HashMap<>();
            rel.put("org", file.getLong("org.id"));
            rel.put("affiliateadminorg", file.getLong("affiliateadminorg.id"));
            rel.put("empgroup", file.getLong("empgroup.id"));
            rel.put("dependency", file.getLong("dependency.id"));
            rel.put("dependencytype", file.getLong("dependencytype.id"));
            rel.put("id", file.getLong("id"));
            rel.put("vid", file.getLong("vid"));
            result.put(file.getLong("person.id"), rel);
        }
        return result;
    }
}
