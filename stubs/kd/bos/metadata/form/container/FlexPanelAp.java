// Stand-in for the host platform: the metadata of a flex panel built at run time, with its items.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {
}
