/*
 * Tests the list of single renewal bills over five seeded bills and one query message: the
 * notice-batch filter and urge icon, opening and deleting bills, urging the leader's answer and
 * sending the signing notice. The list helper opens bos_list for hlcs_renewsinglebill and runs the
 * given steps, which may reopen the list with other parameters.
 */
package kd.hr.hlcs.formplugin.web.renew;

import static kd.hr.hlcs.Scenarios.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Store;

class RenewBillListTest {

    /**
     * The bills cover audit states A, B and C and quiryresult values 1, 5 and 3; query message
     * 4820000001 links bill 4810000001 to leader 4000000003 and was created two days ago.
     */
    private static final String BILLS = "'hlcs_renewsinglebill': ["
            + "{'id': 4810000001, 'billno': 'RLC-001', 'person': 4000000001, 'personname': '张三', 'auditstatus': 'A',"
            + " 'quiryresult': '1', 'publicstatus': '1', 'noicebanchno': 'N1'},"
            + "{'id': 4810000002, 'billno': 'RLC-002', 'person': 4000000002, 'personname': '李四', 'auditstatus': 'B',"
            + " 'quiryresult': '5', 'noicebanchno': 'N2'},"
            + "{'id': 4810000003, 'billno': 'RLC-003', 'personname': '王五', 'personnumber': 'E003', 'auditstatus': 'C',"
            + " 'constatus': '1', 'quiryresult': '3', 'signstatus': '1'},"
            + "{'id': 4810000004, 'billno': 'RLC-004', 'person': 4000000004, 'auditstatus': 'C', 'signstatus': '1'},"
            + "{'id': 4810000005, 'billno': 'RLC-005', 'person': 4000000002, 'auditstatus': 'C', 'signstatus': '1'}],"
            + "'hlcs_querymessage': [{'id': 4820000001, 'renewbill': 4810000001, 'person': {'@ref': 'hers_person', 'id': 4000000001},"
            + " 'leader': {'@ref': 'hers_person', 'id': 4000000003}, 'quiryresult': '1', 'createtime': 'today-2'}]";

    /**
     * params is spliced inside the open object, so a non-empty value must start with a comma;
     * steps is the inside of the steps array.
     */
    private static List<String> list(String params, String steps) {
        return RenewData.run("{'data': {" + BILLS + "}, 'open': {'form': 'bos_list', 'list': 'hlcs_renewsinglebill'"
                + params + "}, 'steps': [" + steps + "]}");
    }

    /** Notice batch filter ("all" = published); urge icon for quiryresult 1 and 3. */
    @Test
    void filtersAndIcons() {
        // The first list opens without parameters and shows the icons; of the two reopened lists,
        // 'all' keeps only bill 4810000001, the one with publicstatus '1', and 'N2' keeps only its
        // own batch.
        List<String> lines = list("", "{'open': {'form': 'bos_list', 'list': 'hlcs_renewsinglebill', 'params': {'noicebanchno': 'all'}}},"
                + "{'open': {'form': 'bos_list', 'list': 'hlcs_renewsinglebill', 'params': {'noicebanchno': 'N2'}}}");
        assertTrue(has(lines, "[cell] bos_list row 4810000001 queryicon = 1"));
        assertTrue(has(lines, "[cell] bos_list row 4810000003 queryicon = 1"));
        assertTrue(has(lines, "[list] bos_list rows [4810000001]"));
        assertTrue(has(lines, "[list] bos_list rows [4810000002]"));
    }

