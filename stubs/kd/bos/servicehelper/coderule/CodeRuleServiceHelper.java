// Stand-in for the host platform: numbers by the form's numbering rule (its metadata's codeRule prefix, else a prefix from the entity name), date and running number.
package kd.bos.servicehelper.coderule;

import java.util.Date;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Meta;
import kd.hr.hbp.common.util.NumberGenerater;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        Meta meta = Meta.form(entity);
        Object codeRule = meta == null ? null : meta.raw.get("codeRule");
        if (codeRule instanceof String) {
            return new CodeRuleInfo(entity, (String) codeRule);
        }
        String name = entity.contains("_") ? entity.substring(entity.indexOf('_') + 1) : entity;
        return new CodeRuleInfo(entity, name.substring(0, Math.min(4, name.length())).toUpperCase());
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return NumberGenerater.getInstance().generaterNextNumber(new Date(), rule.getPrefix());
    }

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return getNumber(getCodeRule(entity, data, orgId), data);
    }
}
