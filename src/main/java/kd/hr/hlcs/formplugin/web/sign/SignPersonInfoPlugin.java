/*
 * Fills a read-only person information form from an onboarding bill whose id arrives in the custom
 * parameter "id". Before data binding, beforeBindData embeds the "hlcs_contractperinfo" page in
 * the "perinfoap" container. It then loads the bill with the columns in ONBOARD_CLOUMN, sets the
 * visibility of the "ermanflex" panel and the enrollment status label and icon, and copies
 * matching properties into this form's model and several labels. If the id is missing nothing is
 * filled; if only the bill is missing, the embedded page is still shown.
 */
package kd.hr.hlcs.formplugin.web.sign;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;

public class SignPersonInfoPlugin extends AbstractFormPlugin {

    /**
     * Comma-separated selection list for queryOne. Dotted entries such as "org.name" read a field
     * of a referenced object. Only properties selected here carry values that beforeBindData can
     * copy into the model.
     */
    private static final String ONBOARD_CLOUMN ="hrbu,affiliateadminorg,empgroup,org.name," +
            "picturefield,creator.name,createtime,barcode,billno,empnumber,name,aadminorg,aposition," +
            "acompany,ajob,aenterprise,effectdate,alaborreltype,alaborrelstatus,hasprobationperiod," +
            "probationtime,perprobationtime,regulardata,enrollstatus";
    @Override
    public void beforeBindData(final EventObject e) {
        final IDataModel model = this.getModel();
        final IFormView formView = this.getView();
        Object objPk = formView.getFormShowParameter().getCustomParam("id");
        if (objPk == null) {
            return;
        }
        // The embedded page is opened before the bill lookup, so it appears even when the lookup
        // below returns null.
        this.showBaseInfoPage("hlcs_contractperinfo", Long.valueOf(objPk.toString()));
        HRBaseServiceHelper help = new HRBaseServiceHelper("hpbs_onbrdbillbase");
        DynamicObject dy = help.queryOne(ONBOARD_CLOUMN, objPk);
        if(dy == null){
            return;
        }
        this.setERManView(dy);
        this.setEnrollStatusShow(dy);
        DynamicObject modleDy = model.getDataEntity();
        final DataEntityPropertyCollection dataPros = modleDy.getDataEntityType().getProperties();
        if(dataPros != null && dataPros.size() >= 1){
            // Values are copied by property name from the bill to this form's entity. A reference
            // value is reduced to its id before setValue; any other value is passed as it is.
            for (final IDataEntityProperty pro : dataPros) {
                String proName = pro.getName();
                // "name" is also written as text into the "namestr" label, using an empty string
                // when the bill has no name.
                if("name".equals(proName)){
                    ILocaleString nameValue = dy.getLocaleString("name");
                    Label nameStr = this.getView().getControl("namestr");
                    nameStr.setText(nameValue == null?"":nameValue.getLocaleValue());
                }
                Object objModel = dy.get(proName);
                if(objModel instanceof  DynamicObject){
                    model.setValue(proName, ((DynamicObject)objModel).getLong("id"));
                }else {
                    model.setValue(proName, dy.get(proName));
                }
            }
            String barCode = dy.getString("barcode");
            QRCode qrCode = this.getView().getControl("qrcode");
            // The barcode string itself becomes the QR code content.
            qrCode.setUrl(barCode);
            ILocaleString orgNamestr = dy.getLocaleString("org.name");
            if(orgNamestr != null){
                String orgName = orgNamestr.getLocaleValue();
                Label orglbt = this.getView().getControl("org");
                orglbt.setText(orgName);
            }
            ILocaleString trackingpersonstr = dy.getLocaleString("creator.name");
            if(trackingpersonstr != null){
                String trackingpersonName = trackingpersonstr.getLocaleValue();
                Label trackingperson = this.getView().getControl("creator");
                trackingperson.setText(trackingpersonName);
            }
            Date remindDate = dy.getDate("createtime");
            if(remindDate != null){
                // Only the date part of createtime is shown, for example 2020-03-05, with no time
                // of day.
                SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
                Label reminddate = this.getView().getControl("createtime");
                reminddate.setText(sd.format(remindDate));
            }
            String isProbation = dy.getString("hasprobationperiod");
            // Only the exact string "0" hides the three probation fields. Any other value,
            // including null, leaves their visibility unchanged.
            if("0".equals(isProbation)){
                this.getView().setVisible(false, "probationtime","perprobationtime","regulardata");
            }
        }
    }

    /**
     * Maps the enrollstatus code to an icon, a colour and a localized text: "1" pending, "0"
     * onboarding, "-2" pending effect, "2" onboarded, "-1" terminated. An unmatched code leaves
     * the icon alone and the label with only its font size. enrollstatus must be non-null here,
     * since a switch on a null String throws NullPointerException.
     */
    private void setEnrollStatusShow(DynamicObject dy) {
        IFormView view = getView();
        IDataModel model = view.getModel();
        String enrollStatus = dy.getString("enrollstatus");

        // The label metadata is built fresh under the key "lblenrollstatus", so colour and text
        // are applied to the new metadata rather than to a live control.
        LabelAp enrollStatusLabel = new HRLabelAp.Builder("lblenrollstatus").setFontSize(14).build();
        Image enrollStatusImg = view.getControl("enrollstatusimg");

        switch (enrollStatus) {
            case "1":
                setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_drz_24_24.png", "#FC6C6A", ResManager.loadKDString("待入职","SignPersonInfoPlugin_0","hr-hlcs-formplugin",new Object[0]));
                break;
            case "0":
                setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_rz_24_24.png", "#FC8555", ResManager.loadKDString("入职中","SignPersonInfoPlugin_1","hr-hlcs-formplugin",new Object[0]));
                break;
            case "-2":
                setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_dsx_24_24.png", "#55A0F5", ResManager.loadKDString("待生效","SignPersonInfoPlugin_2","hr-hlcs-formplugin",new Object[0]));
                break;
            case "2":
                setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_yrz_24_24.png", "#26B175", ResManager.loadKDString("已入职","SignPersonInfoPlugin_3","hr-hlcs-formplugin",new Object[0]));
                break;
            case "-1":
                setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/state/pc_icon_zz.png", "#FC6C6A", ResManager.loadKDString("入职终止","SignPersonInfoPlugin_4","hr-hlcs-formplugin",new Object[0]));
                break;
        }
        // Pushes the built metadata to the view under the label's key; without this step the
        // colour and text set above would not reach the page.
        view.updateControlMetadata(enrollStatusLabel.getKey(),enrollStatusLabel.createControl());

    }

    private void setEnrollStatusLblImg(LabelAp enrollStatusLabel, Image enrollStatusImg, String iconUrl, String color, String statusName) {
        enrollStatusImg.setUrl(iconUrl);
        enrollStatusLabel.setForeColor(color);
        enrollStatusLabel.setName(new LocaleString(statusName));
    }

    /**
     * The "ermanflex" panel is visible only when enrollstatus equals "2"; every other status hides
     * it.
     */
    private void setERManView(DynamicObject dy) {
        String enrollStatus = dy.getString("enrollstatus");

        boolean isVisible = HRStringUtils.equals(enrollStatus, "2");
        this.getView().setVisible(isVisible, "ermanflex");
    }

    /**
     * Opens the given form in view mode inside the "perinfoap" container and passes the bill id to
     * it as "entrybill".
     */
    private void showBaseInfoPage(final String opPage, final Long entryBill) {
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("perinfoap");
        formShowParameter.setFormId(opPage);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("entrybill", entryBill);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }
}
