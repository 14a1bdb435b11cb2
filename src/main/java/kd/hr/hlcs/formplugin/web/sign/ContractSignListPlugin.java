/*
 * Drives the list page of new-contract sign bills (hlcs_signbillsingle) by hooking the platform's
 * list events. Before an operation runs, it swaps the new operation for a bill tab, blocks submit
 * and approve when selected persons lack an ER-file relation, and gates delete and discard through
 * HLCSEventUtil. After an operation succeeds, it opens pickers, bill tabs or notification dialogs
 * by operation key. For batchcontract it sorts the selection into success, warn and error buckets
 * and hands them to a confirmation dialog. Dialogs it opens report back through closedCallBack by
 * action id, and checkBU leaves the chosen org id in the page cache under mainBuId.
 */
package kd.hr.hlcs.formplugin.web.sign;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.formplugin.web.HLCSFilterList;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * 新签列表插件
 */
public class ContractSignListPlugin extends HLCSFilterList {
	/**
	 * Written to only when a sendmsg result carries validation errors.
	 */
	private static final Log logger = LogFactory.getLog(ContractSignListPlugin.class);
	private static final String BATCHBTN = "batchcontract";
	private static final String ADDBT = "addbt";
	private static final String ADDPERSONBILL = "addpersonbill";  //加员工单据
	/**
	 * Maps a field path to its localized column caption. It is filled once in the static block,
	 * shared by every instance, and passed to the hlcs_mulevent dialog together with fieldList.
	 */
	private static final Map<String, String> fieldMap = new HashMap<>();
	/**
	 * Holds the same keys as fieldMap in display order, because a HashMap keeps no order of its
	 * own.
	 */
	private static final List<String> fieldList = new ArrayList<>();

