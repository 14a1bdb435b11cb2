/*
 * Covers terminate and dissolve single bills opened directly: prefill from a contract id, picking
 * and clearing a person on a new dissolve bill, and the checks that cancel save or submit. It also
 * covers the status moves of save, submit, unsubmit, approvepass, delete, discard and invalid.
 * Scenarios are written with single quotes and turned into JSON text by run, which the batch and
 * list tests also use. Each test checks the returned lines, then the store and the page cache of
 * the open bill view.
 */
package kd.hr.hlcs.formplugin.web.stop;

import static kd.hr.hlcs.Scenarios.assertLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Session;
import kd.bos.stub.Store;
import kd.bos.stub.View;
import kd.hr.hlcs.Scenarios;

class StopSingleBillTest {

    /**
     * Form and entity id of the terminate bill; DISS below is the dissolve bill's.
     */
    static final String TERM = "hlcs_termconsinglebill";

    static final String DISS = "hlcs_dissconsinglebill";

    /** Runs a scenario written with single quotes. */
    static List<String> run(String scenario) {
        // Replaces every single quote with a double quote, so no value inside a scenario may
        // contain an apostrophe of its own.
        return Scenarios.run(scenario.replace('\'', '"'));
    }

    /** A terminate bill opened for a contract. */
    @Test
    void terminateBillFromContract() {
        // Seeds user 4900000001 so the filler caption reads 王经理. The contractid param makes the
        // form fill the bill from contract 4800000001.
        List<String> lines = run("{'data': {'bos_user': [{'id': 4900000001, 'name': '王经理'}]},"
                + "'open': {'form': '" + TERM + "', 'params': {'contractid': 4800000001}}}");
        String m = "[model] " + TERM + ".";
        assertLines(lines, m + "filliner = #4900000001", m + "contract = 4800000001", m + "personname = 张三",
                m + "contractno = HT-001", m + "partya = #4500000001", m + "limittype = #1010", m + "constatus = 1",
                m + "hrbu = #4300000001", m + "org = #4300000001", "[control] " + TERM + ".org enable=false",
                m + "affiliateadminorg = #4300000011", m + "ermanfileid = 4200000001", m + "ermanfilevid = 4200000101",
                m + "person = #4000000001", m + "headsculpture = img/zhangsan.png", m + "vpartya = #4500000001",
                "[control] " + TERM + ".lblfillineredit text=王经理", "[control] " + TERM + ".lblorgview text=华南人事业务单元",
                "[control] " + TERM + ".lblpersonname text=张三", "[control] " + TERM + ".person visible=false",
                "[show] hlcs_contractperinfo InContainer in perinfoap VIEW params={\"person\":4000000001,\"employee\":4100000001}",
                "[control] hlcs_contractperinfo.pername text=张三");
        // These values are generated, so only their leading text is checked.
        assertTrue(Scenarios.has(lines, m + "fillindate = "));
        assertTrue(Scenarios.has(lines, m + "batchno = 20"));
        assertTrue(Scenarios.has(lines, m + "barcode = TLC20"));
        assertTrue(Scenarios.has(lines, "[control] " + TERM + ".qrcode url=TLC20"));
    }

