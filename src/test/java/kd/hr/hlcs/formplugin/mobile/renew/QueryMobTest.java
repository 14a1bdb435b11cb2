/*
 * Drives the mobile renewal-intention forms end to end through Scenarios.run. Each test seeds one
 * renewal bill and its query message with a chosen quiryresult. It opens a mobile form from the
 * message center with a formPkId or businessKey param and may click a bar. It then checks the
 * recorded control lines and the rows left in Store. The leader form hlcs_querymessage_mob and the
 * person form hlcs_quertpermsg_mob both read the seeded pair, and each answer is checked on the
 * query message and on the bill its renewbill field points to.
 */
package kd.hr.hlcs.formplugin.mobile.renew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

/** The renewal intention inquiry on mobile: the answers to a query message and the mobile views. */
class QueryMobTest {

    /** A renewal bill (with its terms) and its query message with the given result. */
    private static String data(String result) {
        // Both rows carry the same result, so whichever row a form reads gives the same state. The
        // result is spliced into the text as is, so it must not contain a quote character.
        return "'hlcs_renewsinglebill': [{'id': 4810000011, 'personname': '张三', 'person': 4000000001, 'quiryresult': '" + result
                + "', 'auditstatus': 'A', 'position': 4600000001, 'company': 4300000021, 'adminorg': 4300000011,"
                + " 'relimittype': 1010, 'relimit': 3, 'oldlimit': 3, 'restartdate': '2027-01-07', 'reenddate': '2030-01-06',"
                + " 'oldenddate': '2027-01-06', 'oldlimittype': 1020, 'headsculpture': 'img/zhangsan.png'}],"
                + "'hlcs_querymessage': [{'id': 4820000011, 'person': 4000000001, 'employee': 4100000001, 'leader': 4000000003,"
                + " 'renewbill': 4810000011, 'quiryresult': '" + result + "'}]";
    }

    /** Opens a mobile form from a message link, with a custom param, then runs steps on it. */
    private static List<String> open(String result, String form, String param, String steps) {
        // The whole scenario is written with single quotes and turned into JSON by one replace, so
        // no value may contain a quote. Any extra steps must begin with a comma, because they are
        // appended after the step that opens the form.
        return Scenarios.run(("{'data': {" + data(result) + "}, 'open': {'form': 'wf_msg_center'}, 'steps': [{'form': 'wf_msg_center',"
                + " 'open': {'form': '" + form + "', 'params': {" + param + "}}}" + steps + "]}").replace('\'', '"'));
    }

    /**
     * Reads the bill back from the store after the run, so the asserts see what the forms saved
     * rather than the seeded values.
     */
    private static DynamicObject bill() {
        return Store.row("hlcs_renewsinglebill", 4810000011L);
    }

