/*
 * Manages a form shown inside a parent view where each changeable contract field sits in its own
 * panel, named "panel" plus the field key, under the container "panelmodifyfield". Image controls
 * inside those panels act as remove buttons. A click on one clears the field, hides its panel and
 * drops the key from the "visible_field" JSON list in the parent's page cache. Each value the user
 * enters is first checked against the parent's current value and against the start/end date order.
 * Values that pass are copied into the parent's "<field>_modify" field, either on the header or on
 * every row of "entryentity", and sendFormAction then pushes the parent's changes to the client.
 */
package kd.hr.hlcs.formplugin.web.modify;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 劳动合同变更字段处理
 * */
public class ContractModifyFieldPlugin extends AbstractFormPlugin {
    /**
     * Only these two keys trigger the date-order check in checkDate.
     */
    private static final String KEY_STARTDATE = "startdate";
    private static final String KEY_ENDDATE = "enddate";
    private static Log LOGGER = LogFactory.getLog(ContractModifyFieldPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Image keys are re-read from the live layout, so any image directly inside a field panel
        // gets a click listener.
        List<String> fieldList = getModifyFieldByPageId();
        if (null != fieldList && !fieldList.isEmpty()) {
            //绑定标签的删除事件
            addClickListeners(fieldList.stream().toArray(String[]::new));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        List<String> fieldList = getModifyFieldByPageId();
        // The image list is rebuilt on every click, and only keys found in it are handled.
        if (fieldList.contains(fieldKey)) {
            //获取字段
            if(fieldKey.contains("_")){
                // The field key is the text before the first underscore. For example, an image
                // "abc_x" clears field "abc" and hides panel "panelabc".
                String visibleKey = fieldKey.split("_")[0];
                String visiblePanel = "panel" + visibleKey;
                //赋空值
                this.getModel().setValue(visibleKey, null);
                //隐藏字段
                this.getView().setVisible(false, new String[]{visiblePanel});
                //获取父页面缓存
                IPageCache parentCache = this.getView().getParentView().getService(IPageCache.class);
                String modifyField = parentCache.get("visible_field");
                // Skipped when the cached text is empty or contains an empty JSON array "[]"
                // anywhere.
                if(!HRStringUtils.isEmpty(modifyField)&&modifyField.indexOf("[]")<0){
                    //字段的缓存
                    if(modifyField.indexOf("\\\"") > -1 && modifyField.indexOf("\"[") > -1){
                        modifyField = modifyField.replace("\\\"","\"").replace("\"[","[").replace("]\"","]");
                    }
                    List<String> visibleList = SerializationUtils.fromJsonString(modifyField, List.class);
                    if (null != visibleList && !visibleList.isEmpty()) {
                        //移除字段
                        if(visibleList.contains(visibleKey)){
                            // List.remove(Object) drops only the first match, and the cache is
                            // rewritten only when a key was actually removed.
                            visibleList.remove(visibleKey);
                            parentCache.put("visible_field",SerializationUtils.toJsonString(visibleList));
                        }

                    }
                }


            }

        }
    }

    /**
     * 获取页面中各字段面板内的图片控件标识
     * */
    private List<String> getModifyFieldByPageId() {
        // Walks exactly two levels: the direct child containers of "panelmodifyfield", then the
        // images directly inside each of them. Non-container children are skipped, and images
        // nested any deeper are not collected. The result is an empty list when nothing matches.
        List<String> modifyFieldList = new ArrayList<>();
        IFormView modifyPageView = this.getView();
        Container flexpanelAp = modifyPageView.getControl("panelmodifyfield");
        for (Control control : flexpanelAp.getItems()) {
            if(control instanceof Container){
                Container childFlexPanel = (Container)control;
                for (Control childControl : childFlexPanel.getItems()) {
                    if (childControl instanceof Image) {
                        Image childImage = (Image) childControl;
                        modifyFieldList.add(childImage.getKey());
                    }
                }
            }

        }
        return modifyFieldList;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setVisibleField();
    }

    /**
     * 设置可见字段
     * */
    private void setVisibleField() {
        // The custom parameter holds plain field keys, and each one is turned into its panel key.
        // The method only makes panels visible and never hides any; a null parameter results in an
        // empty array.
        List<String> visibleList = this.getView().getFormShowParameter().getCustomParam("visible_field");
        List<String> newVisibleList = new ArrayList<>();
        if (null != visibleList) {
            for (String visibleField : visibleList) {
                String field = "panel" + visibleField;
                newVisibleList.add(field);
            }
        }
        this.getView().setVisible(true, newVisibleList.stream().toArray(String[]::new));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is used as the new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        //是否未发生变化
        List<Integer> checkResultList = this.checkSameValue(propertyName, newValue, parentView);
        if (checkResultList.size() > 0) {
            this.showErrorMessage(checkResultList, propertyName, parentView);
            return;
        } else {
            //校验时间
            if (this.checkDate(propertyName, parentView)) {
                // The check uses this form's own start and end dates after the change. On failure
                // the error is shown on the parent, the parent is flushed, and the entered value
                // is cleared.
                parentView.showErrorNotification(ResManager.loadKDString("合同结束日期不能早于合同开始日期", "ContractModifyFieldPlugin_1", "hr-hlcs-formplugin"));
                this.getView().sendFormAction(parentView);
                this.getView().getModel().setValue(propertyName, null);
                return;
            }
        }
        //是否只修改一条合同
        boolean isModifySinBill = this.getView().getFormShowParameter().getCustomParam("ismodifysinbill");
        if (isModifySinBill) {
            parentModel.setValue(propertyName + "_modify", newValue);
        } else {
            // In batch mode the value is written into the "<field>_modify" column of every entry
            // row.
            int entryRows = parentModel.getEntryRowCount("entryentity");
            for (int i = 0; i < entryRows; i++) {
                String parentFieldKey = propertyName + "_modify";
                // If reading the parent field throws, the failure is logged and that row is not
                // written.
                try {
                    parentModel.getValue(parentFieldKey);
                } catch (Exception ex) {
                    LOGGER.error("ContractModifyFieldPlugin propertyChanged(..) error:", ex);
                    continue;
                }
                parentModel.setValue(propertyName + "_modify", newValue, i);
            }
            // A null value or an Integer zero hides the parent column; any other value shows it.
            if (null != newValue && !newValue.equals(0)) {
                parentView.setVisible(true, new String[]{propertyName + "_modify"});
            } else {
                parentView.setVisible(false, new String[]{propertyName + "_modify"});
            }
        }
        //将界面变化同步到父页面
        this.getView().sendFormAction(parentView);
    }


    /**
     * 展示多条相同数据错误提示
     *
     * @param checkResultList 未发生变化的行号
     * @param propertyName    变动字段
     * @param parentView      父view
     */
    private void showErrorMessage(List<Integer> checkResultList, String propertyName, IFormView parentView) {
        // With more than one matching row, a confirm box lists every row. The code -1 (single bill
        // or a one-row batch) gets the message without a row number, and one real row index gets
        // the row message. Every branch clears the entered value. For example, [2,5] produces two
        // lines naming rows 2 and 5.
        if (checkResultList.size() > 1) {
            this.getView().showConfirm(this.buildMultiErrorInfo(checkResultList, propertyName), MessageBoxOptions.None);
            this.getView().sendFormAction(parentView);
            this.getView().getModel().setValue(propertyName, null);
        } else if (checkResultList.size() == 1 && checkResultList.contains(-1)) {
            parentView.showErrorNotification(
                    String.format(ResManager.loadKDString("检测到变更前后【%s】信息未发生变化，请调整"
                    , "ContractModifyFieldPlugin_0", "hr-hlcs-formplugin")
                    , this.getDisplayName(propertyName)));
            this.getView().sendFormAction(parentView);
            this.getView().getModel().setValue(propertyName, null);
        } else if (checkResultList.size() == 1) {
            Integer index = checkResultList.get(0);
            parentView.showErrorNotification(
                    String.format(ResManager.loadKDString("第【%s】行【%s】信息未发生变化，请调整"
                    , "ContractModifyFieldPlugin_2", "hr-hlcs-formplugin")
                    , index, this.getDisplayName(propertyName))
            );
            this.getView().sendFormAction(parentView);
            this.getView().getModel().setValue(propertyName, null);
        }
    }

    /**
     * 构造多条相同信息提示
     *
     * @param checkResultList 检测结果
     * @param propertyName    校验key(字段编码)
     */
    private String buildMultiErrorInfo(List<Integer> checkResultList, String propertyName) {
        // Builds one message line per row index, each ending with CRLF, all using the same field
        // display name.
        StringBuilder sb = new StringBuilder();
        for (Integer checkResult : checkResultList) {
            String buildResult = String.format(ResManager.loadKDString("第【%s】行【%s】信息未发生变化，请调整\r\n"
                    , "ContractModifyFieldPlugin_3", "hr-hlcs-formplugin")
                    , checkResult, this.getDisplayName(propertyName));
            sb.append(buildResult);
        }
        return sb.toString();
    }

    /**
     * 获取字段显示名称
     *
     * @param fieldKey 字段编码
     */
    private String getDisplayName(String fieldKey) {
        // If no property of this form's entity type has the key, the literal text "null" is
        // returned.
        String displayName = "null";
        DataEntityPropertyCollection properties = this.getView().getModel().getDataEntity().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (HRStringUtils.equals(fieldKey, name)) {
                displayName = String.valueOf(property.getDisplayName());
                break;
            }
        }
        return displayName;
    }