    /** A new dissolve bill, the person picked among those with a contract to end, then cleared. */
    @Test
    void dissolveBillPersonPickedAndCleared() {
        // Seeds person 4000000099 with employee file 4200000099, whose only contract has status
        // "-3" and ended 2025-12-31. The expected picker rows leave that file out.
        List<String> lines = run("{'data': {'hers_ermanfile': [{'id': 4200000099, 'person': 4000000099, 'org': 4300000001}],"
                + " 'hlcs_laborcontractsource': [{'id': 4800000099, 'person': 4000000099, 'status': '-3', 'enddate': '2025-12-31'}]},"
                + "'open': {'form': '" + DISS + "', 'params': {'isNew': 'isNew'}}, 'steps': ["
                + "{'set': 'org', 'value': 4300000001}, {'f7': 'person'}, {'close': true, 'select': [4200000002]},"
                + "{'set': 'person', 'value': null, 'form': '" + DISS + "'}]}");
        // An exact match of the picker's rows: files 4200000001, 4200000002 and 4200000004,
        // without the seeded 4200000099.
        assertTrue(lines.contains("[list] hers_erfiletreelistf7 rows [4200000001, 4200000002, 4200000004]"));
        String m = "[model] " + DISS + ".";
        // Picking person 4000000002 fills the contract and person fields and shows the info panel.
        // Clearing the person hides the panel and resets each filled field.
        assertLines(lines, "[control] " + DISS + ".person visible=true", "[control] " + DISS + ".perinfoap visible=true",
                m + "person = #4000000002", m + "contract = 4800000002", m + "contractno = HT-002",
                m + "personname = 李四", m + "headsculpture = img/lisi.png",
                "[show] hlcs_contractperinfo InContainer in perinfoap VIEW params={\"person\":4000000002,\"employee\":4100000002}",
                "[control] " + DISS + ".perinfoap visible=false", m + "hrbu = null", m + "ermanfileid = 0",
                m + "contract = 0", m + "contractno = null", m + "personname = null", m + "employee = null");
        assertTrue(Scenarios.has(lines, m + "barcode = DLC20"));
        // Clearing the person leaves the barcode set.
        assertFalse(Scenarios.has(lines, "barcode = null"));
        for (View v : Session.openViews()) {
            if (DISS.equals(v.getFormId())) {
                // The page cache, under the dissolve form id, lists the pickable persons, and
                // "person_constarct" holds their contracts.
                String persons = Session.cache(v.getPageId()).get(DISS);
                assertTrue(persons.contains("4000000001") && persons.contains("4000000002"), persons);
                assertTrue(Session.cache(v.getPageId()).get("person_constarct").contains("HT-002"));
            }
        }
    }

    /** A person who has left cannot get a terminate bill; one with a renewal in progress cannot either. */
    @Test
    void transactionCheckCancels() {
        // Contract 4800000004 belongs to a person who has left, which blocks the terminate save.
        // The seeded renewal RLC-009 in status "B" on contract 4800000001 blocks the dissolve
        // submit.
        List<String> lines = run("{'data': {'hlcs_renewsinglebill': [{'id': 4810000201, 'billno': 'RLC-009',"
                + " 'oldcon': 4800000001, 'auditstatus': 'B'}]},"
                + "'open': {'form': '" + TERM + "', 'params': {'contractid': 4800000004}}, 'steps': ["
                + "{'operation': 'save', 'form': '" + TERM + "'},"
                + "{'open': {'form': '" + DISS + "', 'params': {'contractid': 4800000001}}},"
                + "{'operation': 'submit', 'form': '" + DISS + "'}]}");
        assertLines(lines, "[error] " + TERM + ": 检测到该员工已离职，无法继续当前操作", "[operation] " + TERM + " save cancelled",
                "[error] " + DISS + ": 检测到张三已有进行中的续签申请，单据编号为RLC-009，不可发起合同解除申请",
                "[operation] " + DISS + " submit cancelled");
        // Both cancellations leave both stores empty.
        assertTrue(Store.rows(TERM).isEmpty() && Store.rows(DISS).isEmpty());
    }

