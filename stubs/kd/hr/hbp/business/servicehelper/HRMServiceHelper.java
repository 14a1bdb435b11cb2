// Stand-in for the HR base layer: calls to other HR apps' services, answered from the store's rows.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    public static Object invokeHRService(String appId, String service, String method, Object[] args) {
        return invoke(method, args);
    }

    public static Object invokeBizService(String cloudId, String appId, String service, String method, Object[] args) {
        return invoke(method, args);
    }

    private static Object invoke(String method, Object[] args) {
        switch (method) {
            case "getSuperiorByAdministrativeReport":
                return superiorsOf(args[0]);
            case "getSuperiors":
                Map<Long, Map<Long, List<Long>>> all = new LinkedHashMap<>();
                for (Object person : (Iterable<?>) args[0]) {
                    all.put(DynamicObject.toLong(person), superiorsOf(person));
                }
                return all;
            default:
                throw new UnsupportedOperationException("service method not served by the stand-in: " + method);
        }
    }

    /** The person's superiors by report line: rows of hbss_superior (person, superior, reporttype). */
    private static Map<Long, List<Long>> superiorsOf(Object person) {
        Map<Long, List<Long>> out = new LinkedHashMap<>();
        for (DynamicObject row : Store.rows("hbss_superior")) {
            if (QFilter.same(row.get("person"), person)) {
                out.computeIfAbsent(DynamicObject.toLong(person), k -> new ArrayList<>()).add(row.getLong("superior"));
            }
        }
        return out;
    }
}
