/*
 * Drives the terminate and dissolve batch forms opened from the contract list's toolbar for
 * contracts 4800000001 and 4800000002. It covers prefilling rows from the form header, adding,
 * exporting and deleting rows, and saving or approving into one single bill per row. Scenarios
 * reuse run from StopSingleBillTest, so every single quote becomes a double quote. After each run
 * the tests read the exported workbook, the stored single bills, and the open view found by
 * batchForm with its page cache.
 */
package kd.hr.hlcs.formplugin.web.stop;

import static kd.hr.hlcs.Scenarios.assertLines;
import static kd.hr.hlcs.formplugin.web.stop.StopSingleBillTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Session;
import kd.bos.stub.Store;
import kd.bos.stub.View;
import kd.hr.hlcs.Scenarios;

class StopBatchBillTest {

    /** Opens the batch form of the contract list's toolbar item for contracts 1 and 2. */
    static String open(String item) {
        // Returns a fragment, not a whole scenario: the steps array is left open. The caller must
        // put "{" before it, add its own steps after a comma and close with "]}". The seeded quit
        // reason 4910000001 is the reason the terminate test sets.
        return "'data': {'hbss_quitreason': [{'id': 4910000001, 'name': '协商一致'}]},"
                + "'open': {'form': 'hlcs_contractinfolist'}, 'steps': [{'select': [4800000001, 4800000002]}, {'item': '" + item + "'}";
    }

    /**
     * Finds the first open view of the given form, or null when none is open. Callers use the
     * result directly, so the form must still be open after the run.
     */
    static View batchForm(String formId) {
        for (View v : Session.openViews()) {
            if (formId.equals(v.getFormId())) {
                return v;
            }
        }
        return null;
    }

