/*
 * Makes the "person" base-data picker open a modal list of employee files, filtered by the bill's
 * HR business unit, and copies fields from the chosen file back into the bill. The static
 * businessConfig maps "entityId#field" to a BusinessConfig whose processDateSign pairs each bill
 * field with a key in the returned data. registerListener hooks this plugin onto the picker, and
 * beforeF7Select checks for an org and reshapes the list parameters. closedCallBack then hands the
 * returned data to processReturnData, which writes the mapped values. Subclasses can add list
 * filters through setOtherFilter or override processReturnData.
 */
package kd.hr.hlcs.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 档案F7公共插件
 * 扩大创建人员F7字段，修改该字段交互行为
 */
public class ERFileF7CommonPlugIn extends HRDataBaseEdit implements BeforeF7SelectListener {



    /**
     * Names of the custom parameters passed to the opened list, telling it which form, field and
     * page opened it.
     */
    private static final String PAGEID = "pageid";
    private static final String ENTITYPAGEID = "entitypageid";
    private static final String FIELDKEY = "key";
    /**
     * Keyed by entity id, "#" and field key. It is filled once at class load and only read
     * afterwards.
     */
    private static Map<String, BusinessConfig> businessConfig = new HashMap<>();

    static {
        // 确定使用F7控件的页面,以及F7控件的标识
        Map<String, String> processDateSign;
        BusinessConfig config;

        // One map instance is shared by all five configs, so a change here affects every bill. Its
        // insertion order sets the order of the setValue calls in processReturnData.
        processDateSign = new LinkedHashMap<>();
        // The bill field "hrbu" takes the returned "org" value, and ermanfileid and ermanfilevid
        // take "id" and "vid". The other fields use the same name on both sides.
        processDateSign.put("hrbu", "org");
        processDateSign.put("affiliateadminorg", "affiliateadminorg");
        processDateSign.put("empgroup", "empgroup");
        processDateSign.put("ermanfileid", "id");
        processDateSign.put("ermanfilevid", "vid");
        processDateSign.put("dependency", "dependency");
        processDateSign.put("dependencytype", "dependencytype");
        processDateSign.put("employee", "employee");
        processDateSign.put("person", "person");

        //    续签合同单
        config = new BusinessConfig();
        config.setPageSign("hlcs_renewsinglebill");
        config.setFieldSign("person");
        config.setProcessDateSign(processDateSign);
        businessConfig.put("hlcs_renewsinglebill#person", config);

        //    终止合同单
        config = new BusinessConfig();
        config.setPageSign("hlcs_termconsinglebill");
        config.setFieldSign("person");
        config.setProcessDateSign(processDateSign);
        businessConfig.put("hlcs_termconsinglebill#person", config);

//    解除合同单
        config = new BusinessConfig();
        config.setPageSign("hlcs_dissconsinglebill");
        config.setFieldSign("person");
        config.setProcessDateSign(processDateSign);
        businessConfig.put("hlcs_dissconsinglebill#person", config);


//    合同修改单
        config = new BusinessConfig();
        config.setPageSign("hlcs_contractmodsinbill");
        config.setFieldSign("person");
        config.setProcessDateSign(processDateSign);
        businessConfig.put("hlcs_contractmodsinbill#person", config);


//    合同批量修改单
        config = new BusinessConfig();
        config.setPageSign("hlcs_contractmodbill");
        config.setFieldSign("person");
        config.setProcessDateSign(processDateSign);
        businessConfig.put("hlcs_contractmodbill#person", config);
    }


