// Stand-in for the host platform: runs an operation on given data entities of an entity, with the host's standard effect.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Out;
import kd.bos.stub.Session;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs,
            OperateOption option) {
        // the entity's metadata may map the key to a standard operation type (e.g. approvepass to audit)
        kd.bos.stub.Meta meta = kd.bos.stub.Meta.form(entity);
        com.alibaba.fastjson.JSONObject ops = meta == null ? null : meta.raw.getJSONObject("operations");
        String type = ops != null && ops.getString(operationKey) != null ? ops.getString(operationKey) : operationKey;
        OperationResult result = Session.hostOperate(type, operationKey, entity, objs);
        Out.event("operation", entity + " " + operationKey + " (service) " + result);
        return result;
    }
}