    /** Open existing (VIEW, buttons of B) and new; delete of a submitted bill refused; query reminder. */
    @Test
    void listActions() {
        // Bill 4810000002 is in status B, so its delete is refused and cancelled, and its
        // hyperlink opens it in VIEW with that status passed on.
        List<String> lines = list("", "{'select': [4810000002]}, {'operation': 'delete'}, {'operation': 'bar_query'},"
                + "{'hyperlink': 'billno', 'pk': 4810000002}, {'form': 'bos_list', 'operation': 'new'}");
        assertTrue(has(lines, "[error] bos_list: 暂存的单据才能删除，请先撤销至暂存状态再行删除操作"));
        assertTrue(has(lines, "[operation] bos_list delete cancelled"));
        assertTrue(has(lines, "[success] bos_list: 发送征询提醒成功"));
        assertTrue(has(lines, "[show] hlcs_renewsinglebill \"续签申请单 - 李四\" MainNewTabPage VIEW pk=4810000002 params={\"auditstatus\":\"B\""));
        assertTrue(has(lines, "[show] hlcs_renewsinglebill \"新增续签申请单\" MainNewTabPage ADDNEW params={\"isNew\":\"isNew\"}"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.bar_unsubmit visible=true"));
    }

    /** The urge re-sends the leader's query once per 24 hours and marks the bill; approved bills refused. */
    @Test
    void urgesQuery() {
        // The first urge on bill 4810000001 succeeds, the same urge right after is refused by the
        // one-day rule, and bill 4810000003, approved with constatus '1', is refused by its
        // status.
        List<String> lines = list("", "{'hyperlink': 'queryicon', 'pk': 4810000001}, {'confirm': 'Yes'},"
                + "{'hyperlink': 'queryicon', 'pk': 4810000001}, {'confirm': 'Yes'},"
                + "{'hyperlink': 'queryicon', 'pk': 4810000003}");
        assertTrue(has(lines, "[message-sent] to [4000000003] \"请尽快反馈张三的续签意向征询，您的意见很重要！\""));
        assertTrue(has(lines, "[success] bos_list: 发送催办消息成功"));
        assertTrue(has(lines, "[error] bos_list: 催办消息已经发送，请不要在一天之内多次催办。"));
        assertTrue(has(lines, "[error] bos_list: 只可向审批状态为暂存/已提交/待重新提交/审批中/审批通过未生效的单据发送催办"));
        assertEquals("1", Store.row("hlcs_renewsinglebill", 4810000001L).getString("isremind"));
        // After one successful urge the query message holds oldlimit 1.
        assertEquals(1, Store.row("hlcs_querymessage", 4820000001L).getInt("oldlimit"));
    }

    /** The notice previews the filled fields and goes to the bills' persons and me. */
    @Test
    void sendsNotice() {
        // One bill goes straight to the notice form; the preview shows the placeholders until
        // place and linkman are set, and the send goes to person 4000000003 and user 4900000001.
        List<String> lines = list("", "{'select': [4810000003]}, {'operation': 'sendmsg'},"
                + "{'set': 'place', 'value': '3号会议室'}, {'set': 'linkman', 'value': '王经理'},"
                + "{'operation': 'messagebt'}, {'close': true},"
                + "{'select': [4810000004, 4810000005]}, {'operation': 'sendmsg'}, {'click': 'confirm'}");
        assertTrue(has(lines, "[show] hlcs_renewsignnotify Modal ADDNEW params={\"id\":[4000000003]}"));
        assertTrue(has(lines, "请您于#时间#，前往#地点#，续签劳动合同"));
        assertTrue(has(lines, "请您于#时间#，前往3号会议室，续签劳动合同"));
        assertTrue(has(lines, "[message-sent] to [4000000003,4900000001] \"合同续签通知\""));
        assertTrue(has(lines, "如有其它疑问请您联系王经理(#联系方式#)"));
        assertTrue(has(lines, "[success] bos_list: 发送签订通知成功"));
        assertTrue(has(lines, "[show] hlcs_mulevent \"发送签订通知确认\" Modal"));
        assertTrue(has(lines, "[show] hlcs_renewsignnotify Modal ADDNEW params={\"id\":[4000000004,4000000002]}"));
    }

    /** A notice form that returns anything but success reports failure. */
    @Test
    void noticeFailure() {
        // Closing the notice form returns 'fail' as its data, which the list reports as a failed
        // send.
        List<String> lines = list("", "{'select': [4810000003]}, {'operation': 'sendmsg'}, {'close': true, 'data': 'fail'}");
        assertTrue(has(lines, "[error] bos_list: 发送签订通知失败"));
    }
}
