/*
 * Drives the renewal bill form, hlcs_renewsinglebill, through scripted scenarios. Each scenario
 * seeds data, opens the form with parameters and replays steps such as field sets, F7 lookups and
 * operations. The tests then search the output lines for model, control, show, error and operation
 * entries. Most scenarios open the bill from a contract id, so the form fills the old terms and
 * applies the unit's renewal rule before any step runs.
 */
package kd.hr.hlcs.formplugin.web.renew;

import static kd.hr.hlcs.Scenarios.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Session;
import kd.bos.stub.Store;
import kd.bos.stub.View;

class RenewSignBillEditTest {

    private static final String FORM = "'form': 'hlcs_renewsinglebill', ";

    /**
     * Builds a scenario that opens a new bill (ADDNEW) with the given contract id as the
     * contractid parameter. The steps are appended as written, so an empty string opens the bill
     * with no further action.
     */
    private static String fromContract(String data, long contractId, String steps) {
        return "{'data': {" + data + "}, 'open': {'form': 'hlcs_renewsinglebill', 'status': 'ADDNEW',"
                + " 'params': {'contractid': " + contractId + "}}, 'steps': [" + steps + "]}";
    }

    /** From a contract: old terms, file, unit's rule, new terms, card. */
    @Test
    void fillsFromContractAndRule() {
        // Contract 4800000001 with RenewData.RULE seeded fills the old contract, the file, the
        // rule and the new terms, then shows the person card and locks org.
        List<String> lines = RenewData.run(fromContract(RenewData.RULE, 4800000001L, ""));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.filliner = #4900000001"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.oldcontractno = HT-001"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.ermanfileid = 4200000001"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.org enable=false"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.renewrule = #4910000001"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.relimittype = #1010"));
        // The expected end year is three years after RenewData.yearIn(21), matching the relimit of
        // 3 checked next.
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.reenddate = " + (RenewData.yearIn(21) + 3) + "-12-31"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.relimit = 3"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.vpartya = #4500000001"));
        assertTrue(has(lines, "[show] hlcs_contractperinfo InContainer in perinfoap VIEW params={\"person\":4000000001"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.qrcode url=RLC"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.lblorgview text=华南人事业务单元"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.person visible=false"));
    }

    /** A unit without a rule: 请添加续签规则. */
    @Test
    void unitWithoutRule() {
        // No data is seeded, so the contract's unit has no renewal rule and opening from the
        // contract reports the missing rule.
        List<String> lines = RenewData.run(fromContract("", 4800000001L, ""));
        assertTrue(has(lines, "[error] hlcs_renewsinglebill: 请添加续签规则"));
    }

    /** An old limit type no rule row matches gives the mismatch error; 1020 clears, locks, hides. */
    @Test
    void ruleLinkage() {
        // Adds a second person, file and contract whose limittype is 1030. No row of the seeded
        // rule has that source type.
        String data = RenewData.RULE + ",'hers_person': [{'id': 4000000052, 'name': '孙七'}],"
                + "'hers_ermanfile': [{'id': 4200000052, 'person': {'@ref': 'hers_person', 'id': 4000000052}, 'status': '1',"
                + " 'org': {'@ref': 'haos_adminorghr', 'id': 4300000001},"
                + " 'filetype': {'laborreltype': {'laborreltypecls': 1010, 'labrelstatusprd': 1020}}}],"
                + "'hlcs_laborcontractsource': [{'id': 4800000052, 'person': 4000000052, 'personname': '孙七', 'status': '1',"
                + " 'limittype': 1030, 'signcount': 1, 'enddate': 'today+30'}]";
        List<String> lines = RenewData.run(fromContract(data, 4800000052L, ""));
        assertTrue(has(lines, "[error] hlcs_renewsinglebill: 默认续签规则与原合同续签条件不匹配"));
        // Setting relimittype to 1020 on a bill filled from contract 4800000001 clears the end
        // date, disables the limit and hides the end date field.
        lines = RenewData.run(fromContract(RenewData.RULE, 4800000001L,
                "{" + FORM + "'set': 'relimittype', 'value': 1020}"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.reenddate = null"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.relimit enable=false"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.reenddate visible=false"));
    }

    /** The result panel shows the leader's and the person's answers. */
    @Test
    void showsQueryResult() {
        // Opens a stored bill in VIEW, with a query message linking the bill to a person and a
        // leader. The result panel's labels show both names and both answers.
        List<String> lines = RenewData.run("{'data': {'hlcs_renewsinglebill': [{'id': 4810000001, 'billno': 'RLC-001',"
                + " 'person': 4000000001, 'auditstatus': 'A', 'quiryresult': '4'}],"
                + "'hlcs_querymessage': [{'id': 4820000001, 'renewbill': 4810000001,"
                + " 'person': {'@ref': 'hers_person', 'id': 4000000001}, 'leader': {'@ref': 'hers_person', 'id': 4000000003}}]},"
                + "'open': {'form': 'hlcs_renewsinglebill', 'pk': 4810000001, 'status': 'VIEW'}}");
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.renewresultpanelap visible=true"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.leadernamelbl text=王五"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.personnamelbl text=张三"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.leaderresultlbl text=同意续签"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.personresultlbl text=不同意续签"));
    }

    /** A new bill: rule picker needs a unit; person fills the contract; rule set and cleared. */
    @Test
    void newBillPersonAndRule() {
        // The steps run in order. The rule lookup is opened before any unit is set, so it is
        // refused and cancelled. Then the unit is set, the person lookup is opened, and the person
        // and rule are set and cleared again. Setting the person fills the old contract, and
        // clearing it empties oldcontractno.
        List<String> lines = RenewData.run("{'data': {" + RenewData.RULE + "}, 'open': {'form': 'hlcs_renewsinglebill',"
                + " 'params': {'isNew': 'isNew'}}, 'steps': [{" + FORM + "'f7': 'renewrule'},"
                + "{" + FORM + "'set': 'org', 'value': 4300000001}, {" + FORM + "'f7': 'person'},"
                + "{" + FORM + "'set': 'person', 'value': 4000000001}, {" + FORM + "'set': 'renewrule', 'value': 4910000001},"
                + "{" + FORM + "'set': 'renewrule', 'value': null}, {" + FORM + "'set': 'person', 'value': null}]}");
        assertTrue(has(lines, "[error] hlcs_renewsinglebill: 请先选择业务单元！"));
        assertTrue(has(lines, "[f7] hlcs_renewsinglebill.renewrule cancelled"));
        assertTrue(has(lines, "[control] hlcs_renewsinglebill.person visible=true"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.oldcontractno = HT-001"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.relimit = 3"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.restartdate = null"));
        assertTrue(has(lines, "[error] hlcs_renewsinglebill: 请添加续签规则"));
        assertTrue(has(lines, "[model] hlcs_renewsinglebill.oldcontractno = null"));
        // Finds the open bill view. Its page cache entry under the form id must hold the chosen
        // person's id after the person was cleared.
        View bill = Session.openViews().stream().filter(v -> "hlcs_renewsinglebill".equals(v.getFormId())).findFirst().get();
        assertTrue(bill.getPageCache().get("hlcs_renewsinglebill").contains("4000000001"));
    }

    /** A new bill without a person, or for a person whose renewal is in progress, is refused. */
    @Test
    void refusesSecondRenewal() {
        // A stored bill RLC-009 in auditstatus B already covers person 4000000002. A save with no
        // person is refused first. After the person is set, the save is refused with that bill
        // number, and the save operation is cancelled.
        List<String> lines = RenewData.run("{'data': {'hlcs_renewsinglebill': [{'id': 4810000009, 'billno': 'RLC-009',"
                + " 'oldcon': 4800000002, 'person': 4000000002, 'auditstatus': 'B'}]},"
                + "'open': {'form': 'hlcs_renewsinglebill', 'params': {'isNew': 'isNew'}}, 'steps': [{" + FORM + "'operation': 'save'},"
                + "{" + FORM + "'set': 'person', 'value': 4000000002}, {" + FORM + "'operation': 'save'}]}");
        assertTrue(has(lines, "[error] hlcs_renewsinglebill: 请先选择人员"));
        assertTrue(has(lines, "[error] hlcs_renewsinglebill: 检测到李四已有进行中的的续签申请单，单据编号为RLC-009，不可发起续签"));
        assertTrue(has(lines, "[operation] hlcs_renewsinglebill save cancelled"));
    }

    /** Save, submit, delete of the submitted bill refused, unsubmit back to A, invalid F. */
    @Test
    void saveSubmitDelete() {
        // Runs save, submit, delete, unsubmit and invalid in that order on a bill filled from
        // contract 4800000001. Delete comes after submit, so it is refused because the bill is no
        // longer a draft.
        List<String> lines = RenewData.run(fromContract(RenewData.RULE, 4800000001L,
                "{" + FORM + "'operation': 'save'}, {" + FORM + "'operation': 'submit'},"
                + "{" + FORM + "'operation': 'delete'}, {" + FORM + "'operation': 'unsubmit'},"
                + "{" + FORM + "'operation': 'invalid'}"));
        assertTrue(has(lines, "[status] hlcs_renewsinglebill VIEW"));
        assertTrue(has(lines, "[error] hlcs_renewsinglebill: 暂存的单据才能删除，请先撤销至暂存状态再行删除操作"));
        assertTrue(has(lines, "[operation] hlcs_renewsinglebill delete cancelled"));
        // Only one bill is stored by this scenario, so the first stored row is the one just saved.
        Object id = Store.rows("hlcs_renewsinglebill").get(0).getPkValue();
        // The stored status is A after unsubmit, while the view's page cache records F after
        // invalid. The two are checked separately.
        assertEquals("A", Store.row("hlcs_renewsinglebill", id).getString("auditstatus"));
        assertTrue(Store.row("hlcs_renewsinglebill", id).getString("billno").startsWith("RLC-"));
        View bill = Session.openViews().stream().filter(v -> "hlcs_renewsinglebill".equals(v.getFormId())).findFirst().get();
        assertEquals("F", bill.getPageCache().get("auditstatus"));
        assertFalse(has(lines, "[operation] hlcs_renewsinglebill submit cancelled"));
    }
}
