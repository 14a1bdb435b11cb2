/*
 * Drives the multi-bill contract signing form through scripted scenarios. It checks both the event
 * lines each run returns and the sign bills stored afterwards. Every test starts from the path
 * built by batch: the sign-bill list, two selected bills, the batchcontract operation and the
 * confirm dialog. Each test then appends its own steps on the batch form. Store rows read after
 * the run show what the form's operations persisted.
 */
package kd.hr.hlcs.formplugin.web.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class ContractSignMulBillPluginTest {

    /**
     * Prefix for a step aimed at the batch form; it ends in ", " so the step's own action follows
     * inside the same braces.
     */
    private static final String MUL = "'form': 'hlcs_signbillmulty', ";

    /** The batch form opened from the sign-bill list for bills 1 and 2 (one business unit), then the given steps. */
    private static List<String> batch(String steps) {
        // The appended steps go straight after the confirm step inside the steps array. A
        // non-empty argument must therefore begin with a comma, and an empty one runs only the
        // opening path.
        return Scenarios.run("{'open': {'form': 'bos_list', 'list': 'hlcs_signbillsingle'}, 'steps': ["
                + "{'select': [4940000001, 4940000002]}, {'operation': 'batchcontract'},"
                + "{'form': 'hlcs_mulevent', 'click': 'confirm'}" + steps + "]}");
    }

    private static String endDate(long billId) {
        // Reads a sign bill's stored end date and formats it as yyyy-MM-dd in the default time
        // zone, so it can be compared with the date text the grid shows.
        return new SimpleDateFormat("yyyy-MM-dd").format(Store.row("hlcs_signbillsingle", billId).getDate("enddate"));
    }

    /** Submit and effect: rows, rule, pick, end dates the rule computes. */
    @Test
    void batchSignWithRule() {
        // The first addbt runs before any rule is set and is expected to be refused. After rule
        // 4910000001 is set, the second addbt opens the picker, where bill 4940000003 is chosen as
        // a third row.
        List<String> lines = batch(", {" + MUL + "'click': 'addbt'}, {" + MUL + "'set': 'signrule', 'value': 4910000001},"
                + "{" + MUL + "'click': 'addbt'}, {'close': true, 'select': [4940000003]},"
                + "{" + MUL + "'show': ['entryenddate', 'billid'], 'row': 2}, {" + MUL + "'item': 'bar_submiteffect'}");
        // Only the field name is given, so the generated batch number itself is not checked.
        assertTrue(Scenarios.has(lines, "[model] hlcs_signbillmulty.batchno = "));
        assertTrue(Scenarios.has(lines, "[control] hlcs_signbillmulty.org enable=false"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_signbillmulty.probationperiodstr[0] = 3月"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_signbillmulty: 请先选择合同新签规则"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_signbillmulty.partya = #4500000001"));
        // 2029-07-04 is the end date the single-bill test traces for rule 4910000001: 2026-01-05
        // plus 3 years and 6 months, less one day.
        assertTrue(Scenarios.has(lines, "[model] hlcs_signbillmulty.entryenddate[1] = 2029-07-04"));
        assertTrue(Scenarios.has(lines, "[list] bos_listf7 rows [4940000003, 4940000004, 4940000005]"));
        assertTrue(Scenarios.has(lines, "[value] hlcs_signbillmulty.billid = 4940000003"));
        assertTrue(Scenarios.has(lines, "[success] hlcs_signbillmulty: 提交并生效成功"));
        assertTrue(Scenarios.has(lines, "[close] hlcs_signbillmulty"));
        // the stored end date is the one the grid showed: start + limit years + month limit - 1 day
        for (long id : new long[]{4940000001L, 4940000002L, 4940000003L}) {
            assertEquals("C", Store.row("hlcs_signbillsingle", id).getString("auditstatus"));
            assertEquals("2029-07-04", endDate(id));
            assertEquals("1", Store.row("hlcs_signbillsingle", id).getString("signstatus"));
        }
    }

    /** Saving without a rule stores the bills; save and edit switch the form. */
    @Test
    void saveWithoutRuleThenEdit() {
        // No rule is set here; the steps run submit-and-effect, then save, then edit.
        List<String> lines = batch(", {" + MUL + "'item': 'bar_submiteffect'}, {" + MUL + "'item': 'bar_save'}, {" + MUL + "'item': 'bar_edit'}");
        assertTrue(Scenarios.has(lines, "[success] hlcs_signbillmulty: 保存成功"));
        assertTrue(Scenarios.has(lines, "[status] hlcs_signbillmulty VIEW"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_signbillmulty.bar_edit visible=true"));
        assertTrue(Scenarios.has(lines, "[status] hlcs_signbillmulty EDIT"));
        // Bill 4940000001 is still draft "A" after the submit-and-effect step, with sign status
        // "1".
        assertEquals("A", Store.row("hlcs_signbillsingle", 4940000001L).getString("auditstatus"));
        assertEquals("1", Store.row("hlcs_signbillsingle", 4940000001L).getString("signstatus"));
    }

    /** The rows exported to a workbook; a mode-1 rule shows end month and day. */
    @Test
    void exportRows() {
        // Rule 4910000002 computes the end date as December 31 of a later year instead of adding a
        // term, hence the month-and-day text.
        List<String> lines = batch(", {" + MUL + "'set': 'signrule', 'value': 4910000002}, {" + MUL + "'click': 'btnentryout'}");
        assertTrue(Scenarios.has(lines, "[model] hlcs_signbillmulty.enddatestr = 12月31日"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_signbillmulty.entryenddate[0] = 2028-12-31"));
        // rows=2 matches the two bills selected on the opening path.
        assertTrue(Scenarios.has(lines, "[file] target/exports/exportData.xls rows=2"));
        assertTrue(Scenarios.has(lines, "[message] hlcs_signbillmulty: 数据导出成功！"));
    }
}
