/*
 * Drives the message-template, contract-template and renew-notice forms through scripted
 * scenarios, then checks what they log and what they save. Each test passes Scenarios.run one
 * single-quoted JSON text and gets back the run's log lines. The text holds seeded rows under
 * 'data', the form to 'open' and a list of 'steps'. The assertions look for lines with prefixes
 * such as [control], [model], [list], [error] and [show], and read saved rows back through
 * Store.row. FIELDS is seed data shared by the first two tests: two message-type fields of type
 * renew and one of type sign.
 */
package kd.hr.hlcs.formplugin.web.template;

import static kd.hr.hlcs.Scenarios.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class TemplateTest {

    /**
     * The one sign row is what gives the picker check its point: a renew template must list only
     * 4910000001 and 4910000002.
     */
    static final String FIELDS = "'hlcs_msgtypefield': [{'id': 4910000001, 'name': '{员工姓名}', 'msgtype': 'renew'},"
            + "{'id': 4910000002, 'name': '{合同结束日期}', 'msgtype': 'renew'}, {'id': 4910000003, 'name': '{入职日期}', 'msgtype': 'sign'}]";

    /** stored text shown, picker limited to the type, type change clears the field, names appended, saved. */
    @Test
    void messageTemplate() {
        // Opens stored template 4920000001 for edit and picks 4910000001 in the picker. It then
        // switches the type to sign and back to renew, sets 4910000002 directly and saves.
        List<String> lines = Scenarios.run("{'data': {" + FIELDS + ", 'hlcs_conmsgtemplate': [{'id': 4920000001,"
                + " 'name': '续签通知', 'enable': true, 'msgtype': 'renew', 'content': '尊敬的'}]},"
                + "'open': {'form': 'hlcs_conmsgtemplate', 'pk': 4920000001, 'status': 'EDIT'},"
                + "'steps': [{'f7': 'msgtypefield'}, {'close': true, 'select': [4910000001]},"
                + "{'set': 'msgtype', 'value': 'sign'}, {'set': 'msgtype', 'value': 'renew'},"
                + "{'set': 'msgtypefield', 'value': 4910000002}, {'operation': 'save'}]}");
        // The stored template already has a type, so no line may show the field disabled at any
        // point in the run.
        assertFalse(Scenarios.has(lines, "[control] hlcs_conmsgtemplate.msgtypefield enable=false"));
        // Each picked name is appended to the editor text. The type change between the two picks
        // empties the field but leaves the text as it was.
        assertHas(lines, "[control] hlcs_conmsgtemplate.richtexteditorap text=尊敬的",
                "[list] bos_listf7 rows [4910000001, 4910000002]",
                "[control] hlcs_conmsgtemplate.richtexteditorap text=尊敬的{员工姓名}",
                "[model] hlcs_conmsgtemplate.msgtypefield = null", "[control] hlcs_conmsgtemplate.msgtypefield enable=true",
                "[control] hlcs_conmsgtemplate.richtexteditorap text=尊敬的{员工姓名}{合同结束日期}");
        // The appended text must reach the stored row, not only the editor.
        assertEquals("尊敬的{员工姓名}{合同结束日期}", Store.row("hlcs_conmsgtemplate", 4920000001L).getString("content"));
    }

    /** a new (empty) template: no type, an error; a picked name starts the empty text. */
    @Test
    void newMessageTemplateWithoutType() {
        // The type is set and then emptied, so the picker opens with no type and is closed without
        // a pick. Once the type is sign again, 4910000003 is set directly and the form is saved.
        List<String> lines = Scenarios.run("{'data': {" + FIELDS + "}, 'open': {'form': 'hlcs_conmsgtemplate'},"
                + "'steps': [{'set': 'msgtype', 'value': 'sign'}, {'set': 'msgtype', 'value': ''}, {'f7': 'msgtypefield'},"
                + "{'close': true}, {'set': 'msgtype', 'value': 'sign'}, {'set': 'msgtypefield', 'value': 4910000003},"
                + "{'operation': 'save'}]}");
        assertHas(lines, "[control] hlcs_conmsgtemplate.msgtypefield enable=false",
                "[error] hlcs_conmsgtemplate: 请先选择消息类型！",
                "[control] hlcs_conmsgtemplate.richtexteditorap text={入职日期}",
                "[model] hlcs_conmsgtemplate.content = {入职日期}");
        // Appending a name to a template that has no text yet must not show the word null ahead of
        // the name.
        assertFalse(Scenarios.has(lines, "richtexteditorap text=null"));
    }

    /** the stored text is shown and the edited text saved; a new template shows nothing. */
    @Test
    void contractTemplate() {
        // Edits the stored contract template and saves it, then opens a new contract template in
        // the same run.
        List<String> lines = Scenarios.run("{'data': {'hlcs_contracttemplate': [{'id': 4930000001, 'name': '固定期限劳动合同',"
                + " 'enable': true, 'content': '<p>甲方：</p>'}]},"
                + "'open': {'form': 'hlcs_contracttemplate', 'pk': 4930000001, 'status': 'EDIT'},"
                + "'steps': [{'text': 'richtexteditorap', 'value': '<p>甲方：南方科技</p>'}, {'operation': 'save'},"
                + "{'open': {'form': 'hlcs_contracttemplate'}}]}");
        assertHas(lines, "[control] hlcs_contracttemplate.richtexteditorap text=<p>甲方：</p>",
                "[model] hlcs_contracttemplate.content = <p>甲方：南方科技</p>");
        assertEquals("<p>甲方：南方科技</p>", Store.row("hlcs_contracttemplate", 4930000001L).getString("content"));
        // Only the first open may show the old text; a second match would mean the new template
        // showed it too.
        assertEquals(1, lines.stream().filter(l -> l.contains("richtexteditorap text=<p>甲方：</p>")).count());
    }

    /** one row per published batch (newest name and date); a batch or all of them open. */
    @Test
    void renewNotice() {
        // Rows 4940000001 and 4940000002 share batch 202612001, dated 2026-12-01 and 2026-11-30.
        // Row 4940000004 is the only one with publicstatus '0'. The steps click the title of batch
        // 202612002, then labelap, then vectorap1, closing the opened list between clicks.
        List<String> lines = Scenarios.run("{'data': {'hlcs_renewsinglebill': ["
                + "{'id': 4940000001, 'person': 4000000001, 'publicstatus': '1', 'noicebanchno': '202612001', 'rmwjissuedate': '2026-12-01'},"
                + "{'id': 4940000002, 'person': 4000000002, 'publicstatus': '1', 'noicebanchno': '202612001', 'rmwjissuedate': '2026-11-30'},"
                + "{'id': 4940000003, 'person': 4000000003, 'publicstatus': '1', 'noicebanchno': '202612002', 'rmwjissuedate': '2026-12-10 09:30:00'},"
                + "{'id': 4940000004, 'person': 4000000004, 'publicstatus': '0', 'noicebanchno': '202612003'}]},"
                + "'open': {'form': 'hlcs_renewnotice'},"
                + "'steps': [{'click': 'theme202612002'}, {'close': true}, {'click': 'labelap'}, {'close': true}, {'click': 'vectorap1'}]}");
        String items = line(lines, "[control] hlcs_renewnotice.dispatflex items=");
        // Batch 202612001 takes its title and date from 4940000001, the later-dated of its two
        // rows.
        assertTrue(items.contains("id=theme202612001, type=LabelAp, name=关于【张三】等 的劳动合同续签公示"), items);
        assertTrue(items.contains("id=time202612001, type=LabelAp, name=2026-12-01"), items);
        // The stored date-time 2026-12-10 09:30:00 is shown as the date alone.
        assertTrue(items.contains("name=关于【王五】等 的劳动合同续签公示") && items.contains("name=2026-12-10"), items);
        // Batch 202612003 has only an unpublished row, so it gets no entry.
        assertFalse(items.contains("202612003"), items);
        assertHas(lines, "[show] bos_list list of hlcs_renewsinglebill \"劳动合同续签公示\" NewWindow ADDNEW"
                + " params={\"noicebanchno\":\"202612002\",\"isCard\":true}");
        // The labelap and vectorap1 clicks both open the list of every batch, so exactly two such
        // lines must appear.
        assertEquals(2, lines.stream().filter(l -> l.contains("params={\"noicebanchno\":\"all\",\"isCard\":true}")).count());
    }

    /**
     * Returns the first line with the prefix, or an empty string, so a missing line fails the
     * contains checks with the items in the message instead of throwing.
     */
    private static String line(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse("");
    }
}
