// Stand-in for the host platform: a message to users (title, content, receivers, link).
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_MESSAGE = "message";

    public static final String TYPE_NOTICE = "notice";

    private Long id;

    private ILocaleString messageTitle;

    private ILocaleString messageContent;

    private List<Long> userIds = new ArrayList<>();

    private String type;

    private String tag;

    private String entityNumber;

    private String bizDataId;

    private String contentUrl;

    private String mobContentUrl;

    private String operation;

    private String pubaccNumber;

    private Long senderId;

    private String senderName;

    private String notifyType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return messageTitle == null ? null : messageTitle.getLocaleValue();
    }

    public void setTitle(String title) {
        this.messageTitle = new LocaleString(title);
    }

    public void setMessageTitle(ILocaleString title) {
        this.messageTitle = title;
    }

    public String getContent() {
        return messageContent == null ? null : messageContent.getLocaleValue();
    }

    public void setContent(String content) {
        this.messageContent = new LocaleString(content);
    }

    public void setMessageContent(ILocaleString content) {
        this.messageContent = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(String bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = String.valueOf(bizDataId);
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getPubaccNumber() {
        return pubaccNumber;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    private java.util.Date sendTime;

    public java.util.Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(java.util.Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }
}
