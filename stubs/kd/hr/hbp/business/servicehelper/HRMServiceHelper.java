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

    /**
     * Only the method name picks the answer, and the app, cloud and service ids given to the
     * public entry points are ignored. Two services with a method of the same name therefore get
     * the same reply here, and a method name not in this switch throws instead of being passed on
     * to a remote service.
     */
    private static Object invoke(String method, Object[] args) {
        switch (method) {
            case "getSuperiorByAdministrativeReport":
                return superiorsOf(args[0]);
            case "queryPersonInfoByEmployeeId":
                return personInfoOf(args[0]);
            case "getSuperiors":
                Map<Long, Map<Long, List<Long>>> all = new LinkedHashMap<>();
                for (Object person : (Iterable<?>) args[0]) {
                    all.put(DynamicObject.toLong(person), superiorsOf(person));
                }
                return all;
            case "isBillEventValid":
                return hasValidBill("quit".equals(args[1]) ? "hers_quitapplybillsource" : "hers_basetransferbill", args[0]);
            default:
                throw new UnsupportedOperationException("service method not served by the stand-in: " + method);
        }
    }

    /** A person's card by employee id: the employee, its person and its valid employee file (hers_ermanfile). */
    private static Map<String, Object> personInfoOf(Object employeeId) {
        Map<String, Object> info = new LinkedHashMap<>();
        DynamicObject employee = Store.row("hers_employee", employeeId);
        if (employee == null) {
            return info;
        }
        DynamicObject file = null;
        for (DynamicObject row : Store.rows("hers_ermanfile")) {
            if (QFilter.same(row.get("employee"), employeeId) && (file == null || "1".equals(row.getString("status")))) {
                file = row;
            }
        }
        info.put("PERSONHEADIMAGE", employee.getString("person.headsculpture"));
        info.put("PERSONNAME", employee.getString("person.name"));
        info.put("PERSONNUM", employee.getString("empnumber"));
        info.put("PERSONGENDER", employee.getString("person.gender.id"));
        if (file != null) {
            info.put("ADMINORGNAME", file.getString("affiliateadminorg.name"));
            info.put("COMPANYNAME", file.getString("company.name"));
            info.put("POSITIONNAME", file.getString("position.name"));
            info.put("JOBNAME", file.getString("job.name"));
            info.put("LABORTYPENAME", file.getString("laborreltype.name"));
            info.put("LABORSTATUNAME", file.getString("laborrelstatus.name"));
            info.put("ENTRELSTARTDATE", file.getDate("startdate"));
        }
        return info;
    }

    /** Whether the employee has a quit or transfer bill that is neither rejected (E) nor discarded (F). */
    private static Boolean hasValidBill(String entity, Object employee) {
        for (DynamicObject row : Store.rows(entity)) {
            String status = row.getString("auditstatus");
            if (QFilter.same(row.get("employee"), employee) && !"E".equals(status) && !"F".equals(status)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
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
