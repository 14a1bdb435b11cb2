// Stand-in for the host platform: the outcome of an operation: success, the ids it touched, its errors.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private String message;

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private transient ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    private boolean showMessage = true;

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(allErrorInfo);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        success = false;
        allErrorInfo.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public String getAllErrorOrValidateInfo() {
        StringBuilder s = new StringBuilder();
        for (OperateErrorInfo info : getAllErrorInfo()) {
            s.append(info.getMessage()).append(';');
        }
        return s.toString();
    }

    @Override
    public String toString() {
        return (success ? "success" : "failed") + " ids=" + successPkIds
                + (getAllErrorInfo().isEmpty() ? "" : " errors=" + getAllErrorOrValidateInfo());
    }
}
