/*
 * Controls how termination bills are opened and operated on from their list. When a bill is opened
 * for edit or view, beforeShowBill loads the focused row through TermConServiceHelper and titles
 * the form with the person's name. It also passes the row's auditstatus and constatus as custom
 * params and opens the bill in view status; a new bill gets its own title and an isNew param.
 * beforeDoOperation checks the selected bills before submit, approvepass, delete and discard, and
 * cancels the whole operation when a check fails.
 */
package kd.hr.hlcs.formplugin.web.stop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hlcs.business.service.helper.TermConServiceHelper;
import kd.hr.hlcs.formplugin.web.HLCSFilterList;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

public class TerminiateBillList extends HLCSFilterList {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();

        // 编辑或查看时，设置标题并以查看态打开
        if (billShowParameter.getStatus().equals(OperationStatus.EDIT) || billShowParameter.getStatus()
                .equals(OperationStatus.VIEW)) {
            IListView listView = (IListView) this.getView();
            Object rowId = listView.getFocusRowPkId();
            // The row is read again by its primary key so that the caption and the status params
            // come from the stored bill.
            DynamicObject rowDy = TermConServiceHelper.getInstance().queryOne(rowId);
            String personName = rowDy.getString("personname");
            billShowParameter.setCaption(
                    ResManager.loadKDString("终止申请单 - ", "TerminiateBillList_0", "hr-hlcs-formplugin", new Object[0])
                            + personName);
            billShowParameter.setCustomParam("auditstatus", rowDy.getString("auditstatus"));
            billShowParameter.setCustomParam("constatus", rowDy.getString("constatus"));
            billShowParameter.setStatus(OperationStatus.VIEW);
        } else if (billShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            billShowParameter
                    .setCaption(ResManager.loadKDString("新增终止申请单", "TerminiateBillList_1", "hr-hlcs-formplugin", new Object[0]));
            // The isNew param lets the opened form tell a new bill apart from one opened from an
            // existing row.
            billShowParameter.setCustomParam("isNew", "isNew");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 获取操作标识
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        // 获取选中行标识
        ListSelectedRowCollection data = args.getListSelectedData();
        // Primary keys are cast to Long, so the list's keys must be Long values.
        List<Long> ids = data.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        IFormView view = this.getView();

        switch (key) {
            case "submit":
            case "approvepass":
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_termconsinglebill");
                QFilter idFilter = new QFilter("id", "in", ids);
                // Loads for the selected ids only the fields that the per-bill check needs.
                DynamicObject[] termBills = helper.query("contract,person,billno", new QFilter[]{idFilter});
                String opValue = ResManager
                        .loadKDString("终止", "TerminiateBillList_5", "hr-hlcs-formplugin", new Object[0]);
                List<Long> errorList = new ArrayList<>(termBills.length);
                // Each bill is checked on its own against its old contract, its person and its
                // bill number. The ids of bills that fail are collected.
                Arrays.stream(termBills).forEach(bill -> {
                    long oldContractId = bill.getLong("contract");
                    DynamicObject person = bill.getDynamicObject("person");
                    String billNo = bill.getString("billno");
                    boolean result = HLCSEventUtil
                            .singleTransactionCheck(oldContractId, person, billNo, opValue, view, false);
                    if (!result) {
                        errorList.add(bill.getLong("id"));
                    }
                });
                // One failure cancels the operation for every selected bill. For example, with
                // three bills selected and one failing the check, none of the three is submitted.
                if (!errorList.isEmpty()) {
                    args.setCancel(true);
                }
                break;
            case "delete":
                String errorMsg = ResManager
                        .loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作", "TerminiateBillList_2", "hr-hlcs-formplugin",
                                new Object[0]);
                // Cancels when the shared check returns true for the selected ids; the single-bill
                // form uses the same check.
                args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_termconsinglebill", errorMsg));
                break;
            case "discard": // 废弃操作前检查单据状态
                errorMsg = ResManager
                        .loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作", "TerminiateBillList_4", "hr-hlcs-formplugin",
                                new Object[0]);
                args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_termconsinglebill", errorMsg));
                break;
            default:
                break;
        }

    }
}