	static {
		// Each key here must have a matching entry in fieldList, or the dialog gets a column
		// without a caption or a caption without a column.
		fieldMap.put("personname", ResManager.loadKDString("姓名", "ContractSignListPlugin_0", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("personnumber", ResManager.loadKDString("员工编号", "ContractSignListPlugin_1", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("billno", ResManager.loadKDString("单据编号", "ContractSignListPlugin_2", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("company.name", ResManager.loadKDString("公司", "ContractSignListPlugin_3", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("adminorg.name", ResManager.loadKDString("部门", "ContractSignListPlugin_4", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("position.name", ResManager.loadKDString("岗位", "ContractSignListPlugin_5", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("isentry", ResManager.loadKDString("是否已入职", "ContractSignListPlugin_6", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("preentrydate", ResManager.loadKDString("入职日期", "ContractSignListPlugin_7", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("startdate", ResManager.loadKDString("合同开始日期", "ContractSignListPlugin_8", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("enddate", ResManager.loadKDString("合同结束日期", "ContractSignListPlugin_9", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("signstatus", ResManager.loadKDString("签订状态", "ContractSignListPlugin_10", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("auditstatus", ResManager.loadKDString("审批状态", "ContractSignListPlugin_11", "hr-hlcs-formplugin", new Object[0]));
		fieldMap.put("contractstatus", ResManager.loadKDString("合同状态", "ContractSignListPlugin_12", "hr-hlcs-formplugin", new Object[0]));
		fieldList.add("personname");
		fieldList.add("personnumber");
		fieldList.add("billno");
		fieldList.add("company.name");
		fieldList.add("adminorg.name");
		fieldList.add("position.name");
		fieldList.add("isentry");
		fieldList.add("preentrydate");
		fieldList.add("startdate");
		fieldList.add("enddate");
		fieldList.add("signstatus");
		fieldList.add("auditstatus");
		fieldList.add("contractstatus");
	}

	/**
	 * The toolbar item-click listener is added after the base registration, so the parent's
	 * listeners stay in place.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[] { "toolbar" });
	}

	/**
	 * Runs before the platform executes an operation; setting cancel on args stops the operation
	 * entirely.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		IListView view = (IListView) this.getView();
		ListSelectedRowCollection data = args.getListSelectedData();
		// Primary keys are cast to Long; this id list is used only by the delete and discard
		// checks.
		List<Long> ids = data.stream().map((row) -> {
			return (Long) row.getPrimaryKeyValue();
		}).collect(Collectors.toList());
		switch (key) {
			case "new":
				// The platform's own new operation is cancelled and replaced by opening the
				// single-bill form in a new main tab.
				args.setCancel(true);
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId("hlcs_signbillsingle");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setCaption(ResManager.loadKDString("新增新签申请单", "ContractSignListPlugin_13", "hr-hlcs-formplugin", new Object[0]));
				view.showForm(showParameter);//新增
				break;
			case "submit":
			case "approvepass":
				// An empty string means no blocking person was found, so the operation goes on.
				String msg = checkPersonQuit();
				if (!HRStringUtils.isEmpty(msg)) {
					args.setCancel(true);
					// The names come back comma-joined and are placed between the two localized
					// fragments of the message.
					view.showErrorNotification(ResManager.loadKDString("检测到所选员工", "ContractSignListPlugin_14", "hr-hlcs-formplugin", new Object[0]) + msg + ResManager.loadKDString("已离职，无法继续当前操作", "ContractSignListPlugin_15", "hr-hlcs-formplugin", new Object[0]));
				}
				 break;
			case "delete":
				String errorMsg = ResManager.loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作", "ContractSignListPlugin_32", "hr-hlcs-formplugin", new Object[0]);
				// The boolean returned by deleteAndDiscardCheck becomes the cancel flag, so true
				// stops the delete.
				args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_signbillsingle", errorMsg));
				break;
			case "discard":
				String errorMsg2 = ResManager.loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作", "ContractSignListPlugin_34", "hr-hlcs-formplugin", new Object[0]);
				args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_signbillsingle", errorMsg2));
				break;
		}

	}

	/**
	 * Reads the list view's current selection rather than the event data. It loads each bill's
	 * person, asks getERFileRel once for all of those persons, and returns the comma-joined names
	 * of persons with no entry in the returned map. If there is no selection or no bill, it
	 * returns an empty string.
	 */
	private String checkPersonQuit() {
		StringBuilder msg = new StringBuilder();
		IListView listview = (IListView) this.getView();
		ListSelectedRowCollection selectRow = listview.getSelectedRows();
		if (selectRow != null && selectRow.size() >= 1) {
			List<Long> ids = new ArrayList();
			Iterator iterator = selectRow.iterator();

			while (iterator.hasNext()) {
				ListSelectedRow row = (ListSelectedRow) iterator.next();
				Long id = (Long) row.getPrimaryKeyValue();
				ids.add(id);
			}
			HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_signbillsingle");
			QFilter filter = new QFilter("id", "in", ids);
			QFilter[] filters = new QFilter[] { filter };
			// Only person id and name are loaded, which is all the check needs.
			DynamicObject[] signBills = hrBaseServiceHelper.query("person.id,person.name", filters);
			if (signBills != null && signBills.length >= 1) {
				List<Long> personIds = new ArrayList<>(signBills.length);

				int i;
				for (i = 0; i < signBills.length; ++i) {
					DynamicObject dy = signBills[i];
					personIds.add(dy.getLong("person.id"));
				}
				if (personIds.size() > 0) {
					// One batched lookup covers every selected person instead of one call per
					// bill.
					Map<Long, Object> erFile = ERFileAndContractRelService.getInstance().getERFileRel(personIds);

					for (i = 0; i < signBills.length; ++i) {
						DynamicObject dy = signBills[i];
						Long personId = dy.getLong("person.id");
						// Bills whose person id is null or 0 are skipped and never reported.
						if (personId != null && personId != 0L) {
							ILocaleString personName = dy.getLocaleString("person.name");
							Object erFileRel = erFile.get(personId);
							boolean valid = this.hasText(personName);
							// Example: bills for persons 11 and 12, with a map holding only key
							// 11, give just the name of person 12. A blank name is not reported
							// even when the relation is missing.
							if (erFileRel == null && valid) {
								// The first name goes in bare and later ones get a comma prefix,
								// so the result has no leading separator.
								if (msg.length() == 0) {
									msg.append(personName.toString());
								} else {
									msg.append(',').append(personName.toString());
								}
							}
						}
					}
				}
				return msg.toString();
			} else {
				return msg.toString();
			}
		} else {
			return msg.toString();
		}
	}

	/**
	 * Returns false for null, for an empty toString, and for the literal text "null"; otherwise it
	 * returns true.
	 */
	private boolean hasText(Object obj) {
		boolean valid = false;
		if (obj != null && !"".equals(obj.toString()) && !"null".equals(obj.toString())) {
			valid = true;
		}

		return valid;
	}

	/**
	 * When a result exists and is unsuccessful, the method leaves at once. Otherwise the sendmsg,
	 * addbt, do_addpersonbill and do_noentrypersonbill keys each return early, so only other keys
	 * reach the shared error-collection code below.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult opResult = args.getOperationResult();
		if (null != opResult && !opResult.isSuccess()) {
			return;
		}
		String opKey = args.getOperateKey();
		if ("sendmsg".equals(opKey)) {
			// Any validation error on the send operation aborts the notification after logging.
			ValidateResultCollection errorLists = null;
			if (opResult != null) {
				errorLists = opResult.getValidateResult();
			}
			if (errorLists != null) {
				List<ValidateResult> errResult = errorLists.getValidateErrors();
				if (errResult != null && errResult.size() > 0) {
					logger.error("操作错误，发送签订通知终止");
					return;
				}
			}
			IListView listview = (IListView) this.getView();
			ListSelectedRowCollection selectRow = listview.getSelectedRows();
			// With several rows, a confirmation form from HLCSEventUtil comes first; with one row,
			// the notify dialog opens directly.
			if (selectRow.size() > 1) {
				FormShowParameter showParameter = HLCSEventUtil.showConfirmBeforeSendMsg(selectRow, "new");
				this.getView().showForm(showParameter);
			} else {
				this.sendSignMsg(selectRow);
			}
			return;
		}


		// The picker opened here uses the callback id hlcs_signbillmullist, which makes
		// closedCallBack refresh the list.
		if(ADDBT.equals(opKey) && args.getOperationResult().isSuccess()){
			openSignBillF7();
			return;
		}

		if("do_addpersonbill".equals(opKey) && args.getOperationResult().isSuccess()){
			openEntriedBill();
			return;
		}

		//不加员工
		if("do_noentrypersonbill".equals(opKey) && args.getOperationResult().isSuccess()){
			openNotEntriedBill();
			return;
		}

		// Collects the successful ids and the failing ids, plus one message per failing id, from
		// the operation result for batchcontract and cancelsign.
		Map<String, Object> msgMap = new HashMap<>();
		ValidateResultCollection errorLists = null;
		List<Object> successPkId = null;
		Set<Object> successPkIdSet = null;
		if (opResult != null) {
			errorLists = opResult.getValidateResult();
			successPkId = opResult.getSuccessPkIds();
			// The successful ids are copied into a set so the warn ids can be removed from it
			// later.
			successPkIdSet = new HashSet(successPkId);
		}

		Set<Object> errorPkIdSet = new HashSet();
		List<ValidateResult> errResult = null;
		List<OperateErrorInfo> errInfo = null;
		Map<Object, Object> errorMsgMap = new HashMap();
		if (errorLists != null) {
			errResult = errorLists.getValidateErrors();
			if (errResult != null && errResult.size() > 0) {

				for (ValidateResult result : errResult) {
					errInfo = result.getAllErrorInfo();

					for (OperateErrorInfo info : errInfo) {
						// The same key can appear in several validation results; the set keeps one
						// copy, and the map keeps the last message seen.
						errorPkIdSet.add(info.getPkValue());
						errorMsgMap.put(info.getPkValue(), info.getMessage());
					}
				}
			}
		}

		IListView listview = (IListView) this.getView();
		ListSelectedRowCollection selectRow = listview.getSelectedRows();
		if ("batchcontract".equals(opKey)) {
			// Selected bills in sign status 1 with audit status A or G become warnings and are
			// taken out of the success set, so no bill counts as both.
			Set<Object> warnSet = this.getWarnIds(selectRow);
			if (successPkIdSet != null) {
				successPkIdSet.removeAll(warnSet);
			}

			msgMap.put("success", successPkIdSet);
			msgMap.put("error", errorPkIdSet);
			msgMap.put("warn", warnSet);
			// The platform's own result message is turned off because this plugin shows its own
			// notification or dialog.
			args.getOperationResult().setShowMessage(false);
			// Example: 3 rows selected and 3 distinct failing ids means nothing can proceed, so
			// only the error is shown; 2 failures out of 3 continue.
			if (errorPkIdSet.size() == selectRow.size()) {
				this.getView().showErrorNotification(ResManager.loadKDString("只可为审批状态为暂存或者待重新提交的单据人员生成合同信息", "ContractSignListPlugin_17", "hr-hlcs-formplugin", new Object[0]));
				return;
			}
			// Besides validating, checkBU stores the single org id in the page cache when it
			// passes.
			boolean checkBuResult = checkBU(opKey);
			if(!checkBuResult) {
				return;
			}
			this.batchContractInfo(errorMsgMap, msgMap);
		} else {
			if ("cancelsign".equals(opKey)) {
				if (selectRow == null || selectRow.size() < 1) {
					this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要取消签订确认的单据", "ContractSignListPlugin_18", "hr-hlcs-formplugin", new Object[0]));
					args.getOperationResult().setShowMessage(false);
					return;
				}

				// Every selected bill failed when the failing ids of all validation results cover the
				// whole selection.
				if (errorPkIdSet.size() == selectRow.size()) {
					this.getView().showErrorNotification(ResManager.loadKDString("只可取消已签订的人员单据", "ContractSignListPlugin_19", "hr-hlcs-formplugin", new Object[0]));
					args.getOperationResult().setShowMessage(false);
					return;
				}
			}

		}
	}

	/**
	 * Passes at once for a view that is not a list. Otherwise it loads org.id for the selected
	 * bills and requires exactly one distinct value. Example: orgs 100, 100 and 200 give the set
	 * {100, 200} of size 2, so an error is shown and false is returned; a query with no rows gives
	 * size 0 and fails the same way.
	 */
	private boolean checkBU(String opKey) {
		IFormView view = this.getView();
		if(!(view instanceof IListView)) {
			return true;
		}
		IListView listView = (IListView) view;
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		if (null != selectedRows && selectedRows.size() >= 1) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_signbillsingle");
			QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
			DynamicObject[] query = helper.queryOriginalArray("org.id", new QFilter[]{idFilter});
			Set<Long> orgIdSet = new HashSet<Long>(query.length);
			for (DynamicObject dco : query) {
				long orgId = dco.getLong("org.id");
				if (orgIdSet.add(orgId)) {
					continue;
				}
			}
			if (orgIdSet.size() != 1) {
				String message = "";
				// Only batchcontract has a message text here; any other key leaves the
				// notification text empty.
				switch (opKey) {
					case "batchcontract":
						message = ResManager.loadKDString("只可向同一人事业务单元下的员工发起生成合同操作，请重新选择", "ContractSignListPlugin_31", "hr-hlcs-formplugin", new Object[0]);
						break;
					default:
						break;
				}
				view.showErrorNotification(message);
				return false;
			}
			// The single org id is stored as a string under mainBuId in this page's cache.
			IPageCache pageCache = this.getPageCache();
			Long next = orgIdSet.iterator().next();
			pageCache.put("mainBuId", String.valueOf(next));

		}
		return true;
	}

	/**
	 * Returns the ids of selected bills that match sign status 1 and an audit status in A or G. It
	 * returns an empty set when nothing is selected or nothing matches.
	 */
	private Set<Object> getWarnIds(ListSelectedRowCollection selectRow) {
		Set<Object> warnIds = new HashSet();
		if (selectRow != null && selectRow.size() >= 1) {
			List<Object> ids = new ArrayList();
			Iterator iterator = selectRow.iterator();

			while (iterator.hasNext()) {
				ListSelectedRow row = (ListSelectedRow) iterator.next();
				Long id = (Long) row.getPrimaryKeyValue();
				ids.add(id);
			}

			List<String> statusList = new ArrayList();
			statusList.add("A");
			statusList.add("G");
			HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_signbillsingle");
			QFilter filter = new QFilter("id", "in", ids);
			// Both conditions are joined onto the id filter with and, so a bill must meet all
			// three.
			filter.and(new QFilter("signstatus", "=", "1"));
			filter.and(new QFilter("auditstatus", "in", statusList));
			QFilter[] filters = new QFilter[] { filter };
			// Full bill objects are loaded, although only the id is read from them.
			DynamicObject[] signBills = hrBaseServiceHelper.query(filters);
			if (signBills != null && signBills.length > 0) {
				for (int i = 0; i < signBills.length; ++i) {
					DynamicObject dy = signBills[i];
					warnIds.add(dy.get("id"));
				}
			}

			return warnIds;
		} else {
			return warnIds;
		}
	}

	/**
	 * When the list's common filter panel is built, the auditstatus filter is preset to A, B, D
	 * and G. Other filter columns are left as they are.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args){
		super.filterContainerInit(args);

		List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		List<Object> defaultList = new ArrayList<>();
		for (FilterColumn listFilter : listFilterColumns) {
			CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
			String fieldName = commFilter.getFieldName();
			if ("auditstatus".equals(fieldName)) {
				defaultList.add("A");
				defaultList.add("B");
				defaultList.add("D");
				defaultList.add("G");
				commFilter.setDefaultValues(defaultList);
			}
		}
	}

	/**
	 * Collects a person id for each selected bill. Bills with no person id fall back to a lookup
	 * of their personnumber in hers_person. The gathered ids go to the hlcs_sendsignednotify modal
	 * as the custom parameter id, and its close is handled under the sendmsg action id.
	 */
	private void sendSignMsg(ListSelectedRowCollection selectRow) {
		if (selectRow != null && selectRow.size() >= 1) {
			List<Object> pkIds = new ArrayList();
			Iterator iterator = selectRow.iterator();

			while (iterator.hasNext()) {
				ListSelectedRow row = (ListSelectedRow) iterator.next();
				pkIds.add(row.getPrimaryKeyValue());
			}

			HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_signbillsingle");
			QFilter filter = new QFilter("id", "in", pkIds);
			QFilter[] filters = new QFilter[] { filter };
			DynamicObject[] signBills = hrBaseServiceHelper.query("id,personnumber,person.id", filters);
			List<Long> userIds = new ArrayList();
			if (signBills != null && signBills.length > 0) {
				List<String> perNums = new ArrayList();

				int i;
				for (i = 0; i < signBills.length; ++i) {
					DynamicObject dy = signBills[i];
					Long personId = dy.getLong("person.id");
					String personNumber = dy.getString("personnumber");
					// A null or 0 person id sends the bill down the person-number path instead.
					if (personId != null && personId != 0L) {
						userIds.add(personId);
					} else {
						perNums.add(personNumber);
					}
				}

				// The numbers are matched against the number field of hers_person, and each hit's
				// id is appended to the same list.
				hrBaseServiceHelper = new HRBaseServiceHelper("hers_person");
				filter = new QFilter("number", "in", perNums);
				filters = new QFilter[] { filter };
				DynamicObject[] personDys = hrBaseServiceHelper.query(filters);
				if (personDys != null && personDys.length > 0) {
					for (i = 0; i < personDys.length; ++i) {
						DynamicObject dy = personDys[i];
						userIds.add(dy.getLong("id"));
					}
				}
			}

			// The dialog opens even when no person id was found, in which case it receives an
			// empty list.
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("hlcs_sendsignednotify");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("id", userIds);
			showParameter.setCloseCallBack(new CloseCallBack(this, "sendmsg"));
			this.getView().showForm(showParameter);
		} else {
			return;
		}
	}

	/**
	 * Identical to openNotEntriedBill except that it sets the isEntried custom parameter on the
	 * inner show parameter, which the bill form can read.
	 */
	private void openEntriedBill(){
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("hlcs_signbillsingle");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getShowParameter().setCustomParam("isEntried","isEntried");//加入标记：已加员工
		showParameter.setCaption(ResManager.loadKDString("新增新签申请单", "ContractSignListPlugin_13", "hr-hlcs-formplugin", new Object[0]));
		getView().showForm(showParameter);
	}

	private void openNotEntriedBill(){
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("hlcs_signbillsingle");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCaption(ResManager.loadKDString("新增新签申请单", "ContractSignListPlugin_13", "hr-hlcs-formplugin", new Object[0]));
		getView().showForm(showParameter);
	}

	/**
	 * Opens a multi-select lookup list over hlcs_signbillmullist as an 880 by 600 pixel untitled
	 * modal. Its callback id equals that bill form id, so closing it refreshes this list.
	 */
	private void openSignBillF7(){
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("hlcs_signbillmullist");
		showParameter.setFormId("bos_listf7");
		showParameter.setMultiSelect(true);
		showParameter.setLookUp(true);
		OpenStyle style = new OpenStyle();
		StyleCss cssValue = new StyleCss();
		cssValue.setWidth("880px");
		cssValue.setHeight("600px");
		style.setInlineStyleCss(cssValue);
		style.setShowType(ShowType.Modal);
		showParameter.setOpenStyle(style);
		showParameter.setShowTitle(false);
		showParameter.setCloseCallBack(new CloseCallBack(this, "hlcs_signbillmullist"));
		getView().showForm(showParameter);
	}

	/**
	 * A hyperlink click is handled only while some row is selected. The default action is
	 * cancelled, and the focused bill opens read-only in a new tab, captioned with the person's
	 * name when the bill is found.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		BillList bill = (BillList) args.getHyperLinkClickEvent().getSource();
		// The focused row's key is unboxed to a primitive long.
		long pkId = (Long) bill.getFocusRowPkId();
		ListSelectedRowCollection selectRow = bill.getSelectedRows();
		if (selectRow != null && selectRow.size() >= 1) {
			args.setCancel(true);
			HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_signbillsingle");
			DynamicObject dy = hrBaseServiceHelper.queryOne("personname", pkId);
			String capName = ResManager.loadKDString("新签申请单", "ContractSignListPlugin_20", "hr-hlcs-formplugin", new Object[0]);
			if (dy != null) {
				capName = ResManager.loadKDString("新签申请单 - ", "ContractSignListPlugin_21", "hr-hlcs-formplugin", new Object[0]) + dy.getString("personname");
			}

			BillShowParameter billParameter = new BillShowParameter();
			billParameter.setFormId("hlcs_signbillsingle");
			billParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			billParameter.setPkId(pkId);
			billParameter.setStatus(OperationStatus.VIEW);
			billParameter.setCaption(capName);
			this.getView().showForm(billParameter);
		} else {
			return;
		}
	}

	/**
	 * With one selected bill, it opens that bill in a new tab without a view-only status. With
	 * several, it opens the hlcs_mulevent modal with the success, warn and error buckets, the
	 * column metadata, the tip texts and the per-id error messages. With no selection, it shows an
	 * error.
	 */
	private void batchContractInfo(Map<Object, Object> errorMsgMap, Map<String, Object> map) {
		IListView listview = (IListView) this.getView();
		ListSelectedRowCollection selectRow = listview.getSelectedRows();
		if (selectRow != null && selectRow.size() >= 1) {
			List<Long> ids = new ArrayList();
			Iterator iterator = selectRow.iterator();

			while (iterator.hasNext()) {
				ListSelectedRow row = (ListSelectedRow) iterator.next();
				Long id = (Long) row.getPrimaryKeyValue();
				ids.add(id);
			}

			if (ids.size() == 1) {
				Long pkId = ids.get(0);
				HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_signbillsingle");
				DynamicObject dy = hrBaseServiceHelper.queryOne("personname", pkId);
				String capName = ResManager.loadKDString("新签申请单", "ContractSignListPlugin_20", "hr-hlcs-formplugin", new Object[0]);
				if (dy != null) {
					capName = ResManager.loadKDString("新签申请单 - ", "ContractSignListPlugin_21", "hr-hlcs-formplugin", new Object[0]) + dy.getString("personname");
				}

				BillShowParameter billParameter = new BillShowParameter();
				billParameter.setFormId("hlcs_signbillsingle");
				billParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				billParameter.setPkId(pkId);
				billParameter.setCaption(capName);
				this.getView().showForm(billParameter);
			} else {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("hlcs_mulevent");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setCaption(ResManager.loadKDString("生成合同人员确认", "ContractSignListPlugin_23", "hr-hlcs-formplugin", new Object[0]));
				// The dialog receives every selected id, including failed ones; checkMap and
				// errorMsgMap tell it which bucket each id belongs to.
				showParameter.setCustomParam("contractid", ids);
				showParameter.setCustomParam("isbill", false);
				showParameter.setCustomParam("pagekey", "hlcs_signbillmulty");
				showParameter.setCustomParam("operationlbl", ResManager.loadKDString("新签", "ContractSignListPlugin_24", "hr-hlcs-formplugin", new Object[0]));
				showParameter.setCustomParam("checkMap", map);
				showParameter.setCustomParam("fieldMap", fieldMap);
				showParameter.setCustomParam("fieldList", fieldList);
				showParameter.setCustomParam("headTip", ResManager.loadKDString("人生成合同信息", "ContractSignListPlugin_25", "hr-hlcs-formplugin", new Object[0]));
				showParameter.setCustomParam("warnTip", ResManager.loadKDString("人已有合同信息", "ContractSignListPlugin_26", "hr-hlcs-formplugin", new Object[0]));
				showParameter.setCustomParam("warnMsgTip", ResManager.loadKDString("继续生成并覆盖", "ContractSignListPlugin_27", "hr-hlcs-formplugin", new Object[0]));
				showParameter.setCustomParam("successTip", ResManager.loadKDString("人符合条件，可生成合同信息", "ContractSignListPlugin_28", "hr-hlcs-formplugin", new Object[0]));
				showParameter.setCustomParam("errorMsgMap", errorMsgMap);
				showParameter.setCustomParam("queryEntity", "hlcs_signbillsingle");
				// This callback id makes closedCallBack refresh the list when the dialog closes.
				showParameter.setCloseCallBack(new CloseCallBack(this, "hlcs_mulevent"));
				this.getView().showForm(showParameter);
			}

		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要生成合同信息的单据", "ContractSignListPlugin_22", "hr-hlcs-formplugin", new Object[0]));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("hlcs_signbillmulty".equals(actionId) || "hlcs_signbillmullist".equals(actionId) || "hlcs_mulevent".equals(actionId)) {
			// The list refreshes when the batch pick or the batch-sign check dialog closes.
			this.getView().invokeOperation("refresh");
		}

		if ("sendmsg".equals(actionId)) {
			// Empty return data means the dialog closed without sending and is ignored. The exact
			// string success shows the success notice, and any other value shows the failure
			// notice.
			String returnData = (String) e.getReturnData();
			if (HRStringUtils.isEmpty(returnData)) {
				return;
			}

			if ("success".equals(returnData)) {
				this.getView().showSuccessNotification(ResManager.loadKDString("发送签订通知成功", "ContractSignListPlugin_29", "hr-hlcs-formplugin", new Object[0]));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("发送签订通知失败", "ContractSignListPlugin_30", "hr-hlcs-formplugin", new Object[0]));
			}
		}

	}
}
