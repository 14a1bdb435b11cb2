/*
 * Tests the batch change bill hlcs_contractmodbill together with the single bills
 * (hlcs_contractmodsinbill) and change records (hlcs_modifyfield) that belong to it. Every
 * scenario goes through ContractModSinBillPluginTest.run, so the change list opens before the
 * steps are played. Results are read from the emitted lines and from Store rows after the run.
 * STORED supplies a submitted batch for the refusal and stored-batch tests, and open builds the
 * step that starts a batch from the contract list.
 */
package kd.hr.hlcs.formplugin.web.modify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class ContractModBillPluginTest {

    /**
     * This fragment is spliced into a step so that the step acts on the batch form rather than on
     * the list or on the field page.
     */
    static final String BATCH = "'form': 'hlcs_contractmodbill'";

    /** A stored batch B001 of contracts 1 and 2, submitted, each single bill with its end-date change. */
    static final String STORED = "'hlcs_contractmodbill': [{'id': 4910000001, 'billno': 'ULC-B1', 'batchno': 'B001', 'auditstatus': 'B'}],"
            + " 'hlcs_contractmodsinbill': [{'id': 4910000014, 'billno': 'ULC-4', 'auditstatus': 'B', 'batchno': 'B001',"
            + " 'contractmodbill': 4910000001, 'person': 4000000001, 'contract': 4800000001, 'startdate': '2024-01-01'},"
            + " {'id': 4910000015, 'billno': 'ULC-5', 'auditstatus': 'B', 'batchno': 'B001', 'contractmodbill': 4910000001,"
            + " 'person': 4000000002, 'contract': 4800000002, 'startdate': '2023-06-01'}],"
            + " 'hlcs_modifyfield': [{'id': 4920000014, 'modsinbill': 4910000014, 'enddate': '2031-01-31'},"
            + " {'id': 4920000015, 'modsinbill': 4910000015, 'enddate': '2031-01-31'}]";

    /**
     * Delegates to the single-bill test, so batch scenarios get the same data wrapper and the same
     * opening of the change list.
     */
    static List<String> run(String data, String steps) {
        return ContractModSinBillPluginTest.run(data, steps);
    }

    /**
     * contracts is pasted raw into the params array. open("") gives a batch with no contract rows,
     * and open("4800000001") gives one row for contract 1.
     */
    static String open(String contracts) {
        return "{'open': {'form': 'hlcs_contractmodbill', 'status': 'ADDNEW', 'params': {'list': 'list', 'params': [" + contracts
                + "]}}, 'form': 'bos_list'}";
    }

    /**
     * a draft batch given contract 1, person 2 added from the list,
     * the remark copied, end date changed, saved (single bills and change records made), exported, submitted, approved.
     */
    @Test
    void newBatchThroughApproval() {
        // The opening step is rewritten from ADDNEW to EDIT on the stored draft 4910000002. Person
        // 4000000002 is then returned from the list that btnnewentry shows. The workflow step runs
        // the audit-pass plugin with the batch id as its business key.
        List<String> lines = run("'hlcs_contractmodbill': [{'id': 4910000002, 'batchno': 'B002', 'org': 4300000001}]",
                open("4800000001").replace("'status': 'ADDNEW'", "'pk': 4910000002, 'status': 'EDIT'") + ","
                + " {'item': 'btnnewentry', " + BATCH + "}, {'close': true, 'data': [{'person': 4000000002}]},"
                + " {'set': 'changeremark', 'value': '期限调整', " + BATCH + "}, {'click': 'lbladd', " + BATCH + "},"
                + " {'treeCheck': 'fieldtree', 'nodes': ['enddate']}, {'click': 'btnok'},"
                + " {'set': 'enddate', 'value': '2032-01-31', 'form': 'hlcs_modifyfield'}, {'operation': 'save', " + BATCH + "},"
                + " {'item': 'btnexport', " + BATCH + "}, {'operation': 'submit', " + BATCH + "},"
                + " {'workflow': 'kd.hr.hlcs.formplugin.web.modify.ContractModBillAuditPassPlugin', 'entity': 'hlcs_contractmodbill',"
                + " 'businessKey': '4910000002'}");
        // Only the ULC prefix of the barcode and of the QR code url is checked.
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.barcode = ULC"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodbill.qrcode url=ULC"));
        assertTrue(Scenarios.has(lines, "[show] hers_erfiletreelistf7 list of hers_ermanfilef7list Modal"));
        // Row index 1 is the added person's row. It gets contract 4800000002, and the remark and
        // the new end date are copied into it.
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.contract[1] = #4800000002"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.changedescription[1] = 期限调整"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.enddate_modify[1] = 2032-01-31"));
        // rows=2 matches the two entry rows, contract 1 and the added person.
        assertTrue(Scenarios.has(lines, "[file] target/exports/exportData.xls rows=2"));
        assertTrue(Scenarios.has(lines, "[message] hlcs_contractmodbill: 数据导出成功！"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_modifyfield InContainer in panelmodifypage VIEW pk="));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodbill.btnunsubmit visible=true"));
        // The save wrote two single bills, and each links back to the batch with contractstatus
        // "1".
        List<DynamicObject> singles = Store.rows("hlcs_contractmodsinbill");
        assertEquals(2, singles.size());
        DynamicObject batch = Store.rows("hlcs_contractmodbill").get(0);
        for (DynamicObject single : singles) {
            assertEquals(batch.getPkValue(), single.getDynamicObject("contractmodbill").getPkValue());
            assertEquals("1", single.getString("contractstatus"));
        }
        assertEquals(2, Store.rows("hlcs_modifyfield").size());
        // After approval the second single bill is at C. Its source contract turns -3, and a new
        // version takes the end date with status 1.
        assertEquals("C", Store.rows("hlcs_contractmodsinbill").get(1).getString("auditstatus"));
        assertEquals("-3", Store.row("hlcs_laborcontractsource", 4800000002L).getString("status"));
        DynamicObject version = ContractModSinBillPluginTest.newVersion(4800000002L);
        assertEquals("2032-01-31", String.format("%tF", version.getDate("enddate")));
        assertEquals("1", version.getString("status"));
        // Contract 1 gets a version with the same new end date, so approval applied the change to
        // both rows.
        assertEquals("2032-01-31", String.format("%tF", ContractModSinBillPluginTest.newVersion(4800000001L).getDate("enddate")));
    }

    /** submit-and-effect of a new batch writes its single bills (numbered by their rule) and change records first. */
    @Test
    void submitAndEffect() {
        // save_effect is used on a batch that was never saved.
        List<String> lines = run("", open("4800000001") + ", {'click': 'lbladd', " + BATCH + "},"
                + " {'treeCheck': 'fieldtree', 'nodes': ['enddate']}, {'click': 'btnok'},"
                + " {'set': 'enddate', 'value': '2032-01-31', 'form': 'hlcs_modifyfield'}, {'operation': 'save_effect', " + BATCH + "}");
        DynamicObject single = Store.rows("hlcs_contractmodsinbill").get(0);
        // The single bill's number comes from its numbering rule and starts with ULC-.
        assertTrue(single.getString("billno").startsWith("ULC-"));
        DynamicObject record = Store.rows("hlcs_modifyfield").get(0);
        // The field page is shown with the stored record's id, so the change record already exists
        // when the page is reloaded.
        assertTrue(Scenarios.has(lines, "[show] hlcs_modifyfield InContainer in panelmodifypage VIEW pk=" + record.getPkValue()));
    }

    /** a new batch; a person with a change in progress refused; no rows, no fields. */
    @Test
    void refusals() {
        // The batch opens with no contracts and the org is then set. Export on empty rows gives
        // the tip. Person 4000000002 already has ULC-5 in progress in the STORED batch, and the
        // save finds no change field.
        List<String> lines = run(STORED, open("") + ", {'set': 'org', 'value': 4300000001, " + BATCH + "},"
                + " {'item': 'btnexport', " + BATCH + "}, {'item': 'btnnewentry', " + BATCH + "},"
                + " {'close': true, 'data': [{'person': 4000000002}]}, {'operation': 'save', " + BATCH + "}");
        // batchno is written to the model when the new batch opens.
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.batchno = "));
        assertTrue(Scenarios.has(lines, "[tip] hlcs_contractmodbill: 分录暂无数据。"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_contractmodbill: 李四已有进行中的合同变更申请，单据编号为ULC-5，不可重复发起。"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_contractmodbill: 请选择变更字段。"));
        // Only the stored batch remains, because the refused save added no batch row.
        assertEquals(1, Store.rows("hlcs_contractmodbill").size());
    }

    /**
     * opened from a to-do (businessKey); opened from the list,
     * unsubmitted (singles A), switched to edit, discarded (singles F), rows reloaded by batch number.
     */
    @Test
    void storedBatch() {
        // Opening from a to-do with businessKey in VIEW hides titlepanelflex and loads both rows.
        // Then the remark is set and the form closed. Next the billno hyperlink of single
        // 4910000014 opens its batch, and btnunsubmit is pressed there.
        List<String> lines = run(STORED, "{'open': {'form': 'hlcs_contractmodbill', 'pk': 4910000001, 'status': 'VIEW',"
                + " 'params': {'businessKey': '4910000001'}}, 'form': 'bos_list'}, {'set': 'changeremark', 'value': '-', " + BATCH + "},"
                + " {'operation': 'close', " + BATCH + "},"
                + " {'hyperlink': 'billno', 'pk': 4910000014, 'form': 'bos_list'}, {'item': 'btnunsubmit', " + BATCH + "}");
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodbill.titlepanelflex visible=false"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.contract[1] = #4800000002"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.enddate_modify[1] = 2031-01-31"));
        assertTrue(Scenarios.has(lines, "[close] hlcs_contractmodbill"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodbill.bar_modify visible=true"));
        // Unsubmitting the batch also reset the other single bill, 4910000015, to A.
        assertEquals("A", Store.row("hlcs_contractmodsinbill", 4910000015L).getString("auditstatus"));
        // bar_modify switches the batch to EDIT with org disabled and the change record page in
        // EDIT. invalid then sets the single bills to F.
        lines = run(STORED, "{'hyperlink': 'billno', 'pk': 4910000014, 'form': 'bos_list'}, {'operation': 'bar_modify', "
                + BATCH + "}, {'operation': 'invalid', " + BATCH + "}");
        assertTrue(Scenarios.has(lines, "[status] hlcs_contractmodbill EDIT"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodbill.org enable=false"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_modifyfield InContainer in panelmodifypage EDIT pk=4920000014"));
        assertEquals("F", Store.row("hlcs_contractmodsinbill", 4910000015L).getString("auditstatus"));
        // The batch is opened by pk alone and then refreshed. Row 1 still holds contract
        // 4800000002, because the rows are reloaded by batch number.
        lines = run(STORED, "{'open': {'form': 'hlcs_contractmodbill', 'pk': 4910000001}, 'form': 'bos_list'},"
                + " {'operation': 'refresh', " + BATCH + "}");
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.contract[1] = #4800000002"));
    }
}
