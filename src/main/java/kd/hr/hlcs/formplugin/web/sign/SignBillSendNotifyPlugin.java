/*
 * Builds and sends a contract-signing notice. The message template has four placeholders: time,
 * place, contact person and contact number. Before binding, the preview field "sendmsg" is filled
 * with marker labels, and every property change rebuilds it from the current field values. The
 * "sendmsgbt" operation is first checked in beforeDoOperation for completeness and phone format.
 * Once it passes, afterDoOperation sends the preview text through the message center to the users
 * passed in the "id" custom parameter plus the current user, then returns "success" or "fail" to
 * the parent view.
 */
package kd.hr.hlcs.formplugin.web.sign;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description : 合同新签-发送通知界面插件
 */
public class SignBillSendNotifyPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(SignBillSendNotifyPlugin.class);

    /**
     * MessageFormat template: {0} time, {1} place, {2} contact person, {3} contact number; its
     * three lines are joined with CRLF.
     */
    private String content = ResManager.loadKDString("亲爱的小伙伴：", "SignBillSendNotifyPlugin_14", "hr-hlcs-formplugin", new Object[0])
            + "\r\n"  + ResManager.loadKDString("    您好！欢迎你加入我们团队成为我们大家庭的一员，为充分保障双方的权益，请您于{0}，前往{1}，签订劳动合同。感谢您的配合！", "SignBillSendNotifyPlugin_16", "hr-hlcs-formplugin", new Object[0])
            + "\r\n" + ResManager.loadKDString("    如有其它疑问请您联系{2}，({3})", "SignBillSendNotifyPlugin_17", "hr-hlcs-formplugin", new Object[0]);

    /**
     * Each marker stands in for an empty field, so the preview shows which values are still
     * missing.
     */
    private String defaultTime= ResManager.loadKDString("#时间#", "SignBillSendNotifyPlugin_7", "hr-hlcs-formplugin", new Object[0]);
    private String defaultLocation= ResManager.loadKDString("#地点#", "SignBillSendNotifyPlugin_8", "hr-hlcs-formplugin", new Object[0]);
    private String defaultContacter= ResManager.loadKDString("#联系人#", "SignBillSendNotifyPlugin_9", "hr-hlcs-formplugin", new Object[0]);
    private String defaultContact= ResManager.loadKDString("#联系方式#", "SignBillSendNotifyPlugin_10", "hr-hlcs-formplugin", new Object[0]);

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Fills every placeholder with its marker so the preview is complete before the user
        // enters anything.
        String format = MessageFormat.format(content, defaultTime, defaultLocation, defaultContacter,defaultContact);
        this.getModel().setValue("sendmsg", format);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any change rebuilds "sendmsg" from the template, so hand edits to the preview are
        // replaced on the next field change.
        formatContentStr();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final IDataModel model = this.getModel();
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String key = formOperate.getOperateKey();
        if ("sendmsgbt".equals(key)) {
            Object signTime = model.getValue("signtime");
            String signAddress = (String) model.getValue("signaddress");
            String linkMan = (String) model.getValue("linkman");
            String linkMantacts=(String)model.getValue("linkmantacts");
            // The two checks are independent, so both errors can show at once; either one cancels
            // the operation and nothing is sent.
            if (null==signTime || HRStringUtils.isEmpty(signAddress)|| HRStringUtils.isEmpty(linkMan) || HRStringUtils.isEmpty(linkMantacts)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写时间、地点、联系人、联系方式信息", "SignBillSendNotifyPlugin_11", "hr-hlcs-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // Only a non-empty number is format-checked; for example "0571-8888" passes, while
            // "+86 138" fails on the plus sign and the space.
            if(!HRStringUtils.isEmpty(linkMantacts) && !checkContract(linkMantacts)){
                this.getView().showErrorNotification(ResManager.loadKDString("请输入电话号码", "SignBillSendNotifyPlugin_15", "hr-hlcs-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final IDataModel model = this.getModel();
        final String opKey = args.getOperateKey();
        if ("sendmsgbt".equals(opKey)) {
            String contentStr = (String) model.getValue("sendmsg");
            // The current user becomes the sender and is also appended to the recipients in
            // sendMessage.
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // Recipient user ids come from the opener through the "id" custom parameter.
            List<Long> sendUserIds = this.getView().getFormShowParameter().getCustomParam("id");
            try {
                sendMessage(sendUserIds, ResManager.loadKDString("合同签订通知", "SignBillSendNotifyPlugin_12", "hr-hlcs-formplugin", new Object[0]), contentStr, userId, ResManager.loadKDString("合同新签", "SignBillSendNotifyPlugin_13", "hr-hlcs-formplugin", new Object[0]));
                this.getView().returnDataToParent("success");
            } catch (Exception e) {
                // Any exception from sending returns "fail" to the parent and only logs the
                // message text.
                this.getView().returnDataToParent("fail");
                logger.error("发送签订通知失败" + e.getMessage());
            }
        }
    }

    private long sendMessage(final List<Long> sendUserIds, final String title, final String content, final Long userId, final String tag) {
        final MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        // Appends the sender to the list passed in, which is the list obtained from the show
        // parameter, so the sender also receives the notice.
        sendUserIds.add(userId);
        messageInfo.setUserIds(sendUserIds);
        messageInfo.setSenderId(userId);
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setEntityNumber("hlcs_sendsignednotify");
        messageInfo.setPubaccNumber("flowassist");
        messageInfo.setOperation("edit");
        messageInfo.setTag(tag);
        // Returns the message center's result, which afterDoOperation does not use.
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 格式化自定义内容模板
     */
    private void formatContentStr() {
        final IDataModel model = this.getModel();
        Object signTime = model.getValue("signtime");
        String signAddress = (String) model.getValue("signaddress");
        String linkMan = (String) model.getValue("linkman");
        String linkMantacts=(String)model.getValue("linkmantacts");

        // Formats the time to minute precision in the filled notice.
        SimpleDateFormat sd=new SimpleDateFormat("yyyy-MM-dd HH:mm");

        String signTimeFormat = null==signTime ? defaultTime : sd.format(signTime);

        String signAddressFormat = HRStringUtils.isEmpty(signAddress)? defaultLocation : signAddress;

        String contacterFormat = HRStringUtils.isEmpty(linkMan)? defaultContacter :linkMan;

        String contactFormat = HRStringUtils.isEmpty(linkMantacts)? defaultContact :linkMantacts;

        String contentFormat = MessageFormat.format(content,signTimeFormat,signAddressFormat,contacterFormat,contactFormat);
        model.setValue("sendmsg", contentFormat);
    }

    /**
     * 验证联系方式
     */
    private boolean checkContract(String linkMantacts) {
        // Accepts one or more characters that are each a digit or a hyphen.
        String pattenStr = "^[\\d-]+$";
        Pattern compile = Pattern.compile(pattenStr);
        return compile.matcher(linkMantacts).matches();
    }
}
