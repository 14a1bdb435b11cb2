// Stand-in for the host platform: numbers by entity: a prefix from the entity name and a running number per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {

    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        String name = entity.contains("_") ? entity.substring(entity.indexOf('_') + 1) : entity;
        return new CodeRuleInfo(entity, name.substring(0, Math.min(4, name.length())).toUpperCase());
    }

    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject data) {
        int n = COUNTERS.merge(rule.getEntity(), 1, Integer::sum);
        return rule.getPrefix() + String.format("%06d", n);
    }

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return getNumber(getCodeRule(entity, data, orgId), data);
    }
}
