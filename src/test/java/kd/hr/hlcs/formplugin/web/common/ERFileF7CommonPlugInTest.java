/*
 * Checks the person F7 on the termination bill. It refuses while no HR business unit is set, then
 * shows either the person list or the employee-file list, and fills the bill from the picked file.
 */
package kd.hr.hlcs.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hlcs.Scenarios;

class ERFileF7CommonPlugInTest {

    /** no unit gives the error; with one the employee-file list opens filtered; the pick fills the bill. */
    @Test
    void personLookupAndFillBack() {
        // The first F7 runs before org is set. The getLookUpList F7 is closed without a pick and
        // records a cancel. The last F7 is closed picking file 4200000002.
        List<String> lines = Scenarios.run("{\"open\": {\"form\": \"hlcs_termconsinglebill\"}, \"steps\": ["
                + "{\"f7\": \"person\"}, {\"set\": \"org\", \"value\": 4300000001},"
                + "{\"f7\": \"person\", \"opMethod\": \"getLookUpList\"}, {\"close\": true}, {\"f7\": \"person\"},"
                + "{\"close\": true, \"select\": [4200000002]}]}");
        assertTrue(lines.contains("[error] hlcs_termconsinglebill: 请先选择人事业务单元"));
        assertTrue(lines.contains("[f7] hlcs_termconsinglebill.person cancelled"));
        assertTrue(Scenarios.has(lines, "[show] bos_listf7 list of hers_person Modal"));
        assertTrue(Scenarios.has(lines, "[show] hers_erfiletreelistf7 list of hers_ermanfilef7list Modal"));
        assertTrue(Scenarios.has(lines, "\"pageid\":\"hlcs_termconsinglebill\",\"key\":\"person\""));
        // Once org 4300000001 is set, the file list offers these three files.
        assertTrue(lines.contains("[list] hers_erfiletreelistf7 rows [4200000001, 4200000002, 4200000004]"));
        for (String value : new String[]{"hrbu = #4300000001", "affiliateadminorg = #4300000011", "empgroup = #4700000001",
                "ermanfileid = 4200000002", "ermanfilevid = 4200000102", "dependency = #4700000011",
                "dependencytype = #4700000021", "employee = #4100000002", "person = #4000000002"}) {
            // Each field filled from the picked file is recorded as a model line on the bill.
            assertTrue(lines.contains("[model] hlcs_termconsinglebill." + value), value);
        }
    }
}
