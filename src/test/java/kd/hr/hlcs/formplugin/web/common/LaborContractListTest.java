/*
 * Drives the labor contract list form through scripted scenarios and checks the lines the run
 * prints. `list` wraps a data fragment and a steps fragment into one scenario that opens
 * `hlcs_contractinfolist`, and `Scenarios.run` returns the output lines. Assertions match those
 * lines by their leading tag (`[error]`, `[tip]`, `[confirm]`, `[show]`, `[list]`, `[filter]`).
 * `shown` digs the JSON params out of a `[show]` line so tests can check what a launched form
 * received. `LEFT` and `BILLS` are member fragments, without braces, that add records to a
 * scenario's data object.
 */
package kd.hr.hlcs.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;
import kd.hr.hlcs.Scenarios;

class LaborContractListTest {

    /** Persons 11 (relation not in effect) and 12 (relation not in effect, contract lost), both in the south unit. */
    static final String LEFT = "\"hers_person\": [{\"id\": 4000000011, \"name\": \"孙七\"}, {\"id\": 4000000012, \"name\": \"周八\"}],"
            + "\"hers_ermanfile\": [{\"id\": 4200000011, \"person\": {\"@ref\": \"hers_person\", \"id\": 4000000011}, \"status\": \"0\","
            + " \"org\": {\"@ref\": \"haos_adminorghr\", \"id\": 4300000001}},"
            + "{\"id\": 4200000012, \"person\": {\"@ref\": \"hers_person\", \"id\": 4000000012}, \"status\": \"0\","
            + " \"org\": {\"@ref\": \"haos_adminorghr\", \"id\": 4300000001}}],"
            + "\"hlcs_laborcontractsource\": [{\"id\": 4800000011, \"number\": \"HT-011\", \"person\": 4000000011, \"personname\": \"孙七\", \"status\": \"1\"},"
            + "{\"id\": 4800000012, \"number\": \"HT-012\", \"person\": 4000000012, \"personname\": \"周八\", \"status\": \"-3\"},"
            + "{\"id\": 4800000013, \"number\": \"HT-013\", \"person\": 4000000001, \"personname\": \"张三\", \"status\": \"-1\","
            + " \"enddate\": \"2023-12-31\"}]";

    /** Contract 1 has a draft change bill, contract 2 a submitted termination bill. */
    static final String BILLS = "\"hlcs_contractmodsinbill\": [{\"id\": 4820000001, \"billno\": \"ULC-0001\", \"auditstatus\": \"A\", \"contract\": 4800000001}],"
            + "\"hlcs_termconsinglebill\": [{\"id\": 4830000001, \"billno\": \"TLC-0001\", \"auditstatus\": \"B\", \"contract\": 4800000002}]";

    /**
     * Both arguments must be bare fragments: `data` becomes the members inside `"data": {...}` and
     * `steps` the elements inside `"steps": [...]`, so an empty string gives an empty object or an
     * empty step list.
     */
    static List<String> list(String data, String steps) {
        return Scenarios.run("{\"data\": {" + data + "}, \"open\": {\"form\": \"hlcs_contractinfolist\"}, \"steps\": [" + steps + "]}");
    }

    /** The custom params of the first form shown with this id. */
    static JSONObject shown(List<String> lines, String formId) {
        // Only the lines that `Runner.of` returns for the `show` tag are scanned, and the first
        // matching one wins, so a form shown twice yields the params of its first showing.
        for (String line : Runner.of(lines, "show")) {
            // The trailing space after the form id keeps one id from matching a longer id that
            // starts with the same text.
            if (line.startsWith("[show] " + formId + " ")) {
                // The offset 8 is the length of `" params="`, so everything after that marker, up
                // to the end of the line, must be one JSON object.
                return JSON.parseObject(line.substring(line.indexOf(" params=") + 8));
            }
        }
        // The failure message carries every output line, so a missing form can be diagnosed from
        // the test report alone.
        throw new AssertionError(formId + " not shown: " + lines);
    }

