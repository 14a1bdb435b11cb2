/*
 * Builds a grid of 42 contracts, one per bill kind and state, each carrying a single bill, and
 * checks how the contract list sorts them. KINDS and STATES drive data, and expected gives the
 * wanted result per cell. The batch test compares the dialog's checkMap, while the single test
 * reads the error and warning texts. All ids are fixed bases plus the cell index k * 7 + s.
 */
package kd.hr.hlcs.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;
import kd.hr.hlcs.Scenarios;

/** The warn/error split of the bill checks, through the contract list (batch dialog and single row). */
class HLCSEventUtilTest {

    /** Bill kinds: entity, bill-number prefix, contract link, date field; renew, change, terminate, dissolve, quit, transfer. */
    static final String[][] KINDS = {{"hlcs_renewsinglebill", "RLC", "oldcon", "restartdate"},
        {"hlcs_contractmodsinbill", "ULC", "contract", "startdate"}, {"hlcs_termconsinglebill", "TLC", "contract", "date"},
        {"hlcs_dissconsinglebill", "DLC", "contract", "date"}, {"hers_quitapplybillsource", "LEA", "quit", "applydate"},
        {"hers_basetransferbill", "TRA", "person", "ptransferoutdate"}};

    /** Audit status and date of each bill; C comes with a future, a past and no date. */
    static final String[][] STATES = {{"A", "today"}, {"B", "today"}, {"C", "today+5"}, {"C", "today-5"}, {"C", null},
        {"D", "today"}, {"G", "today"}};

    /** Expected result per state for contract bills and for quit/transfer bills ("" is eligible). */
    static final String[] CONTRACT_RULE = {"warn", "error", "error", "", "", "error", "error"};

    /**
     * Quit and transfer bills differ from contract bills in the approved future-dated, D and G
     * states, which only warn here.
     */
    static final String[] PERSON_RULE = {"warn", "error", "warn", "", "", "warn", "warn"};

    /**
     * A draft renewal bill warns under change but blocks a renewal. For example, expected(0, 0,
     * true) is error while expected(0, 0, false) is warn, and expected(4, 2, false) reads
     * PERSON_RULE[2], which is warn.
     */
    static String expected(int kind, int state, boolean renew) {
        if (renew && kind == 0 && state == 0) {
            return "error";
        }
        return kind < 4 ? CONTRACT_RULE[state] : PERSON_RULE[state];
    }

    /** One person, employee file and contract per bill, each contract with one bill of a kind and state. */
    static String data() {
        StringBuilder persons = new StringBuilder();
        StringBuilder files = new StringBuilder();
        StringBuilder contracts = new StringBuilder();
        StringBuilder[] bills = new StringBuilder[KINDS.length];
        for (int k = 0; k < KINDS.length; k++) {
            bills[k] = new StringBuilder();
            for (int s = 0; s < STATES.length; s++) {
                // For k = 2 and s = 3, i is 17. That gives person 4000001017, file 4200001017,
                // contract 4800001017 and bill TLC-17, in state C dated today-5.
                int i = k * STATES.length + s;
                // The person, file and contract arrays span all kinds, so only the very first
                // entry has no comma. Each kind's bill array starts over at s == 0.
                String sep = i == 0 ? "" : ",";
                persons.append(sep).append("{\"id\": ").append(4000001000L + i).append(", \"name\": \"P").append(i).append("\"}");
                files.append(sep).append("{\"id\": ").append(4200001000L + i).append(", \"status\": \"1\", \"person\": ")
                        .append(ref("hers_person", 4000001000L + i)).append(", \"org\": ").append(ref("haos_adminorghr", 4300000001L)).append('}');
                contracts.append(sep).append("{\"id\": ").append(4800001000L + i).append(", \"person\": ").append(4000001000L + i)
                        .append(", \"personname\": \"P").append(i).append("\", \"status\": \"1\"}");
                // Renewal and the three contract bills link to the contract id. Quit bills carry
                // the person in their entry rows, and transfer bills carry the person directly.
                String link = "oldcon".equals(KINDS[k][2]) || "contract".equals(KINDS[k][2]) ? "\"" + KINDS[k][2] + "\": " + (4800001000L + i)
                        : "quit".equals(KINDS[k][2]) ? "\"entryentity\": [{\"person\": " + ref("hers_person", 4000001000L + i) + "}]"
                        : "\"person\": " + ref("hers_person", 4000001000L + i);
                // A null date leaves the date field out of the bill entirely.
                bills[k].append(s == 0 ? "" : ",").append("{\"id\": ").append(4850001000L + i).append(", \"billno\": \"")
                        .append(KINDS[k][1]).append('-').append(i).append("\", \"auditstatus\": \"").append(STATES[s][0]).append("\", ")
                        .append(STATES[s][1] == null ? "" : "\"" + KINDS[k][3] + "\": \"" + STATES[s][1] + "\", ").append(link).append('}');
            }
        }
        // The result is a list of JSON members with no outer braces.
        StringBuilder out = new StringBuilder("\"hers_person\": [" + persons + "], \"hers_ermanfile\": [" + files
                + "], \"hlcs_laborcontractsource\": [" + contracts + "]");
        for (int k = 0; k < KINDS.length; k++) {
            out.append(", \"").append(KINDS[k][0]).append("\": [").append(bills[k]).append(']');
        }
        return out.toString();
    }

