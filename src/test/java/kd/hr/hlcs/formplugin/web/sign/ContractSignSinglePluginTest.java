/*
 * Exercises the single sign-bill form and the not-signed list that opens it. Each test scripts a
 * scenario, checks the returned event lines, and reads stored bills where the outcome is
 * persisted. The tests cover picking a pre-entry person or an entered person's employee file, and
 * how the chosen rule and limit set the end date. They also cover the checks that refuse a
 * departed person, an end date before the start, a stale page and deleting a non-draft, plus the
 * confirm raised by a pending transfer record.
 */
package kd.hr.hlcs.formplugin.web.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class ContractSignSinglePluginTest {

    /**
     * Prefix for a step aimed at the sign-bill form, ending in ", " so the action follows in the
     * same braces.
     */
    private static final String BILL = "'form': 'hlcs_signbillsingle', ";

    /** A new bill for a person not yet entered. */
    @Test
    void newBillFromPrePerson() {
        // The first preperson F7 runs before any org is set and must be refused. The second, after
        // org 4300000001, lists only pre-entry person 4920000001. The rule is later switched from
        // 4910000001 to 4910000002 before saving, so the stored end date comes from the second
        // rule.
        List<String> lines = Scenarios.run("{'open': {'form': 'hlcs_signbillsingle'}, 'steps': ["
                + "{" + BILL + "'f7': 'preperson'}, {" + BILL + "'set': 'org', 'value': 4300000001},"
                + "{" + BILL + "'f7': 'preperson'}, {'close': true, 'select': [4920000001]},"
                + "{" + BILL + "'set': 'signrule', 'value': 4910000001}, {" + BILL + "'show': ['enddate']},"
                + "{" + BILL + "'set': 'limit', 'value': 2}, {" + BILL + "'show': ['enddate']},"
                + "{" + BILL + "'set': 'signrule', 'value': 4910000002}, {" + BILL + "'item': 'bar_save'}]}");
        assertTrue(Scenarios.has(lines, "[model] hlcs_signbillsingle.filliner = #4900000001"));
        assertTrue(Scenarios.has(lines, "hlcs_signbillsingle.preperson visible=true"));
        assertTrue(Scenarios.has(lines, "hlcs_signbillsingle.entryperson visible=false"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_signbillsingle.qrcode url=SLC"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_signbillsingle: 请先选择人事业务单元"));
        assertTrue(Scenarios.has(lines, "[show] bos_listf7 list of hpbs_onbrdbillbase \"待入职人员列表\""));
        assertTrue(Scenarios.has(lines, "[list] bos_listf7 rows [4920000001]"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_contractperinfo InContainer in perinfoap VIEW params={\"entrybill\":4920000001}"));
        // rule mode 2: start 2026-01-05 + 3 years + 6 months - 1 day; a limit of 2 years; mode 1: 12-31 of start year + 2
        assertTrue(Scenarios.has(lines, "[value] hlcs_signbillsingle.enddate = 2029-07-04"));
        // The date after limit is set to 2: 2026-01-05 plus 2 years, less one day, gives
        // 2028-01-04.
        assertTrue(Scenarios.has(lines, "[value] hlcs_signbillsingle.enddate = 2028-01-04"));
        assertTrue(Scenarios.has(lines, "[status] hlcs_signbillsingle VIEW"));
        // The saved bill's id is not known beforehand, so it is found by name and entry bill;
        // findFirst().get() throws if the save stored nothing.
        DynamicObject bill = Store.rows("hlcs_signbillsingle").stream()
                .filter(b -> "钱七".equals(b.getString("personname")) && b.getLong("entrybill") == 4920000001L).findFirst().get();
        // The stored date is the one from the last rule set (4910000002), not either date shown
        // earlier in the run.
        assertEquals("2028-12-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("enddate")));
        assertEquals(4500000001L, bill.getLong("partya.id"));
        assertEquals("1", bill.getString("signstatus"));
        assertTrue(bill.getString("barcode").startsWith("SLC"));
    }

    /** From the entered list, with a transfer bill (and the order of filling the employee file). */
    @Test
    void enteredPersonFromNotSignedList() {
        // The seeded transfer bill in status "B" for employee 4100000002 raises the
        // transfer-or-departure confirm on submit. Answering Yes lets the submit go through.
        List<String> lines = Scenarios.run("{'data': {'hers_basetransferbill': [{'id': 4930000001,"
                + " 'employee': {'@ref': 'hers_employee', 'id': 4100000002}, 'auditstatus': 'B'}]},"
                + "'open': {'form': 'bos_list', 'list': 'hlcs_notsignbilllist', 'params': {'enrollstatus': '1'}}, 'steps': ["
                + "{'select': [4920000002]}, {'operation': 'signapply'},"
                + "{" + BILL + "'set': 'signrule', 'value': 4910000001}, {" + BILL + "'operation': 'submit'},"
                + "{'confirm': 'Yes'}]}");
        assertTrue(Scenarios.has(lines, "[control] hlcs_signbillsingle.entryperson enable=false"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_signbillsingle.org enable=false"));
        assertTrue(Scenarios.has(lines, "[confirm] hlcs_signbillsingle: 所选人员 - 李四 存在调动或者离职的记录，是否继续操作？ [submit]"));
        DynamicObject bill = Store.rows("hlcs_signbillsingle").stream()
                .filter(b -> b.getLong("entrybill") == 4920000002L).findFirst().get();
        // "B" shows the submit completed after the confirmation.
        assertEquals("B", bill.getString("auditstatus"));
        // Person, entry person, employee, employee file, business unit and admin org are all
        // filled from the selected entry bill's person; none of them is typed in the steps.
        assertEquals(4000000002L, bill.getLong("person.id"));
        assertEquals(4000000002L, bill.getLong("entryperson.id"));
        assertEquals(4100000002L, bill.getLong("employee.id"));
        assertEquals(4200000002L, bill.getLong("ermanfileid"));
        assertEquals(4300000001L, bill.getLong("hrbu.id"));
        assertEquals(4300000011L, bill.getLong("affiliateadminorg.id"));
    }

    /** A person who has left cannot be submitted; an end date before the start is refused. */
    @Test
    void leftPersonAndEndBeforeStart() {
        // Entry bill 4920000003 belongs to a person who has left, so the submit is refused. The
        // end date is then set before the start, and the save is refused as well.
        List<String> lines = Scenarios.run("{'open': {'form': 'bos_list', 'list': 'hlcs_notsignbilllist',"
                + " 'params': {'enrollstatus': '1'}}, 'steps': [{'select': [4920000003]}, {'operation': 'signapply'},"
                + "{" + BILL + "'operation': 'submit'}, {" + BILL + "'set': 'enddate', 'value': '2025-01-01'},"
                + "{" + BILL + "'operation': 'save'}]}");
        assertTrue(Scenarios.has(lines, "[error] hlcs_signbillsingle: 检测到该员工已离职，无法继续当前操作"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_signbillsingle: 合同结束日期不能早于合同开始日期"));
        // Neither refusal stores a bill for entry bill 4920000003.
        assertEquals(0, Store.rows("hlcs_signbillsingle").stream().filter(b -> b.getLong("entrybill") == 4920000003L).count());
    }

    /** A rule needs a person; a no-fixed-term rule clears and locks limit and end date; the employee-file pick. */
    @Test
    void ruleWithoutPersonAndEmployeeFilePick() {
        // The isEntried param opens the form for an entered person, where entryperson uses the
        // employee-file picker. Setting rule 4910000001 before any person is chosen is refused.
        // After employee file 4200000002 is picked, rule 4910000003 is set.
        List<String> lines = Scenarios.run("{'open': {'form': 'hlcs_signbillsingle', 'params': {'isEntried': 'isEntried'}},"
                + "'steps': [{" + BILL + "'set': 'org', 'value': 4300000001}, {" + BILL + "'set': 'signrule', 'value': 4910000001},"
                + "{" + BILL + "'f7': 'entryperson'}, {'close': true, 'select': [4200000002]},"
                + "{" + BILL + "'set': 'signrule', 'value': 4910000003}, {" + BILL + "'show': ['hrbu', 'ermanfilevid', 'personname']}]}");
        assertTrue(Scenarios.has(lines, "[error] hlcs_signbillsingle: 请先选择签订人员"));
        assertTrue(Scenarios.has(lines, "[show] hers_erfiletreelistf7 list of hers_ermanfilef7list Modal"));
        // Only the start of the business-unit value is checked.
        assertTrue(Scenarios.has(lines, "[value] hlcs_signbillsingle.hrbu = {number=HR-S"));
        assertTrue(Scenarios.has(lines, "[value] hlcs_signbillsingle.ermanfilevid = 4200000102"));
        assertTrue(Scenarios.has(lines, "[value] hlcs_signbillsingle.personname = 李四"));
        // After rule 4910000003 the end date is disabled and no longer required.
        assertTrue(Scenarios.has(lines, "[control] hlcs_signbillsingle.enddate enable=false"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_signbillsingle.enddate mustInput=false"));
    }

    /** A held bill shows as draft; stale page; delete of a non-draft; unsubmit. */
    @Test
    void storedBillGuards() {
        // Bill 4940000011 is held ("G") and 4940000012 is submitted ("B"). The form for 11 opens
        // first, then the list submits that same bill, so the form's later save works on data the
        // list has changed.
        List<String> lines = Scenarios.run("{'data': {'hlcs_signbillsingle': [{'id': 4940000011, 'personname': '王五',"
                + " 'person': 4000000003, 'org': 4300000002, 'auditstatus': 'G'}, {'id': 4940000012, 'personname': '王五',"
                + " 'person': 4000000003, 'org': 4300000002, 'auditstatus': 'B'}]}, 'open': {'form': 'hlcs_signbillsingle', 'pk': 4940000011},"
                + "'steps': [{'open': {'form': 'bos_list', 'list': 'hlcs_signbillsingle'}}, {'select': [4940000011]},"
                + "{'operation': 'submit'}, {" + BILL + "'operation': 'save'},"
                + "{'open': {'form': 'hlcs_signbillsingle', 'pk': 4940000012}}, {" + BILL + "'operation': 'delete'},"
                + "{" + BILL + "'operation': 'unsubmit'}]}");
        // The held bill is shown on the form with billstatus "A".
        assertTrue(Scenarios.has(lines, "[model] hlcs_signbillsingle.billstatus = A"));
        // This is the refusal of the form's save after the list's submit of the same bill.
        assertTrue(Scenarios.has(lines, "[error] hlcs_signbillsingle: 后台数据有变化，请刷新页面重新操作"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_signbillsingle: 暂存的单据才能删除，请先撤销至暂存状态再行删除操作"));
        // Unsubmit of bill 12 refreshes the form, and the stored bill is back to draft "A".
        assertTrue(Scenarios.has(lines, "[operation] hlcs_signbillsingle refresh"));
        assertEquals("A", Store.row("hlcs_signbillsingle", 4940000012L).getString("auditstatus"));
    }
}
