/*
 * Runs ContractEffectTask once over three pending contracts whose start dates are today, three
 * days ago and thirty days ahead. It then checks which contracts reached status "1" and what
 * happened to the contract and bill the first one names.
 */
package kd.hr.hlcs.formplugin.web.basicdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class ContractEffectTaskTest {

    /** due pending contracts take effect, the contracts they replace end, their renewal bills are signed. */
    @Test
    void dueContractsTakeEffect() {
        Scenarios.run("{\"data\": {\"hlcs_laborcontractsource\": ["
                + "{\"id\": 4800000102, \"status\": \"0\", \"startdate\": \"today\", \"sourcestate\": \"2\","
                + " \"newstatus\": \"2\", \"sourcecontract\": 4800000001, \"sourcebill\": 4810000001},"
                + "{\"id\": 4800000103, \"status\": \"0\", \"startdate\": \"today-3\", \"sourcestate\": \"1\"},"
                + "{\"id\": 4800000104, \"status\": \"0\", \"startdate\": \"today+30\", \"sourcestate\": \"1\"}],"
                + "\"hlcs_renewsinglebill\": [{\"id\": 4810000001, \"constatus\": \"0\"}]},"
                + "\"steps\": [{\"task\": \"kd.hr.hlcs.formplugin.web.basicdata.ContractEffectTask\"}]}");
        // A start date of today or earlier takes effect, while a start thirty days ahead stays
        // "0".
        assertEquals("1", Store.row("hlcs_laborcontractsource", 4800000102L).getString("status"));
        assertEquals("1", Store.row("hlcs_laborcontractsource", 4800000103L).getString("status"));
        assertEquals("0", Store.row("hlcs_laborcontractsource", 4800000104L).getString("status"));
        // Contract 4800000001, named as sourcecontract of 4800000102, ends up at "-3". The renewal
        // bill named as its sourcebill gets constatus "1".
        assertEquals("-3", Store.row("hlcs_laborcontractsource", 4800000001L).getString("status"));
        assertEquals("1", Store.row("hlcs_renewsinglebill", 4810000001L).getString("constatus"));
    }
}