    @Test
    void invalidLinkClosesAndAnsweredIsLocked() {
        for (String form : new String[]{"hlcs_querymessage_mob", "hlcs_quertpermsg_mob"}) {
            // No query message has id 4829999999, so each form has to close and the message center
            // has to show the expired-link tip.
            List<String> lines = open("1", form, "'formPkId': '4829999999'", "");
            assertTrue(Scenarios.has(lines, "[close] " + form));
            assertTrue(Scenarios.has(lines, "[tip] wf_msg_center: 该链接已失效！"));
        }
        // With result "2" the leader form hides agree_bar and makes the description read-only.
        List<String> lines = open("2", "hlcs_querymessage_mob", "'formPkId': '4820000011'", "");
        assertTrue(Scenarios.has(lines, "[control] hlcs_querymessage_mob.agree_bar visible=false"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_querymessage_mob.description enable=false"));
        // With result "3" the person form hides lblcomment but leaves agree_bar visible. With
        // result "1" it hides disagree_bar instead.
        lines = open("3", "hlcs_quertpermsg_mob", "'formPkId': '4820000011'", "");
        assertTrue(Scenarios.has(lines, "[control] hlcs_quertpermsg_mob.lblcomment visible=false"));
        assertFalse(Scenarios.has(lines, "agree_bar visible=false"));
        lines = open("1", "hlcs_quertpermsg_mob", "'formPkId': '4820000011'", "");
        assertTrue(Scenarios.has(lines, "[control] hlcs_quertpermsg_mob.disagree_bar visible=false"));
    }

    // the leader agrees, then (another link) disagrees
    @Test
    void leaderAnswers() {
        // The leader agrees on a query at result "1". This moves both the query and the bill to
        // "3". It also creates a message whose receiver is the query's leader id and whose PC and
        // mobile links open the person forms on the same query id.
        List<String> lines = open("1", "hlcs_querymessage_mob", "'formPkId': '4820000011'", ",{'item': 'agree_bar'}");
        DynamicObject qm = Store.row("hlcs_querymessage", 4820000011L);
        assertEquals("3", qm.getString("quiryresult"));
        DynamicObject msg = Store.row("wf_msg_message", qm.getLong("message"));
        assertEquals("请对张三进行续签意向询问", msg.getString("title"));
        assertEquals("[4000000003]", msg.getString("receivers"));
        assertTrue(msg.getString("contenturl").endsWith("/?formId=hlcs_quertpermsg&formPkId=4820000011"));
        assertTrue(msg.getString("mobcontenturl").endsWith("mb_formId=hlcs_quertpermsg_mob&formPkId=4820000011"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_querymessage_mob.disagree_bar visible=false"));
        assertEquals("3", bill().getString("quiryresult"));

        // A second link that disagrees sends no message. It sets result "2" on both rows and
        // writes false into isbillrenew.
        lines = open("1", "hlcs_querymessage_mob", "'formPkId': '4820000011'", ",{'item': 'disagree_bar'}");
        assertTrue(Runner.of(lines, "message-sent").isEmpty());
        assertEquals("2", Store.row("hlcs_querymessage", 4820000011L).getString("quiryresult"));
        assertEquals("2", bill().getString("quiryresult"));
        assertEquals(Boolean.FALSE, bill().get("isbillrenew"));
    }

    // the person agrees, then (another link) disagrees
    @Test
    void personAnswers() {
        // Starting from "3", the person agrees, which gives "5" and isbillrenew true. Disagreeing
        // afterwards gives "4" and false, and hides agree_bar.
        open("3", "hlcs_quertpermsg_mob", "'formPkId': '4820000011'", ",{'item': 'agree_bar'}");
        assertEquals("5", Store.row("hlcs_querymessage", 4820000011L).getString("quiryresult"));
        assertEquals("5", bill().getString("quiryresult"));
        assertEquals(Boolean.TRUE, bill().get("isbillrenew"));

        List<String> lines = open("3", "hlcs_quertpermsg_mob", "'formPkId': '4820000011'", ",{'item': 'disagree_bar'}");
        assertEquals("4", bill().getString("quiryresult"));
        assertEquals(Boolean.FALSE, bill().get("isbillrenew"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_quertpermsg_mob.agree_bar visible=false"));
    }

    @Test
    void queryMessageView() {
        // The leader form's labels are filled from the bill. Dates are shown as yyyy/MM/dd, limits
        // get a year suffix, and the avatar url is headsculpture as stored.
        List<String> lines = open("1", "hlcs_querymessage_mob", "'formPkId': '4820000011'", "");
        for (String text : new String[]{"onenamelbl text=张三", "twonamelbl text=张三", "positionlbl text=软件工程师",
                "companylbl text=南方科技有限公司", "adminorglbl text=研发部", "restartdatelbl text=2027/01/07",
                "reenddatelbl text=2030/01/06", "relimittypelbl text=固定期限", "relimitlbl text=3年", "oldenddatelbl text=2027/01/06",
                "oldlimitlbl text=3年", "headsculpture url=img/zhangsan.png"}) {
            assertTrue(Scenarios.has(lines, "[control] hlcs_querymessage_mob." + text), text);
        }
    }

    // also the plain mobile form of QueryMsgMobOperationPlugin
    @Test
    void renewalBillView() {
        // businessKey opens the bill view directly. Its old limit type 1020 gets a different label
        // from the new fixed-term type.
        List<String> lines = open("1", "hlcs_renewsinglebill_mob", "'businessKey': '4810000011'", "");
        for (String text : new String[]{"onenamelbl text=张三", "companylbl text=南方科技有限公司", "reenddatelbl text=2030/01/06",
                "relimittypelbl text=固定期限", "oldlimittypelbl text=无固定期限", "oldlimitlbl text=3年"}) {
            assertTrue(Scenarios.has(lines, "[control] hlcs_renewsinglebill_mob." + text), text);
        }
        // The plain form opens with no params and still shows as a new tab with no error lines.
        lines = open("1", "hlcs_querymsg_mob", "", "");
        assertTrue(Scenarios.has(lines, "[show] hlcs_querymsg_mob MainNewTabPage"));
        assertTrue(Runner.of(lines, "error").isEmpty());
    }
}
