/*
 * Tests the single contract-change bill from the change list through save, submit, unsubmit and
 * submit-and-effect, including validation and the lookup of a person. run wraps the data, opens
 * the change list and then plays the steps. newBill and set build the common steps: a bill started
 * from contract 4800000001, fields ticked in fieldtree and filled on the hlcs_modifyfield page.
 * contract and newVersion read the hlcs_laborcontractsource rows from Store after a run. The other
 * tests in this package reuse run and newVersion.
 */
package kd.hr.hlcs.formplugin.web.modify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class ContractModSinBillPluginTest {

    /**
     * This fragment is spliced into a step so that the step acts on the single bill form.
     */
    static final String BILL = "'form': 'hlcs_contractmodsinbill'";

    /** The change list open (it caches the changeable fields), then the steps; data in single quotes. */
    static List<String> run(String data, String steps) {
        // data is pasted inside the data object without braces, so callers pass comma-separated
        // entity arrays, or an empty string for none. Single quotes become double quotes across
        // the whole text.
        return Scenarios.run(("{'data': {" + data + "}, 'open': {'form': 'bos_list', 'list': 'hlcs_contractmodsinbill'},"
                + " 'steps': [" + steps + "]}").replace('\'', '"'));
    }

    /** A new single bill from the contract list for contract 1, its fields picked and filled on the change page. */
    static String newBill(String fields, String values) {
        // The steps open the bill in ADDNEW from the contract list with params [4800000001], click
        // lbladd, tick the fields and confirm with btnok. values is appended last. noStartDate
        // replaces the id in this text to target another contract.
        return "{'open': {'form': 'hlcs_contractmodsinbill', 'status': 'ADDNEW', 'params': {'list': 'list', 'params': [4800000001]}},"
                + " 'form': 'bos_list'}, {'click': 'lbladd', " + BILL + "}, {'treeCheck': 'fieldtree', 'nodes': [" + fields + "]},"
                + " {'click': 'btnok'}" + values;
    }

    static String set(String field, Object value) {
        // value is pasted raw, so strings carry their own quotes as in "'2030-12-31'", while
        // numbers and null go bare. The leading comma lets calls be chained after a previous step.
        return ", {'set': '" + field + "', 'value': " + value + ", 'form': 'hlcs_modifyfield'}";
    }

    static DynamicObject contract(long id) {
        return Store.row("hlcs_laborcontractsource", id);
    }

    /** The contract version made from that contract, or null. */
    static DynamicObject newVersion(long contractId) {
        // Returns the first row in Store order whose sourcecontract equals contractId, and null
        // when no row matches.
        for (DynamicObject row : Store.rows("hlcs_laborcontractsource")) {
            if (row.getLong("sourcecontract") == contractId) {
                return row;
            }
        }
        return null;
    }

    /** new bill from the list, fields picked, saved, then submitted. */
    @Test
    void saveAndSubmit() {
        // End date and limit are picked and filled, and the bill is then saved and submitted.
        List<String> lines = run("", newBill("'enddate', 'limit'", set("enddate", "'2030-12-31'") + set("limit", 6))
                + ", {'operation': 'save', " + BILL + "}, {'operation': 'submit', " + BILL + "}");
        // In ADDNEW the contract status is 0 and the person is disabled. The person card is
        // embedded with the person and the employee of contract 1.
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodsinbill.contractstatus = 0"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodsinbill.barcode = ULC"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodsinbill.person enable=false"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodsinbill.contract = #4800000001"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_contractperinfo InContainer in perinfoap VIEW params={\"person\":4000000001,\"employee\":4100000001}"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodsinbill.qrcode url=ULC"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodsinbill.rightmainpanel visible=false"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodsinbill.enddate_modify = 2030-12-31"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodsinbill.enddate_after text=2030-12-31"));
        // Only the prefix of the current end date is checked, not its day.
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodsinbill.enddate_before text=2027-01-"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodsinbill.approvalrecordap businessKey=0"));
        // One bill is stored at B with its contract held as the id. It has one change record,
        // linked through modsinbill, with limit 6.
        DynamicObject bill = Store.rows("hlcs_contractmodsinbill").get(0);
        assertEquals("B", bill.getString("auditstatus"));
        assertEquals("4800000001", bill.getString("contract"));
        DynamicObject record = Store.rows("hlcs_modifyfield").get(0);
        assertEquals(bill.getPkValue(), record.getDynamicObject("modsinbill").getPkValue());
        assertEquals(6, record.getInt("limit"));
        assertEquals(1, Store.rows("hlcs_modifyfield").size());
    }

    /** submit-and-effect with a past start: the contract invalid, a new version with the new values. */
    @Test
    void submitAndEffectNow() {
        // Party A and end date are changed, and save_effect runs on a contract whose start date is
        // in the past.
        List<String> lines = run("", newBill("'enddate', 'partya'", set("partya", 4500000002L) + set("enddate", "'2031-06-30'"))
                + ", {'operation': 'save_effect', " + BILL + "}");
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodsinbill.eventeffectdate = "));
        // The old contract becomes -3 with newstatus 3. The new version has status 1, sourcestate
        // 3, the new party A and end date, and the old start date 2024-01-01.
        assertEquals("-3", contract(4800000001L).getString("status"));
        assertEquals("3", contract(4800000001L).getString("newstatus"));
        DynamicObject version = newVersion(4800000001L);
        assertEquals("1", version.getString("status"));
        assertEquals("3", version.getString("sourcestate"));
        assertEquals(4500000002L, version.getLong("partya.id"));
        assertEquals("2031-06-30", String.format("%tF", version.getDate("enddate")));
        assertEquals("2024-01-01", String.format("%tF", version.getDate("startdate")));
        assertEquals("C", Store.rows("hlcs_contractmodsinbill").get(0).getString("auditstatus"));
    }

    /** a future start date leaves the contract to the scheduled task, with the message. */
    @Test
    void submitAndEffectLater() {
        // The changed start date lies ten days ahead, so the change cannot take effect at once.
        List<String> lines = run("", newBill("'startdate'", set("startdate", "'today+10'"))
                + ", {'operation': 'save_effect', " + BILL + "}");
        // The message defers the change to the scheduled task. The contract keeps status 1 and
        // gets no version, yet the bill still reaches C.
        assertTrue(Scenarios.has(lines, "将由定时任务执行生效操作。"));
        assertEquals("1", contract(4800000001L).getString("status"));
        assertNull(newVersion(4800000001L));
        assertEquals("C", Store.rows("hlcs_contractmodsinbill").get(0).getString("auditstatus"));
    }

    /** no person; no field chosen; a field left without value; a field removed; unchanged value; closed unsaved. */
    @Test
    void validation() {
        // First a bill with no person is saved. Then a bill with party A set to the contract's
        // current value and end date left empty is saved. The end date is filled, both fields are
        // removed through their img buttons, and the bill is submitted and closed.
        List<String> lines = run("", "{'operation': 'new', 'form': 'bos_list'}, {'operation': 'save', " + BILL + "},"
                + newBill("'enddate', 'partya'", set("partya", 4500000001L)) + ", {'operation': 'save', " + BILL + "}"
                + set("enddate", "'2030-01-01'") + ", {'click': 'partya_img', 'form': 'hlcs_modifyfield'},"
                + " {'click': 'enddate_img', 'form': 'hlcs_modifyfield'}, {'operation': 'submit', " + BILL + "},"
                + " {'operation': 'close', " + BILL + "}");
        assertTrue(Scenarios.has(lines, "[error] hlcs_contractmodsinbill: 请填写变更人员"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_contractmodsinbill: 检测到变更前后【甲方】信息未发生变化，请调整"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_contractmodsinbill: 请填写变更后的【合同结束日期】。"));
        // Removing the end date hides its panel. With both fields gone, submit reports that no
        // field is chosen and is cancelled.
        assertTrue(Scenarios.has(lines, "[control] hlcs_modifyfield.panelenddate visible=false"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_contractmodsinbill: 请选择变更字段。"));
        assertTrue(Scenarios.has(lines, "[operation] hlcs_contractmodsinbill submit cancelled"));
        // No bill was stored, and the unsaved form still closed.
        assertTrue(Store.rows("hlcs_contractmodsinbill").isEmpty());
        assertTrue(lines.contains("[close] hlcs_contractmodsinbill"));
    }

    /** the person picked through the lookup: one with a change in progress refused, the other filled, then cleared. */
    @Test
    void personChosen() {
        // Person 4000000002 already has submitted bill ULC-3. The lookup picks 4200000002 first
        // and 4200000001 second, and the person is then cleared.
        List<String> lines = run("'hlcs_contractmodsinbill': [{'id': 4910000013, 'billno': 'ULC-3', 'auditstatus': 'B',"
                + " 'person': 4000000002, 'contract': 4800000002}]",
                "{'operation': 'new', 'form': 'bos_list'}, {'set': 'org', 'value': 4300000001, " + BILL + "},"
                + " {'f7': 'person', " + BILL + "}, {'close': true, 'select': [4200000002]},"
                + " {'f7': 'person', " + BILL + "}, {'close': true, 'select': [4200000001]},"
                + " {'set': 'person', 'value': null, " + BILL + "}");
        // The first pick is refused. The second fills contract 4800000001 and its end date.
        // Clearing the person resets enddate to null and hides perinfoap.
        assertTrue(Scenarios.has(lines, "[error] hlcs_contractmodsinbill: 李四已有进行中的合同变更申请，单据编号为ULC-3，不可重复发起。"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodsinbill.contract = #4800000001"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodsinbill.enddate = 2027-01-"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodsinbill.enddate = null"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodsinbill.perinfoap visible=false"));
    }

    /** submit-and-effect with no start date anywhere is refused. */
    @Test
    void noStartDate() {
        // Contract 4800000009 has no startdate, and the bill from newBill is rewritten to use it.
        // The refusal escapes run as a KDBizException.
        KDBizException e = assertThrows(KDBizException.class, () -> run("'hlcs_laborcontractsource': [{'id': 4800000009,"
                + " 'number': 'HT-009', 'person': 4000000001, 'status': '1', 'enddate': '2027-01-06'}]",
                newBill("'enddate'", set("enddate", "'2030-01-01'")).replace("4800000001", "4800000009")
                + ", {'operation': 'save_effect', " + BILL + "}"));
        assertEquals("合同开始日期为空，无法执行生效操作。", e.getMessage());
        // The refused effect left the contract at status 1.
        assertEquals("1", contract(4800000009L).getString("status"));
    }

    /** a draft opened from the list, edited, saved, submitted, unsubmitted, refused delete. */
    @Test
    void viewEditAndUnsubmit() {
        // Draft 11 has a stored record with enddate 2030-05-31. It is opened, edited, submitted,
        // unsubmitted by click and by operation, submitted again, refused delete and closed.
        List<String> lines = run("'hlcs_contractmodsinbill': [{'id': 4910000011, 'billno': 'ULC-1', 'auditstatus': 'A',"
                + " 'person': 4000000001, 'contract': 4800000001, 'startdate': '2024-01-01', 'enddate': '2027-01-06'}],"
                + " 'hlcs_modifyfield': [{'id': 4920000011, 'modsinbill': 4910000011, 'enddate': '2030-05-31'}]",
                "{'hyperlink': 'billno', 'pk': 4910000011, 'form': 'bos_list'}, {'operation': 'edit', " + BILL + "}"
                + set("enddate", "'2029-12-31'") + ", {'operation': 'submit', " + BILL + "}, {'click': 'unsubmit', " + BILL + "},"
                + " {'operation': 'unsubmit', " + BILL + "}, {'operation': 'submit', " + BILL + "},"
                + " {'operation': 'delete', " + BILL + "}, {'close': true, " + BILL + "}");
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodsinbill.enddate_after text=2030-05-31"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodsinbill.panel_enddate_after visible=true"));
        assertTrue(Scenarios.has(lines, "[status] hlcs_contractmodsinbill EDIT"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_modifyfield InContainer in panelmodifypage EDIT pk=4920000011"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodsinbill.enddate_after text=2029-12-31"));
        // The line right after the unsubmit click step must be bar_edit becoming visible.
        int click = lines.indexOf("[step] {\"form\":\"hlcs_contractmodsinbill\",\"click\":\"unsubmit\"}");
        assertEquals("[control] hlcs_contractmodsinbill.bar_edit visible=true", lines.get(click + 1));
        // The unsubmit operation sets billstatus A and refreshes. The delete after the next submit
        // is refused.
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodsinbill.billstatus = A"));
        assertTrue(Scenarios.has(lines, "[operation] hlcs_contractmodsinbill refresh"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_contractmodsinbill: 暂存的单据才能删除，请先撤销至暂存状态再行删除操作"));
        assertTrue(Scenarios.has(lines, "[close] hlcs_contractmodsinbill"));
        // The edited end date reached the stored record, and the bill was not deleted.
        assertEquals("2029-12-31", String.format("%tF", Store.row("hlcs_modifyfield", 4920000011L).getDate("enddate")));
        assertFalse(Store.rows("hlcs_contractmodsinbill").isEmpty());
    }

    /** submit-and-effect of a saved draft opened from the list applies its stored change record. */
    @Test
    void effectFromView() {
        // A saved draft with a stored record is effected from the view page. Its start date of
        // 2024-01-01 is past, so the contract is replaced at once.
        run("'hlcs_contractmodsinbill': [{'id': 4910000011, 'billno': 'ULC-1', 'auditstatus': 'A', 'person': 4000000001,"
                + " 'contract': 4800000001, 'startdate': '2024-01-01'}], 'hlcs_modifyfield': [{'id': 4920000011,"
                + " 'modsinbill': 4910000011, 'enddate': '2030-05-31'}]", "{'hyperlink': 'billno', 'pk': 4910000011, 'form': 'bos_list'},"
                + " {'operation': 'save_effect', " + BILL + "}");
        assertEquals("-3", contract(4800000001L).getString("status"));
        assertEquals("2030-05-31", String.format("%tF", newVersion(4800000001L).getDate("enddate")));
    }

    /** a bill opened from the list without a change record: fields picked there, its own start date taken. */
    @Test
    void effectFromViewWithoutRecord() {
        // The bill has no change record, so the field is picked on the view page. The bill's own
        // start date lets the version be made.
        run("'hlcs_contractmodsinbill': [{'id': 4910000011, 'billno': 'ULC-1', 'auditstatus': 'A', 'person': 4000000001,"
                + " 'contract': 4800000001, 'startdate': '2024-01-01'}]", "{'hyperlink': 'billno', 'pk': 4910000011, 'form': 'bos_list'},"
                + " {'click': 'lbladd', " + BILL + "}, {'treeCheck': 'fieldtree', 'nodes': ['enddate']}, {'click': 'btnok'}"
                + set("enddate", "'2030-05-31'") + ", {'operation': 'save_effect', " + BILL + "}");
        assertEquals("2030-05-31", String.format("%tF", newVersion(4800000001L).getDate("enddate")));
    }
}
