// Stand-in for the host platform: an operation of a form (its key, its type and its options).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {

    private final String operateKey;

    private final String operateType;

    private OperateOption option;

    private final Object view;

    public AbstractOperate(String operateKey, String operateType, OperateOption option, Object view) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public Object getView() {
        return view;
    }
}
