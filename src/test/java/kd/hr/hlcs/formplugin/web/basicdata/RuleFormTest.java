/*
 * Exercises the renewal-rule and signing-rule forms through scripted field changes and operations.
 * It reads the recorded control, model, message, error and status lines, and the rows saved to
 * Store. The renewal tests open the stored rule in RENEW_RULE and edit its condition rows by
 * index. The signing tests start either from a new hlcs_signrule or from one stored rule. Labels
 * such as 条件N follow each row's position.
 */
package kd.hr.hlcs.formplugin.web.basicdata;

import static kd.hr.hlcs.Scenarios.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;
import kd.hr.hlcs.Scenarios;

class RuleFormTest {

    /**
     * Row 0 maps 1010 to 1010 with mode "1", a limit of 3 and an end of 2/28. Row 1 maps 1030 to
     * 1020 and has no mode, limit or end date.
     */
    static final String RENEW_RULE = "'hlcs_renewrule': [{'id': 4950000001, 'org': 4300000001, 'entryentity': ["
            + "{'sourcelimittype': 1010, 'isfulltime': true, 'limittype': 1010, 'signmode': '1', 'limit': 3, 'endmonth': '2', 'endday': '28'},"
            + "{'sourcelimittype': 1030, 'isfulltime': true, 'limittype': 1020}]}]";

    /** rows bound by their own type and mode, labelled; a row's type and mode open or clear only that row. */
    @Test
    void renewRuleRowLinkage() {
        // Row 1 is set to 1010, which opens its mode. Mode "2" then opens monthlimit. After limit
        // 2 and monthlimit 6, switching back to mode "1" resets both to 0. Turning off full-time
        // forces sourcelimittype[1] to 1010 and locks it. Last, row 0 is changed to 1020, which
        // clears its mode and end month and drops the mode's mustInput.
        List<String> lines = Scenarios.run("{'data': {" + RENEW_RULE + "}, 'open': {'form': 'hlcs_renewrule', 'pk': 4950000001},"
                + "'steps': [{'set': 'limittype', 'value': 1010, 'row': 1}, {'set': 'signmode', 'value': '2', 'row': 1},"
                + "{'set': 'limit', 'value': 2, 'row': 1}, {'set': 'monthlimit', 'value': 6, 'row': 1},"
                + "{'set': 'signmode', 'value': '1', 'row': 1}, {'set': 'isfulltime', 'value': false, 'row': 1},"
                + "{'set': 'limittype', 'value': 1020, 'row': 0}]}");
        // assertHas checks only that each line is present, not where it appears, so a line
        // recorded at any step satisfies it.
        assertHas(lines, "[control] hlcs_renewrule.monthlimit[0] enable=false", "[control] hlcs_renewrule.signmode[1] enable=false",
                "[model] hlcs_renewrule.itemstr[0] = 条件1", "[model] hlcs_renewrule.itemstr[1] = 条件2",
                "[control] hlcs_renewrule.signmode[1] enable=true", "[control] hlcs_renewrule.signmode mustInput=true",
                "[control] hlcs_renewrule.monthlimit[1] enable=true", "[model] hlcs_renewrule.monthlimit[1] = 0",
                "[model] hlcs_renewrule.limit[1] = 0", "[model] hlcs_renewrule.sourcelimittype[1] = #1010",
                "[control] hlcs_renewrule.sourcelimittype[1] enable=false", "[model] hlcs_renewrule.signmode[0] = null",
                "[model] hlcs_renewrule.endmonth[0] = null", "[control] hlcs_renewrule.signmode mustInput=false");
        assertHas(lines, "[model] hlcs_renewrule.limit[0] = 0");
        // No change on row 1 ever writes endmonth[1], which shows that each change clears fields
        // only in its own row.
        assertFalse(Scenarios.has(lines, "[model] hlcs_renewrule.endmonth[1]"), lines.toString());
    }