    static String ref(String entity, long id) {
        return "{\"@ref\": \"" + entity + "\", \"id\": " + id + "}";
    }

    /**
     * Selects all 42 contracts of the grid.
     */
    static String selectAll() {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < KINDS.length * STATES.length; i++) {
            ids.add(4800001000L + i);
        }
        return "{\"select\": " + ids + "}";
    }

    /** Batch: the dialog's checkMap splits the contracts by the rules; under renewal a draft renewal bill blocks. */
    @Test
    void batchSplit() {
        // Runs change on the whole grid, closes the dialog, then runs renewal on the grid again.
        List<String> lines = LaborContractListTest.list(data(), selectAll() + ", {\"item\": \"barchange\"}, {\"close\": true},"
                + selectAll() + ", {\"item\": \"barrenew\"}");
        List<String> shows = Runner.of(lines, "show");
        for (int run = 0; run < 2; run++) {
            // Skips the first recorded show line, so run 0 reads the change dialog and run 1 reads
            // the renewal dialog.
            String show = shows.get(1 + run);
            // The params JSON follows " params=", which is eight characters long.
            JSONObject checkMap = JSONObject.parseObject(show.substring(show.indexOf(" params=") + 8)).getJSONObject("checkMap");
            for (String group : new String[]{"success", "warn", "error"}) {
                TreeSet<Long> want = new TreeSet<>();
                for (int k = 0; k < KINDS.length; k++) {
                    for (int s = 0; s < STATES.length; s++) {
                        // A cell expected as the empty string is eligible and belongs to the
                        // success group.
                        if (expected(k, s, run == 1).equals("success".equals(group) ? "" : group)) {
                            want.add(4800001000L + k * STATES.length + s);
                        }
                    }
                }
                // Comparing sets ignores the order of the ids.
                assertEquals(want, new TreeSet<>(checkMap.getJSONArray(group).toJavaList(Long.class)), run + " " + group);
            }
        }
    }

    /** Single row: an error names the blocking bill, a warning asks to confirm; under renewal a draft renewal bill blocks. */
    @Test
    void singleSplit() {
        // Adds one select-and-change step per non-eligible cell: five per kind, 30 in all.
        StringBuilder steps = new StringBuilder();
        for (int k = 0; k < KINDS.length; k++) {
            for (int s = 0; s < STATES.length; s++) {
                if (!expected(k, s, false).isEmpty()) {
                    steps.append("{\"select\": [").append(4800001000L + k * STATES.length + s).append("]}, {\"item\": \"barchange\"},");
                }
            }
        }
        // The last step renews contract 4800001000, whose draft renewal bill only warned under
        // change.
        List<String> lines = LaborContractListTest.list(data(), steps + "{\"select\": [4800001000]}, {\"item\": \"barrenew\"}");
        for (int k = 0; k < KINDS.length; k++) {
            for (int s = 0; s < STATES.length; s++) {
                String billNo = KINDS[k][1] + "-" + (k * STATES.length + s);
                String result = expected(k, s, false);
                // The error text follows the bill number with "，" and the warning with ";", so
                // each check matches only its own bill, and eligible bills match neither.
                assertEquals("error".equals(result), Scenarios.has(lines, "单据编号为" + billNo + "，不可发起合同变更申请！"), billNo);
                assertEquals("warn".equals(result), Scenarios.has(lines, "单据编号为" + billNo + ";"), billNo);
            }
        }
        // Under renewal, the draft bill RLC-0 blocks.
        assertTrue(Scenarios.has(lines, "单据编号为RLC-0，不可发起合同续签/意向征询申请！"));
    }

    /** A submitted quit bill blocks the single row even after a draft bill has already warned, as in the batch. */
    @Test
    void singleSeesEveryQuitBill() {
        // Person 4000000001 gets a draft and a submitted quit bill, and only contract 4800000001
        // is selected.
        List<String> lines = LaborContractListTest.list(LaborContractListTest.BILLS + ", \"hers_quitapplybillsource\": ["
                + "{\"id\": 4840000001, \"billno\": \"LEA-0001\", \"auditstatus\": \"A\", \"entryentity\": [{\"person\": " + ref("hers_person", 4000000001L) + "}]},"
                + "{\"id\": 4840000002, \"billno\": \"LEA-0002\", \"auditstatus\": \"B\", \"entryentity\": [{\"person\": " + ref("hers_person", 4000000001L) + "}]}]",
                "{\"select\": [4800000001]}, {\"item\": \"barchange\"}");
        // Only the submitted bill is named, in the single error line.
        assertEquals("[[error] hlcs_contractinfolist: 检测到张三已有进行中的离职申请，单据编号为LEA-0002，不可发起合同变更申请！]",
                Runner.of(lines, "error").toString());
        // No confirm is recorded, so the draft bill's warning never reaches the user.
        assertTrue(Runner.of(lines, "confirm").isEmpty());
    }
}