    /** launches from the toolbar: two units, no row, in-progress bill, draft bill, several with issues, clean. */
    @Test
    void toolbarLaunches() {
        // All steps run in one list session, in order: two contracts to terminate, an empty
        // selection to discharge, contract 2 to renew, contract 1 to change, three contracts to
        // change (then the dialog is closed), and contract 4 to query. Each assertion below picks
        // out the output of one of these steps.
        List<String> lines = list(BILLS, "{\"select\": [4800000001, 4800000003]}, {\"item\": \"barterminiate\"},"
                + "{\"select\": []}, {\"item\": \"bardischarge\"},"
                + "{\"select\": [4800000002]}, {\"item\": \"barrenew\"},"
                + "{\"select\": [4800000001]}, {\"item\": \"barchange\"},"
                + "{\"select\": [4800000001, 4800000002, 4800000004]}, {\"item\": \"barchange\"}, {\"close\": true},"
                + "{\"select\": [4800000004]}, {\"item\": \"barquery\"}");
        assertTrue(lines.contains("[error] hlcs_contractinfolist: 只可向同一人事业务单元下的员工发起劳动合同终止，请重新选择"));
        assertTrue(lines.contains("[tip] hlcs_contractinfolist: 请选择一条数据"));
        assertTrue(lines.contains("[error] hlcs_contractinfolist: 检测到李四已有进行中的终止申请，单据编号为TLC-0001，不可发起合同续签/意向征询申请！"));
        // The expected text contains a `\r\n` and ends with the callback id `singlewarn`, and
        // `contains` needs the whole line to be equal.
        assertTrue(lines.contains("[confirm] hlcs_contractinfolist: 检测到张三已有暂存状态的变更申请单，单据编号为ULC-0001;\r\n是否继续？ [singlewarn]"));
        JSONObject dialog = shown(lines, "hlcs_mulevent");
        assertTrue(Scenarios.has(lines, "[show] hlcs_mulevent \"变更确认\" Modal"));
        assertEquals("hlcs_contractmodbill", dialog.getString("pagekey"));
        JSONObject checkMap = dialog.getJSONObject("checkMap");
        // Concatenating the three buckets in success, warn, error order shows that contract 4 was
        // clean, contract 1 only warned about its draft change bill, and contract 2 was refused
        // for its submitted termination bill.
        assertEquals("[4800000004][4800000001][4800000002]", checkMap.getString("success") + checkMap.getString("warn")
                + checkMap.getString("error"));
        // Error results are keyed by `"error:"` plus the blocking bill number and map to the
        // contract id.
        assertEquals(4800000002L, dialog.getJSONObject("resultMsgMap").getLongValue("error:TLC-0001"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_renewresult \"续签意向征询\" MainNewTabPage"));
        // `contractid` is read with `getString`, so the renewal form is expected to receive it as
        // a JSON array holding the one queried contract.
        assertEquals("[4800000004]", shown(lines, "hlcs_renewresult").getString("contractid"));
    }

    /** several clean contracts open the batch bill with their ids. */
    @Test
    void severalCleanOpenBatchBill() {
        // No extra data is seeded, so the two selected contracts have no blocking bills and pass
        // straight to the batch termination bill.
        JSONObject params = shown(list("", "{\"select\": [4800000001, 4800000002]}, {\"item\": \"barterminiate\"}"),
                "hlcs_termconbatchbill");
        assertEquals(2, params.getJSONArray("contractid").size());
        // The `params` array must hold at least every id in `contractid`.
        assertTrue(params.getJSONArray("params").containsAll(params.getJSONArray("contractid")));
    }

    /** Yes on the draft warning opens the single bill for the cached contract. */
    @Test
    void confirmOpensSingleBill() {
        // `{"confirm": "Yes"}` answers the draft warning raised by the discharge step, and the
        // single bill then opens for the contract held from before the prompt.
        List<String> lines = list("\"hlcs_dissconsinglebill\": [{\"id\": 4830000002, \"billno\": \"DLC-0001\", \"auditstatus\": \"A\", \"contract\": 4800000001}]",
                "{\"select\": [4800000001]}, {\"item\": \"bardischarge\"}, {\"confirm\": \"Yes\"}");
        assertTrue(Scenarios.has(lines, "[confirm] hlcs_contractinfolist: 检测到张三已有暂存状态的解除申请单，单据编号为DLC-0001"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_dissconsinglebill \"解除申请单 - 张三\" MainNewTabPage"));
        assertEquals(4800000001L, shown(lines, "hlcs_dissconsinglebill").getLongValue("contractid"));
    }