    /** a day without a month, then a day past the month's last day, are cleared with their messages. */
    @Test
    void renewRuleEndDay() {
        // Day 15 entered before any month is refused and cleared. After month 4 is chosen, day 31
        // is refused with the range 1~30, and day 30 is kept.
        List<String> lines = Scenarios.run("{'data': {" + RENEW_RULE + "}, 'open': {'form': 'hlcs_renewrule', 'pk': 4950000001},"
                + "'steps': [{'set': 'limittype', 'value': 1010, 'row': 1}, {'set': 'signmode', 'value': '1', 'row': 1},"
                + "{'set': 'endday', 'value': '15', 'row': 1}, {'set': 'endmonth', 'value': '4', 'row': 1},"
                + "{'set': 'endday', 'value': '31', 'row': 1}, {'set': 'endday', 'value': '30', 'row': 1}]}");
        assertHas(lines, "[error] hlcs_renewrule: 请先选择合同结束日期月份！", "[model] hlcs_renewrule.endday[1] = null",
                "[error] hlcs_renewrule: 可选日期范围为1~30", "[model] hlcs_renewrule.endday[1] = 30");
        // Exactly two errors appear, so setting month 4 and day 30 raises none.
        assertEquals(2, lines.stream().filter(l -> l.startsWith("[error]")).count());
    }

    /** new rows labelled, save refused until each row is whole, then saved and viewed; close does not ask. */
    @Test
    void renewRuleSave() {
        // The new row 2 is labelled 条件3. Saving it with only a type lists the missing mode, end
        // date and limit. Submitting with mode "1" and limit 2 still lacks an end date. Switching
        // to mode "2" resets the limit, so that save fails too. Limit 3 then saves. Changing row 0
        // and closing afterwards does not prompt.
        List<String> lines = Scenarios.run("{'data': {" + RENEW_RULE + "}, 'open': {'form': 'hlcs_renewrule', 'pk': 4950000001},"
                + "'steps': [{'operation': 'newentry'}, {'set': 'limittype', 'value': 1010, 'row': 2}, {'operation': 'save'},"
                + "{'set': 'signmode', 'value': '1', 'row': 2}, {'set': 'limit', 'value': 2, 'row': 2}, {'operation': 'submit'},"
                + "{'set': 'signmode', 'value': '2', 'row': 2}, {'operation': 'save'},"
                + "{'set': 'limit', 'value': 3, 'row': 2}, {'operation': 'save'}, {'set': 'limit', 'value': 5, 'row': 0},"
                + "{'operation': 'close'}]}");
        assertHas(lines, "[model] hlcs_renewrule.itemstr[2] = 条件3", "[message] hlcs_renewrule: 请填写第3行“签订方式”字段",
                "[message] hlcs_renewrule: 请填写第3行“合同结束日期”字段", "[message] hlcs_renewrule: 请填写第3行“合同期限”字段",
                "[operation] hlcs_renewrule save success", "[status] hlcs_renewrule VIEW", "[close] hlcs_renewrule");
        // The three cancelled operations are the first save, the submit and the mode-"2" save.
        assertEquals(3, lines.stream().filter(l -> l.endsWith("cancelled")).count());
        assertFalse(Scenarios.has(lines, "[confirm]"));
        DynamicObjectCollection rows = Store.row("hlcs_renewrule", 4950000001L).getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        // endmonth 2 and endday 28 are saved as "02-28". Row 2 uses mode "2" and so stores no end
        // date.
        assertEquals("02-28", rows.get(0).getString("endmonthday"));
        assertEquals(null, rows.get(2).getString("endmonthday"));
        assertEquals("2", rows.get(2).getString("signmode"));
        assertEquals(3, rows.get(2).getInt("limit"));
    }

    /** with every row deleted save is refused; the one new row is labelled 条件1. */
    @Test
    void renewRuleWithoutRows() {
        // With both rows deleted, save is refused. A new row added after that is labelled from 1
        // again, because labels follow row positions.
        List<String> lines = Scenarios.run("{'data': {" + RENEW_RULE + "}, 'open': {'form': 'hlcs_renewrule', 'pk': 4950000001},"
                + "'steps': [{'selectRows': 'entryentity', 'rows': [0, 1]}, {'operation': 'deleteentry'}, {'operation': 'save'},"
                + "{'operation': 'newentry'}]}");
        assertHas(lines, "[error] hlcs_renewrule: 请至少保留一条规则信息", "[operation] hlcs_renewrule save cancelled",
                "[model] hlcs_renewrule.entryentity row 0 added");
        // The label is the last recorded line, so labelling is the final effect of adding the row.
        assertEquals("[model] hlcs_renewrule.itemstr[0] = 条件1", lines.get(lines.size() - 1));
    }

