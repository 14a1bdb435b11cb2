/*
 * Opens three bill lists in a single scenario and checks the permission line each list records. It
 * also checks that the termination list shows only its seeded row.
 */
package kd.hr.hlcs.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hlcs.Scenarios;

class HLCSFilterListTest {

    /** bill lists ask for the permission fields registered for their bill; an unregistered bill gets "". */
    @Test
    void permissionFields() {
        List<String> lines = Scenarios.run("{'data': {'hlcs_termconsinglebill': [{'id': 4970000001, 'billno': 'TLC-001', 'auditstatus': 'A'}]},"
                + "'open': {'form': 'bos_list', 'list': 'hlcs_termconsinglebill'},"
                + "'steps': [{'open': {'form': 'bos_list', 'list': 'hlcs_signbillsingle'}},"
                + "{'open': {'form': 'bos_list', 'list': 'hlcs_testunregbill'}}]}");
        String registered = "[permission] bos_list adminorg=affiliateadminorg bu= buEntity= app=/UHHATA9CLWU";
        // The termination and signing bills are both registered, so exactly two identical lines
        // map adminorg to affiliateadminorg. A skipped or doubled lookup would change the count.
        assertTrue(lines.stream().filter(registered::equals).count() == 2, lines.toString());
        // The unregistered bill still records a permission line, but with adminorg left empty.
        assertTrue(lines.contains("[permission] bos_list adminorg= bu= buEntity= app=/UHHATA9CLWU"), lines.toString());
        assertTrue(lines.contains("[list] bos_list rows [4970000001]"), lines.toString());
    }
}