    /** Save numbers the bill; submit, unsubmit, approvepass of a resubmitted bill and invalid move the status; delete of a non-draft is refused. */
    @Test
    void operationsMoveTheStatus() {
        // One bill for contract 4800000002 goes through save, submit, a refused delete and
        // discard, unsubmit, submit again, approvepass, a second refused delete, then invalid.
        List<String> lines = run("{'open': {'form': '" + TERM + "', 'params': {'contractid': 4800000002}}, 'steps': ["
                + "{'operation': 'save', 'form': '" + TERM + "'}, {'operation': 'submit', 'form': '" + TERM + "'},"
                + "{'operation': 'delete', 'form': '" + TERM + "'}, {'operation': 'discard', 'form': '" + TERM + "'},"
                + "{'operation': 'unsubmit', 'form': '" + TERM + "'}, {'operation': 'submit', 'form': '" + TERM + "'},"
                + "{'operation': 'approvepass', 'form': '" + TERM + "'},"
                + "{'operation': 'delete', 'form': '" + TERM + "'}, {'operation': 'invalid', 'form': '" + TERM + "'}]}");
        // Locates the save line so the very next line can be checked: the form must switch to VIEW
        // right after a successful save.
        int saved = lines.indexOf(lines.stream().filter(l -> l.startsWith("[operation] " + TERM + " save success")).findFirst().get());
        assertEquals("[status] " + TERM + " VIEW", lines.get(saved + 1));
        assertLines(lines, "[error] " + TERM + ": 暂存的单据才能删除，请先撤销至暂存状态再行删除操作",
                "[error] " + TERM + ": 暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作",
                "[operation] " + TERM + " refresh success ids=[]", "[status] " + TERM + " EDIT");
        // Both deletes, after submit and after approvepass, are cancelled.
        assertEquals(2, lines.stream().filter(l -> l.equals("[operation] " + TERM + " delete cancelled")).count());
        DynamicObject bill = Store.rows(TERM).get(0);
        assertTrue(bill.getString("billno").startsWith("TLC-"));
        assertEquals("C", bill.getString("auditstatus"));
        for (View v : Session.openViews()) {
            if (TERM.equals(v.getFormId())) {
                // After invalid, the view's page cache holds audit status "F" and the same bill
                // number the stored row has.
                assertEquals("F", Session.cache(v.getPageId()).get("auditstatus"));
                assertEquals(bill.getString("billno"), Session.cache(v.getPageId()).get("billno"));
            }
        }
    }

    /** A second dissolve bill for a person, or one without a person, is refused; a submitted one cannot be deleted, a draft can. */
    @Test
    void dissolveDuplicateAndDelete() {
        // Seeds submitted DLC-007 for person 4000000002 and draft DLC-008 for person 4000000003. A
        // new bill for contract 4800000002 belongs to the same person as DLC-007, so its save is
        // refused. The last bill opens with no contract and no person and is refused too.
        List<String> lines = run("{'data': {'" + DISS + "': [{'id': 4810000301, 'billno': 'DLC-007', 'person': 4000000002,"
                + " 'contract': 4800000002, 'auditstatus': 'B'}, {'id': 4810000302, 'billno': 'DLC-008',"
                + " 'person': 4000000003, 'contract': 4800000003, 'auditstatus': 'A'}]},"
                + "'open': {'form': '" + DISS + "', 'params': {'contractid': 4800000002}}, 'steps': ["
                + "{'operation': 'save', 'form': '" + DISS + "'},"
                + "{'open': {'form': '" + DISS + "', 'pk': 4810000301}}, {'operation': 'delete', 'form': '" + DISS + "'},"
                + "{'open': {'form': '" + DISS + "', 'pk': 4810000302}}, {'operation': 'delete', 'form': '" + DISS + "'},"
                + "{'open': {'form': '" + DISS + "'}}, {'operation': 'save', 'form': '" + DISS + "'}]}");
        assertLines(lines, "[error] " + DISS + ": 检测到李四已有进行中的的解除申请单，单据编号为DLC-007，不可发起解除",
                "[error] " + DISS + ": 请先选择需要发起解除申请的人员",
                "[operation] " + DISS + " save cancelled", "[operation] " + DISS + " delete cancelled",
                "[store] delete " + DISS + " id=4810000302");
        // Only DLC-007 remains: neither new bill was stored and the draft was deleted.
        assertEquals(1, Store.rows(DISS).size());
    }
}
