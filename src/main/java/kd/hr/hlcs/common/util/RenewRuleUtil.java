package kd.hr.hlcs.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * The renewal rule (rows of the renewal-rule form's entry "entryentity"): finds the condition row
 * that fits the old contract and computes the renewed contract's term from it.
 */
public class RenewRuleUtil {

    /** Fixed-term contracts; the only limit type with an end date and a limit. */
    private static final long FIXED_TERM = 1010L;

    /** Fixed terms a person may sign before the renewal has to be open-ended. */
    private static final int MAX_FIXED_SIGNS = 2;

    private RenewRuleUtil() {
    }

    /**
     * The renewed term for an old contract.
     *
     * @param ruleEntries    the rule's condition rows (sourcelimittype, limittype, signmode, limit, monthlimit,
     *                       endmonth, endday)
     * @param oldLimitTypeId the old contract's limit type
     * @param oldEndDate     the old contract's end date (today when empty)
     * @param oldSignCount   how many times the old contract has been signed
     * @param checkSignCount when true, a fixed term signed twice already only matches rows whose new type is not
     *                       fixed-term
     * @return relimittype (id), restartdate, reenddate (null when open-ended), relimit; empty when no row matches
     */
    public static Map<String, Object> getRenewByOld(DynamicObjectCollection ruleEntries, Long oldLimitTypeId,
            Date oldEndDate, int oldSignCount, boolean checkSignCount) {
        Map<String, Object> result = new HashMap<>(8);
        if (ruleEntries == null || oldLimitTypeId == null) {
            return result;
        }
        boolean fixedTermsUsed = checkSignCount && oldLimitTypeId.longValue() == FIXED_TERM
                && oldSignCount >= MAX_FIXED_SIGNS;
        for (DynamicObject row : ruleEntries) {
            DynamicObject sourceType = row.getDynamicObject("sourcelimittype");
            DynamicObject newType = row.getDynamicObject("limittype");
            if (sourceType == null || newType == null || sourceType.getLong("id") != oldLimitTypeId.longValue()) {
                continue;
            }
            boolean newFixed = newType.getLong("id") == FIXED_TERM;
            if (fixedTermsUsed && newFixed) {
                continue;
            }
            Date oldEnd = oldEndDate == null ? new Date() : oldEndDate;
            Date startDate = HRDateTimeUtils.addDay(HRDateTimeUtils.truncateDate(oldEnd), 1);
            result.put("relimittype", newType.getLong("id"));
            result.put("restartdate", startDate);
            if (newFixed) {
                int limit = row.getInt("limit");
                result.put("relimit", limit);
                result.put("reenddate", endDate(startDate, limit, row));
            } else {
                result.put("relimit", null);
                result.put("reenddate", null);
            }
            return result;
        }
        return result;
    }

    /**
     * Mode "2": the day before start + limit years + monthlimit months. Otherwise the rule's end month and day
     * in the year start + limit, or the day before start + limit years when the rule names no month and day.
     */
    private static Date endDate(Date startDate, int limit, DynamicObject row) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.YEAR, limit);
        String endMonth = row.getString("endmonth");
        String endDay = row.getString("endday");
        if ("2".equals(row.getString("signmode"))) {
            cal.add(Calendar.MONTH, row.getInt("monthlimit"));
        } else if (endMonth != null && !endMonth.isEmpty() && endDay != null && !endDay.isEmpty()) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, Integer.parseInt(endMonth.trim()) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Math.min(Integer.parseInt(endDay.trim()),
                    cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
            return cal.getTime();
        }
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }
}
