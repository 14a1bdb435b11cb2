/*
 * Edit plugin for a single bill. After binding, it makes sure the bill has a barcode, generating
 * one with the prefix "DLC" when it is empty, and shows it in the QR code control without marking
 * the model as changed. Before save, submit or approvepass on an unsaved bill, it requires a
 * person and blocks the operation when HLCSEventUtil reports an existing "hlcs_dissconsinglebill"
 * bill for that person. Delete and discard are allowed or cancelled by the result of
 * HLCSEventUtil.deleteAndDiscardCheck.
 */
package kd.hr.hlcs.formplugin.web.stop;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

public class DischargeBillEdit extends HRCoreBaseBillEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object barCodeValue = this.getModel().getValue("barcode");
        String barCode = barCodeValue == null ? "" : String.valueOf(barCodeValue);
        // A stored barcode is kept, so a reopened bill shows the same QR code; only an empty value
        // gets a new number.
        if(HRStringUtils.isEmpty(barCode)){
            barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(),"DLC");
        }
        this.getModel().setValue("barcode", barCode);
        QRCode qrCode = this.getView().getControl("qrcode");
        if (null!=qrCode) {
            qrCode.setUrl(barCode);
        }
        // Clears the changed flag so that setting the barcode alone does not count as an unsaved
        // edit.
        getModel().setDataChanged(false);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = this.getView();
        String errorMsg = "";
        // An unsaved bill has id 0, which the save, submit and approvepass branch treats as new;
        // saved bills skip the person checks.
        Long id = Long.parseLong(this.getModel().getValue("id").toString());
        List<Long> ids = Collections.singletonList(id);
        switch (operateKey) {
            case "save":
            case "submit":
            case "approvepass":
                boolean isNew = null == id || id.longValue() == 0L;
                if((isNew)){
                    DynamicObject person = this.getModel().getDataEntity().getDynamicObject("person");
                    if (person == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要发起解除申请的人员","DischargeBillEdit_7","hr-hlcs-formplugin",new Object[0]));
                        e.setCancel(true);
                        // Leaves the switch with the operation already cancelled, so no duplicate
                        // lookup runs without a person.
                        break;
                    }
                    Long personId = person.getLong("id");
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_dissconsinglebill");
                    // A non-empty map means the person already has a bill. Its "name" and "billno"
                    // entries are put into the error text, and the operation is cancelled.
                    Map<String, String> result = HLCSEventUtil.getBillNoAndPersonNameIfExists(personId, helper);
                    if(result.size()>0){
                        String name = result.get("name");
                        String billno = result.get("billno");
                        this.getView().showErrorNotification(ResManager.loadKDString("检测到","DischargeBillEdit_1","hr-hlcs-formplugin",new Object[0])
                                +name+ResManager.loadKDString("已有进行中的的解除申请单，单据编号为","DischargeBillEdit_2","hr-hlcs-formplugin",new Object[0])
                                +billno+ResManager.loadKDString("，不可发起解除","DischargeBillEdit_3","hr-hlcs-formplugin",new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            case "delete":
                errorMsg=ResManager.loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作","DischargeBillEdit_4","hr-hlcs-formplugin",new Object[0]);
                // The operation is cancelled exactly when the check returns true; the error text
                // is handed to the check, which receives the view.
                e.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view,ids,"hlcs_dissconsinglebill",errorMsg));
                break;
            case "discard":
                errorMsg=ResManager.loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作","DischargeBillEdit_6","hr-hlcs-formplugin",new Object[0]);
                e.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view,ids,"hlcs_dissconsinglebill",errorMsg));
                break;
            default:
                break;
        }
    }
}
