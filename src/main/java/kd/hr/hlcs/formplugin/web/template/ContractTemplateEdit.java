/*
 * Edits a labour contract template bill whose body is typed in a rich text editor but stored in
 * the content field. Before binding, the editor of a bill that is not new is filled from content,
 * and when the save operation starts, the editor text is written back into content so the saved
 * value matches the screen.
 */
package kd.hr.hlcs.formplugin.web.template;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * 劳动合同模板编辑页面插件
 *
 */
public class ContractTemplateEdit extends HRCoreBaseBillEdit {


    private static final String KEY_CONTENT = "content";

    private static final String KEY_RICHTEXTEDITORAP = "richtexteditorap";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String enable = this.getModel().getValue("enable").toString();
        OperationStatus operationStatus = parameter.getStatus();
        // New bills skip loading, because there is no stored content to show yet.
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
        // Other operations leave content as it is, so edits made in the editor reach the field
        // only through save.
        if (HRStringUtils.equals(operateKey, "save")) {
            this.getModel().setValue(KEY_CONTENT, ((RichTextEditor)this.getView().getControl(KEY_RICHTEXTEDITORAP)).getText());
        }
    }
}
