/*
 * Drives a dialog that summarizes a batch check of contract records and lets the user either
 * continue with the records that passed or export every checked record with its result.
 * afterBindData reads the caller's custom parameters: checkMap with its success, warn and error id
 * sets, plus the optional errorList and readOnlyMap. From these it fills the count labels and tip
 * texts, and caches the success and warn ids as comma-separated text in the page cache. On
 * confirm, sendInvite reads those cached ids back and setShowPageIds adds the warn ids only when
 * checkboxfield is ticked; the dialog then opens the next form through the parent view, returns
 * the ids, or closes. On export, the queryEntity parameter chooses between a fixed contract layout
 * and a caller-defined field layout, and the built file is offered as a download.
 */
package kd.hr.hlcs.formplugin.web.common;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 批量的校验界面
 */
public class ContractMulEventPlugin extends HRDynamicFormBasePlugin {
    /**
     * Receives the message of an IOException raised while the export file is built in exportExcel.
     */
    private static final Log logger = LogFactory.getLog(ContractMulEventPlugin.class);
    private static final String CONFIRM = "confirm";
    private static final String EXPORTEXCEL = "exportexcel";
    /**
     * Select list for the template export. setExportDatalist reads each of these fields, and
     * follows company, adminorg, position, limittype and partya to their name.
     */
    private static final String EXPOR_KEY = "personname,personnumber,company,adminorg,position,number,startdate,enddate,signcount,limittype,limit,partya,signdate,isfulltime,status";
    /**
     * Flags passed to setExportDatalist to choose a row's result text. The success and error
     * values also key the checkMap sets, while the warn set is read with the literal key warn, not
     * with EXPORTFLAG_WRAN.
     */
    private static final String EXPORTFLAG_SUCCESS = "success";
    private static final String EXPORTFLAG_ERROR = "error";
    /**
     * Also the prefix of warn entries in resultMsgMap keys, which setWarnMsg matches before the
     * colon.
     */
    private static final String EXPORTFLAG_WRAN = "wran";
    /**
     * Marks the ids of the errorList parameter, whose rows get a fixed reason text.
     */
    private static final String EXPORTFLAG_STATUS = "status";
    /**
     * Marks the ids taken from the values of readOnlyMap, whose rows get a fixed reason text.
     */
    private static final String EXPORTFLAG_READONLY = "readOnly";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons get click handling, and click dispatches on the same keys, so a
        // new button needs both a listener here and a case there.
        this.addClickListeners(CONFIRM);
        this.addClickListeners(EXPORTEXCEL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Each tip is optional. A tip that tests as empty leaves the label's designed text in
        // place.
        String warnTip = (String) this.getView().getFormShowParameter().getCustomParam("warnTip");
        String warnMsgTip = (String) this.getView().getFormShowParameter().getCustomParam("warnMsgTip");
        String successTip = (String) this.getView().getFormShowParameter().getCustomParam("successTip");
        String headTip = (String) this.getView().getFormShowParameter().getCustomParam("headTip");
        // The parameter is cast to fastjson's JSONArray, so the caller must pass it in that type
        // or the cast fails.
        JSONArray jsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("contractid");
        Object[] sumIds = new Object[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
            sumIds[i] = jsonArray.get(i);
        }
        // checkMap must hold all three keys success, warn and error. new HashSet throws
        // NullPointerException on a null collection, so a missing key fails here.
        Map<String, Set<Object>> resultMap = (Map<String, Set<Object>>) this.getView().getFormShowParameter().getCustomParam("checkMap");
        Set<Object> successSet = new HashSet<>(resultMap.get(EXPORTFLAG_SUCCESS));
        Set<Object> warnIdSet = new HashSet<>(resultMap.get("warn"));
        Set<Object> errorIdSet = new HashSet<>(resultMap.get(EXPORTFLAG_ERROR));
        // The success count goes to the coincident label and the warn count to the repeating
        // label.
        String coincidentLabel = String.valueOf(successSet.size());
        String repeatingLabel = String.valueOf(warnIdSet.size());
        // Cached because propertyChanged redraws the repeatinglabel from this value each time the
        // checkbox toggles.
        this.getPageCache().put("warnCount", repeatingLabel);
        // The failed count adds three sources: the error set, the errorList entries and the
        // readOnlyMap entries. For example, 2 error ids, 1 errorList entry and 3 readOnlyMap
        // entries give 6.
        int errorCount = errorIdSet.size();
        //添加异常人数
        List<Object> errorList = (List<Object>) this.getView().getFormShowParameter().getCustomParam("errorList");
        if (null != errorList) {
            errorCount += errorList.size();
        }
        Map<Object, Object> readOnlyMap = (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("readOnlyMap");
        if (null != readOnlyMap) {
            errorCount += readOnlyMap.size();
        }
        String incongruentLabel = String.valueOf(errorCount);
        // The total is success plus warn plus failed. With 4 success, 2 warn and 6 failed ids the
        // sum label reads 12.
        String sumLabel = String.valueOf(successSet.size() + warnIdSet.size() + errorCount);
        // Runs before the tip branches so that their setText calls act on the labels it has just
        // rebuilt with the operation label.
        this.updatePage(sumLabel, coincidentLabel, repeatingLabel, incongruentLabel);
        if (!HRStringUtils.isEmpty(warnTip)) {
            Label warntipap = this.getView().getControl("warntipap");
            warntipap.setText(warnTip);
        }
        // A warn message tip replaces the fourth line and blanks the third, which updatePage
        // filled with the operation label.
        if (!HRStringUtils.isEmpty(warnMsgTip)) {
            //第四行
            Label opfourlbl = this.getView().getControl("opfourlbl");
            opfourlbl.setText(warnMsgTip);
            //第三行
            Label opthreelbl = this.getView().getControl("opthreelbl");
            opthreelbl.setText("");
        }
        // A success tip replaces its own label and blanks the second operation line.
        if (!HRStringUtils.isEmpty(successTip)) {
            Label successtipap = this.getView().getControl("successtipap");
            successtipap.setText(successTip);
            //第二行
            Label optwolbl = this.getView().getControl("optwolbl");
            optwolbl.setText("");
        }
        // A head tip replaces its own label and blanks the first operation line.
        if (!HRStringUtils.isEmpty(headTip)) {
            Label headtipap = this.getView().getControl("headtipap");
            headtipap.setText(headTip);
            //第一行
            Label oponelbl = this.getView().getControl("oponelbl");
            oponelbl.setText("");
        }
        // Set.toString gives the ids in brackets separated by a comma and a space; stripping the
        // brackets turns {101, 205} into "101, 205". sendInvite later splits this on commas and
        // setShowPageIds trims each part. An empty set caches "", which sendInvite reads as no
        // ids.
        getPageCache().put("successSet", successSet.toString().substring(1, successSet.toString().length() - 1));
        getPageCache().put("warnIdSet", warnIdSet.toString().substring(1, warnIdSet.toString().length() - 1));
        //判断是否是发送通知
        Object notVisiable = this.getView().getFormShowParameter().getCustomParam("isSendMsg");
        if (null != notVisiable) {
            this.getView().setVisible(false, "flexpanelap5");
            this.getPageCache().put("isSendMsg", "1");
        }
    }

    @Override
    public void click(EventObject evt) {
        // The event source is cast to Control, and its key selects the action. Keys other than the
        // two registered buttons fall through to the empty default.
        Control sControl = (Control) evt.getSource();

        switch (sControl.getKey()) {
            case CONFIRM:
                this.sendInvite();
                break;
            case EXPORTEXCEL:
                this.exportExcel();
                break;
            default:
                break;
        }
    }

    /**
     * 确认：无可发起数据时关闭页面，否则设置下一页的数据
     */
    private void sendInvite() {
        // Reads back the id text cached by afterBindData. An empty string leaves the array null,
        // so no ids and an empty group are the same case.
        String successIdStr = this.getPageCache().get("successSet");
        String[] successIds = null;
        if (!HRStringUtils.isEmpty(successIdStr)) {
            successIds = this.getPageCache().get("successSet").split(",");
        }

        String warnIdStr = this.getPageCache().get("warnIdSet");
        String[] warnIds = null;
        if (!HRStringUtils.isEmpty(warnIdStr)) {
            warnIds = this.getPageCache().get("warnIdSet").split(",");
        }
        // With neither success ids nor warn ids there is nothing to start, so the dialog closes
        // without returning data.
        if (null == successIds && null == warnIds) {
            getView().close();
        } else {
            this.setShowPageIds(successIds, warnIds);
        }
    }

    /**
     * 设置进入下一页的数据
     */
    private void setShowPageIds(String[] successIds, String[] warnIds) {
        // The value is unboxed in the condition below, so the model must hold true or false for
        // checkboxfield here.
        Boolean flag = (Boolean) this.getModel().getValue("checkboxfield");
        int successLength = 0;
        if (null != successIds) {
            successLength = successIds.length;
        }
        Long[] successLongIds = null;
        // Warn ids are appended after the success ids only when the box is ticked. With success
        // "101, 205", warn "310" and the box ticked, the result is [101, 205, 310]; unticked, it
        // is [101, 205].
        if (null != warnIds && flag) {
            successLongIds = new Long[successLength + warnIds.length];
            for (int i = 0; i < successLength; i++) {
                // trim removes the space that Set.toString left after each comma. Long.valueOf
                // throws NumberFormatException on any part that is not a plain long.
                successLongIds[i] = Long.valueOf(successIds[i].trim());
            }
            for (int i = 0; i < warnIds.length; i++) {
                successLongIds[successLength + i] = Long.valueOf(warnIds[i].trim());
            }
        } else {
            // When the box is unticked or there are no warn ids, only the success ids go forward.
            // This array may have length 0 if success was empty.
            successLongIds = new Long[successLength];
            for (int i = 0; i < successLength; i++) {
                successLongIds[i] = Long.valueOf(successIds[i].trim());
            }
        }
        // An empty array closes the dialog, for example when only warn ids exist and the box is
        // unticked.
        if (0 != successLongIds.length) {
            //批量发起
            Object isShowPage = this.getView().getFormShowParameter().getCustomParam("isShowPage");
            if (ObjectUtils.isEmpty(isShowPage)) {
                this.showPage(successLongIds);
            } else {
                this.getView().setReturnData(successLongIds);
            }
        } else {
            getView().close();
        }
    }

    /**
     * 批量操作跳转单据页面
     * @param ids 数据id
     */
    private void showPage(Long[] ids) {
        //是否以单据方式打开
        boolean isBill = (boolean) this.getView().getFormShowParameter().getCustomParam("isbill");
        // isbill, read just above, is unboxed into a primitive boolean, so the caller must pass it
        // even when isSendMsg leads to the send-notice path.
        String pageKey = (String) this.getView().getFormShowParameter().getCustomParam("pagekey");
        Object isSendMsg = this.getView().getFormShowParameter().getCustomParam("isSendMsg");
        Object type = this.getView().getFormShowParameter().getCustomParam("type");
        // The List form of the ids serves as the value of the in-filter for the person query
        // below.
        List<Long> idList = new ArrayList<>(ids.length);
        idList.addAll(Arrays.asList(ids));
        // The send-notice path takes precedence over isbill. Type "new" opens the signing notice
        // form and "renew" opens the renewal notice form, each with its own close callback. This
        // branch passes a List of person ids, while the others pass the Long array of bill ids.
        if (null != isSendMsg) {
            // The notice form opens modally over the parent view.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The notice goes to the persons of the checked bills, as on the single-row path.
            List<Long> personIds = new ArrayList<>(idList.size());
            // queryEntity names the entity the checked ids belong to. Only person.id is selected,
            // and one person id is added per returned record.
            String queryEntity = (String) this.getView().getFormShowParameter().getCustomParam("queryEntity");
            for (DynamicObject bill : new HRBaseServiceHelper(queryEntity).query("person.id", new QFilter[]{new QFilter("id", "in", idList)})) {
                personIds.add(bill.getLong("person.id"));
            }
            showParameter.setCustomParam("id", personIds);
            // type.equals is reached only after a null check, so a missing type matches neither
            // notice branch.
            if (null != type && type.equals("new")) {
                //发送新签通知
                showParameter.setFormId("hlcs_sendsignednotify");
                showParameter.setCloseCallBack(new CloseCallBack("kd.hr.hlcs.formplugin.web.sign.ContractSignListPlugin", "sendmsg"));
            } else if (null != type && type.equals("renew")) {
                //发送续签通知
                showParameter.setFormId("hlcs_renewsignnotify");
                showParameter.setCloseCallBack(new CloseCallBack("kd.hr.hlcs.formplugin.web.renew.RenewBillList", "sendmsg"));
            }
            // Forms open through the parent view because this dialog closes at the end of the
            // method.
            this.getView().getParentView().showForm(showParameter);
        } else if (isBill) {
            // The bill path passes the same ids under params, contractid and id, sets list as the
            // list marker, and registers no close callback.
            BillShowParameter formParameter = new BillShowParameter();
            formParameter.setFormId(pageKey);
            // The next form opens in a new main tab.
            formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("params", ids);
            customParam.put("list", "list");
            formParameter.setCustomParams(customParam);
            formParameter.setCustomParam("id", ids);
            formParameter.setCustomParam("contractid", ids);
            formParameter.setCustomParam("id", ids);
            this.getView().getParentView().showForm(formParameter);
        } else {
            // Same parameters as the bill path, but opened as a plain form that carries a close
            // callback.
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId(pageKey);
            formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //打开下一个页面的参数
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("params", ids);
            customParam.put("list", "list");
            formParameter.setCustomParams(customParam);
            formParameter.setCustomParam("contractid", ids);
            formParameter.setCustomParam("id", ids);
            // The sign list refreshes when its batch form (action id = page key) closes.
            formParameter.setCloseCallBack(new CloseCallBack("kd.hr.hlcs.formplugin.web.sign.ContractSignListPlugin", pageKey));
            this.getView().getParentView().showForm(formParameter);
        }
        // The dialog closes after the next form has been requested on the parent view.
        this.getView().close();
        // Sends the parent view's pending actions, including the showForm above, to the client.
        getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 导出页面选中人员数据
     */
    private void exportExcel() {
        // The operation label prefixes the file name. If the label is null, string concatenation
        // writes the text null.
        String operationLbl = (String) this.getView().getFormShowParameter().getCustomParam("operationlbl");
        String excelName = operationLbl + ResManager.loadKDString("申请选中人员", "ContractMulEventPlugin_0", "hr-hlcs-formplugin");
        //queryEntity为空则导出模板配置的字段，否则导出自定义字段
        String queryEntity = (String) this.getView().getFormShowParameter().getCustomParam("queryEntity");
        String signOperationStr = ResManager.loadKDString("签订通知", "ContractMulEventPlugin_41", "hr-hlcs-formplugin");

        // When the operation label equals the localized signing-notice text, the whole file name
        // is replaced rather than prefixed.
        if (HRStringUtils.equals(operationLbl, signOperationStr)) {
            excelName = ResManager.loadKDString("发送签订通知选中人员", "ContractMulEventPlugin_40", "hr-hlcs-formplugin");
        }
        //导出数据
        List<Map<String, Object>> exportDataList = null;
        //导出表头
        List<HRExportHeadObject> headDataList = null;
        // The template path uses the fixed contract columns of hlcs_laborcontractsource. The other
        // path takes its columns from the fieldList and fieldMap parameters, so data and headers
        // must come from the same branch to keep their keys matched.
        if (HRStringUtils.isEmpty(queryEntity)) {
            exportDataList = this.getTemplateExportDataList();
            headDataList = this.getBaseHeadDataList();
        } else {
            exportDataList = this.getTemplateExportDataListByCus();
            headDataList = this.getBaseHeadDataListByCus();
        }
        //导出数据
        String exportUrl = null;
        // An IOException is logged and shown to the user. The URL then stays null and no download
        // is started.
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            logger.error(e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("数据导出失败，请联系管理员。", "ContractMulEventPlugin_43", "hr-hlcs-formplugin"));
        }
        // The download action is added only when the helper returned a URL, so a failed export
        // shows just the error notification.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * 获取自定义导出数据列表
     */
    private List<Map<String, Object>> getTemplateExportDataListByCus() {
        // fieldMap maps field keys to column titles. Its keys, after id, form the select list of
        // the query.
        Map<String, String> fieldMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("fieldMap");
        String queryEntity = (String) this.getView().getFormShowParameter().getCustomParam("queryEntity");
        Map<Object, Object> errorMsgMap = (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("errorMsgMap");
        // checkMap needs the success, error and warn keys here too, because each set is copied
        // through new HashSet.
        Map<String, Set<Object>> checkMap = (Map<String, Set<Object>>) this.getView().getFormShowParameter().getCustomParam("checkMap");
        DynamicObject[] exportDys;
        // Without fieldMap no rows are exported, although getBaseHeadDataListByCus may still build
        // headers.
        if (fieldMap == null) {
            return new ArrayList<Map<String, Object>>();
        }
        //获取所有字段
        StringBuilder proBuf = new StringBuilder("id");
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            String key = entry.getKey();
            if (proBuf.length() > 0) {
                proBuf.append(",").append(key);
            } else {
                proBuf.append(key);
            }

        }
        // Success, error and warn ids are merged into one in-filter. The ids of errorList and
        // readOnlyMap are not exported on this path.
        Set<Object> successPkIdSet = new HashSet<>(checkMap.get(EXPORTFLAG_SUCCESS));
        Set<Object> errorPkIdSet = new HashSet<>(checkMap.get(EXPORTFLAG_ERROR));
        Set<Object> warnPkIdSet = new HashSet<>(checkMap.get("warn"));
        Set<Object> idSet = new HashSet<>();
        idSet.addAll(successPkIdSet);
        idSet.addAll(errorPkIdSet);
        idSet.addAll(warnPkIdSet);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(queryEntity);
        QFilter qFilter = new QFilter("id", "in", idSet);
        // Runs a single query over the merged ids; setExcelValue then decides each row's result
        // from errorMsgMap and the warn set.
        exportDys = helper.query(proBuf.toString(), new QFilter[]{qFilter});
        return setExcelValue(exportDys, errorMsgMap, checkMap);
    }

    /**
     * 设置自定义导出内容数据
     *
     */
    private List<Map<String, Object>> setExcelValue(DynamicObject[] exportDys, Map<Object, Object> errorMsgMap,
                                                    Map<String, Set<Object>> checkMap) {
        List<Map<String, Object>> exportDataList;
        // fieldList decides which fields become columns and in what order. fieldMap only feeds the
        // select list of the query.
        List<String> fieldList = (List<String>) this.getView().getFormShowParameter().getCustomParam("fieldList");
        String warnTip = (String) this.getView().getFormShowParameter().getCustomParam("warnTip");
        Set<Object> warnPkIdSet = new HashSet<>(checkMap.get("warn"));
        // The list capacity is the record count, or 16 when no array was passed.
        int listLength = null == exportDys ? 16 : exportDys.length;
        exportDataList = new ArrayList<>(listLength);
        // An empty result or an empty fieldList yields an empty list, so the file then holds
        // headers only.
        if (exportDys == null || exportDys.length < 1 || fieldList == null || fieldList.size() < 1) {
            return exportDataList;
        }
        for (DynamicObject dy : exportDys) {
            // The record id links the row to errorMsgMap and to the warn set.
            Object pkId = dy.get("id");
            Map<String, Object> valueMap = new LinkedHashMap<>(fieldList.size());
            for (String str : fieldList) {
                // Each value is turned into display text by getFieldDisplayValue before it is
                // stored under the field key.
                Object value = this.getFieldDisplayValue(dy, str);
                valueMap.put(str, value);
            }
            //校验错误数据
            Object errMsg = errorMsgMap.get(pkId);
            // errorMsgMap is keyed by record id, unlike resultMsgMap. An error message takes
            // precedence over warn membership, so an id found in both is reported as not matching.
            if (errMsg != null) {
                valueMap.put("result", ResManager.loadKDString("不符合", "ContractMulEventPlugin_1", "hr-hlcs-formplugin"));
                valueMap.put("resultdesc", errMsg);
                //校验成功，但属于风险数据
            } else if (warnPkIdSet != null && warnPkIdSet.contains(pkId)) {
                valueMap.put("result", ResManager.loadKDString("待确认", "ContractMulEventPlugin_2", "hr-hlcs-formplugin"));
                //去除提示的首个字符
                String warnDesc = warnTip;
                if (!HRStringUtils.isEmpty(warnTip)) {
                    // substring(1) drops the first character of the tip. The check above keeps it
                    // from running on an empty tip.
                    warnDesc = warnTip.substring(1);
                }
                valueMap.put("resultdesc", warnDesc);
            } else {
                //正常数据
                valueMap.put("result", ResManager.loadKDString("符合", "ContractMulEventPlugin_3", "hr-hlcs-formplugin"));
            }
            exportDataList.add(valueMap);
        }
        return exportDataList;
    }

    /**
     * 获取字段显示值
     */
    private Object getFieldDisplayValue(DynamicObject dy, String field) {
        // The property found under the field key decides how the raw value becomes display text. A
        // key with no property gives null, which matches no instanceof test, so the raw value is
        // returned.
        IDataEntityProperty dataEntityProperty = dy.getDataEntityType().getProperties().get(field);
        Object value = dy.get(field);
        // A combo value is replaced by the localized name of the first item whose value equals it.
        // With no match the raw value stays.
        if (dataEntityProperty instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) dataEntityProperty).getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                if (comboItem.getValue().equals(value)) {
                    value = comboItem.getName().getLocaleValue();
                    break;
                }
            }
        }
        // A boolean becomes the localized yes or no text. The value is unboxed, so it must be
        // non-null for a BooleanProp.
        if (dataEntityProperty instanceof BooleanProp) {
            Boolean valueObj = (Boolean) value;
            value = valueObj ? ResManager.loadKDString("是", "ContractMulEventPlugin_4", "hr-hlcs-formplugin")
                    : ResManager.loadKDString("否", "ContractMulEventPlugin_5", "hr-hlcs-formplugin");
        }
        // Only these five date keys are formatted, and only when their property is a DateProp.
        // They become yyyy-MM-dd text, and any other date field keeps its raw Date value.
        Set<String> formatDateField = new HashSet<String>(3);
        formatDateField.add("preentrydate");
        formatDateField.add("startdate");
        formatDateField.add("enddate");
        formatDateField.add("restartdate");
        formatDateField.add("reenddate");

