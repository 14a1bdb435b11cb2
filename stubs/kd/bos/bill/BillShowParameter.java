// Stand-in for the host platform: how a bill form is opened, with the bill it shows.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {

    private static final long serialVersionUID = 1L;
}
