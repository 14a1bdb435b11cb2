/*
 * Checks the batch-event dialog hlcs_mulevent twice: once opened from the contract list for a
 * dissolution, and once opened directly with a caller's check results and tips. Each test asserts
 * the recorded labels, export and close, then reads the exported workbook back through exported to
 * compare its rows.
 */
package kd.hr.hlcs.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;
import kd.hr.hlcs.Scenarios;

class ContractMulEventPluginTest {

    /** Each data row of the exported workbook: the cells of the given columns joined by "|". */
    static List<String> exported(List<String> lines, int... columns) throws Exception {
        // Takes the first recorded file line. "[file] " is seven characters, so the path runs from
        // index 7 up to the " rows=" suffix, e.g. target/exports/解除申请选中人员.xls.
        String line = Runner.of(lines, "file").get(0);
        List<String> out = new ArrayList<>();
        try (Workbook book = new HSSFWorkbook(new FileInputStream(line.substring(7, line.lastIndexOf(" rows="))))) {
            Sheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                StringBuilder s = new StringBuilder();
                for (int c : columns) {
                    // An empty reason still gets its separator, so an eligible row ends with "|",
                    // as in "赵六|HT-004|符合|".
                    s.append(s.length() == 0 ? "" : "|").append(row.getCell(c).getStringCellValue().trim());
                }
                out.add(s.toString());
            }
        }
        return out;
    }

    /** the dialog the list opens: summary, tick box, export, confirm. */
    @Test
    void dialogFromList() throws Exception {
        // Selects five contracts and opens the dialog with the discharge item. It then exports,
        // sets the tick box on, off and on again, and confirms.
        List<String> lines = LaborContractListTest.list(LaborContractListTest.LEFT + "," + LaborContractListTest.BILLS,
                "{\"select\": [4800000001, 4800000002, 4800000004, 4800000011, 4800000012]}, {\"item\": \"bardischarge\"},"
                + "{\"click\": \"exportexcel\"}, {\"set\": \"checkboxfield\", \"value\": true},"
                + "{\"set\": \"checkboxfield\", \"value\": false}, {\"set\": \"checkboxfield\", \"value\": true}, {\"click\": \"confirm\"}");
        // 5 selected: 1 eligible, 1 to confirm, 3 not (in-progress bill, lost contract, relation not in effect)
        assertTrue(lines.contains("[control] hlcs_mulevent.sumlabel metadata={id=sumlabel, type=LabelAp, name=5, items=[]}"));
        // Coincident counts the eligible contract, repeating counts the one to confirm and
        // incongruent counts the three refused ones, adding up to the sum of 5.
        assertTrue(lines.contains("[control] hlcs_mulevent.coincidentlabel metadata={id=coincidentlabel, type=LabelAp, name=1, items=[]}"));
        assertTrue(lines.contains("[control] hlcs_mulevent.repeatinglabel metadata={id=repeatinglabel, type=LabelAp, name=1, items=[]}"));
        assertTrue(lines.contains("[control] hlcs_mulevent.incongruentlabel metadata={id=incongruentlabel, type=LabelAp, name=3, items=[]}"));
        assertTrue(lines.contains("[control] hlcs_mulevent.oponelbl metadata={id=oponelbl, type=LabelAp, name=解除, items=[]}"));
        String four = "[control] hlcs_mulevent.opfourlbl metadata={id=opfourlbl, type=LabelAp, name=本次继续发起, foreColor=";
        // indexOf is -1 for a missing line, so both colours must be recorded, with green before
        // orange as the box toggles.
        int green = lines.indexOf(four + "#26B175, items=[]}");
        int orange = lines.indexOf(four + "#ff7f00, items=[]}");
        assertTrue(green > 0 && orange > green);
        assertTrue(lines.contains("[control] hlcs_mulevent.repeatinglabel metadata={id=repeatinglabel, type=LabelAp, name=1, foreColor=#ff7f00, items=[]}"));
        // rows=5 counts data rows only; the sheet read back below holds six rows, the header and
        // five contracts.
        assertTrue(Scenarios.has(lines, "[file] target/exports/解除申请选中人员.xls rows=5"));
        assertTrue(Scenarios.has(lines, "[client] hlcs_mulevent download target/exports/解除申请选中人员.xls"));
        // Columns 0, 5, 15 and 16 are name, contract number, result and reason. The eligible row
        // comes first, then the one to confirm, then the refused ones.
        assertEquals("[姓名|合同编号|检查结果|原因, 赵六|HT-004|符合|, 张三|HT-001|待确认|已有暂存状态的合同变更申请单，单据编号为：ULC-0001,"
                + " 李四|HT-002|不符合|已有进行中的合同终止申请，单据编号为TLC-0001，不可发起解除申请！,"
                + " 周八|HT-012|不符合|合同状态已失效且管理关系已失效，不能发起申请/意向征询, 孙七|HT-011|不符合|请选择管理关系状态生效中的人员]",
                exported(lines, 0, 5, 15, 16).toString());
        // ticked, so the eligible and the to-confirm contract open the batch bill on the list
        JSONObject params = LaborContractListTest.shown(lines, "hlcs_dissconbatchbill");
        // Only the eligible and the to-confirm contracts are passed on, in the same order as in
        // the export.
        assertEquals("[4800000004,4800000001]", params.getString("contractid"));
        assertEquals("[4800000004,4800000001]", params.getString("params"));
        assertTrue(lines.indexOf("[close] hlcs_mulevent") > lines.indexOf(Runner.of(lines, "show").get(2)));
    }

    /** the notice check (callers' tips, panel hidden, export of the caller's fields), ids returned. */
    @Test
    void noticeCheckAndReturnedIds() throws Exception {
        // Opens the dialog directly. checkMap sorts the three renewal bills into success, warn and
        // error, fieldMap and fieldList give the export columns, and errorMsgMap gives the refused
        // bill's reason under its id as a string.
        List<String> lines = Scenarios.run("{\"data\": {\"hlcs_renewsinglebill\": ["
                + "{\"id\": 4810000001, \"billno\": \"RLC-0001\", \"auditstatus\": \"C\", \"restartdate\": \"2027-01-01\"},"
                + "{\"id\": 4810000002, \"billno\": \"RLC-0002\", \"auditstatus\": \"C\"},"
                + "{\"id\": 4810000003, \"billno\": \"RLC-0003\", \"auditstatus\": \"A\"}]},"
                + "\"open\": {\"form\": \"hlcs_mulevent\", \"params\": {\"contractid\": [4810000001, 4810000002, 4810000003],"
                + " \"checkMap\": {\"success\": [4810000001], \"warn\": [4810000002], \"error\": [4810000003]},"
                + " \"operationlbl\": \"签订通知\", \"headTip\": \"人发送签订通知\", \"successTip\": \"人符合条件\", \"warnTip\": \"，待确认\","
                + " \"isSendMsg\": true, \"type\": \"renew\", \"isShowPage\": \"false\", \"queryEntity\": \"hlcs_renewsinglebill\","
                + " \"fieldMap\": {\"billno\": \"单据编号\", \"auditstatus\": \"审批状态\", \"restartdate\": \"续签合同开始日期\"},"
                + " \"fieldList\": [\"billno\", \"auditstatus\", \"restartdate\"], \"errorMsgMap\": {\"4810000003\": \"只能向审批通过的人员发送\"}}},"
                + "\"steps\": [{\"click\": \"exportexcel\"}, {\"set\": \"checkboxfield\", \"value\": true}, {\"click\": \"confirm\"}, {\"close\": true}]}");
        assertTrue(lines.contains("[control] hlcs_mulevent.headtipap text=人发送签订通知"));
        assertTrue(lines.contains("[control] hlcs_mulevent.successtipap text=人符合条件"));
        assertTrue(lines.contains("[control] hlcs_mulevent.warntipap text=，待确认"));
        // With isShowPage given as the string false, the panel is expected to be hidden.
        assertTrue(lines.contains("[control] hlcs_mulevent.flexpanelap5 visible=false"));
        assertTrue(Scenarios.has(lines, "[file] target/exports/发送签订通知选中人员.xls rows=3"));
        // Columns 0 to 2 are the caller's three fields in fieldList order; columns 3 and 4 are the
        // result and the reason.
        List<String> rows = exported(lines, 0, 1, 2, 3, 4);
        assertTrue(rows.contains("单据编号|审批状态|续签合同开始日期|检查结果|原因"));
        assertTrue(rows.contains("RLC-0001|审核通过|2027-01-01|符合|"));
        // A bill without restartdate leaves that cell empty, and the warn row's reason is the
        // to-confirm text itself.
        assertTrue(rows.contains("RLC-0002|审核通过||待确认|待确认"));
        assertTrue(rows.contains("RLC-0003|暂存||不符合|只能向审批通过的人员发送"));
        // Closing returns the success and warn ids and leaves out the error bill.
        assertTrue(lines.contains("[close] hlcs_mulevent returns [4810000001, 4810000002]"));
    }
}