    /** pending contracts hidden, rows limited to myselectedRows; filter defaults by params. */
    @Test
    void filterAndDefaults() {
        // `Scenarios.run` is called directly because the form is opened with params and no steps.
        List<String> lines = Scenarios.run("{\"data\": {\"hlcs_laborcontractsource\": [{\"id\": 4800000021, \"person\": 4000000001, \"status\": \"0\"}]},"
                + "\"open\": {\"form\": \"hlcs_contractinfolist\", \"params\": {\"myselectedRows\": [4800000001, 4800000002, 4800000021],"
                + " \"isInsight\": \"1\", \"myOrgId\": 4300000001}}}");
        // Contract 4800000021, with status 0, is dropped even though `myselectedRows` names it.
        // The rows missing from `myselectedRows` are dropped too.
        assertTrue(lines.contains("[list] hlcs_contractinfolist rows [4800000001, 4800000002]"));
        // With these params the status filter defaults to 1 and the org filter defaults to
        // `myOrgId`. No end date default is set.
        assertTrue(lines.contains("[filter] hlcs_laborcontractsource.status default=1"));
        assertTrue(lines.contains("[filter] hers_ermanfile.org.name defaults=[4300000001]"));
        assertFalse(Scenarios.has(lines, "enddate default"));
        // The same data opened without params: every seeded contract except the status-0 one is
        // listed, the end date filter gets its default, and the org filter gets none.
        lines = list("\"hlcs_laborcontractsource\": [{\"id\": 4800000021, \"person\": 4000000001, \"status\": \"0\"}]", "");
        assertTrue(lines.contains("[list] hlcs_contractinfolist rows [4800000001, 4800000002, 4800000003, 4800000004]"));
        assertTrue(lines.contains("[filter] hlcs_laborcontractsource.enddate default=63"));
        assertFalse(Scenarios.has(lines, "org.name defaults"));
    }

    /** a hyperlink opens the contract archive of the row's contract. */
    @Test
    void hyperlinkOpensArchive() {
        // A hyperlink on the number column with pk 4800000002 should open that contract's archive
        // read-only, in a new tab.
        List<String> lines = list("", "{\"hyperlink\": \"hlcs_laborcontractsource.number\", \"pk\": 4800000002}");
        assertTrue(lines.contains("[show] hlcs_laborcontract \"合同档案 - 李四\" MainNewTabPage VIEW pk=4800000002"));
    }

    /** Single-row refusals: relation not in effect, lost contract, contract not in effect, renewal of a superseded contract. */
    @Test
    void singleRowStatusChecks() {
        // Each step selects one contract from `LEFT` and tries one toolbar action, which covers
        // four refusal paths.
        List<String> lines = list(LEFT, "{\"select\": [4800000011]}, {\"item\": \"barchange\"},"
                + "{\"select\": [4800000012]}, {\"item\": \"barchange\"},"
                + "{\"select\": [4800000013]}, {\"item\": \"bardischarge\"},"
                + "{\"select\": [4800000013]}, {\"item\": \"barrenew\"}");
        // The whole list of error lines is compared, so exactly four errors must appear, one per
        // step and in step order.
        assertEquals("[[error] hlcs_contractinfolist: 请选择管理关系状态生效中的人员,"
                + " [error] hlcs_contractinfolist: 请选择合同状态生效中且管理关系状态生效中的人员,"
                + " [error] hlcs_contractinfolist: 请选择合同状态生效中的人员,"
                + " [error] hlcs_contractinfolist: 请选择劳动合同生效中或已超期的人员]", Runner.of(lines, "error").toString());
    }
}
