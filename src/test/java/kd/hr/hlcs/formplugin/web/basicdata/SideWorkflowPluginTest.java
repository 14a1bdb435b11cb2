/*
 * Drives the side workflow on the termination and dissolution bills through one scenario, then
 * checks the recorded lines in order. The termination bill opens with a businessKey and is
 * submitted, then unsubmitted. The dissolution bill is opened from the approval page and
 * refreshed, then opened plainly, then opened as a new bill and refreshed.
 */
package kd.hr.hlcs.formplugin.web.basicdata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hlcs.Scenarios;

class SideWorkflowPluginTest {

    /**
     * the side panel hides when a bill opens with a businessKey or inside the approval page, not
     * otherwise; submit, unsubmit and refresh point the approval record at the bill; a new bill has none.
     */
    @Test
    void sidePanelAndApprovalRecord() {
        // Both bills start as drafts, and the termination bill's businessKey is its own id, which
        // the approval record is expected to carry.
        List<String> lines = Scenarios.run("{'data': {"
                + "'hlcs_termconsinglebill': [{'id': 4970000001, 'billno': 'TLC-001', 'auditstatus': 'A', 'constatus': '1'}],"
                + "'hlcs_dissconsinglebill': [{'id': 4980000001, 'billno': 'DLC-001', 'auditstatus': 'A', 'constatus': '1'}]},"
                + "'open': {'form': 'hlcs_termconsinglebill', 'pk': 4970000001, 'params': {'businessKey': '4970000001'}},"
                + "'steps': [{'operation': 'submit'}, {'operation': 'unsubmit'},"
                + "{'open': {'form': 'wf_approvalpage_bac'}},"
                + "{'form': 'wf_approvalpage_bac', 'open': {'form': 'hlcs_dissconsinglebill', 'pk': 4980000001, 'status': 'VIEW'}},"
                + "{'operation': 'refresh'},"
                + "{'open': {'form': 'hlcs_dissconsinglebill', 'pk': 4980000001}}, {'open': {'form': 'hlcs_dissconsinglebill'}},"
                + "{'operation': 'refresh'}]}");
        String[] expected = {"[control] hlcs_termconsinglebill.rightmainpanel visible=false", "[operation] hlcs_termconsinglebill submit",
                "[control] hlcs_termconsinglebill.approvalrecordap businessKey=4970000001", "[operation] hlcs_termconsinglebill unsubmit",
                "[control] hlcs_termconsinglebill.approvalrecordap businessKey=4970000001",
                "[control] hlcs_dissconsinglebill.rightmainpanel visible=false", "[operation] hlcs_dissconsinglebill refresh",
                "[control] hlcs_dissconsinglebill.approvalrecordap businessKey=4980000001"};
        int at = 0;
        for (String text : expected) {
            // Each expected text must start a line at or after the previous match, so the array
            // checks the order of the lines as well as their presence.
            while (at < lines.size() && !lines.get(at).startsWith(text)) {
                at++;
            }
            assertTrue(at < lines.size(), text + " in order in " + lines);
        }
        int lastOpens = lines.lastIndexOf("[step] {\"open\":{\"form\":\"hlcs_dissconsinglebill\",\"pk\":4980000001}}");
        // The lines from the plain open onward cover that open, the new bill and its refresh. None
        // of them may touch the side panel or the approval record.
        List<String> after = lines.subList(lastOpens, lines.size());
        assertFalse(Scenarios.has(after, "rightmainpanel") || Scenarios.has(after, "approvalrecordap"), after.toString());
    }
}
