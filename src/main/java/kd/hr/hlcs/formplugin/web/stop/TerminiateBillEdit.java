/*
 * Runs on the single termination bill form. After data binds, it makes sure the bill has a
 * barcode, generating one from the TLC sequence when the field is empty. It shows that barcode in
 * the qrcode control when the control exists and tags the page cache with pageType terminiate.
 * Before an operation it lets save, submit and approvepass through, and cancels delete or discard
 * when HLCSEventUtil.deleteAndDiscardCheck returns true for this bill's id.
 */
package kd.hr.hlcs.formplugin.web.stop;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

public class TerminiateBillEdit extends HRCoreBaseBillEdit {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		Object barCodeValue = getModel().getValue("barcode");
		String barCode = barCodeValue == null ? "" : String.valueOf(barCodeValue);
		// 生成条码，如果没有
		if (HRStringUtils.isEmpty(barCode)) {
			barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "TLC");
		}
		// 设置值
		getModel().setValue("barcode", barCode);

		// 设置二维码
		QRCode qrCode = this.getView().getControl("qrcode");
		if (qrCode != null) {
			qrCode.setUrl(barCode);
		}
		getPageCache().put("pageType", "terminiate");
		// Writing the barcode above would otherwise mark the model as changed, so an unchanged
		// bill would look like it had unsaved edits.
		getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate) e.getSource();
		String operateKey = formOperate.getOperateKey();
		IFormView view = getView();
		String errorMsg = "";
		// The current bill's id is wrapped in a one-element list because the shared check takes a
		// list of ids, as in the list plugin.
		long id = Long.parseLong(getModel().getValue("id").toString());
		List<Long> ids = Collections.singletonList(id);

		switch (operateKey) {
			// Save, submit and approvepass are not bound to the draft status.
			case "save":
			case "submit":
			case "approvepass":
				break;
			// 删除操作前检查单据状态
			case "delete":
				errorMsg = ResManager.loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作",
						"TerminiateBillEdit_4", "hr-hlcs-formplugin", new Object[0]);
				// The operation is cancelled exactly when the shared check returns true.
				e.setCancel(HLCSEventUtil
						.deleteAndDiscardCheck(view, ids, "hlcs_termconsinglebill", errorMsg));
				break;
			case "discard": // 废弃操作前检查单据状态
				errorMsg = ResManager.loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作",
						"TerminiateBillEdit_6", "hr-hlcs-formplugin", new Object[0]);
				e.setCancel(HLCSEventUtil
						.deleteAndDiscardCheck(view, ids, "hlcs_termconsinglebill", errorMsg));
				break;
			default:
				break;
		}
	}
}
