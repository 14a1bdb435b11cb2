// Stand-in for the host platform: an operation invoked on a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String operateType, OperateOption option, Object view) {
        super(operateKey, operateType, option, view);
    }
}