    /**
     * 检测变化前后是否相同
     *
     * @param fieldKey   字段名称
     * @param newValue   赋值信息
     * @param parentView 父view
     */
    private List<Integer> checkSameValue(String fieldKey, Object newValue, IFormView parentView) {
        // 判断是否是单条变更
        boolean isModifySinBill = this.getView().getFormShowParameter().getCustomParam("ismodifysinbill");
        // The code -1 marks a check with no row number, and batch rows are numbered from 1. For
        // example, with three rows where rows 1 and 3 already hold the new value, the result is
        // [1,3]. A single-row batch reports -1 instead of 1.
        List<Integer> checkResultList = new ArrayList<>(8);
        if (isModifySinBill) {
            //单条变更
            this.checkSameValue(fieldKey, newValue, parentView.getModel().getValue(fieldKey), -1, checkResultList);
            return checkResultList;
        } else {
            //批量变更
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("entryentity");
            if (null != entryEntity && entryEntity.size() == 1) {
                this.checkSameValue(fieldKey, newValue, entryEntity.get(0).get(fieldKey), -1, checkResultList);
                return checkResultList;
            }
            if (null != entryEntity) {
                int length = entryEntity.size();
                for (int i = 0; i < length; i++) {
                    this.checkSameValue(fieldKey, newValue, entryEntity.get(i).get(fieldKey), i + 1, checkResultList);
                }
            }
            return checkResultList;
        }
    }

