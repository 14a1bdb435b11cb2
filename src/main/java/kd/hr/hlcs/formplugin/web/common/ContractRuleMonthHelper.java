/*
 * Rules for which end day may go with an end month. A month-to-day-count table fills the day
 * drop-down, a message table holds range hints for the short months, and checkEndDayValid rejects
 * days past those ranges. February is always capped at 28 days, with no leap-year case.
 */
package kd.hr.hlcs.formplugin.web.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRStringUtils;

public class ContractRuleMonthHelper {
	
	/**
	 * Keys 0 to 12. Key 0 stands for "no month chosen" and allows 31 days, the same as January.
	 */
	private static Map<Integer, Integer> monthDayMap = new HashMap<>();
    static {
        monthDayMap.put(0, 31);
        monthDayMap.put(1, 31);
        monthDayMap.put(2, 28);
        monthDayMap.put(3, 31);
        monthDayMap.put(4, 30);
        monthDayMap.put(5, 31);
        monthDayMap.put(6, 30);
        monthDayMap.put(7, 31);
        monthDayMap.put(8, 31);
        monthDayMap.put(9, 30);
        monthDayMap.put(10, 31);
        monthDayMap.put(11, 30);
        monthDayMap.put(12, 31);
    }
    
    /**
     * Keys are the same month strings that checkEndDayValid tests, so a caller can look up the
     * hint for a month that failed.
     */
    public static final Map<String, String> monthDayMsgMap;
    static {
        Map<String, String> map = new HashMap<>();
        map.put("2", ResManager.loadKDString("可选日期范围为1~28", "ContractRuleMonthHelper_0", "hr-hlcs-formplugin"));
        map.put("4", ResManager.loadKDString("可选日期范围为1~30", "ContractRuleMonthHelper_1", "hr-hlcs-formplugin"));
        map.put("6", ResManager.loadKDString("可选日期范围为1~30", "ContractRuleMonthHelper_1", "hr-hlcs-formplugin"));
        map.put("9", ResManager.loadKDString("可选日期范围为1~30", "ContractRuleMonthHelper_1", "hr-hlcs-formplugin"));
        map.put("11", ResManager.loadKDString("可选日期范围为1~30", "ContractRuleMonthHelper_1", "hr-hlcs-formplugin"));
        monthDayMsgMap = Collections.unmodifiableMap(map);
    }

  
    /**
     * Returns true when either value is empty, and for any month not listed below, such as "1" or
     * "12". For example, "4" with "31" fails because 31 > 30, and "2" with "28" passes. A
     * non-numeric endDay makes Integer.valueOf throw NumberFormatException.
     */
    public static boolean checkEndDayValid(String endMonth, String endDay) {
        boolean valid = true;
        if (HRStringUtils.isEmpty(endMonth) || HRStringUtils.isEmpty(endDay)) {
            return valid;
        }
        Integer endDayInt = Integer.valueOf(endDay);
        switch (endMonth) {
            case "2":
                valid = endDayInt <= 28;
                break;
            case "4":
                valid = endDayInt <= 30;
                break;
            case "6":
                valid = endDayInt <= 30;
                break;
            case "9":
                valid = endDayInt <= 30;
                break;
            case "11":
                valid = endDayInt <= 30;
                break;
        }
        return valid;
    }

    /**
     * Replaces the combo's items with the days 1 to N, using the same text for caption and value,
     * where N comes from monthDayMap. For example, month 2 gives 28 items. endMonth must be null
     * or 0 to 12; any other key has no entry, and unboxing that result throws.
     */
    public static void fillEndDayCombo(Integer endMonth, ComboEdit endDayEdit) {
        if (endMonth == null) {
            endMonth = 0;
        }
        int size = monthDayMap.get(endMonth);
        List<ComboItem> comboItemList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(String.valueOf(i + 1)));
            comboItem.setValue(String.valueOf(i + 1));
            comboItemList.add(comboItem);
        }
        endDayEdit.setComboItems(comboItemList);
    }
}