        if (formatDateField.contains(field) && dataEntityProperty instanceof DateProp) {
            // A null date stays null, so the export cell is left empty.
            if (null != value) {
                value = HRDateTimeUtils.format((Date) value, "yyyy-MM-dd");
            }
        }
        return value;
    }

    /**
     * 获取自定义导出表头
     *
     */
    private List<HRExportHeadObject> getBaseHeadDataListByCus() {
        // Builds the headers for the caller-defined layout. The keys come from fieldList, the
        // titles from fieldMap, and the result columns are appended last.
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        Map<String, String> fieldMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("fieldMap");
        List<String> fieldList = (List<String>) this.getView().getFormShowParameter().getCustomParam("fieldList");
        // Without fieldList the header list comes back empty, without even the result and reason
        // columns.
        if (fieldList == null) {
            return headDataList;
        }
        for (String str : fieldList) {
            // fieldMap supplies the column titles, so a field without an entry (or without a
            // fieldMap) gets a null title.
            String value = fieldMap == null ? null : fieldMap.get(str);
            headDataList.add(new HRExportHeadObject(str, value));
        }
        // fieldMap entries become the columns only when fieldList is present but empty. Their
        // order then follows the map's iteration order.
        if (fieldMap != null && headDataList.size() < 1) {
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                headDataList.add(new HRExportHeadObject(key, value));
            }
        }
        // These keys match the result and resultdesc entries that setExcelValue writes into each
        // row.
        headDataList.add(new HRExportHeadObject("result", ResManager.loadKDString("检查结果", "ContractMulEventPlugin_6", "hr-hlcs-formplugin")));
        headDataList.add(new HRExportHeadObject("resultdesc", ResManager.loadKDString("原因", "ContractMulEventPlugin_7", "hr-hlcs-formplugin")));
        return headDataList;
    }

    /**
     * 获取导出模板内容数据
     */
    private List<Map<String, Object>> getTemplateExportDataList() {
        // The template export always reads hlcs_laborcontractsource, whatever entity the ids came
        // from.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        //获取失败提示信息
        Map<Object, Object> resultMsgMap = (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("resultMsgMap");
        //获取错误、风险数据
        Map<String, Set<Object>> resultMap = (Map<String, Set<Object>>) this.getView().getFormShowParameter().getCustomParam("checkMap");
        // Rows are appended group by group: success, then warn, then error, then errorList ids,
        // then readOnlyMap ids. Each group runs its own query, so the row order follows these
        // groups.
        Set<Object> successSet = new HashSet<>(resultMap.get(EXPORTFLAG_SUCCESS));
        Set<Object> warnIdSet = new HashSet<>(resultMap.get("warn"));
        Set<Object> errorIdSet = new HashSet<>(resultMap.get(EXPORTFLAG_ERROR));
        //所有数据集合(含正确、风险、错误)
        List<Map<String, Object>> exportdatalist = new ArrayList<>();
        //处理正确数据
        this.setExportDatalist(helper, successSet, exportdatalist, resultMsgMap, EXPORTFLAG_SUCCESS);
        //处理风险数据
        this.setExportDatalist(helper, warnIdSet, exportdatalist, resultMsgMap, EXPORTFLAG_WRAN);
        //处理错误数据
        this.setExportDatalist(helper, errorIdSet, exportdatalist, resultMsgMap, EXPORTFLAG_ERROR);
        //加入异常数据
        List<Object> errorList = (List<Object>) this.getView().getFormShowParameter().getCustomParam("errorList");
        if (null != errorList) {
            // errorList is copied into a set, so a duplicated id is queried once.
            Set<Object> statusErrorIdSet = new HashSet<>(errorList);
            //加入异常数据
            this.setExportDatalist(helper, statusErrorIdSet, exportdatalist, resultMsgMap, EXPORTFLAG_STATUS);
        }
        Map<Object, Object> readOnlyMap = (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("readOnlyMap");
        if (null != readOnlyMap) {
            // readOnlyMap contributes its values, not its keys, as record ids.
            Set<Object> readOnlyErrorIdSet  = new HashSet<>(readOnlyMap.size());
            for(Map.Entry<Object, Object> entry : readOnlyMap.entrySet()){
                readOnlyErrorIdSet.add(entry.getValue());
            }
            //加入异常数据
            this.setExportDatalist(helper, readOnlyErrorIdSet, exportdatalist, resultMsgMap, EXPORTFLAG_READONLY);
        }
        // The returned rows use the same keys as getBaseHeadDataList, including the .name suffix
        // on reference columns.
        return exportdatalist;
    }

    /**
     * Queries the given ids with the EXPOR_KEY fields and appends one row map per record to
     * exportdatalist; flag chooses the result and the reason.
     */
    private void setExportDatalist(HRBaseServiceHelper helper, Set<Object> idSet, List<Map<String, Object>> exportdatalist,
                                   Map<Object, Object> resultMsgMap, String flag) {
        QFilter qFilter = new QFilter("id", "in", idSet);
        DynamicObject[] dynamicObjects = helper.query(EXPOR_KEY, new QFilter[]{qFilter});

        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> map = new HashMap<>(32);
            map.put("personname", dynamicObject.getString("personname"));
            map.put("personnumber", dynamicObject.getString("personnumber"));
            // A missing reference gives a single space instead of null, so the cell stays blank.
            // The .name suffix in the map key matches the header key.
            String company = ObjectUtils.isEmpty(dynamicObject.getDynamicObject("company")) ? " " : dynamicObject.getString("company.name");
            map.put("company.name", company);
            String adminorg = ObjectUtils.isEmpty(dynamicObject.getDynamicObject("adminorg")) ? " " : dynamicObject.getString("adminorg.name");
            map.put("adminorg.name", adminorg);
            String position = ObjectUtils.isEmpty(dynamicObject.getDynamicObject("position")) ? " " : dynamicObject.getString("position.name");
            map.put("position.name", position);
            map.put("number", dynamicObject.getString("number"));
            // Dates are written as yyyy-MM-dd text, and a missing date becomes a single space.
            String startDate = dynamicObject.getDate("startdate") == null ? " " : HRDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd");
            map.put("startdate", startDate);
            String endDate = dynamicObject.getDate("enddate") == null ? " " : HRDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd");
            map.put("enddate", endDate);
            // Numeric fields are stored as int values rather than text.
            map.put("signcount", dynamicObject.getInt("signcount"));
            String limitType = ObjectUtils.isEmpty(dynamicObject.getDynamicObject("limittype")) ? " " : dynamicObject.getString("limittype.name");
            map.put("limittype.name", limitType);
            map.put("limit", dynamicObject.getInt("limit"));
            String partya = ObjectUtils.isEmpty(dynamicObject.getDynamicObject("partya")) ? " " : dynamicObject.getString("partya.name");
            map.put("partya.name", partya);
            String signDate = dynamicObject.getDate("signdate") == null ? " " : HRDateTimeUtils.format(dynamicObject.getDate("signdate"), "yyyy-MM-dd");
            map.put("signdate", signDate);
            String isFullTimeStr = "";
            // The full-time flag becomes the localized yes or no text.
            boolean isFullTime = dynamicObject.getBoolean("isfulltime");
            if (isFullTime) {
                isFullTimeStr = ResManager.loadKDString("是", "ContractMulEventPlugin_4", "hr-hlcs-formplugin");
            } else {
                isFullTimeStr = ResManager.loadKDString("否", "ContractMulEventPlugin_5", "hr-hlcs-formplugin");
            }
            map.put("isfulltime", isFullTimeStr);
            String statusStr = "";
            // Status codes 0, 1, -1, -2 and -3 map to localized texts, and any other code leaves
            // an empty cell. A switch on a null String throws NullPointerException, so status must
            // be set.
            switch (dynamicObject.getString("status")) {
                case "0":
                    statusStr = ResManager.loadKDString("待生效", "ContractMulEventPlugin_8", "hr-hlcs-formplugin");
                    break;
                case "1":
                    statusStr = ResManager.loadKDString("生效中", "ContractMulEventPlugin_9", "hr-hlcs-formplugin");
                    break;
                case "-1":
                    statusStr = ResManager.loadKDString("已终止", "ContractMulEventPlugin_10", "hr-hlcs-formplugin");
                    break;
                case "-2":
                    statusStr = ResManager.loadKDString("已解除", "ContractMulEventPlugin_11", "hr-hlcs-formplugin");
                    break;
                case "-3":
                    statusStr = ResManager.loadKDString("已失效", "ContractMulEventPlugin_12", "hr-hlcs-formplugin");
                    break;
                default:
                    break;
            }
            map.put("status", statusStr);
            // The record id is used to look up this record's entries in resultMsgMap.
            Long id = dynamicObject.getLong("id");
            switch (flag) {
                //获取错误信息
                case EXPORTFLAG_ERROR:
                    this.setErrorMsg(resultMsgMap, id, map);
                    break;
                //获取风险信息
                case EXPORTFLAG_WRAN:
                    this.setWarnMsg(resultMsgMap, id, map);
                    break;
                //成功数据
                case EXPORTFLAG_SUCCESS:
                    // Success rows carry only a result and no reason.
                    map.put("result", ResManager.loadKDString("符合", "ContractMulEventPlugin_3", "hr-hlcs-formplugin"));
                    break;
                //异常数据
                case EXPORTFLAG_STATUS:
                    // Rows from errorList get a fixed reason about lapsed data or a transfer.
                    map.put("result", ResManager.loadKDString("不符合", "ContractMulEventPlugin_1", "hr-hlcs-formplugin"));
                    map.put("resultdesc", ResManager.loadKDString("数据失效或发生过调动，不能发起申请", "ContractMulEventPlugin_13", "hr-hlcs-formplugin"));
                    break;
                case EXPORTFLAG_READONLY:
                    // Rows from readOnlyMap get a fixed reason asking for persons whose management
                    // relation is in effect.
                    map.put("result", ResManager.loadKDString("不符合", "ContractMulEventPlugin_1", "hr-hlcs-formplugin"));
                    map.put("resultdesc", ResManager.loadKDString("请选择管理关系状态生效中的人员", "ContractMulEventPlugin_14", "hr-hlcs-formplugin"));
                    break;
                default:
                    break;
            }

            exportdatalist.add(map);
        }
    }

    /**
     * 错误数据获取错误信息
     */
    private void setErrorMsg(Map<Object, Object> resultMsgMap, Long id, Map<String, Object> map) {
        String opretionValue = (String) this.getView().getFormShowParameter().getCustomParam("operationlbl");
        String billNo = "";
        String type = "";
        String wholeFailStr = "wholeFail";
        // resultMsgMap is keyed by message text of the form kind:billNo and holds the record id as
        // its value. The first error entry for this id supplies the bill number; for example, key
        // error:HT0001 with value 42 gives billNo HT0001 for id 42.
        for (Map.Entry<Object, Object> entry : resultMsgMap.entrySet()) {
            String resultMsg = String.valueOf(entry.getKey());
            // Each value is cast to Long and unboxed by Long.compare, so every value in the map
            // must be a non-null Long.
            Long value = (Long) entry.getValue();
            if (Long.compare(value, id) != 0) {
                continue;
            }
            String[] messages = resultMsg.split(":");
            // Entries for this id that are not error entries, or that have no colon, are skipped.
            if (messages.length > 1 && EXPORTFLAG_ERROR.equals(messages[0])) {
                billNo = messages[1];
                break;
            }
        }
        if (!HRStringUtils.isEmpty(billNo)) {
            // The type text is derived from the bill number by HLCSEventUtil.
            type = HLCSEventUtil.setTypeByBillNo(billNo);
            // Unless the type equals the localized transfer or resignation text, the localized
            // word for contract is put before it.
            if (!HRStringUtils.equals(ResManager.loadKDString("调动", "ContractMulEventPlugin_15", "hr-hlcs-formplugin"), type) && !HRStringUtils.equals(ResManager.loadKDString("离职", "ContractMulEventPlugin_16", "hr-hlcs-formplugin"), type)) {
                type = ResManager.loadKDString("合同", "ContractMulEventPlugin_17", "hr-hlcs-formplugin") + type;
            }
        }
        map.put("result", ResManager.loadKDString("不符合", "ContractMulEventPlugin_1", "hr-hlcs-formplugin"));
        String message = "";
        // A bill number containing wholeFail selects a fixed message about both the contract and
        // the management relation having lapsed. With no error entry, billNo stays empty and the
        // formatted message shows an empty type and an empty bill number.
        if (billNo.contains(wholeFailStr)) {
            message = ResManager.loadKDString("合同状态已失效且管理关系已失效，不能发起申请/意向征询", "ContractMulEventPlugin_42",
                    "hr-hlcs-formplugin");
        } else {
            // The pattern takes the type, the bill number and the operation label, in that order.
            message = String.format(ResManager.loadKDString("已有进行中的%s申请，单据编号为%s，不可发起%s申请！", "ContractMulEventPlugin_18", "hr-hlcs-formplugin"), type, billNo, opretionValue);
        }
        map.put("resultdesc", message);
    }

    /**
     * 风险数据获取风险信息
     */
    private void setWarnMsg(Map<Object, Object> resultMsgMap, Long id, Map<String, Object> map) {
        //找到当前选中行是否含有了错误和风险两种提示信息
        List<String> billNoList = new ArrayList<>();
        // Every "wran:" entry for this id records its bill number, and an "error:" entry clears the
        // list and stops. An id with no entries gets an empty reason.
        for (Map.Entry<Object, Object> entry : resultMsgMap.entrySet()) {
            String resultMsg = String.valueOf(entry.getKey());
            Long value = (Long) entry.getValue();
            //不是该id的数据则不处理
            if (Long.compare(value, id) != 0) {
                continue;
            }
            //获取单据编码
            String[] messages = resultMsg.split(":");
            //风险信息则记录单据编号
            if (messages.length > 1 && EXPORTFLAG_WRAN.equals(messages[0])) {
                billNoList.add(messages[1]);
            } else if (EXPORTFLAG_ERROR.equals(messages[0])) {
                //信息清除
                billNoList.clear();
                break;
            }
        }
        // Warn rows are always marked as awaiting confirmation, even when no bill numbers were
        // found.
        map.put("result", ResManager.loadKDString("待确认", "ContractMulEventPlugin_2", "hr-hlcs-formplugin"));
        StringBuffer allMsg = new StringBuffer();
        // Each recorded bill adds one line of the form "already has a draft <type> application,
        // bill number <billNo>", ending with CRLF. Two warn bills therefore give two lines.
        if (billNoList.size() != 0) {
            String type = "";
            for (String billNo : billNoList) {
                //获取单据类型（调动、离职），如果没有则归为合同
                type = HLCSEventUtil.setTypeByBillNo(billNo);
                // Types other than transfer or resignation are prefixed with the localized
                // contract word, the same rule that setErrorMsg applies.
                if (!HRStringUtils.equals(ResManager.loadKDString("调动", "ContractMulEventPlugin_15", "hr-hlcs-formplugin"), type) && !HRStringUtils.equals(ResManager.loadKDString("离职", "ContractMulEventPlugin_16", "hr-hlcs-formplugin"), type)) {
                    type = ResManager.loadKDString("合同", "ContractMulEventPlugin_17", "hr-hlcs-formplugin") + type;
                }
                String message = ResManager.loadKDString("已有暂存状态的", "ContractMulEventPlugin_22", "hr-hlcs-formplugin") + type
                        + ResManager.loadKDString("申请单，单据编号为：", "ContractMulEventPlugin_23", "hr-hlcs-formplugin") + billNo + "\r\n";
                allMsg.append(message);
            }
        }
        // The StringBuffer object itself is stored as the cell value, not its String.
        map.put("resultdesc", allMsg);
    }

    /**
     * 获取导出表头
     */
    private List<HRExportHeadObject> getBaseHeadDataList() {
        // Fixed headers for the template export. Their keys must match the row keys written by
        // setExportDatalist, or the columns come out empty.
        List<HRExportHeadObject> headdatalist = new ArrayList<>(20);
        headdatalist.add(new HRExportHeadObject("personname", ResManager.loadKDString("姓名", "ContractMulEventPlugin_24", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("personnumber", ResManager.loadKDString("员工编码", "ContractMulEventPlugin_25", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("company.name", ResManager.loadKDString("公司", "ContractMulEventPlugin_26", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("adminorg.name", ResManager.loadKDString("部门", "ContractMulEventPlugin_27", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("position.name", ResManager.loadKDString("岗位", "ContractMulEventPlugin_28", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("number", ResManager.loadKDString("合同编号", "ContractMulEventPlugin_29", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("startdate", ResManager.loadKDString("合同开始日期", "ContractMulEventPlugin_30", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("enddate", ResManager.loadKDString("合同结束日期", "ContractMulEventPlugin_31", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("signcount", ResManager.loadKDString("签订次数", "ContractMulEventPlugin_32", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("limittype.name", ResManager.loadKDString("合同期限类型", "ContractMulEventPlugin_33", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("limit", ResManager.loadKDString("合同期限（年）", "ContractMulEventPlugin_34", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("partya.name", ResManager.loadKDString("甲方单位", "ContractMulEventPlugin_35", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("signdate", ResManager.loadKDString("签订日期", "ContractMulEventPlugin_36", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("isfulltime", ResManager.loadKDString("全日制合同", "ContractMulEventPlugin_37", "hr-hlcs-formplugin")));
        headdatalist.add(new HRExportHeadObject("status", ResManager.loadKDString("合同状态", "ContractMulEventPlugin_38", "hr-hlcs-formplugin")));
        //添加校验字段表头信息
        headdatalist.add(new HRExportHeadObject("result", ResManager.loadKDString("检查结果", "ContractMulEventPlugin_6", "hr-hlcs-formplugin")));
        // The reason column is last and holds the resultdesc text written by setExportDatalist,
        // setErrorMsg or setWarnMsg.
        headdatalist.add(new HRExportHeadObject("resultdesc", ResManager.loadKDString("原因", "ContractMulEventPlugin_7", "hr-hlcs-formplugin")));
        return headdatalist;
    }


    /**
     * Rebuilds seven labels by replacing their metadata. The three op labels get the operation
     * label, and the four count labels get the total, success, warn and failed counts.
     */
    private void updatePage(String sumLabel, String coincidentLabel, String repeatingLabel, String incongruentLabel) {
        // The same operation label is written to all three op lines, and afterBindData may later
        // blank some of them.
        String operationLbl = (String) getView().getFormShowParameter().getCustomParam("operationlbl");
        //第一行
        LabelAp opOneLabelAp = this.createLabel("oponelbl", operationLbl);
        this.getView().updateControlMetadata("oponelbl", opOneLabelAp.createControl());
        //第二行
        LabelAp opTwoLabelAp = this.createLabel("optwolbl", operationLbl);
        this.getView().updateControlMetadata("optwolbl", opTwoLabelAp.createControl());
        //第三行
        LabelAp opThreeLabelAp = this.createLabel("opthreelbl", operationLbl);
        this.getView().updateControlMetadata("opthreelbl", opThreeLabelAp.createControl());
        //第一行
        LabelAp sumLabelAp = createLabel("sumlabel", sumLabel);
        this.getView().updateControlMetadata("sumlabel", sumLabelAp.createControl());
        //第二行
        LabelAp coincidentLabelAp = createLabel("coincidentlabel", coincidentLabel);
        this.getView().updateControlMetadata("coincidentlabel", coincidentLabelAp.createControl());
        //第三行
        LabelAp repeatingLabelAp = createLabel("repeatinglabel", repeatingLabel);
        this.getView().updateControlMetadata("repeatinglabel", repeatingLabelAp.createControl());
        //第四行
        LabelAp incongruentLabelAp = createLabel("incongruentlabel", incongruentLabel);
        this.getView().updateControlMetadata("incongruentlabel", incongruentLabelAp.createControl());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts only to checkboxfield changes. Other properties fall through to the empty
        // default.
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            //是否继续发起待确认数据
            case "checkboxfield":
                // Cast to a primitive boolean, so the model must hold true or false when the box
                // changes.
                boolean checkValue = (boolean) model.getValue("checkboxfield");
                // Both branches redraw the same three labels and differ only in foreground color.
                // This lets the third and fourth lines and the warn count show whether warn
                // records will be included on confirm.
                if (checkValue) {
                    //第三行
                    String operationLbl = (String) getView().getFormShowParameter().getCustomParam("operationlbl");
                    LabelAp opThreeLabelAp = this.createLabel("opthreelbl", operationLbl, "#26B175");
                    this.getView().updateControlMetadata("opthreelbl", opThreeLabelAp.createControl());
                    //第四行
                    LabelAp opFourLabelAp = this.createLabel("opfourlbl", ResManager.loadKDString("本次继续发起", "ContractMulEventPlugin_39", "hr-hlcs-formplugin"), "#26B175");
                    this.getView().updateControlMetadata("opfourlbl", opFourLabelAp.createControl());
                    // The warn count comes from the page cache filled in afterBindData, because
                    // the form parameters are not re-read here.
                    String wranCount = this.getPageCache().get("warnCount");
                    //第三行
                    LabelAp repeatingLabelAp = createLabel("repeatinglabel", wranCount, "#26B175");
                    this.getView().updateControlMetadata("repeatinglabel", repeatingLabelAp.createControl());
                } else {
                    //第三行
                    String operationLbl = (String) getView().getFormShowParameter().getCustomParam("operationlbl");
                    LabelAp opThreeLabelAp = this.createLabel("opthreelbl", operationLbl, "#ff7f00");
                    this.getView().updateControlMetadata("opthreelbl", opThreeLabelAp.createControl());
                    //第四行
                    LabelAp opFourLabelAp = this.createLabel("opfourlbl", ResManager.loadKDString("本次继续发起", "ContractMulEventPlugin_39", "hr-hlcs-formplugin"), "#ff7f00");
                    this.getView().updateControlMetadata("opfourlbl", opFourLabelAp.createControl());
                    String wranCount = this.getPageCache().get("warnCount");
                    //第三行
                    LabelAp repeatingLabelAp = createLabel("repeatinglabel", wranCount, "#ff7f00");
                    this.getView().updateControlMetadata("repeatinglabel", repeatingLabelAp.createControl());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds label metadata with only a key and a name. The caller turns it into a control and
     * swaps it in through updateControlMetadata.
     */
    private LabelAp createLabel(String key, String name) {
        LabelAp lbl = new LabelAp();
        lbl.setKey(key);
        lbl.setName(new LocaleString(name));
        return lbl;
    }

    /**
     * Same as the two-argument form, plus a foreground color string set on the label.
     */
    private LabelAp createLabel(String key, String name, String color) {
        LabelAp lbl = new LabelAp();
        lbl.setKey(key);
        lbl.setForeColor(color);
        lbl.setName(new LocaleString(name));
        return lbl;
    }
}
