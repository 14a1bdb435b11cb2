/*
 * Runs ContractLoseTask over six active contracts whose end and relieve dates fall before, on or
 * after today. It then checks three things: the contracts, the persons' records in
 * hers_empcontract and hers_empcontracthis, and the termination and dissolution bills named by
 * sourcebill. A contract counts as due when either date has arrived, and that holds even when it
 * has no end date.
 */
package kd.hr.hlcs.formplugin.web.basicdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class ContractLoseTaskTest {

    /**
     * Reads one field of a stored row once the task has run.
     */
    private static String status(String entity, long id, String field) {
        return Store.row(entity, id).getString(field);
    }

    /**
     * contracts past their end or relieve date expire, their persons' contract records end, and the
     * termination / dissolution bills they came from (sourcebill) are marked, also without an end date; one
     * whose relieve date is still to come is left.
     */
    @Test
    void dueContractsExpire() {
        // All dates are offsets from today, so each case keeps its position relative to the day
        // the test runs.
        Scenarios.run("{'data': {'hlcs_laborcontractsource': ["
                + "{'id': 4800000201, 'person': 4000000001, 'status': '1', 'enddate': 'today'},"
                + "{'id': 4800000202, 'person': 4000000002, 'status': '1', 'enddate': 'today+100', 'relievedate': 'today-1',"
                + " 'newstatus': '4', 'sourcecontract': 4800000002, 'sourcebill': 4970000001},"
                + "{'id': 4800000203, 'person': 4000000003, 'status': '1', 'enddate': 'today+100', 'relievedate': 'today',"
                + " 'newstatus': '5', 'sourcebill': 4980000001},"
                + "{'id': 4800000204, 'person': 4000000003, 'status': '1', 'enddate': 'today+1'},"
                + "{'id': 4800000205, 'person': 4000000004, 'status': '1', 'relievedate': 'today-5', 'newstatus': '5', 'sourcebill': 4980000002},"
                + "{'id': 4800000206, 'person': 4000000005, 'status': '1', 'relievedate': 'today+5'}],"
                + "'hers_empcontract': [{'id': 4990000001, 'person': {'@ref': 'hers_person', 'id': 4000000001}, 'status': '1'},"
                + " {'id': 4990000002, 'person': {'@ref': 'hers_person', 'id': 4000000002}, 'status': '1'},"
                + " {'id': 4990000004, 'person': {'@ref': 'hers_person', 'id': 4000000004}, 'status': '1'}],"
                + "'hers_empcontracthis': [{'id': 4990000011, 'person': {'@ref': 'hers_person', 'id': 4000000003}, 'status': '1'}],"
                + "'hlcs_termconsinglebill': [{'id': 4970000001, 'constatus': '1'}, {'id': 4970000002, 'constatus': '1'}],"
                + "'hlcs_dissconsinglebill': [{'id': 4980000001, 'constatus': '1'}, {'id': 4980000002, 'constatus': '1'}]},"
                + "'steps': [{'task': 'kd.hr.hlcs.formplugin.web.basicdata.ContractLoseTask'}]}");
        String contract = "hlcs_laborcontractsource";
        // 201 ends today, 202 and 205 have relieve dates in the past, and 203's relieve date is
        // today, so all four expire. 202 and 203 expire even though their end dates are 100 days
        // away. 204 ends tomorrow and 206 is relieved in five days, so both stay "1".
        assertEquals("-3", status(contract, 4800000201L, "status"));
        assertEquals("-3", status(contract, 4800000202L, "status"));
        assertEquals("-3", status(contract, 4800000203L, "status"));
        assertEquals("1", status(contract, 4800000204L, "status"));
        assertEquals("-3", status(contract, 4800000205L, "status"));
        assertEquals("1", status(contract, 4800000206L, "status"));
        // Contract 4800000002, the sourcecontract of 202, keeps status "1" here.
        assertEquals("1", status(contract, 4800000002L, "status"));
        // Person 4000000003 has no hers_empcontract row, yet its hers_empcontracthis row is still
        // set to "2", so both tables are searched.
        assertEquals("2", status("hers_empcontract", 4990000001L, "status"));
        assertEquals("2", status("hers_empcontract", 4990000002L, "status"));
        assertEquals("2", status("hers_empcontract", 4990000004L, "status"));
        assertEquals("2", status("hers_empcontracthis", 4990000011L, "status"));
        // Only bills named as sourcebill change. 4970000002 is named by no contract and stays "1".
        // 4980000002 is marked although contract 205 has no end date.
        assertEquals("-3", status("hlcs_termconsinglebill", 4970000001L, "constatus"));
        assertEquals("1", status("hlcs_termconsinglebill", 4970000002L, "constatus"));
        assertEquals("-3", status("hlcs_dissconsinglebill", 4980000001L, "constatus"));
        assertEquals("-3", status("hlcs_dissconsinglebill", 4980000002L, "constatus"));
    }
}
