/*
 * Drives a contract-modification bill. When the bill is loaded or created, the form
 * "hlcs_modifyfield" is embedded in the container "panelmodifypage" and its page id is cached
 * under "initModifyPageCache"; new bills also get a fill-in date and user. Clicking the add/edit
 * controls collects the fields already chosen into RefProp entries, caches them under the page id
 * plus "returnDataCache", and opens the modal picker "hlcs_refprop" with those entries
 * preselected. When the picker closes, the chosen field names are stored as JSON under
 * "visible_field". They then either drive panel visibility on the child view cached under the page
 * id plus "_modify", or are passed to ContractModifyUtil.showFieldChangePage. A successful
 * unsubmit refreshes the bill.
 */
package kd.hr.hlcs.formplugin.web.modify;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.business.modify.util.ContractModifyUtil;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * 劳动合同变更插件
 */
public class ContractModifyPlugin extends AbstractBillPlugIn {
    //字段返回值
    private static final String RETURN_DATA = "returnData";
    /**
     * RETURN_DATA is the close-callback action id. RETURN_DATA_CACHE is a suffix appended to this
     * view's page id, so each bill page keeps its own preselection.
     */
    private static final String RETURN_DATA_CACHE = "returnDataCache";

    private static final String PANEL_EDIT = "paneledit";
    private static final String LBL_EDIT = "lbledit";
    private static final String LBL_ADD = "lbladd";
    /**
     * The picker's page id is stored under this key when the picker opens.
     */
    private static final String PAGE_CACHE = "fieldPage";
    private static final String LBL_UNSUBMIT = "unsubmit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The first three controls open the field picker, and the unsubmit label reveals
        // "bar_edit".
        addClickListeners(new String[]{PANEL_EDIT, LBL_EDIT, LBL_ADD, LBL_UNSUBMIT});
    }

    public void afterLoadData(EventObject e) {
        //隐藏人员基本信息
        this.getView().setVisible(false, new String[]{"perinfoap"});
        // The embedded page id must be cached by showModifyPage before it is read back on the next
        // line.
        showModifyPage();
        String modifyPageId = this.getPageCache().get("initModifyPageCache");
        ContractModifyUtil.getModifyFieldAndCache(modifyPageId, this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showModifyPage();
        String modifyPageId = this.getPageCache().get("initModifyPageCache");
        ContractModifyUtil.getModifyFieldAndCache(modifyPageId, this);
        // Fill-in date and user are set only for new data, not when existing data is loaded.
        setBaseFieldValue();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        HLCSEventUtil.setMainBuValue(this.getView(), this.getModel());
    }

    //设置基础字段的值
    public void setBaseFieldValue() {
        IDataModel model = this.getModel();
        Date date = new Date();
        // The request context's user id is parsed into a Long for the "filliner" field.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        model.setValue("fillindate", date);
        model.setValue("filliner", userId);
    }

    /**
     * 展示欲变更字段页面
     */
    private void showModifyPage() {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("panelmodifypage");
        formShowParameter.setFormId("hlcs_modifyfield");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The page id is cached before the form is shown so that later handlers can look up the
        // embedded page.
        this.getPageCache().put("initModifyPageCache", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (LBL_ADD.equals(key) || LBL_EDIT.equals(key) || PANEL_EDIT.equals(key)) {
            String modifyPageId = this.getPageCache().get("initModifyPageCache");
            List<String> modifyFieldList = ContractModifyUtil.getModifyFieldAndCache(modifyPageId, this);
            List<Map<String, Object>> fieldList = new ArrayList<>();
            String modifyField = this.getPageCache().get("visible_field");
            // The picker's preselection comes from the "visible_field" cache when it holds a
            // non-empty list. Otherwise getVisibleList derives it from the child fields that
            // already have values; passing null there means only fieldList is filled.
            if (null != modifyField && modifyField.indexOf("[]") < 0 && !HRStringUtils.isEmpty(modifyField)) {
                // Unwraps a JSON array stored as a quoted string, the same way the embedded form
                // does before parsing.
                if (modifyField.indexOf("\\\"") > -1 && modifyField.indexOf("\"[") > -1) {
                    modifyField = modifyField.replace("\\\"", "\"").replace("\"[", "[").replace("]\"", "]");
                }
                List<String> visibleList = SerializationUtils.fromJsonString(modifyField, List.class);
                for (String field : visibleList) {
                    Map<String, Object> fMap = new HashMap<>();
                    // Each entry has the same shape, a "_Type_" plus a "Name", that closedCallBack
                    // reads back from the picker's returned value list.
                    fMap.put("_Type_", "RefProp");
                    fMap.put("Name", field);
                    fieldList.add(fMap);
                }
            } else {
                getVisibleList(fieldList, null);
            }
            // openPage reads this cached list back as the picker's preselected value.
            this.getPageCache().put(this.getView().getPageId() + RETURN_DATA_CACHE, SerializationUtils.toJsonString(fieldList));
            openPage(modifyFieldList);
        } else if (LBL_UNSUBMIT.equals(key)) {
            getView().setVisible(true, new String[]{"bar_edit"});
        }
    }


    /**
     * 打开勾选页面
     */
    private void openPage(List<String> modifyFields) {
        // Opens as a modal dialog, and its result comes back through closedCallBack under the
        // RETURN_DATA action id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hlcs_refprop");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, RETURN_DATA));
        // 选择器上的上下文参数
        List<Map<String, Object>> paramList = new ArrayList<>();
        //主实体id
        Map<String, Object> map = new HashMap<>();
        map.put("BaseEntityId", "06=PC+S/NH+Q");
        map.put("Name", ResManager.loadKDString("劳动合同变更列表", "ContractModifyPlugin_0", "hr-hlcs-formplugin"));
        map.put("_Type_", "BasedataField");
        paramList.add(map);
        formShowParameter.setCustomParam("context", paramList);
        formShowParameter.setCustomParam("modifyFields", modifyFields);
        formShowParameter.setCustomParam("modelType", "BaseFormModel");
        // the fields already chosen, cached by click, are preselected in the picker
        formShowParameter.setCustomParam("value", SerializationUtils.fromJsonString(
                this.getPageCache().get(this.getView().getPageId() + RETURN_DATA_CACHE), List.class));
        this.getPageCache().put(PAGE_CACHE, formShowParameter.getPageId());
        formShowParameter.setCaption(ResManager.loadKDString("合同变更字段选择", "ContractModifyPlugin_1", "hr-hlcs-formplugin"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String pageId = this.getView().getPageId();
        switch (actionId) {
            case RETURN_DATA: {
                // Each returned map carries a "value" list whose entries are maps with a "Name".
                List<Map<String, Object>> returnData = (List<Map<String, Object>>) closedCallBackEvent.getReturnData();
                if (null != returnData && !returnData.isEmpty()) {
                    // Each iteration overwrites the same cache key, so with several maps the last
                    // map's value is the one that stays cached.
                    for (Map<String, Object> returnDataMap : returnData) {
                        this.getPageCache().put(pageId + RETURN_DATA_CACHE, SerializationUtils.toJsonString(returnDataMap.get("value")));
                    }
                    List<String> visibleList = new ArrayList<>();
                    for (Map<String, Object> returnDataMap : returnData) {
                        List<Object> valueList = (List<Object>) returnDataMap.get("value");
                        for (Object obj : valueList) {
                            String field = (String) ((Map<String, Object>) obj).get("Name");
                            // Dotted names keep only the text before the first dot. For example,
                            // "a.b" becomes "a".
                            if (!HRStringUtils.isEmpty(field) && field.indexOf(".") > -1) {
                                field = field.split("\\.")[0];
                            }
                            visibleList.add(field);
                        }
                    }
                    // The embedded form's remove clicks rewrite this same key in this page's
                    // cache.
                    this.getPageCache().put("visible_field", SerializationUtils.toJsonString(visibleList));
                    String childPageId = this.getPageCache().get(pageId + "_modify");
                    // A cached text of "null" is treated the same as no child page id.
                    if (!HRStringUtils.equals("null", childPageId) && !HRStringUtils.isEmpty(childPageId)) {
                        IFormView childView = this.getView().getView(childPageId);
                        // The full list of changeable fields is read from the "hlcs" app cache
                        // under "hlcs_modifyfieldinitModifyPageCache". Each entry is mapped to its
                        // panel key.
                        String modifyFieldStr = HRAppCache.get("hlcs").get("hlcs_modifyfield" + "initModifyPageCache", String.class);
                        List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr, List.class);
                        List<String> modifyList = new ArrayList<String>(modifyFieldList.size());
                        for (String modifyField : modifyFieldList) {
                            modifyList.add("panel" + modifyField);
                        }
                        if (null == childView) {
                            return;
                        }
                        // An empty selection hides every field panel.
                        if (visibleList.isEmpty()) {
                            childView.setVisible(false, modifyList.stream().toArray(String[]::new));
                            this.getView().sendFormAction(childView);
                            return;
                        }
                        if (null != visibleList && !visibleList.isEmpty()) {
                            IDataModel childModel = childView.getModel();
                            // The panels to show are the picked fields plus any field whose value
                            // is non-null and whose text is not "0". So a field that already holds
                            // a value stays visible even if it was not picked.
                            Set<String> visibleFieldSet = new HashSet<String>(visibleList.size());
                            for (String field : visibleList) {
                                visibleFieldSet.add("panel" + field);
                            }
                            for (String modifyField : modifyFieldList) {
                                Object value = childModel.getValue(modifyField);
                                if (null != value) {
                                    if (!HRStringUtils.equals("0", "" + value)) {
                                        visibleFieldSet.add("panel" + modifyField);
                                    }
                                }
                            }
                            childView.setVisible(true, visibleFieldSet.toArray(new String[]{}));
                            // This step runs only when every panel to show is a known panel. The
                            // remaining panels have their field values cleared, with every "panel"
                            // substring stripped to get the field key, and are then hidden. For
                            // example, with fields [a,b,c], a picked and b holding 5, panels a and
                            // b are shown while c is cleared and hidden.
                            if (!visibleFieldSet.isEmpty() && modifyList.containsAll(new ArrayList<String>(visibleFieldSet))) {
                                modifyList.removeAll(new ArrayList<String>(visibleFieldSet));
                                for (int i = 0; i < modifyList.size(); i++) {
                                    String fieldKey = modifyList.get(i);
                                    //赋空值
                                    childModel.setValue(fieldKey.replace("panel", ""), null);
                                }
                                childView.setVisible(false, modifyList.toArray(new String[]{}));
                            }
                            this.getView().sendFormAction(childView);
                        }
                        // When a child page id is cached, showFieldChangePage is not reached.
                        return;
                    }
                    // Without a cached child page id, the picked field list is handed to
                    // ContractModifyUtil.
                    ContractModifyUtil.showFieldChangePage(this, this.getPageCache(), "hlcs_modifyfield", null, visibleList, null);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 获取页面可见的字段
     *
     * @param fieldList   收集有值字段的列表
     * @param visibleList 需移除有值字段的列表
     */
    private void getVisibleList(List<Map<String, Object>> fieldList, List<String> visibleList) {
        // Without a tracked child page id, or when that page is no longer available, both lists
        // stay unchanged.
        String childPageId = this.getPageCache().get(this.getView().getPageId() + "_modify");
        if (!HRStringUtils.equals("null", childPageId) && !HRStringUtils.isEmpty(childPageId)) {
            IFormView childView = this.getView().getView(childPageId);
            if (null == childView) {
                return;
            }
            IDataModel childModel = childView.getModel();
            String modifyFieldStr = HRAppCache.get("hlcs").get("hlcs_modifyfield" + "initModifyPageCache", String.class);
            List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr, List.class);
            // A field counts as filled when its value is non-null and its text is not "0". A
            // filled field is added as a RefProp entry and removed from visibleList when that list
            // is given.
            for (String modifyField : modifyFieldList) {
                Object value = childModel.getValue(modifyField);
                if (null != value) {
                    if (!HRStringUtils.equals("0", "" + value)) {
                        if (null != fieldList) {
                            Map<String, Object> fMap = new HashMap<>();
                            fMap.put("_Type_", "RefProp");
                            fMap.put("Name", modifyField);
                            fieldList.add(fMap);
                        }
                        if (null != visibleList && visibleList.contains(modifyField)) {
                            visibleList.remove(modifyField);
                        }

                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful unsubmit operation triggers the refresh.
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
                case LBL_UNSUBMIT: {
                    this.getView().invokeOperation("refresh");
                    break;
                }
                default:
                    break;
            }
        }
    }
}
