/*
 * Handles a later answer on the same hlcs_querymessage record, following the same load, check and
 * save cycle as QueryMessageEdit. When the page loads, the formPkId parameter is checked and the
 * record's existence and result are cached. The page then closes as an expired link, or it turns
 * read-only unless the stored result is "3", the value QueryMessageEdit writes on agree. The
 * embedded person info page always opens in view status. Saving or submitting records agree as "5"
 * and disagree as "4" without sending any message. A successful save copies the result to the
 * renewal bill with a renew flag of "1" or "0".
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hlcs.business.service.helper.RenewSignServiceHelper;

/**
 * @description: 询问对象信息传递单
 */
public class QueryPerMsgEdit extends HRDataBaseEdit {

    private static final String HERS_PERSONINFO_COMMON = "hers_personinfo_common";
    private static final String FLEX_PERSONINFO = "flexpersoninfo";
    //按钮标识
    private static final String BTN_SAVE = "save";
    /**
     * Matched with contains against operation keys, so any key holding "save" or "submit" counts
     * in both operation hooks.
     */
    private static final String BTN_SUBMIT = "submit";
    /**
     * 合适按钮
     */
    private static final String FLEX_AGREE = "flexagree";
    /**
     * 不合适按钮
     */
    private static final String FLEX_DISAGREE = "flexdisagree";

    private static final String LBL_ENTRYDATE = "lblentrydate";
    private static final String LBL_PROBATION = "lblprobation";
    private static final String LBL_ESTIMATEREGDATE = "lblestimateregdate";
    private static final String REGEX_BLANKSPACE = " ";
    /**
     * “是”字段
     */
    private static final String FIELD_CHECKBOXAGREE = "checkboxagree";
    /**
     * “否”字段
     */
    private static final String FIELD_CHECKBOXDISAGREE = "checkboxdisagree";

    /**
     * 询问结果
     */
    private static final String FIELD_QUIRYRESULT = "quiryresult";
    /**
     * 同意标识
     */
    private static final String INT_AGREE = "5";
    /**
     * 不同意标识
     */
    private static final String INT_DISAGREE = "4";
    /**
     * 询问人员字段
     */
    private static final String KEY_ASKPERSON = "askperson";
    /**
     * 页面是否数据失效
     */
    private static final String CACHEKEY_DATA_INVALID = "isDataInvalid";
    /**
     * 询问结果缓存key
     */
    private static final String CACHEKEY_QUIRYRESULT = "quiryresult";

