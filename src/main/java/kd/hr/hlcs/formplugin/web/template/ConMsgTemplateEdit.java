/*
 * Edits a message template bill whose body is typed in a rich text editor but stored in the
 * content field. Choosing a msgtype clears the msgtypefield lookup and turns it on or off, the
 * lookup's F7 list is then filtered to that type, and picking an entry appends its name to the
 * editor text. For bills that are not new, the editor is filled from content before binding. On
 * save the editor text is copied back into content, so content changes only at save.
 */
package kd.hr.hlcs.formplugin.web.template;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * 消息模板编辑页面插件
 *
 */
public class ConMsgTemplateEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {


    private static final String KEY_CONTENT = "content";

    /**
     * Key of the rich text editor control, which is separate from the content field; the two are
     * synced only on load and save.
     */
    private static final String KEY_RICHTEXTEDITORAP = "richtexteditorap";

    private static final String KEY_MSGTYPEFIELD = "msgtypefield";

    private static final String KEY_MSGTYPE = "msgtype";

    /**
     * Registering this plugin on the msgtypefield edit is what makes the platform call
     * beforeF7Select below when that lookup is opened.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = this.getView().getControl(KEY_MSGTYPEFIELD);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The property name tells which lookup raised the event, and only msgtypefield is handled.
        String fieldKey = event.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, KEY_MSGTYPEFIELD)) {
            String magType = (String)this.getModel().getValue(KEY_MSGTYPE);
            // With no message type chosen, only the notification is shown and no filter is set on
            // the list.
            if (HRStringUtils.isEmpty(magType)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择消息类型！",
                        "ConMsgTemplateEdit_0", "hr-hlcs-formplugin", new Object[0]));
                return;
            }
            // 基础过滤条件
            QFilter qFilter = new QFilter("msgtype", "=", magType);
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // The field key selects the reaction: a type change resets the lookup, and a lookup choice
        // inserts text.
        switch (fieldKey) {
            case KEY_MSGTYPE:
                String msgType = (String)this.getModel().getValue(KEY_MSGTYPE);
                // The lookup is cleared on every type change so an entry of the old type cannot
                // stay selected; the null check in the msgtypefield case ends early for this
                // cleared value.
                this.getModel().setValue(KEY_MSGTYPEFIELD, null);
                // An empty type disables the lookup, matching the check done at load time.
                if (HRStringUtils.isEmpty(msgType)) {
                    this.getView().setEnable(false, KEY_MSGTYPEFIELD);
                }else {
                    this.getView().setEnable(true, KEY_MSGTYPEFIELD);
                }
                break;
            case KEY_MSGTYPEFIELD:
                DynamicObject msgTypeField = (DynamicObject)this.getModel().getValue(KEY_MSGTYPEFIELD);
                if (msgTypeField == null) {
                    break;
                }
                RichTextEditor editor = this.getView().getControl(KEY_RICHTEXTEDITORAP);
                // A null editor text is treated as empty, so the name becomes the whole text.
                String editorText = editor.getText() == null ? "" : editor.getText();
                StringBuilder strBuffer = new StringBuilder(editorText);
                // The chosen entry's name is added at the end of the current text. For example,
                // "Dear " plus the name "Name" gives "Dear Name".
                strBuffer.append(msgTypeField.getString("name"));
                editor.setText(strBuffer.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The field is enabled on load only when the record already has a message type; later
        // msgtype changes switch it as well.
        this.getView().setEnable(!HRStringUtils.isEmpty((String) this.getModel().getValue(KEY_MSGTYPE)), KEY_MSGTYPEFIELD);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String enable = this.getModel().getValue("enable").toString();
        OperationStatus operationStatus = parameter.getStatus();
        // Only existing bills load stored content into the editor; a new bill starts with whatever
        // the editor holds.
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            String text = getModel().getValue(KEY_CONTENT).toString();
            RichTextEditor editor = this.getView().getControl(KEY_RICHTEXTEDITORAP);
            editor.setText(text);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = parameter.getStatus();
        // Only the save operation copies the editor text into content, before the save runs, so
        // the saved bill holds what is shown in the editor.
        if (HRStringUtils.equals(operateKey, "save")) {
            this.getModel().setValue(KEY_CONTENT, ((RichTextEditor)this.getView().getControl(KEY_RICHTEXTEDITORAP)).getText());
        }
    }
}
