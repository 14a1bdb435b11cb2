// Stand-in for the HR base layer: builds label metadata.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp {

    public static class Builder extends ControlAp.Builder<LabelAp, Builder> {

        public Builder(String key) {
            super(new LabelAp(), key);
        }
    }
}