    /** a new signing rule: 1010 opens the period, mode 1 needs a month and day; saved as MM-dd. */
    @Test
    void signRule() {
        // Type 1010 makes the mode required and shows the year limit. Day 15 before any month is
        // refused. Month 2 then offers days 1 to 28 and month 4 offers 1 to 30. A save without a
        // limit is refused. With limit 3 the save succeeds and stores endmonthday "04-30".
        List<String> lines = Scenarios.run("{'open': {'form': 'hlcs_signrule'}, 'steps': ["
                + "{'set': 'limittype', 'value': 1010}, {'set': 'signmode', 'value': '1'}, {'set': 'endday', 'value': '15'},"
                + "{'set': 'endmonth', 'value': '2'}, {'set': 'endmonth', 'value': '4'}, {'set': 'endday', 'value': '30'},"
                + "{'operation': 'save'}, {'set': 'limit', 'value': 3}, {'operation': 'save'}]}");
        assertHas(lines, "[control] hlcs_signrule.signmode mustInput=true", "[control] hlcs_signrule.limityearstr visible=true",
                "[control] hlcs_signrule.endmonth enable=false", "[control] hlcs_signrule.monthlimit visible=false",
                "[control] hlcs_signrule.endday mustInput=true", "[error] hlcs_signrule: 请先选择合同结束日期月份！",
                "[model] hlcs_signrule.endday = null", "[control] hlcs_signrule.endday items=[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,"
                        + " 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28]",
                "items=[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30]",
                "[error] hlcs_signrule: 请填写合同期限", "[operation] hlcs_signrule save cancelled",
                "[model] hlcs_signrule.endmonthday = 04-30", "[status] hlcs_signrule VIEW");
        // The new rule has no preset id, so the last stored row is taken as the one just saved.
        List<DynamicObject> rules = Store.rows("hlcs_signrule");
        DynamicObject saved = rules.get(rules.size() - 1);
        assertEquals("04-30", saved.getString("endmonthday"));
        assertEquals(3, saved.getInt("limit"));
    }

    /** a stored open-ended rule; not full-time forces 1010 (locked) and opens the period; mode 2 clears the end date. */
    @Test
    void signRuleNotFullTime() {
        // The stored rule is open-ended and full-time. Turning off full-time forces type 1010,
        // locks it and shows the mode. Mode "2" hides the end month and shows monthlimit. Turning
        // full-time back on unlocks the type but keeps 1010.
        List<String> lines = Scenarios.run("{'data': {'hlcs_signrule': [{'id': 4960000001, 'limittype': 1020, 'isfulltime': true,"
                + " 'partya': 4500000001}]}, 'open': {'form': 'hlcs_signrule', 'pk': 4960000001},"
                + "'steps': [{'set': 'isfulltime', 'value': false}, {'set': 'signmode', 'value': '2'},"
                + "{'set': 'monthlimit', 'value': 6}, {'set': 'isfulltime', 'value': true}, {'operation': 'save'}]}");
        assertHas(lines, "[control] hlcs_signrule.signmode visible=false", "[model] hlcs_signrule.limittype = #1010",
                "[control] hlcs_signrule.signmode visible=true", "[control] hlcs_signrule.limittype enable=false",
                "[control] hlcs_signrule.endmonth visible=false", "[control] hlcs_signrule.monthlimit visible=true",
                "[control] hlcs_signrule.limittype enable=true", "[status] hlcs_signrule VIEW");
        DynamicObject saved = Store.row("hlcs_signrule", 4960000001L);
        // The saved rule keeps type 1010 and monthlimit 6 after full-time is restored.
        assertEquals(1010L, saved.getLong("limittype.id"));
        assertEquals(6, saved.getInt("monthlimit"));
    }
}
