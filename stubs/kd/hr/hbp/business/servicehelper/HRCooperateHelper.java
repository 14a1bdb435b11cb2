// Stand-in for the HR base layer: starts a chat with a user in the collaboration app; recorded here.
package kd.hr.hbp.business.servicehelper;

import kd.bos.form.IFormView;
import kd.bos.stub.Out;

public final class HRCooperateHelper {

    private HRCooperateHelper() {
    }

    public static void startYzjChat(String userId, IFormView view) {
        Out.event("chat", "with user " + userId);
    }
}
