/*
 * Drives the labor contract record list: it filters the rows, sets filter defaults, and turns
 * toolbar clicks into change, renew, terminate, discharge or intent-query request pages. The list
 * rows are hlcs_contractinfoquery person-relation records, so showRenewBill first maps them to
 * contract ids with getContractIdsByRelId. It then checks contract status with checkContartStatus
 * and runs the HLCSEventUtil validations. A clean selection opens the request page directly;
 * otherwise a modal hlcs_mulevent form (several rows) or a yes/no confirm (one row) is shown. The
 * single-row confirm keeps its parameters in the page cache, and confirmCallBack reads them back.
 */
package kd.hr.hlcs.formplugin.web.common;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;

/**
 * @Description 劳动合同档案列表插件
 */
public class LaborContractList extends HRDataBaseList implements ItemClickListener {
    /**
     * Used by billListHyperLinkClick to log the contract id before it opens the contract record.
     */
    private static final Log logger = LogFactory.getLog(LaborContractList.class);

    /**
     * Passed as the project key to every ResManager.loadKDString lookup in this class.
     */
    private static final String HLCS_FORMPLUGIN = "hr-hlcs-formplugin";

    /**
     * Toolbar item keys; registerListener and the switch in itemClick must use the same values.
     */
    private static final String BAR_CHANGE = "barchange";
    private static final String BAR_RENEW = "barrenew";
    private static final String BAR_TERMINIATE = "barterminiate";
    private static final String BAR_DISCHARGE = "bardischarge";
    private static final String BAR_QUERY = "barquery";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick is not raised for these five toolbar buttons.
        this.addItemClickListeners(BAR_CHANGE, BAR_RENEW, BAR_TERMINIATE, BAR_DISCHARGE, BAR_QUERY);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Slot 2 holds the localized operation label. Later code compares it with the same
        // resource keys to pick the renew and intent-query branches, so the label and the resource
        // key must stay in step.
        String[] pageValues = new String[3];
        // If HLCSEventUtil.checkBU returns false for this key and view, the method ends and no
        // page opens.
        boolean checkBUResult = HLCSEventUtil.checkBU(key, getView());
        if (!checkBUResult) {
            return;
        }
        switch (key) {
            case BAR_CHANGE:
                // 0:批量页面标识, 1:单人页面标识, 2:操作名称
                pageValues[0] = "hlcs_contractmodbill";
                pageValues[1] = "hlcs_contractmodsinbill";
                pageValues[2] = ResManager.loadKDString("变更", "LaborContractList_0", HLCS_FORMPLUGIN, new Object[0]);
                // Change, terminate and discharge pass true so their pages open as bills with
                // BillShowParameter; renew and intent query pass false and open as plain forms.
                this.showRenewBill(pageValues, true);
                break;
            case BAR_RENEW:
                pageValues[0] = "hlcs_renewbatchbill";
                pageValues[1] = "hlcs_renewsinglebill";
                pageValues[2] = ResManager.loadKDString("续签", "LaborContractList_1", HLCS_FORMPLUGIN, new Object[0]);
                this.showRenewBill(pageValues, false);
                break;
            case BAR_TERMINIATE:
                pageValues[0] = "hlcs_termconbatchbill";
                pageValues[1] = "hlcs_termconsinglebill";
                pageValues[2] = ResManager.loadKDString("终止", "LaborContractList_2", HLCS_FORMPLUGIN, new Object[0]);
                this.showRenewBill(pageValues, true);
                break;
            case BAR_DISCHARGE:
                pageValues[0] = "hlcs_dissconbatchbill";
                pageValues[1] = "hlcs_dissconsinglebill";
                pageValues[2] = ResManager.loadKDString("解除", "LaborContractList_3", HLCS_FORMPLUGIN, new Object[0]);
                this.showRenewBill(pageValues, true);
                break;
            case BAR_QUERY:
                // Intent query uses the same page for batch and single; showSinglePage recognises
                // this page id and opens it as a form.
                pageValues[0] = "hlcs_renewresult";
                pageValues[1] = "hlcs_renewresult";
                pageValues[2] =
                    ResManager.loadKDString("意向征询", "LaborContractList_20", HLCS_FORMPLUGIN, new Object[0]);
                this.showRenewBill(pageValues, false);
                break;
            default:
                break;
        }

    }

    // 列表设置参数进行过滤
    public void setFilter(SetFilterEvent e) {
        // Custom filters set here are applied to every load of this list.
        List<QFilter> customQFilters = new ArrayList<>();

        // 排除状态为0的档案
        QFilter qFilter = new QFilter("status", "!=", "0");
        customQFilters.add(qFilter);

        // 按传入的选中行id过滤
        JSONArray selectedRowIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("myselectedRows");
        // With no myselectedRows parameter, or an empty one, no id restriction is added and the
        // whole list (except status 0) is shown.
        if (null != selectedRowIds && selectedRowIds.size() != 0) {
            // The JSON array elements are copied into a plain list that feeds the id "in" filter.
            List<Object> idList = new ArrayList<>(selectedRowIds);
            QFilter idFilter = new QFilter("id", "in", idList);
            customQFilters.add(idFilter);
        }

        e.setCustomQFilters(customQFilters);
    }

    // 获取选中行对应的劳动合同id
    private List<Long> getPKId() {
        // Turns the current list selection into contract ids, keeping only rows whose person
        // relation has status "1". It returns an empty list when nothing is selected or nothing
        // qualifies.
        IListView iListView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = iListView.getSelectedRows();

        List<Long> contractId = new ArrayList<>(10);
        if (selectedRows == null || selectedRows.size() < 1) {
            return contractId;
        }

        Object[] pkIds = new Object[selectedRows.size()];// 选中行的主键
        int i = 0;
        for (ListSelectedRow selectedRow : selectedRows) {
            // Each primary key is cast to Long, so a list whose keys are not Long would throw
            // ClassCastException here.
            pkIds[i] = (Long)selectedRow.getPrimaryKeyValue();
            i++;
        }

        Map<Object, Object> readOnlyMap = new HashMap<>();
        List<Object> repeatIdList = new ArrayList<>();
        // 人员关联关系id -> 合同状态为-3的劳动合同id
        Map<Long, Long> wholeFailMap = new HashMap<>(selectedRows.size());
        // 最终合同的集合
        Long[] ids = this.getContractIdsByRelId(pkIds, readOnlyMap, repeatIdList, wholeFailMap);
        // getContractIdsByRelId returns null when the query finds no rows, and an empty array when
        // rows exist but none is active.
        if (ids == null || ids.length < 1) {
            return contractId;
        }
        contractId.addAll(Arrays.asList(ids));
        return contractId;
    }

    /**
     * Pre-fills common filter fields; the match is on the field's full path, so a renamed field
     * loses its default without error.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 获取需要设置默认值的过滤项
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
            String fieldName = commFilter.getFieldName();
            // 设置默认值部分
            if ("hlcs_laborcontractsource.status".equals(fieldName)) {
                // The contract status filter opens preset to "1", the same value treated as in
                // force elsewhere in this class.
                commFilter.setDefaultValue("1");
            }
            if ("hlcs_laborcontractsource.enddate".equals(fieldName)) {
                String isInsight = (String)this.getView().getFormShowParameter().getCustomParam("isInsight");
                if (HRStringUtils.isEmpty(isInsight)) {
                    // The end-date default is applied only when the opener passed no isInsight
                    // parameter.
                    commFilter.setDefaultValue("63");
                }
            }
            // 行政组织字段默认值
            if ("hers_ermanfile.org.name".equals(fieldName)) {
                // The opener may pass myOrgId; it is converted to a string before being set as the
                // organisation filter value.
                Object myOrgId = this.getView().getFormShowParameter().getCustomParam("myOrgId");
                if (null != myOrgId) {
                    commFilter.setDefaultValues(new Object[] {String.valueOf(myOrgId)});
                }
            }
        }
    }

    // 动态显示续签、变更、终止的申请页面  isBill：false显示表单，反则显示单据
    private void showRenewBill(String[] pageValue, boolean isBill) {
        // Runs one operation for the selected rows. It has three cases, chosen by the number of
        // selected rows: several, exactly one, or none.
        IListView listview = (IListView)getView();
        // 选择某个或多个劳动合同
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        // 每行数据的Id列表
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        Map<Object, Object> readOnlyMap = new HashMap<>();
        List<Object> repeatIdList = new ArrayList<>();
        // 人员关联关系id -> 合同状态为-3的劳动合同id
        Map<Long, Long> wholeFailMap = new HashMap<>(selectedRows.size());
        // 人员关联关系状态为生效的劳动合同id集合
        Object[] ids = this.getContractIdsByRelId(pkIds, readOnlyMap, repeatIdList, wholeFailMap);
        if (selectedRows.size() > 1) {
            // In the returned map, true means the operation cannot start. Those ids go to
            // notCheckList, and ids marked false go to checkList. A contract the query does not
            // return gets no entry at all.
            Map<Object, Boolean> isCheckMap = this.checkContartStatus(ids, pageValue[2]);// 检验
            List<Object> notCheckList = new ArrayList<>();
            List<Object> checkList = new ArrayList<>();
            for (Map.Entry<Object, Boolean> entry : isCheckMap.entrySet()) {
                if (entry.getValue()) {
                    notCheckList.add(entry.getKey());
                } else {
                    checkList.add(entry.getKey());
                }
            }

            // Only contracts that passed the status check go on to the event validation.
            Object[] selectedIds = new Object[checkList.size()];// 校验通过的合同id
            for (int i = 0; i < selectedIds.length; i++) {
                selectedIds[i] = checkList.get(i);
            }
            Map<Object, Object> resultMsgMap = new HashMap<>();// 错误/警告信息回显
            // The result is read under the keys "error", "warn" and "success", and resultMsgMap
            // gathers the messages shown later.
            Map<String, Set<Object>> resultMap = HLCSEventUtil.validateMoreEvent(selectedIds, resultMsgMap, pageValue[2]);
            // 将合同状态为-3的劳动合同合并到错误集合
            Set<Object> errorSet = resultMap.get("error");
            // Contracts with status "-3" leave readOnlyMap and are added to errorSet in place, so
            // they show as errors rather than read-only rows.
            this.dealWithWholeFailBill(wholeFailMap, readOnlyMap, errorSet, resultMsgMap);
            // 将合并后的错误集合重新设置回去
            resultMap.put("error", errorSet);

            // The page opens directly only when nothing is blocked, nothing warns or fails, and no
            // relation is inactive. Example: three rows where one relation is inactive gives
            // readOnlyMap size 1, so the confirmation form appears even if the other two pass.
            if (notCheckList.size() == 0 && resultMap.get("warn").size() == 0 && resultMap.get("error").size() == 0
                && readOnlyMap.size() == 0) {
                // 设置为成功Id
                Set<Object> successSet = resultMap.get("success");
                Object[] successIds = successSet.toArray();
                // 无错误弹出相应页面(单据或表单)
                showPage(successIds, isBill, pageValue[0]);
            } else {
                // 有错误/警告信息，弹出确认框
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hlcs_mulevent");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The form receives every active-relation contract id together with the per-id
                // outcomes, so it can show each row's result and open pageKey for the rows the
                // user keeps.
                showParameter.setCustomParam("contractid", ids);
                showParameter.setCustomParam("isbill", isBill);
                showParameter.setCustomParam("pagekey", pageValue[0]);
                showParameter.setCustomParam("operationlbl", pageValue[2]);
                showParameter.setCustomParam("checkMap", resultMap);
                showParameter.setCustomParam("errorList", notCheckList);
                // 错误/警告信息回显集合
                showParameter.setCustomParam("resultMsgMap", resultMsgMap);
                showParameter.setCustomParam("readOnlyMap", readOnlyMap);
                // The close callback is registered under the id "hlcs_mulevent".
                showParameter.setCloseCallBack(new CloseCallBack(this, "hlcs_mulevent"));
                // 动态名称
                showParameter.setCaption(pageValue[2]
                    + ResManager.loadKDString("确认", "LaborContractList_4", HLCS_FORMPLUGIN, new Object[0]));
                this.getView().showForm(showParameter);
            }
        } else if (selectedRows.size() == 1) {
            // A single row with no active relation gets one of two messages: one when its contract
            // is also in status "-3", and a general one otherwise.
            if (null == ids || ids.length == 0) {
                if (wholeFailMap.isEmpty()) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("请选择管理关系状态生效中的人员",
                            "LaborContractList_5", HLCS_FORMPLUGIN, new Object[0]));
                } else {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择合同状态生效中且管理关系状态生效中的人员", "LaborContractList_21", HLCS_FORMPLUGIN,
                            new Object[0]));
                }
                return;
            }
            Object contractId = ids[0];

            // 校验该合同能否发起当前操作
            Map<Object, Boolean> isCheck = this.checkContartStatus(new Object[] {contractId}, pageValue[2]);
            // true means blocked; renew and intent query get a message about in-force or overdue
            // contracts, the other operations one about in-force contracts.
            if (isCheck.get(contractId)) {
                // 是否有“续签”“意向征询 ”
                if (HRStringUtils.equals(ResManager.loadKDString("续签", "LaborContractList_1", HLCS_FORMPLUGIN, new Object[0]),
                    pageValue[2])
                    || HRStringUtils.equals(
                        ResManager.loadKDString("意向征询", "LaborContractList_20", HLCS_FORMPLUGIN, new Object[0]),
                        pageValue[2])) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择劳动合同生效中或已超期的人员",
                        "LaborContractList_6", HLCS_FORMPLUGIN, new Object[0]));
                } else {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择合同状态生效中的人员", "LaborContractList_7", HLCS_FORMPLUGIN, new Object[0]));
                }
                return;
            }

            // 校验各条件满足的基础条件
            Map<String, List<String>> resultMap = HLCSEventUtil.validateSingleEvent(contractId, false, pageValue[2]);
            List<String> errorList = resultMap.get("error");
            List<String> warnList = resultMap.get("warn");
            String name = DueContractServiceHelper.getPersonNameById(ids[0]);// 获取人员名称
            if (resultMap.size() == 0) {
                // 无错误弹出相应页面(单据或表单)
                this.showSinglePage(pageValue[1], contractId, name, pageValue[2]);
            } else {
                // 有错误/警告信息
                String type;
                String billNo = "";
                // 是否有错误信息
                if (null != errorList && errorList.size() != 0) {
                    // Only the first error bill number is reported, and
                    // HLCSEventUtil.setTypeByBillNo derives the request type from it for the
                    // message.
                    billNo = errorList.get(0);
                    type = HLCSEventUtil.setTypeByBillNo(billNo);
                    // 是否有 “续签”“意向征询 ”,设置统一的提示语
                    if (HRStringUtils.equals(ResManager.loadKDString("续签", "LaborContractList_1", HLCS_FORMPLUGIN, new Object[0]),
                        pageValue[2])
                        || HRStringUtils.equals(
                            ResManager.loadKDString("意向征询", "LaborContractList_20", HLCS_FORMPLUGIN, new Object[0]),
                            pageValue[2])) {
                        // For renew or intent query the label becomes the combined "renew/intent
                        // query" text, so one message covers both. This only changes the itemClick
                        // local array.
                        pageValue[2] = ResManager.loadKDString("续签/意向征询", "LaborContractList_8", HLCS_FORMPLUGIN,
                            new Object[0]);
                    }
                    this.getView().showErrorNotification(ResManager.loadKDString("检测到", "LaborContractList_9", HLCS_FORMPLUGIN,
                        new Object[0]) + name + ResManager.loadKDString("已有进行中的", "LaborContractList_10", HLCS_FORMPLUGIN,
                            new Object[0])
                        + type + ResManager.loadKDString("申请，单据编号为", "LaborContractList_11", HLCS_FORMPLUGIN,
                            new Object[0])
                        + billNo + ResManager.loadKDString("，不可发起合同", "LaborContractList_12", HLCS_FORMPLUGIN, new Object[0])
                        + pageValue[2] + ResManager.loadKDString("申请！", "LaborContractList_13", HLCS_FORMPLUGIN, new Object[0]));

                } else if (warnList.size() != 0) {
                    // Builds one line for each saved-draft request that matches, then ends with a
                    // "continue?" question.
                    StringBuilder confirmTipBuffer = new StringBuilder();
                    for (String billStr : warnList) {
                        type = HLCSEventUtil.setTypeByBillNo(billStr);
                        String confirmTip = ResManager.loadKDString("检测到", "LaborContractList_9", HLCS_FORMPLUGIN, new Object[0])
                            + name + ResManager.loadKDString("已有暂存状态的", "LaborContractList_14", HLCS_FORMPLUGIN, new Object[0])
                            + type + ResManager.loadKDString("申请单，单据编号为", "LaborContractList_15", HLCS_FORMPLUGIN,
                                new Object[0])
                            + billStr + ";\r\n";
                        confirmTipBuffer.append(confirmTip);
                    }
                    confirmTipBuffer.append(
                        ResManager.loadKDString("是否继续？", "LaborContractList_16", HLCS_FORMPLUGIN, new Object[0]));
                    // 缓存页面参数，供确认回调使用
                    this.getPageCache().put("pageValue", pageValue[1]);
                    this.getPageCache().put("operationKey", pageValue[2]);// 动态标题
                    this.getPageCache().put("isBill", String.valueOf(isBill));
                    this.getPageCache().put("contractId", String.valueOf(contractId));
                    // The callback id "singlewarn" must match the case in confirmCallBack.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("singlewarn", this);
                    this.getView().showConfirm(confirmTipBuffer.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        confirmCallBacks);
                }
            }
        } else {
            // Reached when no row is selected.
            listview.showTipNotification(
                ResManager.loadKDString("请选择一条数据", "LaborContractList_17", HLCS_FORMPLUGIN, new Object[0]));
        }
    }

    // 合同状态为-3的单据从只读集合移到报错中，不可发起合同
    private void dealWithWholeFailBill(Map<Long, Long> wholeFailIds, Map<Object, Object> readOnlyMap,
        Set<Object> errorSet, Map<Object, Object> resultMsgMap) {
        // Keys are relation ids, the same keys getContractIdsByRelId uses in readOnlyMap, so every
        // whole-fail entry found there is moved.
        if (null == wholeFailIds || wholeFailIds.isEmpty()) {
            return;
        }
        String wholeFailStr = "error:wholeFail";
        for (Map.Entry<Long, Long> entry : wholeFailIds.entrySet()) {
            Long id = entry.getKey();// 人员关联关系id
            Long contractId = entry.getValue();// 合同id
            if (readOnlyMap.containsKey(id)) {
                readOnlyMap.remove(id);
                errorSet.add(contractId);
                // The message key joins the prefix and the relation id; for example, relation 1001
                // gives "error:wholeFail1001", which maps to its contract id.
                resultMsgMap.put(wholeFailStr + id, contractId);
            }
        }
    }

    // 校验所选人员的合同状态，true表示不可发起
    private Map<Object, Boolean> checkContartStatus(Object[] contractIds, String opValue) {
        // Returns one boolean per contract the query finds, where true means the operation cannot
        // start. Renew and intent query run one more query per contract, for that person's
        // contracts.
        Map<Object, Boolean> resultMap = new HashMap<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        QFilter qFilter = new QFilter("id", "in", contractIds);
        DynamicObject[] contractDys = helper.query("person,status", new QFilter[] {qFilter});
        for (DynamicObject contractDy : contractDys) {
            Object contractId = contractDy.get("id");
            // 续签，意向征询
            if (HRStringUtils.equals(ResManager.loadKDString("续签", "LaborContractList_1", HLCS_FORMPLUGIN, new Object[0]),
                opValue)
                || HRStringUtils.equals(
                    ResManager.loadKDString("意向征询", "LaborContractList_20", HLCS_FORMPLUGIN, new Object[0]), opValue)) {
                // 查询该人员的全部合同
                Long personId = contractDy.getLong("person.id");
                QFilter personFilter = new QFilter("person", "=", personId);
                DynamicObject[] personConDys =
                    helper.query("status,enddate,createtime", new QFilter[] {personFilter});
                // A person with a single contract passes here, and later validation decides
                // whether it meets the operation's conditions.
                if (personConDys.length != 1) {
                    Long dateTime = 0L;
                    Long maxEndDateId = 0L;
                    // 有生效的合同取生效的那份，否则取创建时间最晚的那份
                    for (DynamicObject dy : personConDys) {
                        String status = dy.getString("status");
                        if (HRStringUtils.equals("1", status)) {
                            // 有生效的合同，直接作为当前续签的合同
                            resultMap.put(contractId, true);// 不显示
                            maxEndDateId = dy.getLong("id");
                            break;
                        }
                        // 无生效的合同则比较创建时间
                        Date createtime = dy.getDate("createtime");
                        // A missing createtime counts as 0, and the strict comparison never picks
                        // it. If every createtime is missing, maxEndDateId stays 0 and every
                        // contract of that person is marked true.
                        Long endDateTime = null == createtime ? 0 : createtime.getTime();
                        if (dateTime < endDateTime) {
                            dateTime = endDateTime;
                            maxEndDateId = dy.getLong("id");
                        }
                    }
                    // Example: a person has A (status "1") and B (status "2", created later).
                    // Checking B finds A, so B is true; checking A makes A false.
                    if (!HRStringUtils.equals(String.valueOf(contractDy.get("id")), String.valueOf(maxEndDateId))) {
                        resultMap.put(contractId, true);// 不显示分支
                    } else {
                        resultMap.put(contractId, false);// 显示分支
                    }
                } else {
                    // 只有一份合同直接显示出来，由后续环节校验是否符合操作条件
                    resultMap.put(contractId, false);
                }

            } else {
                // Every other operation allows only contracts whose status is "1".
                String status = contractDy.getString("status");
                if (!HRStringUtils.equals("1", status)) {
                    // 合同非生效状态，不可发起
                    resultMap.put(contractId, true);
                } else {
                    resultMap.put(contractId, false);// 合同生效，可发起
                }
            }
        }
        return resultMap;
    }

    // 跳转单人申请页面
    private void showSinglePage(String pageValue, Object contractId, String personName, String operationKey) {
        // 单人单单据情况
        if (pageValue.contains("hlcs_renewresult")) {
            FormShowParameter renewSingleBillParameter = new FormShowParameter();
            renewSingleBillParameter.setFormId(pageValue);
            renewSingleBillParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> customParam = new HashMap<>();
            // getPKId re-reads the list selection when the page opens, so after a confirm dialog
            // it reflects the rows selected at that moment.
            customParam.put("params", this.getPKId());
            customParam.put("list", "list");
            customParam.put("contractid", new Object[] {contractId});
            renewSingleBillParameter.setCustomParams(customParam);
            // 设置标题
            if (!operationKey.contains(ResManager.loadKDString("续签", "LaborContractList_1", HLCS_FORMPLUGIN, new Object[0]))
                && !operationKey
                    .contains(ResManager.loadKDString("意向征询", "LaborContractList_20", HLCS_FORMPLUGIN, new Object[0]))) {
                renewSingleBillParameter
                    .setCaption(operationKey + ResManager.loadKDString("申请单", "LaborContractList_18", HLCS_FORMPLUGIN,
                        new Object[0]) + " - " + personName);
            } else {
                renewSingleBillParameter.setCaption(
                    ResManager.loadKDString("续签意向征询", "LaborContractList_22", HLCS_FORMPLUGIN, new Object[0]));
            }
            this.getView().showForm(renewSingleBillParameter);
        } else {
            BillShowParameter renewSingleBillParameter = new BillShowParameter();
            renewSingleBillParameter.setFormId(pageValue);
            renewSingleBillParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            renewSingleBillParameter.setCustomParam("contractid", contractId);
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("params", this.getPKId());
            customParam.put("list", "list");
            customParam.put("contractid", contractId);
            renewSingleBillParameter.setCustomParams(customParam);
            // 设置标题
            if (operationKey.contains(ResManager.loadKDString("变更", "LaborContractList_0", HLCS_FORMPLUGIN, new Object[0]))) {
                operationKey = ResManager.loadKDString("变更", "LaborContractList_0", HLCS_FORMPLUGIN, new Object[0]);
            }
            renewSingleBillParameter.setCaption(operationKey + ResManager.loadKDString("申请单", "LaborContractList_18",
                HLCS_FORMPLUGIN, new Object[0]) + " - " + personName);
            // 设置单据态
            renewSingleBillParameter.setBillStatus(BillOperationStatus.EDIT);
            this.getView().showForm(renewSingleBillParameter);
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Opens the contract record for the clicked row in view mode, but only when the list has
        // at least one selected row; otherwise the default hyperlink handling runs.
        BillList bill = (BillList)args.getHyperLinkClickEvent().getSource();
        // The focused row key is cast to Long and unboxed, so the list keys must be Long values.
        long pkId = (Long)bill.getFocusRowPkId();
        ListSelectedRowCollection selectRow = bill.getSelectedRows();
        if (selectRow != null && selectRow.size() >= 1) {
            // Cancelling stops the default hyperlink action so that only the page opened below
            // appears.
            args.setCancel(true);
            HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_contractinfoquery");
            // 根据Id 查询劳动合同Id及人员名称
            DynamicObject relDy = help.queryOriginalOne("hlcs_laborcontractsource.id,hlcs_laborcontractsource.personname,id", pkId);
            if (relDy == null) {
                return;
            }
            Long contractId = relDy.getLong("hlcs_laborcontractsource.id");
            String personName = relDy.getString("hlcs_laborcontractsource.personname");

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("hlcs_laborcontract");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // A contract id of 0 leaves the bill without a primary key.
            if (0 != (Long.compare(0L, contractId)) && null != contractId) {
                logger.info("合同档案Id:contractId = " + contractId);
                showParameter.setPkId(contractId);
            }
            showParameter.setStatus(OperationStatus.VIEW);
            // 设置标题
            showParameter
                .setCaption(ResManager.loadKDString("合同档案 - ", "LaborContractList_19", HLCS_FORMPLUGIN, new Object[0]) + personName);
            this.getView().showForm(showParameter);
        }
    }

    // 根据关联关系Id获取关联关系生效的劳动合同Id，其余的记入loseIdMap
    private Long[] getContractIdsByRelId(Object[] pkIds, Map<Object, Object> loseIdMap, List<Object> repeatList,
        Map<Long, Long> wholeFailCollection) {
        // Returns null when the query finds none of the given rows, and otherwise an array that
        // may be empty.
        Long[] ids = null;
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_contractinfoquery");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        QFilter[] qFilters = new QFilter[] {qFilter};
        DynamicObject[] relDy = help.queryOriginalArray(
            "hlcs_laborcontractsource.id,hers_ermanfile.status,id,hlcs_laborcontractsource.status", qFilters);
        if (relDy != null && relDy.length >= 1) {
            List<Object> relContractIdList = new ArrayList<>();
            for (DynamicObject dy : relDy) {
                String status = dy.getString("hers_ermanfile.status");// 人员关联关系的状态
                Long contractId = dy.getLong("hlcs_laborcontractsource.id");// 劳动合同的Id
                String contractStatus = dy.getString("hlcs_laborcontractsource.status");// 劳动合同的状态
                // Relation status "1" counts as active, and only active relations add their
                // contract id to the result.
                if ("1".equals(status)) {
                    // A contract reached through two active relations is recorded in repeatList
                    // and still added twice. Example: two active relations pointing to contract 5
                    // give ids [5, 5] and repeatList [5].
                    if (relContractIdList.contains(contractId)) {
                        repeatList.add(contractId);// 存在多个生效的
                    }
                    relContractIdList.add(contractId);
                } else {
                    Long id = dy.getLong("id");
                    // A contract in status "-3" is recorded in both wholeFailCollection and
                    // loseIdMap under the same relation id, which dealWithWholeFailBill relies on.
                    if (HRStringUtils.equals("-3", contractStatus)) {
                        wholeFailCollection.put(id, contractId);// 记录合同状态为-3的劳动合同id
                    }
                    loseIdMap.put(id, contractId);// 未生效的人员关联关系id及其对应劳动合同Id
                }
            }

            // 创建一个指定长度的空数组
            ids = new Long[relContractIdList.size()];
            // 将 ArrayList 转换为数组
            ids = relContractIdList.toArray(ids);
        }
        return ids;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 读取缓存的页面参数
        String pageValue = this.getPageCache().get("pageValue");
        String operationKey = this.getPageCache().get("operationKey");
        String contractId = this.getPageCache().get("contractId");
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "singlewarn":
                // Only a Yes answer opens the page; No closes the box and does nothing else.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    String name = DueContractServiceHelper.getPersonNameById(contractId);// 获取人员名称
                    // The contract id was cached with String.valueOf, so Long.valueOf restores it;
                    // a non-numeric value would throw NumberFormatException.
                    this.showSinglePage(pageValue, Long.valueOf(contractId), name, operationKey);
                }
                break;
            default:
                break;
        }
    }

    // 无错误跳转页面
    private void showPage(Object[] ids, boolean isBill, String pageKey) {
        // true opens a BillShowParameter and false a plain FormShowParameter. Both pass the ids
        // under "params" and "contractid", along with the "list" marker.
        if (isBill) {
            // 批量单据处理单
            BillShowParameter formParameter = new BillShowParameter();
            formParameter.setFormId(pageKey);
            // 设置打开方式
            formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("params", ids);
            customParam.put("list", "list");
            formParameter.setCustomParams(customParam);
            formParameter.setCustomParam("contractid", ids);
            this.getView().showForm(formParameter);
        } else {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId(pageKey);// 单据表单标识
            // 设置打开方式
            formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("params", ids);
            customParam.put("list", "list");
            formParameter.setCustomParams(customParam);
            formParameter.setCustomParam("contractid", ids);
            this.getView().showForm(formParameter);
        }
    }

}
