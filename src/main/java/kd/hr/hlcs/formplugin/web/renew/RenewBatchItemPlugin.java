/*
 * Turns the rows of a batch renewal form into one single-renewal bill per person and runs save,
 * submit or approvepass on all of those bills at once. When a form operation succeeds,
 * afterDoOperation passes the same operation key to batchOp. batchOp checks that there are rows
 * and a renewal rule, builds each bill with setBillInfo for header values and setBillInfoFromEntry
 * for the row's own fields, then reports the combined result. The form is locked into view mode,
 * with its entry buttons disabled and the key stored in the page cache under "operation", only
 * when batchOp returns true.
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class RenewBatchItemPlugin extends HRDynamicFormBasePlugin implements ClickListener {
	
	/**
	 * Each of these keys names both the form operation caught in afterDoOperation and the
	 * operation that batchOp runs on the generated single bills.
	 */
	private static final String SAVEOP = "save";
	private static final String SUBMITOP = "submit";
	private static final String EFFECTOP = "approvepass";
	/**
	 * These entry toolbar buttons are disabled after a successful batch run, together with the
	 * switch to view status.
	 */
	private static final String BTN_ENTRYADD = "btnentryadd";
	private static final String BTN_ENTRYDEL = "btnentrydel";
	private static final String BTN_ENTRYOUT = "btnentryout";
	
	/**
	 * Field names copied unchanged from each entry row to its bill, so the bill entity needs a
	 * property of the same name for each one.
	 */
	private static final String[] BATCHBILLENTRY_COLUMNS = new String[] {
			"personnumber", "personname", "relimit", "restartdate", "reenddate", "signdate",
			"address", "telephone", "postcode", "fax", "cardnumber", "homeaddress", "phonenumber", "homepostcode",
			"email", "oldcontractno", "oldlimit", "oldstartdate", "oldenddate", "headsculpture", "oldcon",
			"oldsigncount", "affiliateadminorg", "empgroup", "ermanfileid", "ermanfilevid", "hrbu", "dependency",
			"dependencytype"};
	
	/**
	 * Reference fields copied the same way as the plain columns; setBillInfoFromEntry treats both
	 * lists identically.
	 */
	private static final String[] BATCHBILLENTRY_DYCOLUMNS = new String[] {
			"adminorg", "position", "partya", "relimittype", "person", "credentialstype", "oldpartya", "oldleader",
			"oldlimittype", "employee", "job", "enterprise", "partyunitleader", "company"
	};
	
	/**
	 * Labels for the success and failure messages, keyed by operation key; batchOp is called only
	 * with these three keys, so every lookup finds a label.
	 */
	private static final Map<String, String> TIP_MAPPING = new HashMap<>();
	static {
		TIP_MAPPING.put(SAVEOP, ResManager.loadKDString("保存", "RenewBatchItemPlugin_0", "hr-hlcs-formplugin", new Object[0]));
		TIP_MAPPING.put(SUBMITOP, ResManager.loadKDString("提交", "RenewBatchItemPlugin_1", "hr-hlcs-formplugin", new Object[0]));
		TIP_MAPPING.put(EFFECTOP, ResManager.loadKDString("提交并生效", "RenewBatchItemPlugin_2", "hr-hlcs-formplugin", new Object[0]));
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		this.addItemClickListeners(new String[] { "toolbarap" });
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		
		// Bills are generated only after the form's own operation has succeeded; a failed
		// operation changes nothing here.
		if(e.getOperationResult().isSuccess()) {
			boolean succeeded = false;
			// For example, a successful submit with two rows creates two bills and submits both;
			// if any validation result carries a message, batchOp returns false and the form stays
			// editable.
			switch(e.getOperateKey()) {
			case SAVEOP:
				succeeded = batchOp(SAVEOP);
				if (succeeded) {
					this.getPageCache().put("operation", SAVEOP);
					this.getView().setStatus(OperationStatus.VIEW);
					this.getView().setEnable(false, new String[] 
						{BTN_ENTRYADD, BTN_ENTRYDEL, BTN_ENTRYOUT});
				}
				break;
			case SUBMITOP :
				succeeded = batchOp(SUBMITOP);
				if (succeeded) {
					this.getPageCache().put("operation", SUBMITOP);
					this.getView().setStatus(OperationStatus.VIEW);
					this.getView().setEnable(false, new String[] 
						{BTN_ENTRYADD, BTN_ENTRYDEL, BTN_ENTRYOUT});
				}
				break;
			case EFFECTOP:
				succeeded = batchOp(EFFECTOP);
				if (succeeded) {
					this.getPageCache().put("operation", EFFECTOP);
					this.getView().setStatus(OperationStatus.VIEW);
					this.getView().setEnable(false, new String[] 
						{BTN_ENTRYADD, BTN_ENTRYDEL, BTN_ENTRYOUT});
				}
				break;
			// modify and edit only reopen the form for editing and generate no bills.
			case "modify":
			case "edit":
				this.getView().setStatus(OperationStatus.EDIT);
				break;
			default:
				break;
			}
			
			// Runs after every successful operation, including ones that reach the default branch.
			this.getView().getFormShowParameter().setCustomParam("contractid", null);
			this.getView().updateView();
		}
	}

	/**
	 * 批量操作方法
	 * @param opKey
	 * @return
	 */
	private boolean batchOp(String opKey) {
		//参与续签人员
		IDataModel model = this.getModel();
		// Set when at least one validation result carries a message; it decides whether the
		// failure dialog lists those messages or the operation's own message.
		boolean isError = false;
		DynamicObjectCollection billEntry = model.getEntryEntity("entryentity");
		// An empty entry or a missing rule stops the run before any bill is built, and the false
		// result keeps afterDoOperation from locking the form.
		if (billEntry == null || billEntry.size() < 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要发起续签申请的人员", "RenewBatchItemPlugin_3", "hr-hlcs-formplugin", new Object[0]));
			return false;
		} else {
			Object renewRule = model.getValue("renewrule");
			if (ObjectUtils.isEmpty(renewRule)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择续签规则", "RenewBatchItemPlugin_4", "hr-hlcs-formplugin", new Object[0]));
				return false;
			} else {
				HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_renewsinglebill");
				// One bill per row, in row order, each started from a fresh empty object of the
				// single-bill entity.
				DynamicObject[] signBillDys = new DynamicObject[billEntry.size()];
				int i = 0;
				for (DynamicObject entryDy : billEntry) {
					DynamicObject signBillDy = 
							help.generateEmptyDynamicObject();
					// Header values go in first and row values second; the two sets of field names
					// don't overlap, so neither call overwrites the other.
					setBillInfo(signBillDy, opKey);
					setBillInfoFromEntry(signBillDy, entryDy);
					signBillDys[i] = signBillDy;
					i++;
				}
				
				// All bills go in a single call with the same operation key, so one result covers
				// the whole batch.
				OperationResult opResult = OperationServiceHelper.executeOperate(opKey, 
						"hlcs_renewsinglebill", signBillDys, OperateOption.create());
				ValidateResultCollection errorLists = opResult.getValidateResult();
				// With no validation result collection, control skips straight to the success
				// notice at the end.
				if (errorLists != null) {
					List<ValidateResult> errResult = errorLists.getValidateErrors();
					if (opResult.isSuccess() && (errResult == null || errResult.size() < 1)) {
						this.getView().showSuccessNotification(TIP_MAPPING.get(opKey) + ResManager.loadKDString("成功", "RenewBatchItemPlugin_5", "hr-hlcs-formplugin", new Object[0]));
						return true;	
					} else {
						// Messages from every validation result are joined, each followed by CRLF,
						// to form the dialog body.
						StringBuilder errMsgs = new StringBuilder();
						for (ValidateResult errorInfo : errResult) {
							List<OperateErrorInfo> opErrMsgs = errorInfo.getAllErrorInfo();
							// Results without error messages add nothing, so if none carry
							// messages a successful run falls through to success.
							if (opErrMsgs != null && opErrMsgs.size() >= 1) {
								for (OperateErrorInfo opInfo : opErrMsgs) {
									String errMsg = opInfo.getMessage();
									errMsgs.append(errMsg).append("\r\n");
									isError = true;
								}
							}
						}
						// A failure that is not a validation error is shown with the operation's message.
						if (isError || !opResult.isSuccess()) {
							this.getView().showMessage(TIP_MAPPING.get(opKey) + ResManager.loadKDString("失败", "RenewBatchItemPlugin_6", "hr-hlcs-formplugin", new Object[0]), 
									isError ? errMsgs.toString() : opResult.getMessage(), MessageTypes.Default);
							return false;
						}
					}
				}
				// Reached when there is no validation result collection, or when the operation
				// succeeded and no error result carried a message.
				this.getView().showSuccessNotification(TIP_MAPPING.get(opKey) + ResManager.loadKDString("成功", "RenewBatchItemPlugin_5", "hr-hlcs-formplugin", new Object[0]));
				return true;
			}
		}
	}
	/**
	 * 填值
	 * @param signBillDy
	 * @param opKey
	 */
	private void setBillInfo(DynamicObject signBillDy, String opKey) {
		IDataModel model = this.getModel();
		
		// Each bill draws its own number from the generator, using the current date and the "RLC"
		// key, so a batch of three rows draws three numbers.
		String barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(),
				"RLC");
		signBillDy.set("barcode", barCode);
		// 申请人ID
		Long userId =Long.valueOf(RequestContext.get().getUserId());
		// 申请日期
		Date sysCurrentTime = new Date();

		// applier is the logged-in user's id; applydate and createtime each take the time the bill
		// is built.
		signBillDy.set("applier", userId);
		signBillDy.set("applydate", sysCurrentTime);
		new HRBaseServiceHelper("hlcs_laborcontractsource");
		
		DynamicObject orgDy = (DynamicObject) model.getValue("org");
		Long orgId = null;
		if (orgDy != null) {
			orgId = orgDy.getLong("id");
		}
		// The org reference is copied from the parent form as it is, including null.
		signBillDy.set("org", orgDy);
	
		signBillDy.set("createtime", new Date());
		signBillDy.set("auditstatus", "A");
		signBillDy.set("billstatus", "A");
		
		//信息来自父单据
		DynamicObject renewRule = (DynamicObject) 
				model.getValue("renewrule");
		// renewrule and batchno come from the parent form, so every bill in one batch shares them;
		// batchOp has already checked that renewrule is not empty.
		String batchNo = (String)model.getValue("batchno");
		signBillDy.set("renewrule", renewRule);
		signBillDy.set("batchno", batchNo);
		//续签单，不论什么操作，都是是
		signBillDy.set("signstatus", "1");
		
		signBillDy.set("quiryresult", "0");
	}
	
	/**
	 * 填值-从子单据中获取信息
	 * @param signBillDy
	 * @param entryDy
	 */
	private void setBillInfoFromEntry(DynamicObject signBillDy,
			DynamicObject entryDy) {
		// Each value is read from the row and set under the same name on the bill, so a row's
		// personnumber becomes the bill's personnumber.
		for (String field : BATCHBILLENTRY_COLUMNS) {
			signBillDy.set(field, entryDy.get(field));
		}
		for (String field : BATCHBILLENTRY_DYCOLUMNS) {
			signBillDy.set(field, entryDy.get(field));
		}	
		// Each row's isrenew value is stored on its bill as isbillrenew.
		signBillDy.set("isbillrenew", entryDy.get("isrenew"));
	}
}
