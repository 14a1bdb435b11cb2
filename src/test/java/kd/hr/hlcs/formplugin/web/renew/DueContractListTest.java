/*
 * Checks the list of contracts near their end date: which rows appear, its default end-date
 * filter, the days-left values and the actions that open the contract archive, the renewal bills
 * and the intention inquiry. Each scenario opens hlcs_duecontractlist, replays selections, toolbar
 * items and confirms, then looks for expected lines in the output.
 */
package kd.hr.hlcs.formplugin.web.renew;

import static kd.hr.hlcs.Scenarios.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DueContractListTest {

    /**
     * Contract 4800000051 ends 400 days ahead, outside the 180-day window, and 4800000053 ends in
     * 30 days but is marked isrenewbill '1'; neither may appear in the list.
     */
    private static final String NOT_DUE = "'hers_person': [{'id': 4000000051, 'name': '新人', 'number': 'E051'}],"
            + "'hlcs_laborcontractsource': [{'id': 4800000051, 'person': 4000000051, 'personname': '新人', 'status': '1',"
            + " 'limittype': 1010, 'signcount': 1, 'enddate': 'today+400'},"
            + "{'id': 4800000053, 'person': 4000000051, 'personname': '新人', 'status': '1', 'isrenewbill': '1',"
            + " 'limittype': 1010, 'signcount': 1, 'enddate': 'today+30'}]";

    /** Only contracts due within 180 days, end-date filter 63, days-left column. */
    @Test
    void listsContractsDueWithDaysLeft() {
        List<String> lines = RenewData.run("{'data': {" + NOT_DUE + "}, 'open': {'form': 'hlcs_duecontractlist'}}");
        assertTrue(has(lines, "[list] hlcs_duecontractlist rows [4800000001, 4800000002, 4800000003, 4800000004]"));
        assertTrue(has(lines, "[filter] hlcs_laborcontractsource.enddate default=63"));
        // The days left are written into the probationperiod field of each row.
        assertTrue(has(lines, "row 4800000002 hlcs_laborcontractsource.probationperiod = 5"));
        assertTrue(has(lines, "row 4800000001 hlcs_laborcontractsource.probationperiod = 20"));
    }

    /** Opened from the insight panel (isInsight) the end-date filter keeps no default. */
    @Test
    void insightKeepsNoDefaultFilter() {
        List<String> lines = RenewData.run("{'open': {'form': 'hlcs_duecontractlist', 'params': {'isInsight': '1'}}}");
        // Only the absence of the default is checked; other filter lines may still appear.
        assertFalse(has(lines, "default=63"));
    }

    /** Opened for edit, and by its hyperlink, the contract shows "合同档案 - <name>". */
    @Test
    void opensContractArchive() {
        // The list is opened again before the hyperlink step, so the edit and the view each start
        // from their own list.
        List<String> lines = RenewData.run("{'open': {'form': 'hlcs_duecontractlist'}, 'steps': ["
                + "{'select': [4800000002]}, {'operation': 'modify'},"
                + "{'open': {'form': 'hlcs_duecontractlist'}},"
                + "{'hyperlink': 'hlcs_laborcontractsource.personname', 'pk': 4800000002}]}");
        assertTrue(has(lines, "\"合同档案 - 李四\" MainNewTabPage EDIT pk=4800000002"));
        assertTrue(has(lines, "[show] hlcs_laborcontract \"合同档案 - 李四\" MainNewTabPage VIEW pk=4800000002"));
    }

    /** One contract opens the single bill, several of one unit the batch bill, two units (or a person without file) are refused; query. */
    @Test
    void launchesRenewal() {
        // Contract 4800000099 belongs to a person with no file, and the three-contract selection
        // that includes it is refused; the later pair 4800000001 and 4800000002 opens the batch
        // bill.
        List<String> lines = RenewData.run("{'data': {" + RenewData.RULE + ", 'hlcs_laborcontractsource': [{'id': 4800000099,"
                + " 'person': 4000000099, 'status': '1', 'enddate': 'today+20'}]}, 'open': {'form': 'hlcs_duecontractlist'},"
                + "'steps': [{'select': [4800000001]}, {'item': 'tblrenew'}, {'open': {'form': 'hlcs_duecontractlist'}},"
                + "{'select': [4800000001, 4800000003, 4800000099]}, {'item': 'tblrenew'},"
                + "{'select': [4800000001, 4800000002]}, {'item': 'tblrenew'},"
                + "{'form': 'hlcs_renewbatchbill', 'show': ['org']},"
                + "{'open': {'form': 'hlcs_duecontractlist'}}, {'select': [4800000001]}, {'item': 'tblquiry'}]}");
        assertTrue(has(lines, "[show] hlcs_renewsinglebill \"续签申请单 - 张三\""));
        assertTrue(has(lines, "[error] hlcs_duecontractlist: 只可向同一人事业务单元下的员工发起劳动合同续签，请重新选择"));
        // The batch bill receives the ids as an array in reverse selection order, 4800000002
        // before 4800000001, whereas the single bill receives one number.
        assertTrue(has(lines, "[show] hlcs_renewbatchbill MainNewTabPage ADDNEW params={\"contractid\":[4800000002,4800000001]"));
        // Only the start of the org number is matched, so the rest of the value is free.
        assertTrue(has(lines, "[value] hlcs_renewbatchbill.org = {number=HR-S"));
        assertTrue(has(lines, "[show] hlcs_renewresult \"续签意向征询\" MainNewTabPage ADDNEW params={\"contractid\":[4800000001]"));
    }

    /** A renewal in progress blocks; a draft termination asks first and Yes opens the bill. */
    @Test
    void launchesPastDraftButNotPastBillInProgress() {
        // Contract 4800000002 already has renewal RLC-009 in status B, which blocks, while
        // contract 4800000001 only has draft termination TLC-001 in status A, which asks first;
        // the confirm is answered Yes.
        List<String> lines = RenewData.run("{'data': {" + RenewData.RULE + ","
                + "'hlcs_termconsinglebill': [{'id': 4840000001, 'billno': 'TLC-001', 'contract': 4800000001, 'auditstatus': 'A'}],"
                + "'hlcs_renewsinglebill': [{'id': 4810000009, 'billno': 'RLC-009', 'oldcon': 4800000002,"
                + " 'person': 4000000002, 'auditstatus': 'B'}]},"
                + "'open': {'form': 'hlcs_duecontractlist'}, 'steps': [{'select': [4800000002]}, {'item': 'tblrenew'},"
                + "{'select': [4800000001]}, {'item': 'tblrenew'}, {'confirm': 'Yes'}]}");
        assertTrue(has(lines, "[error] hlcs_duecontractlist: 检测到李四已有进行中的续签申请，单据编号为RLC-009"));
        assertTrue(has(lines, "已有暂存状态的终止申请单，单据编号为TLC-001"));
        assertTrue(has(lines, "[show] hlcs_renewsinglebill \"续签申请单 - 张三\" MainNewTabPage ADDNEW params={\"contractid\":4800000001"));
    }
}
