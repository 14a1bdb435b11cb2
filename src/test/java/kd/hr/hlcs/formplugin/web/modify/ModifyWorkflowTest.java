/*
 * Runs the approval workflow plugins for single and batch contract change bills against seeded
 * rows, then reads the stored rows back. Each FLOW string names a plugin class, an entity and a
 * business key, and several can be joined with commas into one run. The asserts compare the
 * approved bill, its contract status and whether a new contract version was made.
 */
package kd.hr.hlcs.formplugin.web.modify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Store;

class ModifyWorkflowTest {

    /**
     * The three %s slots take, in order, the simple class name under the modify package, the bill
     * entity and the bill id as text.
     */
    static final String FLOW = "{'workflow': 'kd.hr.hlcs.formplugin.web.modify.%s', 'entity': '%s', 'businessKey': '%s'}";

    /** approval of single bills: start date past (contract replaced) and future (only the bill effective). */
    @Test
    void singleApproval() {
        // Bill 4910000011 starts three days ahead and bill 4910000012 started one day ago and also
        // carries limit type 1020, so one run covers both branches.
        ContractModSinBillPluginTest.run("'hlcs_contractmodsinbill': ["
                + "{'id': 4910000011, 'billno': 'ULC-1', 'auditstatus': 'B', 'person': 4000000001, 'contract': 4800000001},"
                + "{'id': 4910000012, 'billno': 'ULC-2', 'auditstatus': 'B', 'person': 4000000002, 'contract': 4800000002}],"
                + " 'hlcs_modifyfield': [{'id': 4920000011, 'modsinbill': 4910000011, 'startdate': 'today+3'},"
                + "{'id': 4920000012, 'modsinbill': 4910000012, 'limittype': 1020, 'startdate': 'today-1'}]",
                String.format(FLOW, "ContractModSinBillAuditPassPlugin", "hlcs_contractmodsinbill", "4910000011") + ","
                + String.format(FLOW, "ContractModSinBillAuditPassPlugin", "hlcs_contractmodsinbill", "4910000012"));
        assertEquals("C", Store.row("hlcs_contractmodsinbill", 4910000011L).getString("auditstatus"));
        assertEquals("1", Store.row("hlcs_contractmodsinbill", 4910000011L).getString("contractstatus"));
        assertEquals("1", Store.row("hlcs_laborcontractsource", 4800000001L).getString("status"));
        assertNull(ContractModSinBillPluginTest.newVersion(4800000001L));
        // The contract whose change had already started gets status -3 and a new version that
        // carries the change record's limit type 1020.
        assertEquals("-3", Store.row("hlcs_laborcontractsource", 4800000002L).getString("status"));
        assertEquals(1020L, ContractModSinBillPluginTest.newVersion(4800000002L).getLong("limittype.id"));
    }

    /** approval of a batch whose start date is still to come: the bills effective, the contracts kept. */
    @Test
    void batchApprovalLater() {
        // The batch's only single bill is linked by contractmodbill and batchno, and its change
        // starts 30 days ahead, so only the bills change state.
        ContractModSinBillPluginTest.run("'hlcs_contractmodbill': [{'id': 4910000001, 'batchno': 'B001', 'auditstatus': 'B'}],"
                + " 'hlcs_contractmodsinbill': [{'id': 4910000014, 'auditstatus': 'B', 'batchno': 'B001', 'contractmodbill': 4910000001,"
                + " 'person': 4000000001, 'contract': 4800000001}],"
                + " 'hlcs_modifyfield': [{'id': 4920000014, 'modsinbill': 4910000014, 'startdate': 'today+30'}]",
                String.format(FLOW, "ContractModBillAuditPassPlugin", "hlcs_contractmodbill", "4910000001"));
        assertEquals("C", Store.row("hlcs_contractmodbill", 4910000001L).getString("auditstatus"));
        assertEquals("1", Store.row("hlcs_contractmodsinbill", 4910000014L).getString("contractstatus"));
        assertEquals("1", Store.row("hlcs_laborcontractsource", 4800000001L).getString("status"));
        assertNull(ContractModSinBillPluginTest.newVersion(4800000001L));
    }

    /** an approval that fails (a bill without its change record, a batch not found) reaches the workflow. */
    @Test
    void approvalFailure() {
        // Bill 4910000012 is seeded without any hlcs_modifyfield row; assertThrows also accepts
        // any subclass of RuntimeException.
        assertThrows(RuntimeException.class, () -> ContractModSinBillPluginTest.run("'hlcs_contractmodsinbill': [{'id': 4910000012,"
                + " 'billno': 'ULC-2', 'auditstatus': 'B', 'person': 4000000002, 'contract': 4800000002}]",
                String.format(FLOW, "ContractModSinBillAuditPassPlugin", "hlcs_contractmodsinbill", "4910000012")));
        // No data is seeded, so batch 4910000001 does not exist when its approval runs.
        assertThrows(RuntimeException.class, () -> ContractModSinBillPluginTest.run("",
                String.format(FLOW, "ContractModBillAuditPassPlugin", "hlcs_contractmodbill", "4910000001")));
    }
}
