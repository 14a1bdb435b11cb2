/*
 * Drives a mobile page where a reply to a renewal-intention query is recorded on an
 * hlcs_querymessage record. loadCustomControlMetas looks the record up by the formPkId parameter
 * and stores an invalid flag and the saved quiryresult in the page cache. beforeBindData reads
 * those values back and either closes the page or hides the answer controls. Before an agree or
 * disagree operation the result code is written to the model, and an agree also sends a message to
 * the leader and saves the message id on the record. After a successful operation the controls are
 * locked and the result is pushed to the renewal bill.
 */
package kd.hr.hlcs.formplugin.mobile.renew;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.business.service.helper.RenewSignServiceHelper;

public class QueryMobOperationPlugin extends AbstractMobFormPlugin {
    private static final String BTN_AGREE = "agree";
    private static final String BTN_DISAGREE = "disagree";
    private static final String FIELD_QUIRYRESULT = "quiryresult";
    /**
     * Result codes written into quiryresult: agree stores "3" and disagree stores "2".
     * QueryMobPerOperationPlugin keeps its own buttons only when it reads "3".
     */
    private static final String INT_AGREE = "3";
    private static final String INT_DISAGREE = "2";
    private static final String KEY_ASKPERSON = "askperson";

    /**
     * This page-cache key and CACHEKEY_QUIRYRESULT are filled by loadCustomControlMetas, which
     * runs first, and read by checkDataStatus during beforeBindData.
     */
    private static final String CACHEKEY_DATA_INVALID = "isDataInvalid";

    private static final String CACHEKEY_QUIRYRESULT = "quiryresult";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The source is cast to BillShowParameter, so the page must be opened as a bill. The
        // record id comes from the formPkId custom parameter, the same parameter name the links
        // built in sendMessage carry.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = billShowParameter.getCustomParam("formPkId");
        HRBaseServiceHelper queryMessageHelper = new HRBaseServiceHelper("hlcs_querymessage");
        QFilter idFilter = new QFilter("id", "=", pkId);
        String select = "id,quiryresult";
        QFilter[] filters = {idFilter};
        // Only id and quiryresult are loaded, because this lookup only decides whether the page
        // may open and which state its buttons take.
        DynamicObject askObj = queryMessageHelper.queryOne(select, filters);
        String pageId = billShowParameter.getPageId();
        // The cache is keyed by page id, and checkDataStatus builds its own HRPageCache from the
        // same page id, so it sees these values.
        HRPageCache pageCache = new HRPageCache(pageId);
        if(askObj == null) {
            // 标记失效
            pageCache.put(CACHEKEY_DATA_INVALID, true);
        } else {
            // Setting the pk id makes the bill load this record. When no record is found it is
            // left unset.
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
        checkDataStatus();
    }

