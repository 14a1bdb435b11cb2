// Stand-in for the HR base layer: builds flex panel metadata.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {

    public static class Builder extends ControlAp.Builder<FlexPanelAp, Builder> {

        public Builder(String key) {
            super(new FlexPanelAp(), key);
        }
    }
}
