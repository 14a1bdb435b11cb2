// Stand-in for the host platform: makes the control of a type named in the form metadata.
package kd.bos.stub;

import kd.bos.form.control.Control;

public final class Controls {

    private Controls() {
    }

    public static Control create(String type) {
        switch (type) {
            case "label":
                return new kd.bos.form.control.Label();
            case "button":
                return new kd.bos.form.control.Button();
            case "image":
                return new kd.bos.form.control.Image();
            case "qrcode":
                return new kd.bos.form.control.QRCode();
            case "richtext":
                return new kd.bos.form.control.RichTextEditor();
            case "entrygrid":
                return new kd.bos.form.control.EntryGrid();
            case "toolbar":
                return new kd.bos.form.control.Toolbar();
            case "container":
                return new kd.bos.form.container.Container();
            case "tab":
                return new kd.bos.form.container.Tab();
            case "tree":
                return new kd.bos.form.control.TreeView();
            case "billlist":
                return new kd.bos.list.BillList();
            case "custom":
                return new kd.bos.ext.form.control.CustomControl();
            case "approvalrecord":
                return new kd.bos.workflow.component.ApprovalRecord();
            case "basedataedit":
                return new kd.bos.form.field.BasedataEdit();
            case "comboedit":
                return new kd.bos.form.field.ComboEdit();
            case "fieldedit":
                return new kd.bos.form.field.FieldEdit();
            default:
                return new Control();
        }
    }
}
