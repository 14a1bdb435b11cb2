/*
 * Runs the same seeded data and list steps against the terminate and the dissolve single-bill
 * lists, so the two tests differ only in entity, bill-number prefix and expected lines. The seeded
 * renewal for contract 4800000001 blocks the terminate submit of the draft, which therefore stays
 * deletable. The dissolve list passes that submit, so its draft becomes non-draft and none of its
 * deletes succeeds.
 */
package kd.hr.hlcs.formplugin.web.stop;

import static kd.hr.hlcs.Scenarios.assertLines;
import static kd.hr.hlcs.formplugin.web.stop.StopSingleBillTest.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hlcs.Scenarios;

class StopBillListTest {

    /** Two bills of a list: a draft of person 1 (whose contract has a renewal in progress) and a submitted one of person 4. */
    static String data(String entity, String prefix) {
        // Seeds draft 4810000101 for contract 4800000001 and submitted 4810000102 for contract
        // 4800000004, both with constatus "1". It also seeds renewal RLC-009 in status "B" whose
        // oldcon is contract 4800000001. The fragment must follow "{" and be followed by the open
        // key.
        return "'data': {'" + entity + "': ["
                + "{'id': 4810000101, 'billno': '" + prefix + "-001', 'personname': '张三', 'person': 4000000001,"
                + " 'contract': 4800000001, 'auditstatus': 'A', 'constatus': '1'},"
                + "{'id': 4810000102, 'billno': '" + prefix + "-002', 'personname': '赵六', 'person': 4000000004,"
                + " 'contract': 4800000004, 'auditstatus': 'B', 'constatus': '1'}],"
                + "'hlcs_renewsinglebill': [{'id': 4810000201, 'billno': 'RLC-009', 'oldcon': 4800000001, 'auditstatus': 'B'}]}";
    }

    static String steps() {
        // Order matters: submit of 101 comes before the deletes, so its outcome decides whether
        // the final delete of 101 alone finds a draft. Delete and discard of both bills are
        // refused because 102 is submitted.
        return "'steps': [{'hyperlink': 'billno', 'pk': 4810000102}, {'operation': 'new', 'form': 'bos_list'},"
                + "{'select': [4810000101], 'form': 'bos_list'}, {'operation': 'submit', 'form': 'bos_list'},"
                + "{'select': [4810000101, 4810000102], 'form': 'bos_list'}, {'operation': 'delete', 'form': 'bos_list'},"
                + "{'operation': 'discard', 'form': 'bos_list'},"
                + "{'select': [4810000101], 'form': 'bos_list'}, {'operation': 'delete', 'form': 'bos_list'}]";
    }

    /** The terminate list opens bills, checks submit and refuses to delete non-drafts. */
    @Test
    void terminateList() {
        List<String> lines = run("{" + data("hlcs_termconsinglebill", "TLC")
                + ", 'open': {'form': 'bos_list', 'list': 'hlcs_termconsinglebill'}, " + steps() + "}");
        // The hyperlink on 102 opens it in view mode with its contract and audit status as params,
        // and bar_unsubmit shows because it is submitted. The last expected line is the final
        // delete of the still-draft 101.
        assertLines(lines, "[show] hlcs_termconsinglebill \"终止申请单 - 赵六\" MainNewTabPage VIEW pk=4810000102"
                        + " params={\"constatus\":\"1\",\"auditstatus\":\"B\"}",
                "[control] hlcs_termconsinglebill.bar_unsubmit visible=true", "[control] hlcs_termconsinglebill.lblbillnoview text=TLC-002",
                "[show] hlcs_termconsinglebill \"新增终止申请单\" MainNewTabPage ADDNEW params={\"isNew\":\"isNew\"}",
                "[control] hlcs_termconsinglebill.person visible=true",
                "[error] bos_list: 检测到张三已有进行中的续签申请，单据编号为RLC-009，不可发起合同终止申请",
                "[operation] bos_list submit cancelled",
                "[error] bos_list: 暂存的单据才能删除，请先撤销至暂存状态再行删除操作", "[operation] bos_list delete cancelled",
                "[error] bos_list: 暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作", "[operation] bos_list discard cancelled",
                "[store] delete hlcs_termconsinglebill id=4810000101");
    }

    /** The dissolve list: captions in its wording; submit is not checked, so no draft is left to delete. */
    @Test
    void dissolveList() {
        List<String> lines = run("{" + data("hlcs_dissconsinglebill", "DLC")
                + ", 'open': {'form': 'bos_list', 'list': 'hlcs_dissconsinglebill'}, " + steps() + "}");
        // Submit of 101 passes despite the renewal, so every later delete or discard is cancelled.
        assertLines(lines, "[show] hlcs_dissconsinglebill \"解除申请单 - 赵六\" MainNewTabPage VIEW pk=4810000102"
                        + " params={\"constatus\":\"1\",\"auditstatus\":\"B\"}",
                "[show] hlcs_dissconsinglebill \"新增解除申请单\" MainNewTabPage ADDNEW params={\"isNew\":\"isNew\"}",
                "[operation] bos_list submit success ids=[4810000101]",
                "[operation] bos_list delete cancelled", "[operation] bos_list discard cancelled");
        // No delete reaches the store on the dissolve list.
        assertFalse(Scenarios.has(lines, "[store] delete"));
    }
}
