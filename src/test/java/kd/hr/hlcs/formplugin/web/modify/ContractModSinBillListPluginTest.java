/*
 * Tests the list of single change bills: its column values, the billno link that opens a single
 * bill or its batch, and the guards on delete, discard, unsubmit and submit-and-effect. DATA holds
 * four single bills, three change records and a data-mutex row. run puts DATA in front of the
 * given steps through ContractModSinBillPluginTest.run, and on wraps each step so it targets
 * bos_list.
 */
package kd.hr.hlcs.formplugin.web.modify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class ContractModSinBillListPluginTest {

    /** Drafts 11 (future start) and 12 (past start), submitted 13, batch row 14 of batch 1 locked by another user. */
    static final String DATA = "'hlcs_contractmodbill': [{'id': 4910000001, 'billno': 'ULC-B1', 'batchno': 'B001', 'auditstatus': 'B'}],"
            + " 'hlcs_contractmodsinbill': ["
            + "{'id': 4910000011, 'billno': 'ULC-1', 'auditstatus': 'A', 'person': 4000000001, 'contract': 4800000001, 'startdate': '2024-01-01'},"
            + "{'id': 4910000012, 'billno': 'ULC-2', 'auditstatus': 'A', 'person': 4000000002, 'contract': 4800000002, 'startdate': '2023-06-01'},"
            + "{'id': 4910000013, 'billno': 'ULC-3', 'auditstatus': 'B', 'person': 4000000004, 'contract': 4800000004},"
            + "{'id': 4910000014, 'billno': 'ULC-4', 'auditstatus': 'B', 'batchno': 'B001', 'contractmodbill': 4910000001,"
            + " 'person': 4000000003, 'contract': 4800000003}],"
            + " 'hlcs_modifyfield': [{'id': 4920000011, 'modsinbill': 4910000011, 'limittype': 1020, 'partya': 4500000002, 'startdate': 'today+10'},"
            + "{'id': 4920000012, 'modsinbill': 4910000012, 'enddate': '2030-05-31', 'limit': 7},"
            + "{'id': 4920000014, 'modsinbill': 4910000014, 'enddate': '2031-01-31'}],"
            + " 'bos_datamutex': [{'id': 4930000001, 'dataobjid': '4910000001', 'groupid': 'modify', 'entitykey': 'hlcs_contractmodbill',"
            + " 'userid': '4900000009'}]";

    /**
     * run("") only opens the list, which is enough for the column checks.
     */
    static List<String> run(String steps) {
        return ContractModSinBillPluginTest.run(DATA, steps);
    }

    /**
     * step must be a fragment without braces, because it is wrapped here and given the list as its
     * form.
     */
    static String on(String step) {
        return "{" + step + ", 'form': 'bos_list'}";
    }

    /** the field form opened for the cache; columns show the batch flag, batch status and changed values. */
    @Test
    void columns() {
        // Opening the list alone already shows the field form, as the first assertion checks.
        List<String> lines = run("");
        assertTrue(Scenarios.has(lines, "[show] hlcs_modifyfield MainNewTabPage"));
        // Rows 11 and 12 show values from their change records. The ids for limittype and partya
        // are resolved to names, and enddate and limit are shown as stored.
        assertTrue(Scenarios.has(lines, "[cell] bos_list row 4910000011 startdate = "));
        assertTrue(Scenarios.has(lines, "[cell] bos_list row 4910000011 limittype.name = 无固定期限"));
        assertTrue(Scenarios.has(lines, "[cell] bos_list row 4910000011 partya.name = 北方科技有限公司"));
        assertTrue(Scenarios.has(lines, "[cell] bos_list row 4910000012 enddate = 2030-05-31"));
        assertTrue(Scenarios.has(lines, "[cell] bos_list row 4910000012 limit = 7"));
        // The batch row shows isbatch 0 and auditstatus B.
        assertTrue(Scenarios.has(lines, "[cell] bos_list row 4910000014 isbatch = 0"));
        assertTrue(Scenarios.has(lines, "[cell] bos_list row 4910000014 auditstatus = B"));
    }

    /** billno opens the single bill or the batch bill (locked by another user: read-only); new bill caption. */
    @Test
    void openBills() {
        // The steps open single bill 11, then batch row 14, then create a new bill.
        List<String> lines = run(on("'hyperlink': 'billno', 'pk': 4910000011") + "," + on("'hyperlink': 'billno', 'pk': 4910000014")
                + "," + on("'operation': 'new'"));
        // A single bill opens with its own id in params, while a batch row opens the batch
        // 4910000001 with its batch number B001 in params.
        assertTrue(Scenarios.has(lines, "[show] hlcs_contractmodsinbill \"变更申请单 - 张三\" MainNewTabPage VIEW pk=4910000011"
                + " params={\"auditstatus\":\"A\",\"contractStatus\":\"1\",\"params\":[4910000011],\"billno\":\"billno\"}"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_contractmodbill MainNewTabPage VIEW pk=4910000001"
                + " params={\"auditstatus\":\"B\",\"contractStatus\":\"1\",\"params\":[\"B001\"],\"billno\":\"billno\"}"));
        // bar_submit is disabled on the batch because another user holds its lock. The assertion
        // two lines down checks that the new single bill is not disabled.
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodbill.bar_submit enable=false"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_contractmodsinbill \"新增变更申请单\" MainNewTabPage ADDNEW"));
        assertTrue(!Scenarios.has(lines, "[control] hlcs_contractmodsinbill.bar_submit enable=false"));
    }

    /** delete and discard of a submitted bill refused; unsubmit of a mixed selection refused, of a single one done. */
    @Test
    void guards() {
        // Delete and discard are tried on submitted bill 13. Unsubmit is tried on batch row 14
        // alone, then on 13 and 14 together, which gets a confirm for the mixed selection, and
        // finally on 13 alone.
        List<String> lines = run(on("'select': [4910000013]") + "," + on("'operation': 'delete'") + "," + on("'operation': 'discard'")
                + "," + on("'select': [4910000014]") + "," + on("'operation': 'unsubmit'")
                + "," + on("'select': [4910000013, 4910000014]") + "," + on("'operation': 'unsubmit'")
                + "," + on("'select': [4910000013]") + "," + on("'operation': 'unsubmit'"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 暂存的单据才能删除，请先撤销至暂存状态再行删除操作"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 您所选择的是批量变更申请单，请进入单据详情页面操作"));
        assertTrue(Scenarios.has(lines, "[confirm] bos_list: 您共选择了2条数据，其中1条是批量变更单，请进入单据详情页面操作；"));
        // Only the lone unsubmit of 13 took effect, and batch row 14 stays at B.
        assertEquals("A", Store.row("hlcs_contractmodsinbill", 4910000013L).getString("auditstatus"));
        assertEquals("B", Store.row("hlcs_contractmodsinbill", 4910000014L).getString("auditstatus"));
    }

    /** submit refused for a batch row and for non-drafts; submit-and-effect of drafts replaces the due contract only. */
    @Test
    void submitAndEffect() {
        // donothing_list with a batch row in the selection asks for confirmation. submitandeffect
        // on submitted bill 13 is refused. Drafts 11 and 12 are then effected together.
        List<String> lines = run(on("'select': [4910000011, 4910000014]") + "," + on("'operation': 'donothing_list'")
                + "," + on("'select': [4910000013]") + "," + on("'operation': 'submitandeffect'")
                + "," + on("'select': [4910000011, 4910000012]") + "," + on("'operation': 'submitandeffect'"));
        assertTrue(Scenarios.has(lines, "[confirm] bos_list: 您共选择2条数据，其中1条是批量变更单"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 只可提交并生效审批状态为暂存的单据"));
        // Both drafts reach C, but only contract 2, whose start is past, is replaced with status
        // -3 and a new version. Contract 1 keeps status 1 and gets no version.
        assertEquals("C", Store.row("hlcs_contractmodsinbill", 4910000011L).getString("auditstatus"));
        assertEquals("C", Store.row("hlcs_contractmodsinbill", 4910000012L).getString("auditstatus"));
        assertEquals("1", Store.row("hlcs_laborcontractsource", 4800000001L).getString("status"));
        assertEquals("-3", Store.row("hlcs_laborcontractsource", 4800000002L).getString("status"));
        DynamicObject version = ContractModSinBillPluginTest.newVersion(4800000002L);
        // The version takes limit 7 from record 12. It keeps the start 2023-06-01 and partya
        // 4500000001, since that record changes neither.
        assertEquals(7, version.getInt("limit"));
        assertEquals("2023-06-01", String.format("%tF", version.getDate("startdate")));
        assertEquals(4500000001L, version.getLong("partya.id"));
        assertEquals(null, ContractModSinBillPluginTest.newVersion(4800000001L));
        // donothing_list on draft 11 alone sets it to B.
        lines = run(on("'select': [4910000011]") + "," + on("'operation': 'donothing_list'"));
        assertEquals("B", Store.row("hlcs_contractmodsinbill", 4910000011L).getString("auditstatus"));
    }
}
