/*
 * Tests the batch renewal bill opened from the due-contract list with contracts 4800000001 and
 * 4800000002, using the two renewal rules of RenewData. It checks how rows are filled from each
 * contract and the chosen rule, how a rule change recomputes them, the row buttons, saving into
 * one single bill per row, and the errors of an empty bill.
 */
package kd.hr.hlcs.formplugin.web.renew;

import static kd.hr.hlcs.Scenarios.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

class RenewBatchTest {

    /**
     * Prefix for a step object so the step targets the batch bill rather than the list; it ends
     * with a comma and a space so more keys can follow.
     */
    private static final String B = "'form': 'hlcs_renewbatchbill', ";

    /**
     * The steps text is appended right after the tblrenew step, so a non-empty argument must start
     * with a comma.
     */
    private static List<String> batch(String steps) {
        return RenewData.run("{'data': {" + RenewData.RULE + "}, 'open': {'form': 'hlcs_duecontractlist'},"
                + "'steps': [{'select': [4800000001, 4800000002]}, {'item': 'tblrenew'}" + steps + "]}");
    }

    /** Rows per contract with file, leader and the unit rule's terms (open-ended after two signs). */
    @Test
    void fillsRowsFromContracts() {
        List<String> lines = batch("");
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.batchno = "));
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.org = #4300000001"));
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.ermanfileid[0] = 4200000001"));
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.leader[0] = #4000000003"));
        // Rule 4910000001 gives limit 3 ending on month 12, day 31, so if yearIn(21) were 2030 the
        // expected row end would be 2033-12-31.
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.reenddate[0] = " + (RenewData.yearIn(21) + 3) + "-12-31"));
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.relimittype[1] = #1020"));
        // Row 1 gets the rule's open-ended type 1020, so its renewal end date is disabled.
        assertTrue(has(lines, "[control] hlcs_renewbatchbill.reenddate[1] enable=false"));
        assertTrue(has(lines, "[show] hlcs_renewinsight InContainer in tabpageap VIEW"));
    }

    /** Header flag copied to rows; a new rule recomputes each row from its own old terms. */
    @Test
    void recomputesRowsOnRuleChange() {
        // Rule 4910000002 has a single entry, limit 2 with monthlimit 6 by signmode 2; row 1 is
        // left with no limit type and the mismatch error is shown.
        List<String> lines = batch(",{" + B + "'set': 'isbillrenew', 'value': true},"
                + "{" + B + "'set': 'renewrule', 'value': 4910000002}");
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.isrenew[1] = true"));
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.reenddate[0] = " + (RenewData.yearIn(21) + 2) + "-07-06"));
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.relimittype[1] = null"));
        assertTrue(has(lines, "[error] hlcs_renewbatchbill: 默认续签规则与原合同续签条件不匹配"));
    }

    /** Export, delete needs a selection, a picked contract is added under the chosen rule and removed again. */
    @Test
    void rowButtons() {
        // After the rule is switched to 4910000002, the add button opens a contract picker;
        // closing it with 4800000004 adds that contract as row 0, which is then selected and
        // deleted.
        List<String> lines = batch(",{" + B + "'click': 'btnentryout'}, {" + B + "'click': 'btnentrydel'},"
                + "{" + B + "'set': 'renewrule', 'value': 4910000002},"
                + "{" + B + "'click': 'btnentryadd'}, {'close': true, 'select': [4800000004]},"
                + "{" + B + "'show': ['personname'], 'row': 0},"
                + "{" + B + "'selectRows': 'entryentity', 'rows': [0]}, {" + B + "'click': 'btnentrydel'}");
        assertTrue(has(lines, "[file] target/exports/exportData.xls rows=2 heads=[姓名, 工号, 甲方, 岗位, 部门, 公司, 续签期限类型"));
        assertTrue(has(lines, "[message] hlcs_renewbatchbill: 数据导出成功！"));
        assertTrue(has(lines, "[error] hlcs_renewbatchbill: 请至少选择一行"));
        assertTrue(has(lines, "[show] bos_listf7 list of hlcs_laborcontract Modal"));
        assertTrue(has(lines, "[value] hlcs_renewbatchbill.personname = 赵六"));
        // the rule chosen before the pick stays and gives the added row its term
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.reenddate[0] = 2029-06-30"));
        // The initial fill writes rule 4910000001 once; a second write would mean the pick had put
        // the default rule back.
        assertEquals(1, lines.stream().filter(l -> l.contains("renewrule = #4910000001")).count());
        assertTrue(has(lines, "[model] hlcs_renewbatchbill.entryentity rows [0] deleted"));
    }

    /** Save makes one renewal bill per row with its own agreement; edit reopens. */
    @Test
    void savesOneBillPerRow() {
        // The header flag first copies true onto both rows, then row 1 is set back to false, so
        // the two saved bills must differ in isbillrenew.
        List<String> lines = batch(",{" + B + "'set': 'isbillrenew', 'value': true},"
                + "{" + B + "'set': 'isrenew', 'value': false, 'row': 1},"
                + "{" + B + "'operation': 'save'}, {" + B + "'operation': 'edit'}");
        assertTrue(has(lines, "[success] hlcs_renewbatchbill: 保存成功"));
        assertTrue(has(lines, "[control] hlcs_renewbatchbill.btnentryadd enable=false"));
        assertTrue(has(lines, "[status] hlcs_renewbatchbill EDIT"));
        List<DynamicObject> bills = Store.rows("hlcs_renewsinglebill");
        assertEquals(2, bills.size());
        for (DynamicObject bill : bills) {
            assertTrue(bill.getString("barcode").startsWith("RLC"));
            assertEquals(4910000001L, bill.getLong("renewrule.id"));
            assertEquals(!"李四".equals(bill.getString("personname")), bill.getBoolean("isbillrenew"));
        }
    }

    /** Without rows nothing is made; the rule picker needs a unit. */
    @Test
    void emptyBatch() {
        // The batch bill is opened on its own with no data, so there is no unit, rule or row, and
        // each of the three steps hits a different guard.
        List<String> lines = RenewData.run("{'open': {'form': 'hlcs_renewbatchbill'}, 'steps': [{" + B + "'f7': 'renewrule'},"
                + "{" + B + "'click': 'btnentryadd'}, {" + B + "'operation': 'save'}]}");
        assertTrue(has(lines, "[error] hlcs_renewbatchbill: 请先选择业务单元！"));
        assertTrue(has(lines, "[error] hlcs_renewbatchbill: 请先选择合同续签规则"));
        assertTrue(has(lines, "[error] hlcs_renewbatchbill: 请先选择需要发起续签申请的人员"));
    }
}