    /** The terminate batch form from prefill to saved bills. */
    @Test
    void terminateBatch() throws Exception {
        String f = "hlcs_termconbatchbill";
        // Header values are set first, and the rows are expected to take them, as row 1's reason,
        // date and description show. Deleting with an empty selection is refused; then row 0 is
        // deleted before save and modify.
        List<String> lines = run("{" + open("barterminiate") + ","
                + "{'set': 'reson', 'value': 4910000001}, {'set': 'date', 'value': '2026-12-31'},"
                + "{'set': 'mydescription', 'value': '合同到期不再续订'},"
                + "{'click': 'btnentryadd'}, {'close': true, 'select': [4800000003]},"
                + "{'click': 'btnentryout'},"
                + "{'selectRows': 'entryentity', 'rows': []}, {'click': 'btnentrydel'},"
                + "{'selectRows': 'entryentity', 'rows': [0]}, {'click': 'btnentrydel'},"
                + "{'item': 'bar_save'}, {'item': 'bar_modify'}]}");
        String m = "[model] " + f + ".";
        assertLines(lines, m + "org = #4300000001", m + "contract[0] = 4800000001", m + "contract[1] = 4800000002",
                m + "hrbu[1] = #4300000001", m + "ermanfileid[1] = 4200000002", m + "headsculpture[1] = img/lisi.png",
                m + "entryreson[1] = #4910000001", m + "entrydate[1] = 2026-12-31",
                m + "entrymydescription[1] = 合同到期不再续订",
                "[show] bos_listf7 list of hlcs_laborcontract Modal ADDNEW", "[list] bos_listf7 rows [4800000003, 4800000004]",
                m + "contract[0] = 4800000003", m + "entrymydescription[0] = 合同到期不再续订",
                "[message] " + f + ": 数据导出成功！", "[error] " + f + ": 请至少选择一行",
                m + "entryentity rows [0] deleted",
                "[success] " + f + ": 保存成功", "[status] " + f + " VIEW", "[control] " + f + ".btnentryadd enable=false",
                "[control] " + f + ".btnentryout enable=false", "[status] " + f + " EDIT");
        // Runner.of picks the lines of kind "file"; the first is expected to read "[file] <path>
        // rows=N".
        String file = Runner.of(lines, "file").get(0);
        // substring(7, ...) drops the seven characters of "[file] " and cuts at " rows=", leaving
        // for example target/exports/exportData.xls.
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file.substring(7, file.lastIndexOf(" rows="))))) {
            Sheet sheet = book.getSheetAt(0);
            // One header row plus three data rows: the export ran after contract 4800000003 was
            // added and before any row was deleted.
            assertEquals(4, sheet.getPhysicalNumberOfRows());
            // The description column is found as the header row's last cell.
            int last = sheet.getRow(0).getLastCellNum() - 1;
            assertEquals("我的表述", sheet.getRow(0).getCell(last).getStringCellValue());
            assertEquals("合同到期不再续订", sheet.getRow(1).getCell(last).getStringCellValue());
        }
        // Two bills remain from three rows because row 0 was deleted before the save.
        List<DynamicObject> bills = Store.rows("hlcs_termconsinglebill");
        assertEquals(2, bills.size());
        for (DynamicObject bill : bills) {
            assertTrue(bill.getString("barcode").startsWith("CON"));
            assertEquals("A", bill.getString("auditstatus"));
            assertEquals("合同到期不再续订", bill.getString("mydescription"));
            assertEquals(4910000001L, bill.getLong("reson.id"));
            assertEquals(4300000001L, bill.getLong("org.id"));
        }
        // The stored bills are expected in the order of contracts 4800000001 (张三) and 4800000002.
        assertEquals("张三", bills.get(0).getString("personname"));
        assertEquals(4800000002L, bills.get(1).getLong("contract"));
        assertNull(batchForm(f).getFormShowParameter().getCustomParam("contractid"));
    }

    /** The dissolve batch form submits and brings into effect one bill per row. */
    @Test
    void dissolveBatchApprove() {
        String f = "hlcs_dissconbatchbill";
        // bar_approvepass is expected to submit and bring into effect in one step, leaving every
        // stored bill at "C".
        List<String> lines = run("{" + open("bardischarge") + ", {'set': 'mydescription', 'value': '协商解除'},"
                + "{'item': 'bar_approvepass'}, {'item': 'bar_modify'}]}");
        assertLines(lines, "[success] " + f + ": 提交并生效成功", "[status] " + f + " VIEW", "[status] " + f + " EDIT",
                "[control] " + f + ".btnentrydel enable=false");
        List<DynamicObject> bills = Store.rows("hlcs_dissconsinglebill");
        assertEquals(2, bills.size());
        for (DynamicObject bill : bills) {
            assertEquals("C", bill.getString("auditstatus"));
            assertEquals("协商解除", bill.getString("mydescription"));
            assertTrue(bill.getString("billno").startsWith("DLC-"));
        }
    }

    /** An emptied entry: export only tips, submit shows the error and creates nothing; a cleared description is not copied as "null". */
    @Test
    void emptyEntryAndClearedDescription() {
        String f = "hlcs_dissconbatchbill";
        // Setting the description to "x" and then null checks how a cleared value reaches the
        // rows. All three rows, including the added one, are then deleted, so the export and the
        // submit both see an empty entry.
        List<String> lines = run("{" + open("bardischarge") + ","
                + "{'set': 'mydescription', 'value': 'x'}, {'set': 'mydescription', 'value': null},"
                + "{'click': 'btnentryadd'}, {'close': true, 'select': [4800000003]},"
                + "{'selectRows': 'entryentity', 'rows': [0, 1, 2]}, {'click': 'btnentrydel'},"
                + "{'click': 'btnentryout'}, {'item': 'bar_submit'}]}");
        // the clearing empties row 0 once; the row added afterwards gets no text
        assertEquals(1, lines.stream().filter(l -> l.equals("[model] " + f + ".entrymydescription[0] = null")).count());
        // The page cache holds an empty string for the cleared description.
        assertEquals("", Session.cache(batchForm(f).getPageId()).get("mydescription"));
        assertLines(lines, "[tip] " + f + ": 分录暂无数据。",
                "[error] " + f + ": 请先选择需要发起解除申请的人员");
        // No VIEW status appears, so the refused submit left the form editable.
        assertFalse(Scenarios.has(lines, "[status] " + f + " VIEW"));
        assertTrue(Store.rows("hlcs_dissconsinglebill").isEmpty());
    }
}
