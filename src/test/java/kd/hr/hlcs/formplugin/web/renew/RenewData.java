package kd.hr.hlcs.formplugin.web.renew;

import java.util.List;

import kd.hr.hlcs.Scenarios;

/**
 * Data shared by the renewal tests: the user's name, a renewal rule of the southern unit (fixed term for a first
 * renewal, open-ended once two fixed terms were signed) and a superior of person 1.
 */
final class RenewData {

    static final String RULE = "'bos_user': [{'id': 4900000001, 'name': '王经理'}],"
            + "'hbss_superior': [{'id': 4930000001, 'person': {'@ref': 'hers_person', 'id': 4000000001},"
            + " 'superior': {'@ref': 'hers_person', 'id': 4000000003}}],"
            + "'hlcs_renewrule': [{'id': 4910000001, 'org': 4300000001, 'entryentity': ["
            + "{'sourcelimittype': 1010, 'limittype': 1010, 'signmode': '1', 'limit': 3, 'endmonth': '12', 'endday': '31'},"
            + "{'sourcelimittype': 1010, 'limittype': 1020}]},"
            + "{'id': 4910000002, 'org': 4300000001, 'entryentity': ["
            + "{'sourcelimittype': 1010, 'limittype': 1010, 'signmode': '2', 'limit': 2, 'monthlimit': 6}]}]";

    private RenewData() {
    }

    /** Runs a scenario written with single quotes. */
    static List<String> run(String scenario) {
        return Scenarios.run(scenario.replace('\'', '"'));
    }

    /** The year of a date n days from today, as text. */
    static int yearIn(int days) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.DAY_OF_MONTH, days);
        return cal.get(java.util.Calendar.YEAR);
    }
}
