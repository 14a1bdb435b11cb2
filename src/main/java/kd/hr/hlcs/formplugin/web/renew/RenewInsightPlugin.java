/*
 * Shows renewal risk counts for the parent view's "entryentity" rows and opens the contract list
 * for the rows behind a clicked count. beforeBindData fills labels with the total, the rows with
 * three or more fixed-term signings, the rows ending within seven days, and the rows with exactly
 * one or two signings. It then embeds the party A detail form, shows either the success or the
 * error panel, and sends the panel keys to a custom control. click recomputes the chosen selection
 * from the same rows and maps each "oldcon" to "hlcs_ercontractrel" record ids. It then opens
 * "hlcs_contractinfolist" with those ids and the parent's org.
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 续签风险洞察 插件
 */
public class RenewInsightPlugin extends HRDynamicFormBasePlugin implements ClickListener {

    private static final Log LOGGER = LogFactory.getLog(RenewInsightPlugin.class);

    /**
     * This entry name is read from the direct parent model in both click and beforeBindData.
     */
    private static final String ENTRYENTITY = "entryentity";
    // 合规
    // 成功、异常、重签
    private static final String LBL_SUCCONE = "succonelbl";
    private static final String LBL_ERRONE = "erronelbl";
    private static final String LBL_ERRTWO = "errtwolbl";
    private static final String LBL_ERRTHREE = "errthreelbl";
    private static final String LBL_RENEWONE = "renewonelbl"; // 重签
    private static final String LBL_RENEWTWO = "renewtwolbl";
    private static final String LBL_RENEWTHREE = "renewthreelbl";

    /**
     * The party A total label shows the same full row count as the three other total labels.
     */
    private static final String LBL_PARTYAONE = "partyaonelbl";

    /**
     * Container key where the party A detail form is embedded.
     */
    private static final String PANEL_PARTYAIN = "partyainpanel";

    /**
     * These panel keys are used both for visibility toggles and in the list sent to the custom
     * control.
     */
    private static final String PANEL_SUCCESS = "successpanelap";
    private static final String PANEL_ERROR = "errorpanelap";
    private static final String PANEL_RENEW = "renewpanelap";
    private static final String PANEL_PARTYA = "partyapanelap";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Every key registered here has a matching case in click.
        this.addClickListeners(new String[]{LBL_SUCCONE, LBL_ERRONE, LBL_ERRTWO, LBL_ERRTHREE, LBL_RENEWONE,
                LBL_RENEWTWO, LBL_RENEWTHREE,LBL_PARTYAONE});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The rows come from one view level up, so they are the same rows the party A child form
        // reads from two levels up.
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObjectCollection enteryCollection = parentModel.getEntryEntity(ENTRYENTITY);
        Object[] contractIds = null;
        List<Object> idList = null;
        switch(source.getKey()){
            case LBL_SUCCONE:
            case LBL_ERRONE:
            case LBL_RENEWONE:
            case LBL_PARTYAONE:
                // All four total labels open the contract of every row.
                contractIds = new Object[enteryCollection.size()];
                for (int i = 0; i < enteryCollection.size(); i++){
                    contractIds[i] = enteryCollection.get(i).get("oldcon");
                }
                break;
            case LBL_ERRTWO:
                idList = getSignCountThreeFixed(enteryCollection);
                contractIds = new Object[idList.size()];
                for(int i = 0; i < idList.size(); i++){
                    contractIds[i] = idList.get(i);
                }
                break;
            case LBL_ERRTHREE:
                idList = getUnderSevenDay(enteryCollection);
                contractIds = new Object[idList.size()];
                for(int i = 0; i < idList.size(); i++){
                    contractIds[i] = idList.get(i);
                }
                break;
            case LBL_RENEWTWO:
                idList = getSignCountOne(enteryCollection);
                contractIds = new Object[idList.size()];
                for(int i = 0; i < idList.size(); i++){
                    contractIds[i] = idList.get(i);
                }
                break;
            case LBL_RENEWTHREE:
                idList = getSignCountTwo(enteryCollection);
                contractIds = new Object[idList.size()];
                for(int i = 0; i < idList.size(); i++){
                    contractIds[i] = idList.get(i);
                }
                break;
            // Unknown keys leave contractIds null, so nothing is opened.
            default:
        }

