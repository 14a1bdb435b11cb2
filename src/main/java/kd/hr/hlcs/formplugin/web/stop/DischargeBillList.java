/*
 * Opens and guards discharge application bills from their list. beforeShowBill runs when a row is
 * opened or a new bill is created. For edit or view, it loads the focused row's record through
 * DissConServiceHelper, puts the person's name in the caption, passes the audit and contract
 * statuses as custom parameters, and opens the bill in view status. For a new bill it sets a
 * separate caption and an isNew marker. beforeDoOperation collects the primary keys of the
 * selected rows, and for delete and discard it lets HLCSEventUtil.deleteAndDiscardCheck decide
 * whether the operation is cancelled.
 */
package kd.hr.hlcs.formplugin.web.stop;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.hr.hlcs.business.service.helper.DissConServiceHelper;
import kd.hr.hlcs.formplugin.web.HLCSFilterList;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * @description: 解除申请单列表
 */
public class DischargeBillList extends HLCSFilterList {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();

        // Edit and view share one branch, and both end with the status set to VIEW, so an edit
        // request from the list still opens the bill read-only.
        if (billShowParameter.getStatus().equals(OperationStatus.EDIT) || billShowParameter.getStatus().equals(OperationStatus.VIEW)) {
            // 修改 或 查看
            IListView listView = (IListView) this.getView();
            // The record is fetched by the focused row's key rather than by a key taken from the
            // show parameter, so the caption and statuses come from whichever row has focus.
            Object rowId = listView.getFocusRowPkId();
            DynamicObject rowDy = DissConServiceHelper.getInstance().queryOne(rowId);
            String personName = rowDy.getString("personname");
            billShowParameter.setCaption(ResManager.loadKDString("解除申请单 - ", "DischargeBillList_0", "hr-hlcs-formplugin", new Object[0]) + personName);
            billShowParameter.setCustomParam("auditstatus", rowDy.getString("auditstatus"));
            billShowParameter.setCustomParam("constatus", rowDy.getString("constatus"));
            billShowParameter.setStatus(OperationStatus.VIEW);
        } else if (billShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            // 新增
            billShowParameter.setCaption(ResManager.loadKDString("新增解除申请单", "DischargeBillList_1", "hr-hlcs-formplugin", new Object[0]));
            // Marker the opened form can read to tell a new bill from one opened from an existing
            // row; its value is the same text as its key.
            billShowParameter.setCustomParam("isNew", "isNew");
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection data = args.getListSelectedData();
        // Each primary key is cast to Long, so selected rows must carry Long keys.
        List<Long> ids = data.stream().map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        // Only delete and discard are checked here; any other operation key passes through with
        // the cancel flag left as the superclass set it.
        switch (key) {
            case "delete": {
                String errorMsg = ResManager.loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作", "DischargeBillList_2", "hr-hlcs-formplugin", new Object[0]);
                // The check's boolean becomes the cancel flag: true stops the delete and false
                // lets it proceed. The message is handed to the check for it to use.
                args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_dissconsinglebill", errorMsg));
            }
            break;
            case "discard": {
                String errorMsg = ResManager.loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作", "DischargeBillList_4", "hr-hlcs-formplugin", new Object[0]);
                args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_dissconsinglebill", errorMsg));
            }
            break;
        }
    }

}
