// Stand-in for the host platform: the approval record panel; the bill it shows is recorded.
package kd.bos.workflow.component;

import kd.bos.form.control.Control;

public class ApprovalRecord extends Control {

    public void setBusinessKey(String businessKey) {
        record("businessKey", businessKey);
    }
}
