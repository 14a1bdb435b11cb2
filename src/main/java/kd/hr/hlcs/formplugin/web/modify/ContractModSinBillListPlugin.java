/*
 * Backs the list of single contract modify bills: it checks list selections before delete,
 * discard, unsubmit, submit and submit-and-effect, and after a successful submit it updates bill
 * statuses in a new transaction. Selected bill ids that pass the check are put in the page cache
 * in beforeDoOperation and read back in afterDoOperation, so the two must run in that order for
 * the same page. For display, a custom list data provider caches each fetched page's batch data
 * and modified field values, which packageData then writes into the matching columns. Clicking a
 * bill number opens either the single bill or its batch modify bill read-only, and disables edit
 * buttons when a modify lock is held on the data. Submit-and-effect also invalidates the contracts
 * of bills whose start date has come and saves changed copies of those contracts.
 */
package kd.hr.hlcs.formplugin.web.modify;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.business.modify.util.ContractModifyUtil;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;
import kd.hr.hlcs.formplugin.web.HLCSFilterList;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * Extends the filtered list base and listens to toolbar item clicks; every field is a static
 * constant, so all state kept between events lives in the page cache.
 */
public class ContractModSinBillListPlugin extends HLCSFilterList implements ItemClickListener {
	/**
	 * Item keys registered for click events in registerListener.
	 */
	private static final String BTN_NEW = "btnnew";
	/**
	 * Operation key of the plain submit from the list; together with BTN_SUBMITANDEFFECT it is one
	 * of the two keys that get the selection check before the operation and the status update
	 * after it.
	 */
	private static final String BTN_DONOTHING_LIST = "donothing_list";
	private static final String BTN_SUBMITANDEFFECT = "submitandeffect";
	private static final String BTN_SUBMIT = "btnsubmit";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Page cache key for the per-row batch number and batch audit status, written by getIsBatch
	 * and read in packageData.
	 */
	private static final String MODIFY_BILL_MAP = "modify_bill_map";
	/**
	 * Page cache key for the per-row modified field values, written by getModifyField and read in
	 * packageData.
	 */
	private static final String MODIFY_FIELD_MAP = "modify_field_map";
	/**
	 * Suffix of a page cache key prefixed by the page id; the entry holds the JSON list of bill
	 * ids that passed the submit check.
	 */
	private static final String CACHE_SUBMIT = "cache_submit";
	private final static Log LOG = LogFactory.getLog(ContractModSinBillListPlugin.class);
	/**
	 * Labor contract status: invalid
	 */
	private static final String LABOR_CONRACT_STATUS_INVALID = "-3";
	/**
	 * Labor contract new status: changed
	 */
	private static final String LABOR_CONRACT_NEW_STATUS_CHANGE = "3";
	/**
	 * Value stored in sourcestate on the contract copies created by updateAndNewRecordBatch.
	 */
	private static final String SOURCE_STATE_CHANGE = "3";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addItemClickListeners(BTN_NEW, BTN_SUBMITANDEFFECT, BTN_SUBMIT);
	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Runs on every bind, so the modify field form is shown again each time the list binds
		// data.
		getModifyFieldAndCache();

	}

	/**
	 * Opens the modify field form so that the modifiable fields are read and cached
	 */
	private void getModifyFieldAndCache() {
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("hlcs_modifyfield");
		this.getView().showForm(billShowParameter);
		// The page id is read after showForm, and that id is what ContractModifyUtil receives to
		// reach the opened modify field form.
		String modifyPageId = billShowParameter.getPageId();
		ContractModifyUtil.getModifyFieldAndCache(modifyPageId,this);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// A failed or missing result leaves bill statuses unchanged and the cached id list unused.
		if (null == operationResult || !operationResult.isSuccess()) {
			return;
		}
		// Only the two submit operations update statuses here; every other operation stops.
		if (!HRStringUtils.equals(BTN_DONOTHING_LIST, key) && !HRStringUtils.equals(BTN_SUBMITANDEFFECT, key)) {
			return;
		}
		// The list was stored under this same page-id-prefixed key by clickSaveOrSubmitChk during
		// beforeDoOperation.
		String cacheSubmit = getPageCache().get(this.getView().getPageId() + CACHE_SUBMIT);
		if (HRStringUtils.isEmpty(cacheSubmit)) {
			return;
		}
		// The stored ids are strings taken from each bill's id field.
		List<String> submitList = SerializationUtils.fromJsonString(cacheSubmit, List.class);
		if (submitList.isEmpty()) {
			return;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
		// The status, contract and eventeffectdate fields are loaded because submitOrsubmitEffect
		// and updateAndNewRecordBatch set or read them on these same objects before updating them.
		DynamicObject[] submitObjs = helper.query("id,billno,batchno,auditstatus,contractstatus," +
						"contractmodbill,startdate,contract,billstatus,eventeffectdate",
				new QFilter[]{new QFilter("id", "in", submitList)});
		submitOrsubmitEffect(submitObjs, key, helper);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		IListView view = (IListView) this.getView();
		ListSelectedRowCollection data = args.getListSelectedData();
		// Primary keys of the rows the operation acts on, used by the delete and discard checks.
		List<Long> ids = data.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
		String opKey = formOperate.getOperateKey();
		switch (formOperate.getOperateKey()) {
			case "delete":
				String deleteErrorMsg = ResManager.loadKDString("\u6682\u5b58\u7684\u5355\u636e\u624d\u80fd\u5220\u9664\uff0c\u8bf7\u5148\u64a4\u9500\u81f3\u6682\u5b58\u72b6\u6001\u518d\u884c\u5220\u9664\u64cd\u4f5c",
						"ContractModSinBillListPlugin_17", "hr-hlcs-formplugin");
				// The operation is cancelled when HLCSEventUtil.deleteAndDiscardCheck returns true
				// for these ids; the loaded message is handed to it.
				args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_contractmodsinbill", deleteErrorMsg));
				break;
			case "unsubmit":
				unsubmitOp(args);
				break;
			case "discard":
				String discardErrorMsg = ResManager.loadKDString("\u6682\u5b58\u7684\u5355\u636e\u624d\u80fd\u5e9f\u5f03\uff0c\u8bf7\u5148\u64a4\u9500\u81f3\u6682\u5b58\u72b6\u6001\u518d\u884c\u5e9f\u5f03\u64cd\u4f5c",
						"ContractModSinBillListPlugin_19", "hr-hlcs-formplugin");
				args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_contractmodsinbill", discardErrorMsg));
				break;
			default:
				break;
		}
		// Runs after the switch and apart from it, so the two submit keys get their check even
		// though no case above matches them.
		if (HRStringUtils.equals(BTN_DONOTHING_LIST, opKey) || HRStringUtils.equals(BTN_SUBMITANDEFFECT, opKey)) {
			clickSaveOrSubmitChk(opKey, args);
		}
	}

	/**
	 * Checks the selection before unsubmitting; batch bills must be handled in their detail page
	 */
	private void unsubmitOp(BeforeDoOperationEventArgs e) {
		// Keys come from the list's current selection, not from the operation arguments.
		List<Long> pkIdList = getSelectPKId();
		if (pkIdList.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u63d0\u4ea4\u7684\u5355\u636e\uff01",
					"ContractModSinBillListPlugin_0", "hr-hlcs-formplugin"));
			e.setCancel(true);
			return;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
		DynamicObject[] modifyBillObjs = helper.query("id,batchno,auditstatus", new QFilter[]{new QFilter("id", "in", pkIdList)});
		int batchCount = 0;
		int len = modifyBillObjs.length;
		// Counts bills with a non-empty batch number; for example 3 selected with 3 batch bills
		// cancels with an error, 3 with 1 shows a confirm and also cancels, and 3 with 0 lets the
		// unsubmit go on.
		for (int i = 0; i < len; i++) {
			DynamicObject object = modifyBillObjs[i];
			if (!HRStringUtils.isEmpty(object.getString("batchno"))) {
				batchCount++;
			}
		}
		if (len == batchCount) {
			this.getView().showErrorNotification(ResManager.loadKDString("\u60a8\u6240\u9009\u62e9\u7684\u662f\u6279\u91cf\u53d8\u66f4\u7533\u8bf7\u5355\uff0c\u8bf7\u8fdb\u5165\u5355\u636e\u8be6\u60c5\u9875\u9762\u64cd\u4f5c",
					"ContractModSinBillListPlugin_1", "hr-hlcs-formplugin"));
			e.setCancel(true);
			return;
		} else if (batchCount > 0) {
			this.getView().showConfirm(String.format(ResManager.loadKDString("\u60a8\u5171\u9009\u62e9\u4e86%s\u6761\u6570\u636e\uff0c\u5176\u4e2d%s\u6761\u662f\u6279\u91cf\u53d8\u66f4\u5355\uff0c\u8bf7\u8fdb\u5165\u5355\u636e\u8be6\u60c5\u9875\u9762\u64cd\u4f5c\uff1b",
					"ContractModSinBillListPlugin_2", "hr-hlcs-formplugin"), len, batchCount), MessageBoxOptions.None);
			e.setCancel(true);
			return;
		}
	}

	/**
	 * Checks the selection before submitting and caches the ids of the bills that may be submitted
	 *
	 * @param key operation key
	 */
	private void clickSaveOrSubmitChk(String key, BeforeDoOperationEventArgs args) {
		List<Long> pkIdList = getSelectPKId();
		List<String> submitList = new ArrayList<>();
		if (pkIdList.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u63d0\u4ea4\u7684\u5355\u636e",
					"ContractModSinBillListPlugin_3", "hr-hlcs-formplugin"));
			args.setCancel(true);
			return;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
		// Only id, batchno and auditstatus are needed to sort each selected bill into a group.
		DynamicObject[] modifyBillObjs = helper.query("id,batchno,auditstatus", new QFilter[]{new QFilter("id", "in", pkIdList)});
		int batchCount = 0;
		int noSubmitCount = 0;
		int len = modifyBillObjs.length;
		// Each bill falls into exactly one group: batch bills, non-batch bills whose audit status
		// is neither A nor G, and non-batch bills with A or G, whose ids are kept for submission.
		for (int i = 0; i < len; i++) {
			DynamicObject object = modifyBillObjs[i];
			if (!HRStringUtils.isEmpty(object.getString("batchno"))) {
				batchCount++;
			} else if (!HRStringUtils.equals("A", object.getString("auditstatus")) &&
					!HRStringUtils.equals("G", object.getString("auditstatus"))) {
				noSubmitCount++;
			} else if (HRStringUtils.equals("A", object.getString("auditstatus")) ||
					HRStringUtils.equals("G", object.getString("auditstatus"))) {
				submitList.add(object.getString("id"));
			}
		}
		// Checked before the batch case; when the query returns no rows both len and noSubmitCount
		// are 0, so this tip is shown as well.
		if (len == noSubmitCount) {
			showTipMessage(key);
			args.setCancel(true);
			return;
		}
		if (len == batchCount) {
			this.getView().showErrorNotification(ResManager.loadKDString("\u60a8\u6240\u9009\u62e9\u7684\u662f\u6279\u91cf\u53d8\u66f4\u7533\u8bf7\u5355\uff0c\u8bf7\u8fdb\u5165\u5355\u636e\u8be6\u60c5\u9875\u9762\u64cd\u4f5c",
					"ContractModSinBillListPlugin_1", "hr-hlcs-formplugin"));
			args.setCancel(true);
			return;
		}
		// Any batch bill in a mixed selection cancels the whole operation, even when other bills
		// could be submitted.
		if (batchCount > 0) {
			// pkIdList.size() is the selection count, while batchCount and noSubmitCount count queried
			// rows. For example, 3 selected bills with 1 batch bill give the numbers 3 and 1.
			String msg = ResManager.loadKDString("\u60a8\u5171\u9009\u62e9", "ContractModSinBillListPlugin_5", "hr-hlcs-formplugin") +
					pkIdList.size() + ResManager.loadKDString("\u6761\u6570\u636e\uff0c", "ContractModSinBillListPlugin_6", "hr-hlcs-formplugin") +
					ResManager.loadKDString("\u5176\u4e2d", "ContractModSinBillListPlugin_7", "hr-hlcs-formplugin") + batchCount +
					ResManager.loadKDString("\u6761\u662f\u6279\u91cf\u53d8\u66f4\u5355\uff0c\u8bf7\u8fdb\u5165\u5355\u636e\u8be6\u60c5\u9875\u9762\u64cd\u4f5c\uff1b", "ContractModSinBillListPlugin_8", "hr-hlcs-formplugin") +
					noSubmitCount + ResManager.loadKDString("\u6761\u5ba1\u6279\u72b6\u6001\u4e0d\u662f\u6682\u5b58\uff0c\u65e0\u6cd5\u63d0\u4ea4", "ContractModSinBillListPlugin_9", "hr-hlcs-formplugin");
			this.getView().showConfirm(msg, MessageBoxOptions.None);
			args.setCancel(true);
			return;
		}
		// Reached only when no bill is a batch bill and at least one has status A or G; bills with
		// other statuses are left out without a message, and afterDoOperation reads this list to
		// update statuses.
		getPageCache().put(this.getView().getPageId() + CACHE_SUBMIT, SerializationUtils.toJsonString(submitList));
	}


	/**
	 * Shows the hint for the given operation when no selected bill can be submitted
	 */
	private void showTipMessage(String opKey) {
		// Keys other than the two submit operations show nothing.
		switch (opKey) {
			case BTN_SUBMITANDEFFECT:
				this.getView().showErrorNotification(ResManager.loadKDString("\u53ea\u53ef\u63d0\u4ea4\u5e76\u751f\u6548\u5ba1\u6279\u72b6\u6001\u4e3a\u6682\u5b58\u7684\u5355\u636e",
						"ContractModSinBillListPlugin_15", "hr-hlcs-formplugin"));
				break;
			case BTN_DONOTHING_LIST:
				this.getView().showErrorNotification(ResManager.loadKDString("\u53ea\u53ef\u63d0\u4ea4\u5ba1\u6279\u72b6\u6001\u4e3a\u6682\u5b58\u6216\u5f85\u91cd\u65b0\u63d0\u4ea4\u7684\u5355\u636e",
						"ContractModSinBillListPlugin_16", "hr-hlcs-formplugin"));
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the primary keys of the selected list rows
	 *
	 * @return selected primary keys
	 */
	private List<Long> getSelectPKId() {
		IListView iListView = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = iListView.getSelectedRows();
		List<Long> pkIdList = new ArrayList<>();
		// Yields an empty list when nothing is selected, which both callers treat as a reason to
		// cancel.
		for (ListSelectedRow selectedRow : selectedRows) {
			pkIdList.add((Long) selectedRow.getPrimaryKeyValue());
		}
		return pkIdList;
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replaces the list's data provider so each page fetch also refreshes the caches that
		// packageData reads.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Only the rows of the requested page are loaded, so the caches hold data for the
				// current page alone and are overwritten on the next fetch.
				DynamicObjectCollection rows = super.getData(start, limit);
				// An empty page skips both queries and leaves the caches from the previous fetch
				// in place.
				if (rows.isEmpty()) {
					return rows;
				}
				Set<Long> idSet = new HashSet<>();
				for (DynamicObject dynamicObject : rows) {
					idSet.add(dynamicObject.getLong("id"));
				}
				getIsBatch(idSet);

				// The modify field names come as JSON from the application cache and are used as
				// query columns in getModifyField.
				String modifyFieldStr = HRAppCache.get("hlcs").get("hlcs_modifyfieldinitModifyPageCache", String.class);
				List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr, List.class);
				getModifyField(idSet, modifyFieldList);
				return rows;
			}
		});
	}


	/**
	 * Caches, per bill id, its batch number and, when a batch modify bill is linked, the audit
	 * status of that batch bill rather than the bill's own.
	 */
	private void getIsBatch(Set<Long> idSet) {
		HRBaseServiceHelper modifysinbillHelp = new HRBaseServiceHelper("hlcs_contractmodsinbill");
		DynamicObject[] modifyBillObjs = modifysinbillHelp.query("id,batchno,auditstatus,contractmodbill",
				new QFilter[]{new QFilter("id", "in", idSet)});
		Map<Long, Map<String, Object>> modifyBillMap = new HashMap<>(modifyBillObjs.length);
		for (DynamicObject dynamicObject : modifyBillObjs) {
			Map<String, Object> fieldMap = new HashMap<>(8);
			fieldMap.put("batchno", dynamicObject.getString("batchno"));
			DynamicObject contractModObj = dynamicObject.getDynamicObject("contractmodbill");
			if (null != contractModObj) {
				fieldMap.put("auditstatus", contractModObj.getString("auditstatus"));
			}
			modifyBillMap.put(dynamicObject.getLong("id"), fieldMap);
		}

		// The Long keys become JSON object keys, which is why packageData looks rows up by the key
		// as a string.
		getPageCache().put(MODIFY_BILL_MAP, SerializationUtils.toJsonString(modifyBillMap));
	}

	/**
	 * Caches the modified field values of the given bills for display in the list
	 *
	 * @param idSet bill ids
	 */
	private void getModifyField(Set<Long> idSet, List<String> modifyFieldList) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_modifyfield");
		// Queries each modify field record with the bill it belongs to, selecting only the
		// configured modify fields.
		DynamicObject[] objects = helper.query("modsinbill," + String.join(",", modifyFieldList),
				new QFilter[]{new QFilter("modsinbill", "in", idSet)});
		Map<Long, Map<String, Object>> modifyFieldMap = new HashMap<>(objects.length);
		for (DynamicObject dynamicObject : objects) {
			Map<String, Object> fieldMap = new HashMap<>(8);
			for (String modifyField : modifyFieldList) {
				// base data shows its name, dates are formatted
				Object obj = dynamicObject.get(modifyField);
				// Null values stay out of the map, so packageData keeps the column's own value for
				// them.
				if (null == obj) {
					continue;
				}
				if (obj instanceof DynamicObject) {
					String name = ((DynamicObject) obj).getString("name");
					fieldMap.put(modifyField, name);
				} else if (obj instanceof Date) {
					Date date = (Date) obj;
					fieldMap.put(modifyField, HRDateTimeUtils.format(date, DATE_FORMAT));
				} else {
					fieldMap.put(modifyField, dynamicObject.get(modifyField));
				}

			}
			// Keyed by the owning bill id; a later record for the same bill replaces an earlier
			// one.
			modifyFieldMap.put(dynamicObject.getLong("modsinbill.id"), fieldMap);
		}
		getPageCache().put(MODIFY_FIELD_MAP, SerializationUtils.toJsonString(modifyFieldMap));

	}


	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		String fieldKey = columnDesc.getFieldKey();
		// Built as a string because the cached maps went through JSON, where numeric keys are
		// strings.
		String rowId = "" + e.getRowData().getPkValue();
		// Both caches are parsed again each time this event is raised for a cell.
		Map<String, Object> modifyBillRowMap = (Map<String, Object>) JSON.parseObject(getPageCache().get(MODIFY_BILL_MAP), Map.class).get(rowId);
		Map<String, Object> modifyFieldRowMap = (Map<String, Object>) JSON.parseObject(getPageCache().get(MODIFY_FIELD_MAP), Map.class).get(rowId);
		if (null != modifyBillRowMap) {
			switch (fieldKey) {
				case "isbatch":
					String batchno = (String) modifyBillRowMap.get("batchno");
					if (!HRStringUtils.isEmpty(batchno)) {
						// Batch bills get the format value 0 in the isbatch column; other rows
						// keep the value the list produced.
						e.setFormatValue("0");
					}
					break;
				case "auditstatus":
					// Shows the linked batch bill's audit status when getIsBatch stored one for
					// the row.
					setFieldValue(e, fieldKey, modifyBillRowMap);
					break;
				default:
					break;
			}
		}
		if (null != modifyFieldRowMap) {
			switch (fieldKey) {
				case "startdate":
					setFieldValue(e, fieldKey, modifyFieldRowMap);
					break;
				case "enddate":
					setFieldValue(e, fieldKey, modifyFieldRowMap);
					break;
				case "limittype.name":
					// The list column is the name path, while getModifyField stored the base data
					// name under the plain field key.
					setFieldValue(e, "limittype", modifyFieldRowMap);
					break;
				case "partya.name":
					setFieldValue(e, "partya", modifyFieldRowMap);
					break;
				case "limit":
					Object value = modifyFieldRowMap.get(fieldKey);
					// A null limit or one whose text is 0 keeps the list's own value; for example
					// a stored 0 turns into "0" and the branch stops.
					if (null == value || HRStringUtils.equals("0", "" + value)) {
						break;
					}
					e.setFormatValue(value);
					break;
				default:
					break;
			}

		}

	}


	/**
	 * Writes the cached value as the cell's format value, leaving the cell as it is when the map
	 * has no entry for the key.
	 */
	private void setFieldValue(PackageDataEvent e, String fieldKey, Map<String, Object> valueMap) {
		Object value = valueMap.get(fieldKey);
		if (null == value) {
			return;
		}
		e.setFormatValue(value);
	}


	/**
	 * Cancels the default hyperlink handling and, for the billno column only, opens the bill
	 * read-only in a new main tab.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldKey = args.getHyperLinkClickEvent().getFieldName();
		IListView listview = (IListView) this.getView();
		// The focused row's key is taken as the clicked bill.
		long rowId = (Long) listview.getFocusRowPkId();
		args.setCancel(true);
		if (StringUtils.equals("billno", fieldKey)) {
			HRBaseServiceHelper modifysinbillHelp = new HRBaseServiceHelper("hlcs_contractmodsinbill");
			// person and contract are loaded because person.name feeds the caption and
			// contract.status a custom parameter.
			DynamicObject modifyBillObj = modifysinbillHelp.queryOne("id,billno,batchno,auditstatus,contractstatus," +
					"contractmodbill,startdate,person,contract", new QFilter[]{new QFilter("id", "=", rowId)});
			BillShowParameter formShowParameter = new BillShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			String pageKey = "hlcs_contractmodsinbill";
			Long dataObjId = rowId;
			// batch bills open the batch modify bill
			if (!HRStringUtils.isEmpty(modifyBillObj.getString("batchno"))) {
				pageKey = "hlcs_contractmodbill";
				// The lock check then uses the batch bill's id and form instead of the row's.
				dataObjId = modifyBillObj.getLong("contractmodbill.id");
				List<String> batchNoList = new ArrayList<>();
				batchNoList.add(modifyBillObj.getString("batchno"));
				formShowParameter.setPkId(modifyBillObj.get("contractmodbill.id"));
				formShowParameter.setFormId("hlcs_contractmodbill");
				formShowParameter.setCustomParam("params", batchNoList);
				formShowParameter.setCustomParam("auditstatus", modifyBillObj.getString("contractmodbill.auditstatus"));
			} else {
				List<Long> idList = new ArrayList<>();
				idList.add(rowId);
				formShowParameter.setPkId(rowId);
				formShowParameter.setFormId("hlcs_contractmodsinbill");
				formShowParameter.setCustomParam("params", idList);
				formShowParameter.setCustomParam("auditstatus", modifyBillObj.getString("auditstatus"));
				// Only the single-bill branch sets a caption, filled with the person's name.
				formShowParameter.setCaption(String.format(ResManager.loadKDString("\u53d8\u66f4\u7533\u8bf7\u5355 - %s",
						"ContractModSinBillListPlugin_10", "hr-hlcs-formplugin"), modifyBillObj.getString("person.name")));

			}
			formShowParameter.setCustomParam("contractStatus", modifyBillObj.getString("contract.status"));
			formShowParameter.setCustomParam("billno", "billno");
			// Both branches open in VIEW status; isLockOperation may further disable the child
			// form's buttons.
			formShowParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(formShowParameter);
			// Called after showForm because it looks up the child view by the page id of the shown
			// form.
			isLockOperation(formShowParameter, dataObjId, pageKey);

		}
	}

	/**
	 * Looks up the modify lock using the data id as a string and the form key.
	 */
	private void isLockOperation(BillShowParameter formShowParameter, Long dataObjId, String pageKey) {
		// user currently holding the modify lock on the data
		String lockUserId = ContractModifyUtil.getDataMutexLockUserId(String.valueOf(dataObjId),
				pageKey, "modify");
		// locked data is opened read-only
		if (!HRStringUtils.isEmpty(lockUserId)) {
			IFormView childView = this.getView().getView(formShowParameter.getPageId());
			childView.setStatus(OperationStatus.VIEW);
			childView.setEnable(false, "bar_modify", "bar_save", "bar_submit", "btnsubmitandeffect",
					"btnunsubmit", "btninvalid", "btninvalid", "btnrefresh");
			// Pushes the changed status and disabled items of the child view to the client.
			this.getView().sendFormAction(childView);
		}
	}


	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter billShowParameter = e.getParameter();
		// Only new bills get this caption; bills opened in other statuses keep theirs.
		if (billShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
			billShowParameter.setCaption(ResManager.loadKDString("\u65b0\u589e\u53d8\u66f4\u7533\u8bf7\u5355",
					"ContractModSinBillListPlugin_11", "hr-hlcs-formplugin"));
		}
	}

	/**
	 * Updates the bill and audit status of the submitted bills; submit-and-effect also applies the changes to the contracts
	 */
	private void submitOrsubmitEffect(DynamicObject[] modifyBillObjs, String operateKey, HRBaseServiceHelper helper) {
		// Opens a new transaction separate from any surrounding one; try-with-resources closes it
		// whether or not an error occurs.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				switch (operateKey) {
					case BTN_SUBMITANDEFFECT:
						// Contracts are changed before the bills' statuses, so a failure in the
						// contract step rolls back both within this transaction.
						updateAndNewRecordBatch(modifyBillObjs);
						for (DynamicObject dynamicObject : modifyBillObjs) {
							dynamicObject.set("billstatus", "C");
							dynamicObject.set("auditstatus", "C");

						}
						// This update also persists the eventeffectdate set by
						// updateAndNewRecordBatch on these same objects.
						helper.update(modifyBillObjs);
						break;
					case BTN_DONOTHING_LIST:
						for (DynamicObject dynamicObject : modifyBillObjs) {
							dynamicObject.set("billstatus", "B");
							dynamicObject.set("auditstatus", "B");
						}
						helper.update(modifyBillObjs);
						break;
					default:
						break;
				}
				// Refreshes the list control so the new statuses show.
				this.getView().updateView("billlistap");
			} catch (Exception e) {
				// Marks the whole transaction for rollback, logs the error and rethrows it to the
				// caller.
				tx.markRollback();
				LOG.error("ContractModSinBillListPlugin error", e);
				throw e;
			}
		}
	}

	/**
	 * Invalidates the original labor contracts of the effective bills and creates new contract records with the modified fields
	 * @param entryObjs modify bills
	 */
	private void updateAndNewRecordBatch(DynamicObject[] entryObjs) {
		// The current org id is passed to the code rule when numbering the new contract records.
		Long orgId = RequestContext.get().getOrgId();
		List<Long> modifySinBillIdList = new ArrayList<>(entryObjs.length);
		List<Long> contractIdList = new ArrayList<>();
		Date nowTime = new Date();
		// Maps each bill id to its contract id; used both to collect effective contracts and to
		// match modify records to contract copies.
		Map<Long, Long> contractMap = new HashMap<>(entryObjs.length);
		for (DynamicObject entryObj : entryObjs) {
			modifySinBillIdList.add(entryObj.getLong("id"));
			contractMap.put(entryObj.getLong("id"), entryObj.getLong("contract.id"));
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
		HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_modifyfield");
		String modifyFieldStr = HRAppCache.get("hlcs").get("hlcs_modifyfieldinitModifyPageCache", String.class);
		List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr, List.class);
		// Each modify record is loaded with its bill, the bill's contract and the configured
		// modify fields.
		DynamicObject[] modifyfieldObjs = help.query("modsinbill,modsinbill.contract," + String.join(",", modifyFieldList),
				new QFilter[]{new QFilter("modsinbill", "in", modifySinBillIdList)});
		List<Long> effectIdList = new ArrayList<>(entryObjs.length);
		int len = modifyfieldObjs.length;
		for (int i = 0; i < len; i++) {
			DynamicObject modifyObj = modifyfieldObjs[i];
			Date startDate = modifyObj.getDate("startdate");
			DynamicObject modSinBillObj = modifyObj.getDynamicObject("modsinbill");
			// The modify record's own start date wins; the bill's start date is the fallback.
			if (null == startDate && modSinBillObj != null) {
				startDate = modSinBillObj.getDate("startdate");
			}

			// With no start date at all, the bill is not applied to any contract.
			if (null == startDate) {
				continue;
			}
			// A start date at or before now makes the bill take effect; for example yesterday's
			// date is collected, while tomorrow's is skipped and its contract stays unchanged even
			// though the caller still updates the bill's statuses.
			if (startDate.getTime() <= nowTime.getTime()) {
				long modsinbillId = modifyObj.getLong("modsinbill.id");
				contractIdList.add(contractMap.get(modsinbillId));
				effectIdList.add(modsinbillId);
			}
		}
		// bills taking effect now get the current time as effect date
		Stream.of(entryObjs).parallel().filter(bill -> effectIdList.contains(bill.getLong("id")))
				.forEach(bill -> bill.set("eventeffectdate", nowTime));
		// Sized by the bill count, but only the first contractLength slots are filled;
		// Arrays.copyOf on save trims the unused tail.
		DynamicObject[] contractObjs = new DynamicObject[entryObjs.length];
		DynamicObject[] laborContractObjs = DueContractServiceHelper.getContractByIdList(contractIdList);
		int contractLength = laborContractObjs.length;
		// Nothing is written when none of the bills take effect.
		if (contractLength > 0) {
			// invalidate the original contracts
			for (DynamicObject contractObject : laborContractObjs) {
				contractObject.set("status", LABOR_CONRACT_STATUS_INVALID);
				contractObject.set("newstatus", LABOR_CONRACT_NEW_STATUS_CHANGE);
			}
			serviceHelper.update(laborContractObjs);
			// copy each contract into a new record carrying the modified field values
			long[] ids = ORM.create().genLongIds("hlcs_laborcontractsource", contractLength);
			for (int index = 0; index < contractLength; index++) {
				DynamicObject laborContractObj = laborContractObjs[index];
				DynamicObject contractObj = serviceHelper.generateEmptyDynamicObject();
				DataEntityPropertyCollection properties = laborContractObj.getDataEntityType().getProperties();
				for (IDataEntityProperty propertie : properties) {
					String fieldKey = propertie.getName();
					// Copies every property, id included, so the new id has to be set after this
					// loop.
					contractObj.set(fieldKey, laborContractObj.get(fieldKey));
				}
				contractObj.set("id", ids[index]);
				contractObj.set("sourcecontract", laborContractObj.getLong("id"));
				String number = CodeRuleServiceHelper.getNumber("hlcs_laborcontractsource",
										serviceHelper.generateEmptyDynamicObject(), orgId + "");
				contractObj.set("number", number);
				for (int i = 0, len1 = modifyfieldObjs.length; i < len1; i++) {
					DynamicObject modifyObj = modifyfieldObjs[i];
					long modsinbillId = modifyObj.getLong("modsinbill.id");
					// only the modify record belonging to this contract applies
					long laborContractId = contractMap.get(modsinbillId);
					if (laborContractId != laborContractObj.getLong("id")) {
						continue;
					}
					for (String modifyField : modifyFieldList) {
						// null or 0 in the change record means the field is not changed
						Object modifyValue = modifyObj.get(modifyField);
						if (null != modifyValue && !HRStringUtils.equals("0", "" + modifyValue)) {
							contractObj.set(modifyField, modifyValue);
						}
					}
					// Stops at the first matching record, so a second modify record for the same
					// contract is never applied.
					break;
				}
				// The copy gets status 1 while the original was set to the invalid status; both
				// carry the changed new status.
				contractObj.set("status", "1");
				contractObj.set("newstatus", LABOR_CONRACT_NEW_STATUS_CHANGE);
				contractObj.set("sourcestate", SOURCE_STATE_CHANGE);
				contractObjs[index] = contractObj;
			}
			// Saves only the filled copies, one per loaded contract.
			serviceHelper.save(Arrays.copyOf(contractObjs, contractLength));
		}
	}

}
