/*
 * Lists current employment-relation rows whose labor contract is in execution, was not generated
 * by renewal and ends within the next 180 days. From this list the user starts renewal or
 * intention-inquiry flows for the selected rows. setFilter narrows the list to contract ids from
 * getDueIdList, and a custom data provider fills in the days-to-due column. List rows are relation
 * records, so getContractIdsByRelId maps their keys to contract ids before a bill is opened or a
 * flow is started. Renew and inquiry go through HLCSEventUtil with a singlewarn confirm listener,
 * and confirmCallBack opens the single page using values from the page cache.
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * 续签名单
 */

public class DueContractList extends HRCoreBaseBillList implements ItemClickListener {

    /**
     * 意向征询button
     */
    private static final String KEY_TBLQUIRY = "tblquiry";

    /**
     * 续签button
     */
    private static final String KEY_TBLRENEW = "tblrenew";

    /**
     * 超过此天数的到期日不显示单据
     */
    private static final int DUEDATETIME = 180;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The switch in afterDoOperation uses these same two keys to pick the flow to start.
        this.addItemClickListeners(KEY_TBLQUIRY, KEY_TBLRENEW);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 获取即将到期合同id集合
        List<Long> idList = getDueIdList();

        // 拼接idlist过滤条件，在指定idlist内的单据才显示
        QFilter dueFilter = new QFilter("hlcs_laborcontractsource.id", QCP.in, idList);
        // 合同状态为执行中
        QFilter constractStatusFilter = new QFilter("hlcs_laborcontractsource.status", QCP.equals, "1");
        // 是非续签新版生成的合同
        QFilter isrenewFilter = new QFilter("hlcs_laborcontractsource.isrenewbill", QCP.equals, "0");
        // 是否当前任职记录
        QFilter ercontractrelFilter = new QFilter("status", QCP.equals, "1");
        // The four conditions are ANDed into one filter. The id list is computed again from all
        // contracts each time the list sets its filter.
        dueFilter.and(constractStatusFilter);
        dueFilter.and(isrenewFilter);
        dueFilter.and(ercontractrelFilter);
        e.getQFilters().add(dueFilter);

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 带有isInsight参数时，不设默认过滤条件
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            if ("hlcs_laborcontractsource.enddate".equals(fieldName)) {
                String isInsight = this.getView().getFormShowParameter().getCustomParam("isInsight");
                if (HRStringUtils.isEmpty(isInsight)) {
                    commFilter.setDefaultValue("63");
                }
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        // 打开单据为编辑界面时，改变显示信息
        if (billShowParameter.getStatus().equals(OperationStatus.EDIT)) {
            // The caption shows the person name of the contract behind the focused relation row.
            IListView listview = (IListView) getView();
            // 当前行主键
            Object rowId = listview.getFocusRowPkId();
            // 获取人员名称
            Long[] contractIds = getContractIdsByRelId(new Object[]{rowId});
            // Only the first contract id is used; when no relation matches, null is passed to the
            // name lookup.
            String personName = DueContractServiceHelper.getPersonNameById(null == contractIds ? null : contractIds[0]);
            billShowParameter.setCaption(ResManager.loadKDString("合同档案 - ", "DueContractList_0",
                    "hr-hlcs-formplugin",new Object[0])
                    + personName);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The replacement provider writes the days left until the end date into each row as rows
        // are fetched.
        args.setListDataProvider(new DueContractListLeaderDataProvider());
    }

    /**
     * 获取合同到期日在180天内的合同id集合
     */
    private List<Long> getDueIdList() {
        // 获取所有合同信息
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        // Reads the enddate of every contract with no filter; contracts without an end date are
        // skipped below.
        DynamicObject[] allContracts = serviceHelper.query("enddate",null);
        // 即将到期的合同id
        List<Long> dueContractIdList = new ArrayList<>();
        for (DynamicObject dy : allContracts) {
            Date bEndDate = dy.getDate("enddate");
            if (ObjectUtils.isEmpty(bEndDate)) {
                // 无法确定是否到期，舍弃到期日为空的合同
            } else {
                // 计算天数
                int days = getDueDays(bEndDate);
                // Days are truncated toward zero, so the window is 0 to 180 whole days. Example:
                // an end date 30.5 days ahead gives 30 and is kept. One that passed 12 hours ago
                // gives -0.5, which truncates to 0, so it is still kept. One 181.2 days ahead
                // gives 181 and is left out.
                if (days >= 0 && days <= DUEDATETIME) {
                    // 填入列表
                    dueContractIdList.add(dy.getLong("id"));
                }
            }
        }
        return dueContractIdList;

    }

    /**
     * 计算天数
     */
    private int getDueDays(Date endDate) {
        Date startDate = new Date();
        // Whole days from now to endDate, negative once the date has passed; the ms-per-day
        // product is 86,400,000, which fits in an int.
        return (int) ((endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 处理后界面信息
        String pageValues[] = new String[3];

        // The selected keys are relation ids; they are mapped to contract ids before a flow is
        // started.
        IListView listview = (IListView) getView();
        // 获取列表多选获取的行对象集合
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();

        // 获取所勾选项的id集合
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        // 发送入口参数
        Object[] ids = getContractIdsByRelId(pkIds);

        // 前端用户点击的操作按钮
        String operateKey = args.getOperateKey();

        // Stops here when the check for this operation key fails.
        boolean checkBuResult = HLCSEventUtil.checkBU(operateKey, listview);
        if (!checkBuResult) {
            return;
        }

        // singlewarn is the callback id that confirmCallBack matches.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("singlewarn", this);
        switch (operateKey) {
            case KEY_TBLRENEW:
                // pageValues holds the batch form id, the single form id and the caption. It is
                // filled only when the operation succeeded; otherwise showRenewBill still receives
                // the array of nulls.
                if (args.getOperationResult().isSuccess()) {
                    pageValues[0] = "hlcs_renewbatchbill";
                    pageValues[1] = "hlcs_renewsinglebill";
                    pageValues[2] = ResManager.loadKDString("续签", "DueContractList_1", "hr-hlcs-formplugin",new Object[0]);
                }
                HLCSEventUtil.showRenewBill(pageValues, false, listview, ids, getPageCache(), confirmCallBacks, null, true,this);
                break;
            case KEY_TBLQUIRY:
                if (args.getOperationResult().isSuccess()) {
                    pageValues[0] = "hlcs_renewresult";
                    pageValues[1] = "hlcs_renewresult";
                    pageValues[2] = ResManager.loadKDString("意向征询", "DueContractList_2", "hr-hlcs-formplugin",new Object[0]);
                }
                HLCSEventUtil.showRenewBill(pageValues, false, listview, ids, getPageCache(), confirmCallBacks, null, true, this);
                break;
            default:
                break;
        }
    }

    /**
     * 根据任职经历id获取劳动合同id
     */
    private Long[] getContractIdsByRelId(Object[] pkIds) {
        // Returns null, not an empty array, when no relation matches; beforeShowBill and
        // billListHyperLinkClick check for that. Ids are filled in the order of the query result.
        Long[] ids = null;
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_ercontractrel");
        QFilter qFilter = new QFilter("id", QCP.in, pkIds);
        QFilter[] qFilters = {qFilter};
        DynamicObject[] relDy = help.query("contract", qFilters);
        if (relDy == null || relDy.length < 1) {
            return ids;
        }
        ids = new Long[relDy.length];
        int i = 0;
        for (DynamicObject dy : relDy) {
            ids[i] = dy.getLong("contract");
            i++;
        }
        return ids;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList bill = (BillList) args.getHyperLinkClickEvent().getSource();
        //获取所点击的单据id
        long pkId = (long) bill.getFocusRowPkId();
        // 获取当前页面列表
        ListSelectedRowCollection selectRow = bill.getSelectedRows();
        // 判断当前页面列表是否为空
        if (selectRow == null || selectRow.size() < 1) {
            // With nothing selected, the default hyperlink action is left in place.
            return;
        }
        // From here on the default action is cancelled, so if no contract is found below, nothing
        // opens.
        args.setCancel(true);
        // 取消超链接默认事件
        // 通过任职经历id获取劳动合同id
        Long[] ids = getContractIdsByRelId(new Object[]{pkId});
        if (ids == null || ids.length < 1) {
            return;
        }
        String personName = DueContractServiceHelper.getPersonNameById(ids[0]);

        // 跳转到后台单据界面
        BillShowParameter showParameter = new BillShowParameter();
        // 要打开的页面单据标识
        showParameter.setFormId("hlcs_laborcontract");
        // 标签页形式打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 带入合同Id
        showParameter.setPkId(ids[0]);
        // 设置为查看状态
        showParameter.setStatus(OperationStatus.VIEW);
        // 自定义打开标签页名称
        showParameter.setCaption(ResManager.loadKDString("合同档案 - ", "DueContractList_0", "hr-hlcs-formplugin",new Object[0])
                + personName);
        // Opens the contract bill read-only in a new main tab, keyed by the first contract id.
        this.getView().showForm(showParameter);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 界面值
        String pageValue = getPageCache().get("pageValue");
        // 所按下的button
        String operationKey = getPageCache().get("operationKey");
        // pageValue, operationKey and contractId are read from the page cache this class passes to
        // showRenewBill; contractId must hold a decimal number, or Long.valueOf throws.
        String contractId = getPageCache().get("contractId");
        // 匹配弹框的callbackid
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "singlewarn":
                // Only a Yes answer to the singlewarn box opens the single page, with the person
                // name looked up from the contract id.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 点击是
                    IListView listview = (IListView) getView();
                    // 获取合同对应人员名
                    String name = DueContractServiceHelper.getPersonNameById(contractId);

                    HLCSEventUtil.showSinglePage(pageValue, Long.valueOf(contractId), name, operationKey, null, listview);
                }
                break;

            default:
                break;
        }
    }
}