    /**
     * 检测是否未发生变化
     *
     * @param fieldKey        字段编码
     * @param newValue        即将变化的新值
     * @param parentValue     旧值
     * @param index           当前第几行
     * @param checkResultList 检测结果
     */
    private void checkSameValue(String fieldKey, Object newValue, Object parentValue, int index, List<Integer> checkResultList) {
        // Reference values are compared by their "id" strings and dates by compareTo. Anything
        // else is compared through String.valueOf, so a null new value matches a null old value
        // ("null" equals "null"). The parent value is cast to the same type as the new value.
        if (newValue instanceof DynamicObject) {
            DynamicObject thisObj = (DynamicObject) newValue;
            DynamicObject parentObj = (DynamicObject) parentValue;
            if (null != parentObj && HRStringUtils.equals(parentObj.getString("id"), thisObj.getString("id"))) {
                checkResultList.add(index);
            }
        } else if (newValue instanceof java.util.Date) {
            java.util.Date thisDate = (java.util.Date) newValue;
            java.util.Date parentDate = (java.util.Date) parentValue;
            if (null != parentDate && parentDate.compareTo(thisDate) == 0) {
                checkResultList.add(index);
            }
        } else {
            String thisStr = String.valueOf(newValue);
            String parentStr = String.valueOf(parentValue);
            if (HRStringUtils.equals(parentStr, thisStr)) {
                checkResultList.add(index);
            }
        }
    }

    /**
     * 校验合同时间
     *
     * @param fieldKey 字段key
     * @param parentView 父页面
     */
    private Boolean checkDate(String fieldKey, Object parentView) {
        // Returns true only when the changed field is the start or end date, both dates are set,
        // and the start is later than the end. Equal dates pass.
        Boolean result = false;
        if (HRStringUtils.equals(KEY_STARTDATE, fieldKey) || HRStringUtils.equals(KEY_ENDDATE, fieldKey)) {
            Date startDate = (Date) this.getView().getModel().getValue(KEY_STARTDATE);
            Date endDate = (Date) this.getView().getModel().getValue(KEY_ENDDATE);
            if (null != startDate && null != endDate && startDate.compareTo(endDate) > 0) {
                result = true;
            }
        }
        return result;
    }
}
