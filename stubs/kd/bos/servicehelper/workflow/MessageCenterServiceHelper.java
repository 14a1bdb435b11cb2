// Stand-in for the host platform: the message center; sent messages are kept in the store (wf_msg_message) and recorded.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Out;
import kd.bos.stub.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {

    public static final String ENTITY = "wf_msg_message";

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo info) {
        DynamicObject msg = new DynamicObject(Store.type(ENTITY));
        msg.set("title", info.getTitle());
        msg.set("content", info.getContent());
        msg.set("receivers", String.valueOf(info.getUserIds()));
        msg.set("entitynumber", info.getEntityNumber());
        msg.set("bizdataid", info.getBizDataId());
        msg.set("contenturl", info.getContentUrl());
        msg.set("mobcontenturl", info.getMobContentUrl());
        msg.set("type", info.getType());
        long id = (Long) Store.save(ENTITY, msg).getPkValue();
        info.setId(id);
        Out.event("message-sent", "to " + info.getUserIds() + " \"" + info.getTitle() + "\": " + info.getContent()
                + (info.getContentUrl() == null ? "" : " link " + info.getContentUrl()));
        return id;
    }

    public static boolean retractMessage(Long msgId) {
        return Store.delete(ENTITY, msgId);
    }
}
