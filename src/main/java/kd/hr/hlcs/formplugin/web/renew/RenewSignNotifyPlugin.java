/*
 * Edits and sends a contract renewal signing notice. The message field holds a localized template
 * with four slots, filled in order with signing time, place, contact person and contact method. An
 * empty field shows its placeholder instead. beforeBindData fills the message with all four
 * placeholders, and every property change rebuilds it from the current field values. The messagebt
 * operation sends the text to the users passed in the id parameter plus the current user, and
 * returns success or fail to the parent form according to the message id.
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 续签签约通知
 * 
 */
public class RenewSignNotifyPlugin extends AbstractFormPlugin {

    /**
     * 内容
     */
    private String CONTENT =
            ResManager.loadKDString("亲爱的小伙伴：\r\n" + "    您好！您与公司签订的劳动合同即将到期。公司对您入职以来所做的贡献和努力，表示诚挚的感谢，也为您取得的进步和成长感到高兴，我们非常希望与您一道继续前行！\r\n"
                    + "    请您于%s，前往%s，续签劳动合同。如因故无法参加，请及时告知！\r\n" + "    如有其它疑问请您联系%s(%s)", "RenewSignNotifyPlugin_12",
                    "hr-hlcs-formplugin", new Object[0]);

    /**
     * 通知信息
     */
    private static final String FIELD_MESSAGE = "message";
    /**
     * 签约时间
     */
    private static final String FIELD_DATE = "date";
    /**
     * 签约地点
     */
    private static final String FIELD_PLACE = "place";
    /**
     * 联系人
     */
    private static final String FIELD_LINKMAN = "linkman";
    /**
     * 联系方式
     */
    private static final String FIELD_PHONE = "phone";
    /**
     * 发布
     */
    private static final String BTN_MESSAGEBT = "messagebt";

    /**
     * 默认内容时间占位
     */
    private String defaultTime = ResManager.loadKDString("#时间#", "RenewSignNotifyPlugin_6", "hr-hlcs-formplugin",
            new Object[0]);
    /**
     * 默认内容地点占位
     */
    private String defaultLocation = ResManager.loadKDString("#地点#", "RenewSignNotifyPlugin_7",
            "hr-hlcs-formplugin", new Object[0]);
    /**
     * 默认内容联系人占位
     */
    private String defaultContacter = ResManager.loadKDString("#联系人#", "RenewSignNotifyPlugin_8",
            "hr-hlcs-formplugin", new Object[0]);
    /**
     * 默认内容联系方式占位
     */
    private String defaultContact = ResManager.loadKDString("#联系方式#", "RenewSignNotifyPlugin_9",
            "hr-hlcs-formplugin", new Object[0]);

    /**
     * 事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    /**
     * The first view shows the template with all four placeholders, before any field is filled.
     */
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        model.setValue(FIELD_MESSAGE, String.format(CONTENT, defaultTime, defaultLocation, defaultContacter, defaultContact));
    }

    /**
     * Any property change rebuilds the whole message from the template, so edits typed directly
     * into the message field are replaced on the next rebuild.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        this.formatContentStr();
    }

    /**
     * Only the messagebt operation sends the notice. Its outcome is judged by the returned message
     * id alone.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = getModel();
        String opKey = args.getOperateKey();
        if (BTN_MESSAGEBT.equals(opKey)) {
            String contentStr = (String) model.getValue(FIELD_MESSAGE);
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // The recipient ids come from the id parameter the opening form passed in. The list
            // must allow adds, because sendMessage appends the sender to it.
            List<Long> sendUserIds = this.getView().getFormShowParameter().getCustomParam("id");
            long messageId = this.sendMessage(sendUserIds, ResManager.loadKDString("合同续签通知",
                    "RenewSignNotifyPlugin_10", "hr-hlcs-formplugin", new Object[0]), contentStr, userId,
                    ResManager.loadKDString("合同续签", "RenewSignNotifyPlugin_11", "hr-hlcs-formplugin", new Object[0]));
            // A message id of 0 is taken as a failed send and reported to the parent as fail.
            if (0L != messageId) {
                this.getView().returnDataToParent("success");
            } else {
                this.getView().returnDataToParent("fail");
            }
        }

    }

    /**
     * 发送普通消息
     */
    private long sendMessage(List<Long> sendUserIds, String title, String content, Long userId, String tag) {
        // Builds a plain message with the given title, content and tag.
        MessageInfo messageInfo = new MessageInfo();
        // 消息类型
        messageInfo.setType("message");
        // 标题
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        // 消息接收人
        sendUserIds.add(userId);
        messageInfo.setUserIds(sendUserIds);
        // 发送人
        messageInfo.setSenderId(userId);
        // 发送时间
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        // 实体编码
        messageInfo.setEntityNumber("hlcs_renewsignnotify");
        // 公共号
        messageInfo.setPubaccNumber("flowassist");
        messageInfo.setOperation("edit");
        messageInfo.setTag(tag);
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 格式化内容字符
     */
    private void formatContentStr() {
        IDataModel model = this.getModel();
        Object signTime = model.getValue(RenewSignNotifyPlugin.FIELD_DATE);
        String signAddress = (String) model.getValue(RenewSignNotifyPlugin.FIELD_PLACE);
        String linkMan = (String) model.getValue(RenewSignNotifyPlugin.FIELD_LINKMAN);
        String linkManPhone = (String) model.getValue(RenewSignNotifyPlugin.FIELD_PHONE);
        // Signing time is shown to the minute, as year-month-day hour:minute.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Each empty field falls back to its placeholder. For example, with only the place filled
        // in, the place appears in the second slot and the other three slots keep their
        // placeholders.
        String signTimeFormat = null == signTime ? defaultTime : sd.format(signTime);
        String signAddressFormat = HRStringUtils.isEmpty(signAddress) ? defaultLocation : signAddress;
        String contacterFormat = HRStringUtils.isEmpty(linkMan) ? defaultContacter : linkMan;
        String contactFormat = HRStringUtils.isEmpty(linkManPhone) ? defaultContact : linkManPhone;
        // The four values fill the template's four %s slots in the same order as beforeBindData:
        // time, place, contact person, contact method.
        String contentFormat =
                String.format(CONTENT, signTimeFormat, signAddressFormat, contacterFormat, contactFormat);
        model.setValue(RenewSignNotifyPlugin.FIELD_MESSAGE, contentFormat);
    }
}