        // A count of zero opens nothing. For example, clicking a "0" label builds an empty array
        // and stops here.
        if(null != contractIds && contractIds.length != 0) {
            this.showLaborContractList(contractIds);
        }
    }

    private void showLaborContractList(Object[] contractIds) {
        ListShowParameter showParameter = new ListShowParameter();
        // The generic "bos_list" form hosts the contract info bill list. The selection goes in the
        // custom parameter "myselectedRows" instead of the standard selected rows.
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hlcs_contractinfolist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 在合同信息列表 添加过滤条件
        showParameter.setCustomParam("isInsight","1");
        // 选中行
        Long[] ids = getRelIdByContractIds(contractIds);
        // The ids are relation record ids, not contract ids. The value is null when no relation
        // record matches.
        showParameter.setCustomParam("myselectedRows", ids);
        // 获取数据中的组织
        DynamicObject org = (DynamicObject)this.getView().getParentView().getModel().getValue("org");
        // "myOrgId" is added only when the parent has an org value.
        if(null != org) {
            showParameter.setCustomParam("myOrgId", org.getLong("id"));
        }
        this.getView().showForm(showParameter);
    }

    private Long[] getRelIdByContractIds(Object[] contractIds) {
        Long[] ids = null;
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_ercontractrel");
        // An "in" filter on the contract field returns relation records in query order. Their
        // number need not equal the number of contract ids.
        QFilter qFilter = new QFilter("contract", "in", contractIds);
        QFilter[] qFilters = new QFilter[]{qFilter};
        DynamicObject[] relDy = help.query(qFilters);
        // An empty result leaves ids null.
        if(relDy != null && relDy.length >= 1){
            ids = new Long[relDy.length];
            int i = 0;
            for(DynamicObject dy:relDy){
                ids[i] = dy.getLong("id");
                i++;
            }
            return ids;
        }
        return ids;
    }

    // 数据刷新前，设置标签数量
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObjectCollection enteryCollection = parentModel.getEntryEntity(ENTRYENTITY);

        // 设置上一级合同的个数
        this.setContractCount(enteryCollection);

        // 合规成功、异常
        // 异常
        // 同一甲方连续签订三次固定期限劳动合同
        List<Object> moreThanThreeList = getSignCountThreeFixed(enteryCollection);
        // 7天内到期
        List<Object> underSevenList = getUnderSevenDay(enteryCollection);
        // The view counts as a success only when both error lists are empty. Otherwise the two
        // error labels get their counts; on success they are left unset.
        boolean isSuccess = false;
        if (moreThanThreeList.size()== 0 && underSevenList.size() == 0){
            isSuccess = true;
        }else {
            // 设置合同风险参数（数量）
            this.setErrorValue(moreThanThreeList,underSevenList);
        }

        // 重签 同一甲方连续签订一次/两次固定期限劳动合同
        List<Object> oneFixedList = getSignCountOne(enteryCollection);
        // The one-signing and two-signing counts are set whatever the error result is.
        List<Object> twoFixedList = getSignCountTwo(enteryCollection);
        this.setRenewValue(oneFixedList, twoFixedList);
        // 渲染甲方明细
        this.showInsightPartya();
        // 展示面板
        this.clickReview(isSuccess);
        // 多语言
        this.updateTextValueForMultiLan();
    }

    /**
     * setContractCount 设置上一级合同的个数
     * @param enteryCollection 数据
     */
    private void setContractCount(DynamicObjectCollection enteryCollection) {
        // 数据条数
        String countStr = String.valueOf(enteryCollection.size());
        // 续签的合规成功
        Label succOne = this.getView().getControl(LBL_SUCCONE);
        // The same total row count goes into all four total labels.
        succOne.setText(countStr);
        // 续签的异常
        Label errOne = this.getView().getControl(LBL_ERRONE);
        errOne.setText(countStr);
        // 续签的重签
        Label renewOne = this.getView().getControl(LBL_RENEWONE);
        renewOne.setText(countStr);
        // 甲方续签的异常
        Label partyaOne = this.getView().getControl(LBL_PARTYAONE);
        partyaOne.setText(countStr);
    }


    /**
     * getSignCountThreeFixed 异常
     * 查出“同一甲方连续签订三次固定期限劳动合同” 为true 的list
     * @param enteryCollection 所有数据
     * @return list <oldcon的id>
     */
    private List<Object> getSignCountThreeFixed(DynamicObjectCollection enteryCollection) {
        List<Object> idList = new ArrayList<>();
        // Rows with no limit type get id 0 and never match 1010. Only rows with 1010 and a count
        // of 3 or more are collected, so 3, 4 and higher all qualify.
        for (DynamicObject entryDy : enteryCollection) {
            // 上一年度签订次数
            int oldSignCount = entryDy.getInt("oldsigncount");
            // 上一年期限子类型
            Long oldLimitTypeId = ObjectUtils.isEmpty(entryDy.getDynamicObject("oldlimittype"))? 0 : entryDy.getLong("oldlimittype.id");
            // 上一年期限子类型 固定期限
            if(1010L == oldLimitTypeId){
                if(oldSignCount >= 3){
                    idList.add(entryDy.get("oldcon"));
                }
            }
        }
        return idList;
    }

    /**
     * getUnderSevenDay 异常
     * 查出“7天内到期” 为true 的list
     * @param enteryCollection 所有数据
     * @return list
     */
    private List<Object> getUnderSevenDay(DynamicObjectCollection enteryCollection) {
        List<Object> idList = new ArrayList<>();
        for (DynamicObject entryDy : enteryCollection) {
            // 上一年合同结束日期
            Date endDate = entryDy.getDate("oldenddate");
            // Rows without an end date are never counted as expiring.
            if (null == endDate) {
                continue;
            }
            // 计算日期差
            Long dueDays = getDueDays(endDate);
            // Expired contracts give negative days and also qualify. For example, an end date
            // three days ago gives -3. A parse failure yields 1000 and is excluded.
            if (dueDays <= 7) {
                idList.add(entryDy.get("oldcon"));
            }
        }
        return idList;
    }
    /**
     * 计算小于七天的合同
     * 计算两个日期之间隔了几天
     *
     * @param endDate 合同结束日期
     * @return java.lang.Long
     */
    private Long getDueDays(Date endDate) {
        // Both dates are cut to midnight by formatting to "yyyy-MM-dd" and parsing back, so the
        // time of day cannot shift the result. For example, an end date eight days ahead gives 8 ×
        // 86,400,000 / 86,400,000 = 8, which falls outside seven days.
        try {
            // 开始时间
            Date startDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
            // 结束时间
            Date eDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(endDate, "yyyy-MM-dd"), "yyyy-MM-dd");
            // 相隔天数
            return (eDate.getTime() - startDate.getTime())/(1000*60*60*24);
        } catch (ParseException e) {
            LOGGER.error("RenewInsightPlugin.getDueDays(..) error",e);
        }
        // Returning 1000 on a parse failure keeps the row out of the seven-day list.
        return 1000L;
    }

    /**
     * getSignCountOne 重签
     * 查出“同一甲方连续签订一次固定期限劳动合同” 为true 的list
     * @param enteryCollection 所有数据
     * @return list <oldcon的id>
     */
    private List<Object> getSignCountOne(DynamicObjectCollection enteryCollection) {
        List<Object> idList = new ArrayList<>();
        for (DynamicObject entryDy : enteryCollection) {
            // 上一年度签订次数
            int oldSignCount = entryDy.getInt("oldsigncount");
            // 上一年期限子类型
            Long oldLimitTypeId = ObjectUtils.isEmpty(entryDy.getDynamicObject("oldlimittype"))? 0 : entryDy.getLong("oldlimittype.id");
            // 上一年期限子类型 固定期限
            if(1010L == oldLimitTypeId){
                // Only an exact count of 1 for limit type 1010 is collected here.
                if(oldSignCount == 1){
                    idList.add(entryDy.get("oldcon"));
                }
            }
        }
        return idList;
    }

    /**
     * getSignCountTwo 重签
     * 查出“同一甲方连续签订两次固定期限劳动合同” 为true 的list
     * @param enteryCollection  所有数据
     * @return list <oldcon的id>
     */
    private List<Object> getSignCountTwo(DynamicObjectCollection enteryCollection) {
        List<Object> idList = new ArrayList<>();
        for (DynamicObject entryDy : enteryCollection) {
            // 上一年度签订次数
            int oldSignCount = entryDy.getInt("oldsigncount");
            // 上一年期限子类型
            Long oldLimitTypeId = ObjectUtils.isEmpty(entryDy.getDynamicObject("oldlimittype"))? 0 : entryDy.getLong("oldlimittype.id");
            // 上一年期限子类型 固定期限
            if(1010L == oldLimitTypeId){
                // Only an exact count of 2 is collected here. A count of 3 lands in the error list
                // instead.
                if(oldSignCount == 2){
                    idList.add(entryDy.get("oldcon"));
                }
            }
        }
        return idList;
    }

    /**
     * setErrorValue 设置异常的合同风险参数（数量）
     * @param moreThanThreeList 三次固定期限合同
     * @param underSevenList 七日内到期
     */
    private void setErrorValue(List<Object> moreThanThreeList, List<Object> underSevenList) {
        // 异常
        Label errTwo = this.getView().getControl(LBL_ERRTWO);
        // This is reached only when at least one error list is non-empty.
        errTwo.setText(String.valueOf(moreThanThreeList.size()));
        // 七天
        Label errThree = this.getView().getControl(LBL_ERRTHREE);
        errThree.setText(String.valueOf(underSevenList.size()));
    }

    /**
     * setRenewValue 设置重签
     * @param oneFixedList 固定期限一次
     * @param twoFixedList 固定期限两次
     */
    private void setRenewValue(List<Object> oneFixedList, List<Object> twoFixedList) {
        // 重签
        Label renewTwo = this.getView().getControl(LBL_RENEWTWO);
        renewTwo.setText(String.valueOf(oneFixedList.size()));
        // 重签
        Label renewThree = this.getView().getControl(LBL_RENEWTHREE);
        renewThree.setText(String.valueOf(twoFixedList.size()));
    }

    /**
     * clickReview 展示面板
     * @param isSuccess 是否成功
     */
    private void clickReview(boolean isSuccess) {
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> mData = new HashMap<>();
        List<String> flexKeys = new ArrayList<>();

        // Exactly one of the success or error panels is visible and listed. The renew and party A
        // panels are always appended after it.
        if(isSuccess) {
            this.getView().setVisible(true,new String[]{PANEL_SUCCESS});
            this.getView().setVisible(false,new String[]{PANEL_ERROR});
            flexKeys.add(PANEL_SUCCESS);
        }else {
            this.getView().setVisible(true,new String[]{PANEL_ERROR});
            this.getView().setVisible(false,new String[]{PANEL_SUCCESS});
            flexKeys.add(PANEL_ERROR);
        }
        flexKeys.add(PANEL_RENEW);
        flexKeys.add(PANEL_PARTYA);
        mData.put("flexList", flexKeys);
        // The current time in milliseconds is sent alongside the list, so every call sends
        // different data.
        mData.put("date", Long.valueOf(System.currentTimeMillis()));
        customcontrol.setData(mData);
    }

    /**
     * showInsightPartya 显示甲方单位视图
     */
    private void showInsightPartya() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The party A form is opened inside the "partyainpanel" container in view status, not as a
        // separate page.
        formShowParameter.getOpenStyle().setTargetKey(PANEL_PARTYAIN);
        formShowParameter.setFormId("hlcs_insightpartya");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

    public void updateTextValueForMultiLan(){
        IDataModel model = this.getModel();
        // Writes the localized no-risk message into "labelap5" on each bind. The Chinese text is
        // the value used when the resource key "RenewInsightPlugin_0" has no translation.
        model.setValue("labelap5", ResManager.loadKDString("合同管理到位，暂无续签用工风险项。", "RenewInsightPlugin_0", "hr-hlcs-formplugin"));
    }
}
