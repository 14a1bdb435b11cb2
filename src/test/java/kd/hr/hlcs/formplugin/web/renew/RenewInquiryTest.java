/*
 * Covers the renewal intention inquiry: launching it for selected contracts from the contract
 * list, the risk insight shown with it, and the answers given on the leader's and the person's
 * query pages opened from message links. Scenarios are JSON written with single quotes; data maps
 * seed the store, and results are read from the output lines and from stored rows. The quiryresult
 * codes move as the tests show: a new inquiry starts at 1, the leader's page turns 1 into 3 on
 * agree or 2 on disagree, and the person's page turns 3 into 5 on agree or 4 on disagree.
 */
package kd.hr.hlcs.formplugin.web.renew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Session;
import kd.bos.stub.Store;
import kd.bos.stub.View;
import kd.hr.hlcs.Scenarios;

/** The renewal intention inquiry on the web: the batch inquiry, the insight and the answers to a query message. */
class RenewInquiryTest {

    /** Leaders (hbss_superior) and the unit's renewal rule. */
    private static final String BASE = "'hbss_superior': [{'id': 4910000001, 'person': 4000000001, 'superior': 4000000003},"
            + " {'id': 4910000002, 'person': 4000000002, 'superior': 4000000003}],"
            + "'hlcs_renewrule': [{'id': 4920000001, 'org': 4300000001, 'entryentity': ["
            + " {'id': 4920000011, 'sourcelimittype': 1010, 'limittype': 1010, 'limit': 3, 'signmode': '1'},"
            + " {'id': 4920000012, 'sourcelimittype': 1010, 'limittype': 1020}]}]";

    /** A third contract, of a new person, fixed term signed three times, with the other party A. */
    private static final String THIRD = ",'hers_person': [{'id': 4000000093, 'name': '孙七', 'number': 'E093'}],"
            + "'hers_employee': [{'id': 4100000093, 'person': {'@ref': 'hers_person', 'id': 4000000093}, 'businessstatus': '1'}],"
            + "'hers_ermanfile': [{'id': 4200000093, 'vid': 4200000193, 'person': {'@ref': 'hers_person', 'id': 4000000093},"
            + " 'employee': {'@ref': 'hers_employee', 'id': 4100000093}, 'status': '1', 'org': {'@ref': 'haos_adminorghr', 'id': 4300000001},"
            + " 'filetype': {'laborreltype': {'laborreltypecls': 1010, 'labrelstatusprd': 1020}}}],"
            + "'hlcs_laborcontractsource': [{'id': 4800000093, 'number': 'HT-093', 'person': 4000000093, 'personname': '孙七',"
            + " 'employee': 4100000093, 'status': '1', 'limittype': 1010, 'limit': 3, 'signcount': 3, 'startdate': '2024-01-01',"
            + " 'enddate': 'today+40', 'partya': 4500000002}]";

    /** A renewal bill and its query message with the given result. */
    private static String query(String result) {
        // Bill 4810000011 and query message 4820000011 both start with the given result, so a test
        // picks which page stage is open; the leader is person 4000000003.
        return "'hlcs_renewsinglebill': [{'id': 4810000011, 'personname': '张三', 'person': 4000000001, 'quiryresult': '" + result
                + "', 'auditstatus': 'A'}], 'hlcs_querymessage': [{'id': 4820000011, 'person': 4000000001, 'employee': 4100000001,"
                + " 'leader': 4000000003, 'renewbill': 4810000011, 'quiryresult': '" + result + "'}]";
    }

    /**
     * Swaps every single quote for a double quote, so a value needing an apostrophe cannot be
     * written this way.
     */
    static List<String> run(String json) {
        return Scenarios.run(json.replace('\'', '"'));
    }

    /** Opens a form from a message link clicked on the message centre page, then runs steps on it. */
    static List<String> link(String data, String form, String pk, String steps) {
        // The extra steps are appended after the link step, so a non-empty steps string must begin
        // with a comma; pk goes into formPkId as text.
        return run("{'data': {" + data + "}, 'open': {'form': 'wf_msg_center'}, 'steps': [{'form': 'wf_msg_center',"
                + " 'open': {'form': '" + form + "', 'params': {'formPkId': '" + pk + "'}}}" + steps + "]}");
    }

    static DynamicObject row(String entity, long id) {
        return Store.row(entity, id);
    }

