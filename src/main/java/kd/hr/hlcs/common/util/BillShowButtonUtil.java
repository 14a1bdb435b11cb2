package kd.hr.hlcs.common.util;

import kd.bos.form.IFormView;

/**
 * Shows the toolbar buttons of a single bill that fit its audit status.
 */
public class BillShowButtonUtil {

    private static final String[] BUTTONS = {"bar_save", "bar_submit", "bar_unsubmit", "bar_approvepass",
        "bar_invalid", "bar_del", "bar_edit"};

    private BillShowButtonUtil() {
    }

    /**
     * A (draft): save, submit, delete; B (submitted): unsubmit, approve; C (approved) and F (invalid): none;
     * G (rejected): save, submit, invalid.
     */
    public static void showButtonByAuditstatus(String auditStatus, IFormView view) {
        view.setVisible(Boolean.FALSE, BUTTONS);
        if ("A".equals(auditStatus)) {
            view.setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_del");
        } else if ("B".equals(auditStatus)) {
            view.setVisible(Boolean.TRUE, "bar_unsubmit", "bar_approvepass");
        } else if ("G".equals(auditStatus)) {
            view.setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_invalid");
        }
    }
}
