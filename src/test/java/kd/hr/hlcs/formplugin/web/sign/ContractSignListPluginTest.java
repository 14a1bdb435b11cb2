/*
 * Drives the new-sign bill list, a bos_list over hlcs_signbillsingle, through scripted selections
 * and operations. It checks the refusals, the dialogs and forms opened, and the list refreshes
 * after they close. Selections hold row ids, and each operation acts on the rows selected last.
 * Several multi-row operations pass through the hlcs_mulevent confirm dialog before the next form
 * opens.
 */
package kd.hr.hlcs.formplugin.web.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class ContractSignListPluginTest {

    /**
     * Opens the list of hlcs_signbillsingle as the scenario's first view.
     */
    private static final String OPEN = "'open': {'form': 'bos_list', 'list': 'hlcs_signbillsingle'}, ";

    /**
     * Names bos_list as the target form of a step, so the step reaches the list after another form
     * has been shown.
     */
    private static final String LIST = "'form': 'bos_list', ";

    /** New, submit, delete, cancel sign, the bill hyperlink and the add-person operations of the bill list. */
    @Test
    void listOperations() {
        // Each select replaces the selection before the operation that follows it. The empty
        // select makes cancelsign report that nothing is chosen, and rows 4940000003 and
        // 4940000005 make it report that only signed bills can be cancelled.
        List<String> lines = Scenarios.run("{" + OPEN + "'steps': [{'operation': 'new'},"
                + "{" + LIST + "'select': [4940000001, 4940000002]}, {" + LIST + "'operation': 'submit'},"
                + "{" + LIST + "'select': [4940000001, 4940000003]}, {" + LIST + "'operation': 'delete'},"
                + "{" + LIST + "'select': []}, {" + LIST + "'operation': 'cancelsign'},"
                + "{" + LIST + "'select': [4940000003, 4940000005]}, {" + LIST + "'operation': 'cancelsign'},"
                + "{" + LIST + "'hyperlink': 'billno', 'pk': 4940000003},"
                + "{" + LIST + "'operation': 'do_addpersonbill'}, {" + LIST + "'operation': 'do_noentrypersonbill'}]}");
        assertTrue(Scenarios.has(lines, "[show] hlcs_signbillsingle \"新增新签申请单\" MainNewTabPage ADDNEW"));
        assertTrue(Scenarios.has(lines, "[operation] bos_list new cancelled"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 检测到所选员工赵六已离职，无法继续当前操作"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 暂存的单据才能删除，请先撤销至暂存状态再行删除操作"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 请先选择需要取消签订确认的单据"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 只可取消已签订的人员单据"));
        assertTrue(Scenarios.has(lines, "[filter] auditstatus defaults=[[A, B, D, G]]"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_signbillsingle \"新签申请单 - 张三\" MainNewTabPage VIEW pk=4940000003"));
        assertTrue(Scenarios.has(lines, "\"新增新签申请单\" MainNewTabPage ADDNEW params={\"isEntried\":\"isEntried\"}"));
        // The submit of 4940000001 and 4940000002 is refused because a selected employee has left,
        // so the stored status of 4940000001 stays A.
        assertEquals("A", Store.row("hlcs_signbillsingle", 4940000001L).getString("auditstatus"));
    }

    /** One row opens the notice for its person; several go through the check dialog, also to persons. */
    @Test
    void sendNotice() {
        // One selected row opens the notice directly. Closing with 'success' or 'fail' decides
        // which message appears. Two rows go through the confirm dialog first.
        List<String> lines = Scenarios.run("{" + OPEN + "'steps': [{'select': [4940000003]}, {'operation': 'sendmsg'},"
                + "{'close': true, 'data': 'success'}, {" + LIST + "'select': [4940000003, 4940000005]},"
                + "{" + LIST + "'operation': 'sendmsg'}, {'form': 'hlcs_mulevent', 'click': 'confirm'}, {'close': true, 'data': 'fail'}]}");
        List<String> shown = Runner.of(lines, "show");
        assertTrue(Scenarios.has(shown, "hlcs_sendsignednotify Modal ADDNEW params={\"id\":[4000000001]}"));
        assertTrue(Scenarios.has(lines, "[success] bos_list: 发送签订通知成功"));
        assertTrue(Scenarios.has(shown, "hlcs_mulevent"));
        // The notice receives the person id 4000000001, not the bill id 4940000003.
        assertFalse(Scenarios.has(shown, "params={\"id\":[4940000003]}"));
        // The notice for person 4000000001 opens twice, once from the single row and once after
        // the confirm dialog for two rows.
        assertEquals(2, shown.stream().filter(l -> l.contains("hlcs_sendsignednotify Modal ADDNEW params={\"id\":[4000000001]}")).count());
        assertTrue(Scenarios.has(lines, "[error] bos_list: 发送签订通知失败"));
    }

    /** The batch pick lookup, and the list refreshed when it closes. */
    @Test
    void batchPick() {
        // Closing the lookup with a selection triggers a refresh of the list.
        List<String> lines = Scenarios.run("{" + OPEN + "'steps': [{'operation': 'addbt'}, {'close': true, 'select': [4940000003]}]}");
        assertTrue(Scenarios.has(lines, "[show] bos_listf7 list of hlcs_signbillmullist Modal"));
        assertTrue(Scenarios.has(lines, "[operation] bos_list refresh"));
    }

    /** Draft bills only; one business unit needed; one bill opens itself; several go through the check dialog to the batch form, whose closing refreshes the list. */
    @Test
    void batchContract() {
        // Four batches run in order. Rows 3 and 5 are not drafts. Rows 1 and 4 lie in different
        // units. Row 1 alone opens its own bill. Rows 1 and 2 go through the confirm dialog to the
        // batch form, which gets org 4300000001 and then is closed.
        List<String> lines = Scenarios.run("{" + OPEN + "'steps': [{'select': [4940000003, 4940000005]},"
                + "{'operation': 'batchcontract'}, {" + LIST + "'select': [4940000001, 4940000004]}, {" + LIST + "'operation': 'batchcontract'}, {" + LIST + "'select': [4940000001]}, {" + LIST + "'operation': 'batchcontract'},"
                + "{" + LIST + "'select': [4940000001, 4940000002]}, {" + LIST + "'operation': 'batchcontract'},"
                + "{'form': 'hlcs_mulevent', 'click': 'confirm'}, {'form': 'hlcs_signbillmulty', 'close': true}]}");
        assertTrue(Scenarios.has(lines, "[error] bos_list: 只可为审批状态为暂存或者待重新提交的单据人员生成合同信息"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 只可向同一人事业务单元下的员工发起生成合同操作，请重新选择"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_signbillsingle \"新签申请单 - 李四\" MainNewTabPage"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_mulevent \"生成合同人员确认\" Modal"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_signbillmulty MainNewTabPage ADDNEW"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_signbillmulty.org = #4300000001"));
        // The refresh must follow the batch form's close, two output lines after it.
        assertTrue(lines.get(lines.indexOf("[close] hlcs_signbillmulty") + 2).startsWith("[operation] bos_list refresh"));
    }
}
