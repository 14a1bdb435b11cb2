/*
 * Fetches list rows as usual, then overwrites each row's hlcs_laborcontractsource.probationperiod
 * value with the days left until that row's contract end date, plus one. DueContractList installs
 * it as its list data provider.
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 单据列表中数据的提供器<br>
 *
 *
 */
public class DueContractListLeaderDataProvider extends ListDataProvider {

    /**
     * 到期天数
     */
    private static final String KEY_DUEDATE="hlcs_laborcontractsource.probationperiod";

    /**
     * 获取当前数据源
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData( start,  limit);
        // An empty page, or rows whose type lacks the target property, are returned unchanged.
        if (rows.isEmpty()) {
            return rows;
        }

        // 判断当前查询结果里是否有指定的字段，如果没有则不执行任何操作
        if (!rows.get(0).getDataEntityType().getProperties().containsKey(KEY_DUEDATE)) {
            return rows;
        }
        // 遍历所有查询结果
        for (DynamicObject row : rows) {
            // 获取由SQL查询结果(DB)设置的数据
            Date enddate = row.getDate("hlcs_laborcontractsource.enddate");
            // Example: an end date 10.3 days ahead truncates to 10 and is stored as 11; one that
            // passed 12 hours ago gives 0 and is stored as 1.
            row.set(KEY_DUEDATE, getDueDays(enddate)+1);
        }
        return rows;
    }

    /**
     * 计算天数
     */
    private int getDueDays(Date endDate) {
        Date startDate=new Date();
        return (int) ((endDate.getTime() - startDate.getTime()) / (1000*60*60*24));
    }
}
