/*
 * Tests how RenewRuleUtil.getRenewByOld chooses a rule row and derives the renewal's limit type,
 * start date, end date and limit. Each test seeds one rule through RenewData.run and passes its
 * entry rows to the method with an old limit type, old end date, an integer and a flag. The tests
 * check the returned map's keys. A row that fits nothing, a row with no source type, or a null
 * collection gives an empty map.
 */
package kd.hr.hlcs.formplugin.web.renew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;
import kd.hr.hlcs.common.util.RenewRuleUtil;

/** The renewal rule's branches: which row fits the old contract and the term computed from it. */
class RenewRuleUtilTest {

    /**
     * Seeds one rule with the given entry rows, then reads that rule's entryentity collection back
     * from Store by the same id, so every call sees only the rows passed in.
     */
    private static DynamicObjectCollection rows(String entries) {
        RenewData.run("{'data': {'hlcs_renewrule': [{'id': 4910000009, 'org': 4300000001, 'entryentity': [" + entries + "]}]}}");
        return Store.row("hlcs_renewrule", 4910000009L).getDynamicObjectCollection("entryentity");
    }

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static String text(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    private static final String FIXED_BY_DAY = "{'sourcelimittype': 1010, 'limittype': 1010, 'signmode': '1', 'limit': 3,"
            + " 'endmonth': '2', 'endday': '30'}";

    private static final String OPEN = "{'sourcelimittype': 1010, 'limittype': 1020}";

    @Test
    void fixedTermEndsOnRuleMonthDay() throws Exception {
        // Old end 2027-01-06 with the fourth argument 1 matches the first row, so the renewal
        // starts the next day and runs the row's 3 years to month 2, day 30 of 2030.
        Map<String, Object> m = RenewRuleUtil.getRenewByOld(rows(FIXED_BY_DAY + "," + OPEN), 1010L, day("2027-01-06"), 1, true);
        assertEquals(1010L, m.get("relimittype"));
        assertEquals("2027-01-07", text(m.get("restartdate")));
        // February 30 does not exist: the month's last day
        assertEquals("2030-02-28", text(m.get("reenddate")));
        assertEquals(3, m.get("relimit"));
    }

    @Test
    void monthPeriodAndPlainYears() throws Exception {
        // With signmode '2' the term is limit years plus monthlimit months, added to the old end
        // date: 2027-01-06 plus 2 years and 6 months gives 2029-07-06.
        Map<String, Object> m = RenewRuleUtil.getRenewByOld(rows("{'sourcelimittype': 1010, 'limittype': 1010,"
                + " 'signmode': '2', 'limit': 2, 'monthlimit': 6}"), 1010L, day("2027-01-06"), 0, true);
        assertEquals("2029-07-06", text(m.get("reenddate")));
        // With signmode '1' and no endmonth or endday, only whole years are added: 2027-01-06 plus
        // 1 gives 2028-01-06.
        m = RenewRuleUtil.getRenewByOld(rows("{'sourcelimittype': 1010, 'limittype': 1010, 'signmode': '1', 'limit': 1}"),
                1010L, day("2027-01-06"), 0, true);
        assertEquals("2028-01-06", text(m.get("reenddate")));
    }

    @Test
    void twoFixedTermsLeadToOpenEnded() throws Exception {
        // With the fourth argument 2 and the flag true, the row with limittype 1020 is chosen
        // instead. That row carries no end date and no limit.
        Map<String, Object> m = RenewRuleUtil.getRenewByOld(rows(FIXED_BY_DAY + "," + OPEN), 1010L, day("2027-01-06"), 2, true);
        assertEquals(1020L, m.get("relimittype"));
        assertNull(m.get("reenddate"));
        assertNull(m.get("relimit"));
        // The same count with only the 1010 row gives an empty map. With the flag false, that row
        // is still chosen.
        assertTrue(RenewRuleUtil.getRenewByOld(rows(FIXED_BY_DAY), 1010L, day("2027-01-06"), 2, true).isEmpty());
        assertEquals(1010L, RenewRuleUtil.getRenewByOld(rows(FIXED_BY_DAY), 1010L, day("2027-01-06"), 2, false)
                .get("relimittype"));
    }

    @Test
    void noMatchingRowIsEmpty() throws Exception {
        // An old type of 1030 matches no row's sourcelimittype. A row without sourcelimittype
        // matches nothing, even when its limittype equals the old type.
        assertTrue(RenewRuleUtil.getRenewByOld(rows(FIXED_BY_DAY), 1030L, day("2027-01-06"), 1, true).isEmpty());
        assertTrue(RenewRuleUtil.getRenewByOld(rows("{'limittype': 1010, 'limit': 3}"), 1010L, null, 1, true).isEmpty());
        assertTrue(RenewRuleUtil.getRenewByOld(null, 1010L, null, 1, true).isEmpty());
    }

    @Test
    void noOldEndDateStartsTomorrow() {
        Map<String, Object> m = RenewRuleUtil.getRenewByOld(rows(OPEN), 1010L, null, 0, true);
        // With no old end date, the start is one day (86400000 ms) after the current time,
        // compared as a yyyy-MM-dd text.
        assertEquals(text(new Date(System.currentTimeMillis() + 86400000L)), text(m.get("restartdate")));
    }
}
