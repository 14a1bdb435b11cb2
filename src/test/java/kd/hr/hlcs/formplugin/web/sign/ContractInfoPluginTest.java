/*
 * Opens the labor contract card, hlcs_laborcontract, in VIEW through Scenarios.run. It checks the
 * labels, the embedded person info and other-contract views, and the banner for an in-progress
 * change bill. The two tests contrast a contract whose person has another contract and a pending
 * change bill with one that has neither.
 */
package kd.hr.hlcs.formplugin.web.sign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hlcs.Scenarios;

class ContractInfoPluginTest {

    /** The card with another contract and a change bill in progress. */
    @Test
    void contractCard() {
        // Seeds a second contract HT-011 for the same person, plus change bill MOD-001 in
        // auditstatus B that refers to contract 4800000001, then opens 4800000001 on its card.
        List<String> lines = Scenarios.run("{'data': {'hlcs_laborcontractsource': [{'id': 4800000011, 'number': 'HT-011',"
                + " 'person': 4000000001, 'status': '-3', 'sourcestate': '1', 'startdate': '2021-01-01', 'enddate': '2023-12-31'}],"
                + " 'hlcs_contractmodsinbill': [{'id': 4950000001, 'billno': 'MOD-001', 'personname': '张三',"
                + " 'contract': {'@ref': 'hlcs_laborcontractsource', 'id': 4800000001}, 'auditstatus': 'B'}]},"
                + "'open': {'form': 'hlcs_laborcontract', 'pk': 4800000001, 'status': 'VIEW'}}");
        assertTrue(Scenarios.has(lines, "[status] hlcs_laborcontract VIEW"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_laborcontract.namestr text=张三"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_laborcontract.contractsourceinfo text=入职新签"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_laborcontract.statusstr metadata={id=statusstr, type=LabelAp, name=生效中"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_laborcontract.probationperiod visible=false"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_contractperinfo InContainer in perinfoap VIEW params={\"person\":4000000001,\"employee\":4100000001}"));
        // HT-011 is the only other contract seeded for this person, so the count is 1 and the
        // other-contract view is shown in flexkey0.
        assertTrue(Scenarios.has(lines, "[control] hlcs_laborcontract.contractcount text=1"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_othercontract InContainer in flexkey0 VIEW"));
        assertTrue(Scenarios.has(lines, "newestbillinfo text=张三当前劳动合同有流程中的变更申请，单据编号为：MOD-001"));
    }

    /** No other contract and no bill in progress. */
    @Test
    void contractCardAlone() {
        // No extra data is seeded for contract 4800000002, so the other-contract count is 0, the
        // empty-content panel shows and the bill banner container is hidden.
        List<String> lines = Scenarios.run("{'open': {'form': 'hlcs_laborcontract', 'pk': 4800000002, 'status': 'VIEW'}}");
        assertTrue(Scenarios.has(lines, "[control] hlcs_laborcontract.contractcount text=0"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_laborcontract.nocontentap visible=true"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_laborcontract.newsbillcontainer visible=false"));
    }
}