    /**
     * 注册需要F7处理业务的人员字段F7事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        String pageId = this.getView().getEntityId();
        boolean isConfig = false;

        for (Map.Entry<String, BusinessConfig> map : businessConfig.entrySet()) {
            String key = map.getKey();
            // indexOf matches the "entityId#" text anywhere in the key, not only as a prefix.
            if (key.indexOf(pageId + "#") > -1) {
                BusinessConfig busConfig = map.getValue();
                String personF7Field = busConfig.getFieldSign();
                BasedataEdit personEdit = getView().getControl(personF7Field);
                if (personEdit == null) {
                  // This return leaves the whole method, so the fallback below is also skipped.
                  return;
                }
                personEdit.addBeforeF7SelectListener(this);
                isConfig = true;
            }
        }

        // An unconfigured form still gets the listener on a "person" control if it has one.
        // processReturnData then finds no config and writes nothing.
        if (!isConfig) {
            BasedataEdit personEdit = getView().getControl("person");
            if (personEdit == null) {
                return;
            }
            personEdit.addBeforeF7SelectListener(this);
        }


    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name is used as the callback action id and later as the field part of the
        // config lookup key.
        String key = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        IDataModel dataModel = this.getModel();
        // 获取使用的业务单元
        DynamicObject org = (DynamicObject) dataModel.getValue("org");
        if (org != null) {
            openPersonList(showParameter, key, org);
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择人事业务单元", "ERFileF7CommonPlugIn_0", "hr-hlcs-formplugin"));
            // Cancelling stops the picker from opening until an org is chosen.
            evt.setCancel(true);
        }
    }

    /**
     * 打开人员列表
     *
     * @param listShowParameter
     * @param key
     * @param org
     */
    private void openPersonList(ListShowParameter listShowParameter, String key, DynamicObject org) {

        // For type-ahead lookups and set-by-number requests, this returns before any list
        // settings, so those requests keep the parameter they arrived with.
        if (isFuzzyQuery()) {
            return;
        }

        this.getModel();

        Long orgId = org.getLong("id");

        listShowParameter.setMultiSelect(true);

        listShowParameter.setBillFormId("hers_ermanfilef7list");

        // 设置下拉控件的唯一标识
        listShowParameter.setFormId("hers_erfiletreelistf7");

        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        // The show type is set again on the style object already attached to the parameter, so the
        // value ends up as Modal.
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        listShowParameter.setLookUp(true);

        listShowParameter.setShowTitle(false);

        // 只允许选择一条员工电子档案
        listShowParameter.setMultiSelect(false);

        // The field key becomes the action id that closedCallBack receives.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, key));

        // 按业务单元过滤
        QFilter qFilter = this.setOtherFilter(key, listShowParameter);
        // A subclass's extra filter is kept and narrowed to org equal to orgId; the base returns
        // null, which leaves the org filter alone.
        if (qFilter != null) {
            QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
            listShowParameter.getListFilterParameter().setFilter(qFilter.and(orgFilter));
        } else {
            qFilter = new QFilter("org", QCP.equals, orgId);
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        }

        // The entity id and page id here are those of the bill form that opened the list.
        String entityId = this.getView().getEntityId();
        String pageId = this.getView().getPageId();
        listShowParameter.setCustomParam(PAGEID, entityId);
        listShowParameter.setCustomParam(FIELDKEY, key);
        listShowParameter.setCustomParam(ENTITYPAGEID, pageId);
    }

    private boolean isFuzzyQuery() {
        // The operation method comes from the current thread's OperationContext.
        String opMethod = OperationContext.get().getOpMethod();
        if ("getLookUpList".equals(opMethod) || "setItemByNumber".equals(opMethod)) {
            return true;
        }
        return false;
    }

    /**
     * 构建其他过滤条件
     *
     * @param key               key
     * @param listShowParameter listShowParameter
     * @return
     */
    protected QFilter setOtherFilter(String key, ListShowParameter listShowParameter) {
        return null;
    }

    /**
     * 绑定弹出后的回调事件并做后续处理
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        this.getView().getFormShowParameter().getCustomParams();

        // This is the field key that was set as the CloseCallBack id in openPersonList.
        String actionId = e.getActionId();
        this.getModel();
        Object returnData = e.getReturnData();
        processReturnData(returnData, actionId);
    }

    /**
     * 将所选档案数据回填到当前单据
     *
     * @param returnData returnData
     * @param key        key
     */
    protected void processReturnData(Object returnData, String key) {
        // returnData is null when the list closes without a choice.
        if (returnData == null) {
            return;
        }

        // Only a List of maps is processed; a selected-row collection is ignored.
        if (returnData instanceof ListSelectedRowCollection) {
            return;
        }
        List<Map<String, Object>> personList = (List<Map<String, Object>>) returnData;
        if (personList.size() < 1) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // 默认单选
        Map<String, Object> personMap = personList.get(0);

        String pageId = this.getView().getEntityId();
        // For example, "hlcs_renewsinglebill" with "person" finds the renew-contract config.
        BusinessConfig busCofg = businessConfig.get(pageId + "#" + key);
        // 未配置的页面没有回填规则
        if (busCofg == null) {
            return;
        }

        DynamicObject dy = dataModel.getDataEntity();
        Map<String, String> dataMap = busCofg.getProcessDateSign();
        for (Map.Entry<String, String> map : dataMap.entrySet()) {
            String mapKey = map.getKey();
            String value = map.getValue();
            // Only fields that exist on the bill's entity type are set, so a bill without
            // "dependency" skips that pair.
            if (existProperty(dy, mapKey)) {
                // If the chosen record has no entry for the mapped key, Map.get returns null and
                // the field is set to null.
                dataModel.setValue(mapKey, personMap.get(value));
            }
        }

    }

    /**
     * Returns false when the entity, its type or its property collection is null. Otherwise it
     * checks the property collection for the given name.
     */
    private boolean existProperty(DynamicObject obj, String key) {
        boolean existProperty = false;
        if (obj == null || obj.getDataEntityType() == null || obj.getDataEntityType().getProperties() == null) {
            return existProperty;
        }
        existProperty = obj.getDataEntityType().getProperties().containsKey(key);
        return existProperty;
    }

}