    // the inquiry for two contracts, from the contract list.
    @Test
    void batchInquiryCreatesBillsQueriesAndMessages() {
        // Two contracts of one unit are selected, so two bills and two query messages result, each
        // sent to the superior given in BASE.
        List<String> lines = run("{'data': {" + BASE + "}, 'open': {'form': 'hlcs_contractinfolist'}, 'steps': ["
                + "{'select': [4800000001, 4800000002]}, {'item': 'barquery'}, {'form': 'hlcs_renewresult', 'item': 'bar_save'}]}");
        assertTrue(Scenarios.has(lines, "[model] hlcs_renewresult.org = #4300000001"));
        List<DynamicObject> bills = Store.rows("hlcs_renewsinglebill");
        List<DynamicObject> queries = Store.rows("hlcs_querymessage");
        assertEquals(2, bills.size());
        assertEquals(2, queries.size());
        for (DynamicObject bill : bills) {
            assertEquals("1", bill.getString("quiryresult"));
            assertEquals("A", bill.getString("auditstatus"));
            assertTrue(bill.getString("billno").startsWith("RLC-"));
            assertNotNull(bill.getDate("createtime"));
        }
        for (DynamicObject qm : queries) {
            assertEquals("1", qm.getString("quiryresult"));
            assertEquals(4000000003L, qm.getLong("leader.id"));
            assertNotNull(row("hlcs_renewsinglebill", qm.getLong("renewbill")));
            DynamicObject msg = row("wf_msg_message", qm.getLong("message"));
            // Each message links to its own query by id, on the web page and on the mobile page.
            assertTrue(msg.getString("contenturl").endsWith("formId=hlcs_querymessage&formPkId=" + qm.getLong("id")));
            assertTrue(msg.getString("mobcontenturl").contains("mb_formId=hlcs_querymessage_mob&formPkId=" + qm.getLong("id")));
        }
        assertTrue(Scenarios.has(lines, "[message-sent] to [4000000003] \"请对张三进行续签意向征询\""));
        assertTrue(Scenarios.has(lines, "[message-sent] to [4000000003] \"请对李四进行续签意向征询\""));
        assertTrue(Scenarios.has(lines, "[success] hlcs_renewresult: 发送意向征询成功"));
        assertTrue(Scenarios.has(lines, "[status] hlcs_renewresult VIEW"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_renewresult.btnentryadd enable=false"));
        assertNull(renewResult().getFormShowParameter().getCustomParam("contractid"));
    }

    /**
     * Takes the first open view with that form id; if none is open it throws an AssertionError, so
     * the test fails with a message instead of a null pointer.
     */
    private static View renewResult() {
        for (View v : Session.openViews()) {
            if ("hlcs_renewresult".equals(v.getFormId())) {
                return v;
            }
        }
        throw new AssertionError("hlcs_renewresult is not open");
    }

    // no rows
    @Test
    void inquiryWithoutRowsFailsAndModifyReturnsToEdit() {
        // The result form is opened from the list without any contract, so the save finds no rows;
        // bar_modify then switches it to EDIT although it never reached VIEW.
        List<String> lines = run("{'open': {'form': 'hlcs_contractinfolist'}, 'steps': ["
                + "{'form': 'hlcs_contractinfolist', 'open': {'form': 'hlcs_renewresult'}},"
                + "{'form': 'hlcs_renewresult', 'item': 'bar_save'}, {'form': 'hlcs_renewresult', 'item': 'bar_modify'}]}");
        assertTrue(Scenarios.has(lines, "[error] hlcs_renewresult: 请先选择需要发起续签申请的人员"));
        assertTrue(Store.rows("hlcs_renewsinglebill").isEmpty());
        assertTrue(Store.rows("hlcs_querymessage").isEmpty());
        assertFalse(Scenarios.has(lines, "[status] hlcs_renewresult VIEW"));
        assertTrue(Scenarios.has(lines, "[status] hlcs_renewresult EDIT"));
    }

    // risk rows
    @Test
    void insightWithRisksCardsAndDrillDowns() {
        // Adding THIRD gives three contracts, two with party A 4500000001 and one with 4500000002,
        // which the card counts below confirm.
        List<String> lines = run("{'data': {" + BASE + THIRD + "}, 'open': {'form': 'hlcs_contractinfolist'}, 'steps': ["
                + "{'select': [4800000001, 4800000002, 4800000093]}, {'item': 'barquery'},"
                + "{'form': 'hlcs_renewinsight', 'click': 'errtwolbl'}, {'form': 'hlcs_renewinsight', 'click': 'errthreelbl'},"
                + "{'form': 'hlcs_renewinsight', 'click': 'renewtwolbl'}, {'form': 'hlcs_renewinsight', 'click': 'partyaonelbl'},"
                + "{'form': 'hlcs_insightpartya', 'click': 'count4500000001'}]}");
        for (String label : new String[]{"succonelbl text=3", "errtwolbl text=1", "errthreelbl text=1", "renewtwolbl text=1",
                "renewthreelbl text=1", "errorpanelap visible=true", "successpanelap visible=false"}) {
            // The label is passed as the failure message, so a failing pass of the loop names its
            // control.
            assertTrue(Scenarios.has(lines, "[control] hlcs_renewinsight." + label), label);
        }
        // With risks the error panel comes first in the flex order; without them the success panel
        // takes its place.
        assertTrue(Scenarios.has(lines, "flexList=[errorpanelap, renewpanelap, partyapanelap]"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_insightpartya InContainer in partyainpanel VIEW"));
        // one card per party A: 2 people with 南方科技, 1 with 北方科技
        assertTrue(Scenarios.has(lines, "id=party4500000001, type=LabelAp, name=南方科技有限公司"));
        assertTrue(Scenarios.has(lines, "id=count4500000001, type=LabelAp, name=2,"));
        assertTrue(Scenarios.has(lines, "id=count4500000002, type=LabelAp, name=1,"));
        // Indexing from the end ties the checks to the last list lines of the run whatever came
        // before; the very last list line is not compared, and the party A card's drill-down is
        // checked through the select line instead, holding the two contracts it counted.
        List<String> lists = Runner.of(lines, "list");
        assertEquals("[list] bos_list rows [4800000093]", lists.get(lists.size() - 5));
        assertEquals("[list] bos_list rows [4800000002]", lists.get(lists.size() - 4));
        assertEquals("[list] bos_list rows [4800000001]", lists.get(lists.size() - 3));
        assertEquals("[list] bos_list rows [4800000001, 4800000002, 4800000093]", lists.get(lists.size() - 2));
        // The drill-down passes isInsight '1' together with the ids it selected, here only the
        // third contract.
        assertTrue(Scenarios.has(lines, "\"isInsight\":\"1\",\"myselectedRows\":[4800000093]"));
        assertTrue(Scenarios.has(lines, "[show] bos_list list of hlcs_laborcontract MainNewTabPage"));
        assertTrue(Scenarios.has(lines, "[select] bos_list [4800000001, 4800000002]"));
    }

    // no risk rows
    @Test
    void insightWithoutRisks() {
        // A single ordinary contract gives no risk rows, so the success panel leads the flex order
        // and no error counts are written.
        List<String> lines = run("{'data': {" + BASE + "}, 'open': {'form': 'hlcs_contractinfolist'}, 'steps': ["
                + "{'select': [4800000001]}, {'item': 'barquery'}]}");
        assertTrue(Scenarios.has(lines, "[control] hlcs_renewinsight.successpanelap visible=true"));
        assertTrue(Scenarios.has(lines, "flexList=[successpanelap, renewpanelap, partyapanelap]"));
        assertFalse(Scenarios.has(lines, "errtwolbl text"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_renewinsight.labelap5 = 合同管理到位，暂无续签用工风险项。"));
    }

    // a link to a query message that no longer exists
    @Test
    void invalidLinkClosesWithTip() {
        // Both answer pages get id 4829999999, which no seeded query has; each page closes and the
        // tip shows on the message centre.
        for (String form : new String[]{"hlcs_querymessage", "hlcs_quertpermsg"}) {
            List<String> lines = link(query("1"), form, "4829999999", "");
            assertTrue(Scenarios.has(lines, "[close] " + form));
            assertTrue(Scenarios.has(lines, "[tip] wf_msg_center: 该链接已失效！"));
        }
    }

    // already answered, or not the page's stage: the answer is locked
    @Test
    void answeredQueryIsLocked() {
        // The leader's page is locked at result 3, and the person's page is locked at 1 but open
        // at 3.
        List<String> lines = link(query("3"), "hlcs_querymessage", "4820000011", "");
        assertTrue(Scenarios.has(lines, "[control] hlcs_querymessage.save_bar visible=false"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_querymessage.description enable=false"));
        lines = link(query("1"), "hlcs_quertpermsg", "4820000011", "");
        assertTrue(Scenarios.has(lines, "[control] hlcs_quertpermsg.flexagree enable=false"));
        lines = link(query("3"), "hlcs_quertpermsg", "4820000011", "");
        assertFalse(Scenarios.has(lines, "[control] hlcs_quertpermsg.flexagree enable=false"));
    }

    // the leader agrees
    @Test
    void leaderAgrees() {
        // The clicks trace the checkbox rule: disagree checks disagree, the first agree only
        // clears disagree, the second agree checks agree, so the save stores an agree.
        List<String> lines = link(query("1"), "hlcs_querymessage", "4820000011",
                ",{'form': 'hlcs_querymessage', 'click': 'flexdisagree'}, {'form': 'hlcs_querymessage', 'click': 'flexagree'},"
                + "{'form': 'hlcs_querymessage', 'click': 'flexagree'}, {'form': 'hlcs_querymessage', 'item': 'save_bar'}");
        assertTrue(Scenarios.has(lines, "[show] hlcs_contractperinfo InContainer in perinfoap ADDNEW params={\"person\":4000000001,\"employee\":4100000001}"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_querymessage.checkboxdisagree = false"));
        // After the save the agree box is disabled and the save bar hidden, so the answer cannot
        // be given twice.
        assertTrue(Scenarios.has(lines, "[control] hlcs_querymessage.checkboxagree enable=false"));
        DynamicObject qm = row("hlcs_querymessage", 4820000011L);
        assertEquals("3", qm.getString("quiryresult"));
        // The message the query refers to after the save links to the person's page
        // hlcs_quertpermsg for query 4820000011, on web and mobile.
        DynamicObject msg = row("wf_msg_message", qm.getLong("message"));
        assertEquals("请对张三进行续签意向征询", msg.getString("title"));
        assertEquals("[4000000003]", msg.getString("receivers"));
        assertTrue(msg.getString("contenturl").endsWith("/?formId=hlcs_quertpermsg&formPkId=4820000011"));
        assertTrue(msg.getString("mobcontenturl").endsWith("mb_formId=hlcs_quertpermsg_mob&formPkId=4820000011"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_querymessage.save_bar visible=false"));
        DynamicObject bill = row("hlcs_renewsinglebill", 4810000011L);
        assertEquals("3", bill.getString("quiryresult"));
        // At the leader's stage the bill's isbillrenew is not written at all, not even as false.
        assertFalse(bill.rawValues().containsKey("isbillrenew"));
    }

    // the leader disagrees
    @Test
    void leaderDisagrees() {
        List<String> lines = link(query("1"), "hlcs_querymessage", "4820000011",
                ",{'form': 'hlcs_querymessage', 'click': 'flexdisagree'}, {'form': 'hlcs_querymessage', 'item': 'save_bar'}");
        // Disagreeing sets result 2 on both the query and the bill and marks the bill not to be
        // renewed; unlike the agree case, no message is sent.
        assertEquals("2", row("hlcs_querymessage", 4820000011L).getString("quiryresult"));
        assertTrue(Runner.of(lines, "message-sent").isEmpty());
        DynamicObject bill = row("hlcs_renewsinglebill", 4810000011L);
        assertEquals("2", bill.getString("quiryresult"));
        assertEquals(Boolean.FALSE, bill.get("isbillrenew"));
    }

    // a click that only clears the other box leaves no answer; the save is refused
    @Test
    void saveWithoutAnswerIsRefused() {
        for (String form : new String[]{"hlcs_querymessage", "hlcs_quertpermsg"}) {
            // Each page opens at the stage it accepts, 1 for the leader and 3 for the person, so
            // the refusal comes from the empty answer and not from a locked page.
            String result = "hlcs_querymessage".equals(form) ? "1" : "3";
            // Agree then disagree leaves both boxes clear, because the second click only clears
            // the first box.
            List<String> lines = link(query(result), form, "4820000011", ",{'form': '" + form + "', 'click': 'flexagree'},"
                    + "{'form': '" + form + "', 'click': 'flexdisagree'}, {'form': '" + form + "', 'item': 'save_bar'}");
            assertTrue(Scenarios.has(lines, "[tip] " + form + ": 请选择是否同意续签"));
            // A refused save writes neither record, so both keep the starting result.
            assertEquals(result, row("hlcs_querymessage", 4820000011L).getString("quiryresult"));
            assertEquals(result, row("hlcs_renewsinglebill", 4810000011L).getString("quiryresult"));
        }
    }

    // the person answers
    @Test
    void personAnswers() {
        // The person agreeing at stage 3 moves both records to 5 and sets isbillrenew true, and
        // the person info panel is shown read-only.
        List<String> lines = link(query("3"), "hlcs_quertpermsg", "4820000011",
                ",{'form': 'hlcs_quertpermsg', 'click': 'flexagree'}, {'form': 'hlcs_quertpermsg', 'item': 'save_bar'}");
        assertTrue(Scenarios.has(lines, "[show] hlcs_contractperinfo InContainer in perinfoap VIEW"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_quertpermsg.checkboxagree = true"));
        assertEquals("5", row("hlcs_querymessage", 4820000011L).getString("quiryresult"));
        assertEquals("5", row("hlcs_renewsinglebill", 4810000011L).getString("quiryresult"));
        assertEquals(Boolean.TRUE, row("hlcs_renewsinglebill", 4810000011L).get("isbillrenew"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_quertpermsg.flexagree enable=false"));

        // A second run, seeded again at stage 3, takes the disagree path: result 4 and isbillrenew
        // false.
        link(query("3"), "hlcs_quertpermsg", "4820000011",
                ",{'form': 'hlcs_quertpermsg', 'click': 'flexdisagree'}, {'form': 'hlcs_quertpermsg', 'item': 'save_bar'}");
        assertEquals("4", row("hlcs_renewsinglebill", 4810000011L).getString("quiryresult"));
        assertEquals(Boolean.FALSE, row("hlcs_renewsinglebill", 4810000011L).get("isbillrenew"));
    }
}
