/*
 * Opens the signing-notice form from the sign-bill list for bill 4940000003 and walks its checks.
 * First comes a send with empty fields, then a contact that is not a phone number, then a valid
 * send. The returned lines show the template preview and the filled text, and the stored message
 * table shows a single message written.
 */
package kd.hr.hlcs.formplugin.web.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class SignBillSendNotifyPluginTest {

    private static final String FORM = "'form': 'hlcs_sendsignednotify', ";

    /** Preview, checks, and the message to the bill's person and the current user. */
    @Test
    void sendNotice() {
        // sendmsgbt runs three times; only the third, with contact 020-12345678, gets past the
        // checks. Closing the notice form then reports success to the list.
        List<String> lines = Scenarios.run("{'open': {'form': 'bos_list', 'list': 'hlcs_signbillsingle'}, 'steps': ["
                + "{'select': [4940000003]}, {'operation': 'sendmsg'}, {" + FORM + "'operation': 'sendmsgbt'},"
                + "{" + FORM + "'set': 'signtime', 'value': '2026-12-20 09:30:00'}, {" + FORM + "'set': 'signaddress', 'value': '三楼会议室'},"
                + "{" + FORM + "'set': 'linkman', 'value': '王经理'}, {" + FORM + "'set': 'linkmantacts', 'value': 'abc'},"
                + "{" + FORM + "'operation': 'sendmsgbt'}, {" + FORM + "'set': 'linkmantacts', 'value': '020-12345678'},"
                + "{" + FORM + "'operation': 'sendmsgbt'}, {'close': true}]}");
        assertTrue(Scenarios.has(lines, "请您于#时间#，前往#地点#，签订劳动合同"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_sendsignednotify: 请填写时间、地点、联系人、联系方式信息"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_sendsignednotify: 请输入电话号码"));
        // The time 2026-12-20 09:30:00 appears without its seconds, as 09:30, and the address
        // replaces #地点#.
        assertTrue(Scenarios.has(lines, "请您于2026-12-20 09:30，前往三楼会议室，签订劳动合同"));
        // Recipients are the bill's person 4000000001 and user 4900000001.
        assertTrue(Scenarios.has(lines, "[message-sent] to [4000000001,4900000001] \"合同签订通知\""));
        assertTrue(Scenarios.has(lines, "[close] hlcs_sendsignednotify returns success"));
        assertTrue(Scenarios.has(lines, "[success] bos_list: 发送签订通知成功"));
        assertEquals(1, Store.rows("wf_msg_message").size());
        assertTrue(Store.rows("wf_msg_message").get(0).getString("content").contains("(020-12345678)"));
    }
}
