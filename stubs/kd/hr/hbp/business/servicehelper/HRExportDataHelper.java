// Stand-in for the HR base layer: writes an Excel workbook (Apache POI) of the rows and returns where it was written.
package kd.hr.hbp.business.servicehelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.stub.Out;

public final class HRExportDataHelper {

    private HRExportDataHelper() {
    }

    public static String getExportExcelUrl(String name, List<Map<String, Object>> rows, List<HRExportHeadObject> heads)
            throws IOException {
        File dir = new File(System.getProperty("hlcs.export.dir", "target/exports"));
        dir.mkdirs();
        File file = new File(dir, name + ".xls");
        try (Workbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet(name);
            Row head = sheet.createRow(0);
            for (int c = 0; c < heads.size(); c++) {
                head.createCell(c).setCellValue(heads.get(c).getCaption());
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < heads.size(); c++) {
                    Object v = rows.get(r).get(heads.get(c).getKey());
                    row.createCell(c).setCellValue(v == null ? "" : Out.brief(v));
                }
            }
            book.write(out);
        }
        StringBuilder captions = new StringBuilder();
        for (HRExportHeadObject h : heads) {
            captions.append(captions.length() == 0 ? "" : ", ").append(h.getCaption());
        }
        Out.event("file", file.getPath() + " rows=" + rows.size() + " heads=[" + captions + "]");
        // The workbook is written to a local folder and its file path is returned, not an address
        // a browser could download from.
        return file.getPath();
    }
}
