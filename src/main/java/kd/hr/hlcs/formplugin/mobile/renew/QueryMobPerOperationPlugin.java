/*
 * Handles a second-stage reply page for the same hlcs_querymessage record, following the same
 * lifecycle as QueryMobOperationPlugin but with its own result codes. loadCustomControlMetas
 * caches whether the record exists and what its quiryresult is. beforeBindData hides the comment
 * label and then closes or locks the page from that cache. Agree or disagree operations write "5"
 * or "4" before they run, and no message is sent from this page. After a successful operation the
 * page is locked and the result, together with a matching renewal flag, is sent to the renewal
 * bill.
 */
package kd.hr.hlcs.formplugin.mobile.renew;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.business.service.helper.RenewSignServiceHelper;

public class QueryMobPerOperationPlugin extends AbstractMobFormPlugin {
    private static final String BTN_AGREE = "agree";
    private static final String BTN_DISAGREE = "disagree";
    private static final String FIELD_QUIRYRESULT = "quiryresult";
    /**
     * Codes for this stage differ from the "3" and "2" written by the first-stage page, so both
     * answers can be told apart in the same field.
     */
    private static final String INT_AGREE = "5";
    private static final String INT_DISAGREE = "4";
    private static final String KEY_ASKPERSON = "askperson";

    private static final String CACHEKEY_DATA_INVALID = "isDataInvalid";

    private static final String CACHEKEY_QUIRYRESULT = "quiryresult";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // As on the first-stage page, the source must be a BillShowParameter and the record id
        // comes from formPkId.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = billShowParameter.getCustomParam("formPkId");
        HRBaseServiceHelper queryMessageHelper = new HRBaseServiceHelper("hlcs_querymessage");
        QFilter idFilter = new QFilter("id", "=", pkId);
        String select = "id,quiryresult";
        QFilter[] filters = {idFilter};
        DynamicObject askObj = queryMessageHelper.queryOne(select, filters);
        String pageId = billShowParameter.getPageId();
        HRPageCache pageCache = new HRPageCache(pageId);
        // A missing record only sets the invalid flag; the pk id is set only when the record
        // exists.
        if(askObj == null) {
            // 标记失效
            pageCache.put(CACHEKEY_DATA_INVALID, true);
        } else {
            billShowParameter.setPkId(pkId);

            // 需要在绑定数据的方法中进行数据展示的判断
            pageCache.put(CACHEKEY_DATA_INVALID, false);

            //存储按钮展示条件标志
            String queryResult = (String) askObj.get(FIELD_QUIRYRESULT);
            pageCache.put(CACHEKEY_QUIRYRESULT, queryResult);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The comment label is hidden on every bind, before the validity check runs.
        getView().setVisible(false,"lblcomment");
        checkDataStatus();
    }

    private void checkDataStatus() {
        String pageId = this.getView().getFormShowParameter().getPageId();
        HRPageCache pageCache = new HRPageCache(pageId);

        boolean isInvalid = pageCache.get(CACHEKEY_DATA_INVALID, boolean.class);
        if(isInvalid) {
            this.getView().close();
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("该链接已失效！", "QueryMobPerOperationPlugin_0", "hr-hlcs-formplugin",new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        } else {
            // 根据缓存中的标志
            String queryResult = pageCache.get(CACHEKEY_QUIRYRESULT,String.class);
            // The buttons remain only when the first stage stored "3", which is
            // QueryMobOperationPlugin's agree code. A value of "2", "4" or "5" locks the page.
            if (!HRStringUtils.equals(queryResult, "3")) {
                setOperateStatusCantEdit();
            }
        }
    }

    private void setOperateStatusCantEdit() {
        getView().setVisible(false,"agree_bar","disagree_bar");
        getView().setEnable(Boolean.valueOf(false), "description");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Matching here is by substring rather than exact key. A key containing neither word
        // leaves the model unchanged.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        HRPageCache pageCache = new HRPageCache(getView().getPageId());
        // "disagree" also contains "agree", so it is checked first
        if(operateKey.contains(BTN_DISAGREE)){
            getModel().setValue(FIELD_QUIRYRESULT, INT_DISAGREE);
        } else if(operateKey.contains(BTN_AGREE)) {
            getModel().setValue(FIELD_QUIRYRESULT, INT_AGREE);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Substring matching together with a successful result gates both the lock and the renewal
        // bill update.
        if ((operateKey.contains(BTN_AGREE) || operateKey.contains(BTN_DISAGREE))
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            setOperateStatusCantEdit();
            updateRenewSignQueryStatus();
        }
    }

    private void updateRenewSignQueryStatus() {
        Object renewSignId = getModel().getValue("renewbill");
        String queryResult = String.valueOf(getModel().getValue(FIELD_QUIRYRESULT));
        String isRenew = "";
        // Each stage-two code maps to a renewal flag: "4" gives "0" and "5" gives "1". Any other
        // value, including "null" from an empty field, sends an empty flag.
        switch (queryResult){
            case INT_DISAGREE:
                isRenew = "0";
                break;
            case INT_AGREE:
                isRenew = "1";
                break;
        }
        RenewSignServiceHelper.getInstance().updateQueryResult(renewSignId,queryResult,isRenew);
    }
}
