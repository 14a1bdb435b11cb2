/*
 * Date helpers for contract end dates. One builds a full end date from a start date plus a whole
 * number of years and a fixed month and day; the other pads a month and day pair into "MM-dd"
 * text.
 */
package kd.hr.hlcs.formplugin.web.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public class ContractCommonHelper {


    private static final Log logger = LogFactory.getLog(ContractCommonHelper.class);

    /**
     * Returns null if any input is missing or limit is negative. Otherwise only the start year
     * changes; the month and day come from the arguments. For example, start 2021-07-15, limit 3,
     * month "2" and day "28" give the text "2024-2-28", which parses to 28 Feb 2024. A limit of 0
     * keeps the start year.
     */
    public static Date caculateEndDate(Date limitStartDate, int limit, String endMonth, String endDay) {
        Date endDate = null;
        if (limitStartDate == null || limit < 0 || HRStringUtils.isEmpty(endMonth) || HRStringUtils.isEmpty(endDay)) {
            return endDate;
        }

        String endDateStr;
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        String startDateStr = sd.format(limitStartDate);
        // The year is read from the first four characters of the formatted start date.
        String startDateYear = startDateStr.substring(0, 4);
        int endDateYear = Integer.parseInt(startDateYear) + limit;

        endDateStr = endDateYear + "-" + endMonth + "-" + endDay;
        // A day missing in the end year (such as 02-29 in a non-leap year) fails to parse and gives
        // null instead of rolling over into the next month.
        sd.setLenient(false);
        try {
            endDate = sd.parse(endDateStr);
        } catch (ParseException e) {
            // After a parse failure endDate stays null, so callers must handle a null result.
            logger.error("date parse error");
        }

        return endDate;
    }

    /**
     * Pads single-digit parts with a zero, so "3" and "7" give "03-07" and "12" and "25" give
     * "12-25". Returns null if either part is empty.
     */
    public static String getDateStr(String month, String day) {

        String dateStr = null;
        if (HRStringUtils.isEmpty(month) || HRStringUtils.isEmpty(day)) {
            return dateStr;
        }

        month = month.length() < 2 ? "0" + month : month;
        day = day.length() < 2 ? "0" + day : day;
        dateStr = month + "-" + day;

        return dateStr;

    }

}