    private void checkDataStatus() {
        String pageId = this.getView().getFormShowParameter().getPageId();
        HRPageCache pageCache = new HRPageCache(pageId);

        // loadCustomControlMetas writes this flag in both of its branches, and sets it to true
        // when no record matched formPkId.
        boolean isInvalid = pageCache.get(CACHEKEY_DATA_INVALID, boolean.class);
        if(isInvalid) {
            // The page closes itself, so the tip is raised on the parent view, and sendFormAction
            // is then invoked with that parent view.
            this.getView().close();
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("该链接已失效！", "QueryMobOperationPlugin_0", "hr-hlcs-formplugin",new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        } else {
            // 根据缓存中的标志
            String queryResult = pageCache.get(CACHEKEY_QUIRYRESULT,String.class);
            // The buttons stay usable only when the stored result is exactly "1". Any other value
            // locks the page; for example, a record already answered with "3" reopens read-only.
            if (!HRStringUtils.equals(queryResult, "1")) {
                setOperateStatusCantEdit();
            }
        }
    }

    /**
     * Hides the agree and disagree bars and disables the description field, so a page that was
     * answered earlier, or has just been answered, can no longer be changed.
     */
    private void setOperateStatusCantEdit() {
        getView().setVisible(false,"agree_bar","disagree_bar");
        getView().setEnable(Boolean.valueOf(false), "description");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key selects the result. An exact "agree" writes INT_AGREE and sends the
        // leader message, an exact "disagree" writes INT_DISAGREE only, and any other key leaves
        // the model untouched.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        HRPageCache pageCache = new HRPageCache(getView().getPageId());
        if(operateKey.equals(BTN_AGREE)){
            getModel().setValue(FIELD_QUIRYRESULT, INT_AGREE);
            // This runs before the operation itself, so the leader message is sent and its id
            // stored before the operation's own result is known.
            sendAndSaveQueryMessage();
        } else if(operateKey.equals(BTN_DISAGREE)) {
            getModel().setValue(FIELD_QUIRYRESULT, INT_DISAGREE);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Matching here uses contains, so any key holding "agree", "disagree" included, qualifies.
        // Nothing changes unless the operation reported success.
        if ((operateKey.contains(BTN_AGREE) || operateKey.contains(BTN_DISAGREE))
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            setOperateStatusCantEdit();
            // The page is locked at once so the answer cannot be given again from it, and then the
            // result is copied to the renewal bill.
            updateRenewSignQueryStatus();
        }
    }

    /**
     * Copies the result to the renewal bill referenced by renewbill. isRenew becomes "0" for a
     * disagree result and stays empty for any other, so an agree passes ("3", "").
     */
    private void updateRenewSignQueryStatus() {
        Object renewSignId = getModel().getValue("renewbill");
        // String.valueOf turns an empty field into the text "null", which matches no case and
        // leaves isRenew empty.
        String queryResult = String.valueOf(getModel().getValue(FIELD_QUIRYRESULT));
        String isRenew = "";
        switch (queryResult){
            case INT_DISAGREE:
                isRenew = "0";
                break;
        }
        RenewSignServiceHelper.getInstance().updateQueryResult(renewSignId,queryResult,isRenew);
    }

    /**
     * 1. 发送 续签意向询问 消息给询问人的上级 2. 更新消息所属的询问信息单
     */
    private void sendAndSaveQueryMessage() {
        // The person and leader fields are read with getString and getLong directly, with no null
        // check. The person's name goes into the message text.
        DynamicObject personDy = (DynamicObject) getModel().getValue("person");
        String personName = personDy.getString("name");
        String pkId = String.valueOf(getModel().getValue("id"));
        Long askPerson = personDy.getLong("id");
        DynamicObject leaderDy = (DynamicObject) getModel().getValue("leader");
        // The recipient id is taken from leader, replacing the person id read just above;
        // sendMessage uses it as both recipient and sender.
        askPerson = leaderDy.getLong("id");
        // 生成消息
        long messageId = sendMessageToLeader(personName, askPerson, pkId);
        // 更新消息对应的询问通知单 并保存
        DynamicObject queryMessage = getModel().getDataEntity();
        queryMessage.set("message", messageId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_querymessage");
        helper.updateOne(queryMessage);
    }

    /**
     * 发送管理者评价的消息
     */
    private long sendMessageToLeader(String personName, Long askPerson, String pkId) {
        // The title and content are built from localized fragments placed around the person's
        // name. The PC link opens hlcs_quertpermsg with the same record id.
        String title = ResManager.loadKDString("请对", "QueryMobOperationPlugin_1", "hr-hlcs-formplugin",new Object[0]) +  personName
                + ResManager.loadKDString("进行续签意向询问", "QueryMobOperationPlugin_2", "hr-hlcs-formplugin",new Object[0]);
        String content = ResManager.loadKDString("关于", "QueryMobOperationPlugin_3", "hr-hlcs-formplugin",new Object[0]) + personName
                + ResManager.loadKDString("续签意向询问情况，请进行评价！", "QueryMobOperationPlugin_4", "hr-hlcs-formplugin",new Object[0]);
        String contentUrl = UrlService.getDomainContextUrl() + "/?formId=hlcs_quertpermsg&formPkId=" + pkId;
        Long userId = askPerson;
        String tag = ResManager.loadKDString("续签意向询问", "QueryMobOperationPlugin_5", "hr-hlcs-formplugin",new Object[0]);
        // 注意到这里前往的不是相同的页面，而是 评价的 分开的页面的 PC端页面
        return sendMessage(pkId, title, content, contentUrl, userId, tag);
    }

    /**
     * Builds a notice for one user and returns the id that the message center assigns to it.
     */
    private long sendMessage(String pkId, String title, String content, String contentUrl, Long userId, String tag){

        String client = UrlService.getDomainContextUrl(); // 整站地址

        StringBuilder mobUrl = new StringBuilder(client);
        // A slash is inserted only when the domain URL does not already end with one, so a base
        // "ctx" becomes "ctx/integration/yzjShareOpen.do?..." and a base "ctx/" is not doubled.
        if (!client.trim().endsWith("/")) {
            mobUrl.append("/");
        }
        mobUrl.append("integration/yzjShareOpen.do?")
                .append("mb_formId=").append("hlcs_quertpermsg_mob&formPkId=").append(pkId);

        String mobileUrl = UrlService.getDomainContextUrl() + "/?formId=hlcs_querymessage_mob&formPkId=" + pkId;
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setMobContentUrl(mobUrl.toString());
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        messageInfo.setUserIds(userIds);
        // The single user in the list is also set as the sender, so exactly one user receives the
        // notice.
        messageInfo.setSenderId(userId);
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        // The entity number and the edit operation tie the notice to hlcs_quertpermsg, the same
        // form that the PC link opens.
        messageInfo.setEntityNumber("hlcs_quertpermsg");
        messageInfo.setPubaccNumber("flowassist");
        messageInfo.setOperation("edit");
        messageInfo.setTag(tag);
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