    /**
     * 事件监听
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // click acts only on the two flex keys, which toggle the yes/no checkboxes.
        this.addClickListeners(new String[]{FLEX_AGREE, FLEX_DISAGREE, FIELD_CHECKBOXAGREE});
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Pressing one button while the opposite box is ticked only clears and re-enables that
        // box. Only a press with the opposite box clear ticks and disables the button's own box,
        // so the two are never ticked together.
        if (FLEX_AGREE.equals(key) || FLEX_DISAGREE.equals(key)) {
            String propertyName = FLEX_AGREE.equals(key) ? FIELD_CHECKBOXAGREE : FIELD_CHECKBOXDISAGREE;
            String anotherPropertyName = FLEX_AGREE.equals(key) ? FIELD_CHECKBOXDISAGREE : FIELD_CHECKBOXAGREE;
            Boolean value = (Boolean) this.getModel().getValue(anotherPropertyName);
            if (value) {
                this.getModel().setValue(anotherPropertyName, false);
                this.getView().setEnable(true, new String[]{anotherPropertyName});
            } else {
                this.getModel().setValue(propertyName, true);
                this.getView().setEnable(false, new String[]{propertyName});
            }
        }
    }

    /**
     * 根据formPkId校验询问数据，并将数据状态写入页面缓存
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The cache written here, keyed by this page's id, must be filled before beforeBindData
        // calls checkDataStatus.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();

        // 获取formPkId
        String pkId = billShowParameter.getCustomParam("formPkId");
        // 校验formPkId对应的数据状态是否有效
        HRBaseServiceHelper queryMessageHelper = new HRBaseServiceHelper("hlcs_querymessage");
        QFilter idFilter = new QFilter("id", "=", pkId);
        String select = "id,quiryresult";
        QFilter[] filters = {idFilter};
        // A null row means no hlcs_querymessage record has this id, and the page is flagged
        // invalid.
        DynamicObject askObj = queryMessageHelper.queryOne(select, filters);

        //查询BOS默认提供的当前页面的缓存cache
        String pageId = billShowParameter.getPageId();
        HRPageCache pageCache = new HRPageCache(pageId);

        if (askObj == null) {
            // 无数据，标记为失效
            pageCache.put(CACHEKEY_DATA_INVALID, true);
        } else {
            // 有数据，加载询问信息
            billShowParameter.setPkId(pkId);
            // 有数据，设置缓存
            pageCache.put(CACHEKEY_DATA_INVALID, false);

            String queryResult = (String) askObj.get(FIELD_QUIRYRESULT);
            pageCache.put(CACHEKEY_QUIRYRESULT, queryResult);
        }
    }

    /**
     * Order matters: the comment label is hidden, the cached status is checked, and only then is
     * the person info page embedded.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(false, new String[]{"lblcomment"});
        // 检查状态
        checkDataStatus();
        showBaseInfoPage("hlcs_contractperinfo");
    }

    /**
     * 在容器中以查看状态展示人员基本信息页面
     */
    private void showBaseInfoPage(String opPage) {
        IDataModel model = this.getModel();
        DynamicObject employee = (DynamicObject) model.getValue("employee");
        DynamicObject person = (DynamicObject) model.getValue("person");
        // Ids stay null when the employee or person reference is empty and are passed on as null.
        Long employeeId = null;
        Long personId = null;
        if (employee != null) {
            employeeId = employee.getLong("id");
        }
        if (person != null) {
            personId = person.getLong("id");
        }

        //调用表单页面，perinfoap为页面内容器的标识
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("perinfoap");
        formShowParameter.setFormId(opPage);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("employee", employeeId);
        formShowParameter.setCustomParam("person", personId);
        // View status opens the embedded person info read-only, which QueryMessageEdit does not
        // request.
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置数据状态
     */
    private void checkDataStatus() {
        //获取bos默认提供的当前页面的缓存cache
        String pageId = this.getView().getFormShowParameter().getPageId();
        HRPageCache pageCache = new HRPageCache(pageId);
        // Written in both branches of loadCustomControlMetas, true only when the record was not
        // found.
        boolean isInvalid = pageCache.get(CACHEKEY_DATA_INVALID, boolean.class);
        if (isInvalid) {
            // 如果数据无效，关闭页面，并提示
            this.getView().close();
            // This view is closing, so the tip is raised on the parent, and sendFormAction
            // delivers the parent's queued actions to the client.
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("该链接已失效！", "QueryPerMsgEdit_0", "hr-hlcs-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        } else {
            // 根据缓存中数据状态，设置操作状态
            String queryResult = pageCache.get(CACHEKEY_QUIRYRESULT, String.class);
            // Only a record whose result is "3" stays editable. For example, a record already
            // answered "5" or "4" hides the save, resend and refresh bars and disables the choice.
            if (!HRStringUtils.equals(queryResult, "3")) {
                setOperateStatusCantEdit();
            }
        }
    }

    /**
     * Runs on load for any result other than "3" and again after a successful save, so an answered
     * page no longer offers save.
     */
    private void setOperateStatusCantEdit() {
        this.getView().setVisible(false, new String[]{"save_bar", "resend_bar", "refresh_bar"});
        this.getView().setEnable(false, new String[]{FLEX_AGREE, FLEX_DISAGREE, "description"});

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (operateKey.contains(BTN_SAVE) || operateKey.contains(BTN_SUBMIT)) {
            //获取bos默认提供的当前页面的缓存cache
            final HRPageCache pageCache = new HRPageCache(this.getView().getPageId());
            // Agree is tested first; the click logic keeps at most one box ticked.
            Boolean value = (Boolean) this.getModel().getValue(FIELD_CHECKBOXAGREE);
            // Agree stores "5" and disagree stores "4". Unlike QueryMessageEdit, no message is
            // sent. With neither box ticked the save is cancelled.
            if (value) {
                // 用户点击“是”
                this.getModel().setValue(FIELD_QUIRYRESULT, INT_AGREE);
            } else if ((Boolean) this.getModel().getValue(FIELD_CHECKBOXDISAGREE)) {
                // 用户点击“否”
                this.getModel().setValue(FIELD_QUIRYRESULT, INT_DISAGREE);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择是否同意续签", "QueryPerMsgEdit_1", "hr-hlcs-formplugin", new Object[0]));
                // Cancelling leaves quiryresult and the renewal bill unchanged.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The copy to the renewal bill happens only when the save or submit succeeded.
        if ((operateKey.contains(BTN_SAVE) || operateKey.contains(BTN_SUBMIT))
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Once saved, buttons are locked first, then the result is copied to the renewal bill.
            setOperateStatusCantEdit();
            updateRenewSignQueryStatus();
        }
    }

    /**
     * 更新续签意向询问状态
     */
    private void updateRenewSignQueryStatus() {
        Object renewSignId = this.getModel().getValue("renewbill");
        String queryResult = String.valueOf(this.getModel().getValue(FIELD_QUIRYRESULT));
        // The renew flag follows the answer: "5" gives "1" and "4" gives "0". Any other value,
        // including "null" from String.valueOf on an empty field, passes an empty string.
        String isRenew = "";
        switch (queryResult) {
            case INT_DISAGREE:
                isRenew = "0";
                break;
            case INT_AGREE:
                isRenew = "1";
                break;
            default:
        }
        RenewSignServiceHelper.getInstance().updateQueryResult(renewSignId, queryResult, isRenew);
    }
}
