/*
 * Fills a read-only mobile view of one renewal signing bill after its data is bound. The bill id
 * arrives as the custom show parameter "businessKey", RenewSignServiceHelper loads that bill as
 * one DynamicObject, and setValue copies its fields into the form's labels and head image. Every
 * label gets a string, so a missing reference, empty date or zero term shows as blank text.
 * Nothing is written back; the form only displays.
 */
package kd.hr.hlcs.formplugin.mobile.renew;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.business.service.helper.RenewSignServiceHelper;

/**
 * 续订签单手机表单插件
 */
public class RenewMobSignBillPlugin extends AbstractMobFormPlugin {

    private static final String LABEL_ONENAME = "onenamelbl";//姓名1

    private static final String LABEL_TWONAME = "twonamelbl";//姓名2

    private static final String LABEL_POSITION = "positionlbl";//任职岗位

    private static final String LABEL_COMPANY = "companylbl";//任职公司

    private static final String LABEL_ADMINORG = "adminorglbl";//所属行政组织

    private static final String LABEL_RESTARTDATE = "restartdatelbl";//续订开始日期

    private static final String LABEL_REENDDATE = "reenddatelbl";//续订结束日期

    private static final String LABEL_RELIMITTYPE = "relimittypelbl";//续订期限类型

    private static final String LABEL_RELIMIT = "relimitlbl";//续订期限

    private static final String LABEL_OLDENDDATE = "oldenddatelbl";//原合同到期日期

    private static final String LABEL_OLDLIMITTYPE = "oldlimittypelbl";//原合同期限类型

    private static final String LABEL_OLDLIMIT = "oldlimitlbl";//原合同期限

    private static final String IMAGE_HEADSCULPTURE = "headsculpture";//头像信息

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object renewBillId = this.getView().getFormShowParameter().getCustomParam("businessKey");
        if (!ObjectUtils.isEmpty(renewBillId)) {
            DynamicObject renewSignDy = RenewSignServiceHelper.getInstance().queryMobOne(renewBillId);
            this.setValue(renewSignDy);
        }
    }

    /**
     * Maps one loaded renewal bill onto the controls named by the LABEL_ and IMAGE_ constants. dy
     * is read directly for every field, so it must not be null.
     */
    private void setValue(DynamicObject dy) {
        String personName = dy.getString("personname");
        // The same person name goes into both name labels.
        Label oneName = this.getControl(LABEL_ONENAME);
        oneName.setText(personName);

        Label twoName = this.getControl(LABEL_TWONAME);
        twoName.setText(personName);

        // Each reference field is checked as an object first, and its name is read through the
        // dotted path only when it is set, so an unset position gives an empty label.
        String position = ObjectUtils.isEmpty(dy.getDynamicObject("position")) ? "" : dy.getString("position.name");
        Label positionLbl = this.getControl(LABEL_POSITION);
        positionLbl.setText(position);

        String company = ObjectUtils.isEmpty(dy.getDynamicObject("company")) ? "" : dy.getString("company.name");
        Label companyLbl = this.getControl(LABEL_COMPANY);
        companyLbl.setText(company);

        String adminorg = ObjectUtils.isEmpty(dy.getDynamicObject("adminorg")) ? "" : dy.getString("adminorg.name");
        Label adminorgLbl = this.getControl(LABEL_ADMINORG);
        adminorgLbl.setText(adminorg);

        // Dates are printed as yyyy/MM/dd with zero-padded month and day; an empty date gives a
        // blank label.
        String reStartdate = ObjectUtils.isEmpty(dy.getDate("restartdate")) ? "" :
                HRDateTimeUtils.format(dy.getDate("restartdate"), "yyyy/MM/dd");
        Label reStartdateLbl = this.getControl(LABEL_RESTARTDATE);
        reStartdateLbl.setText(reStartdate);

        String reEndDate = ObjectUtils.isEmpty(dy.getDate("reenddate")) ? "" :
                HRDateTimeUtils.format(dy.getDate("reenddate"), "yyyy/MM/dd");
        Label reEndDateLbl = this.getControl(LABEL_REENDDATE);
        reEndDateLbl.setText(reEndDate);

        String reLimitType = ObjectUtils.isEmpty(dy.getDynamicObject("relimittype")) ? ""
                : dy.getString("relimittype.name");
        Label reLimitTypeLbl = this.getControl(LABEL_RELIMITTYPE);
        reLimitTypeLbl.setText(reLimitType);

        // A term of 0 counts as unset and shows blank. Otherwise the whole number is followed by
        // the localized unit text from resource key RenewMobSignBillPlugin_0, so a term of 3 shows
        // 3 and then that text.
        String reLimit = dy.getInt("relimit") == 0 ? "" :
                dy.getInt("relimit") + ResManager.loadKDString("年", "RenewMobSignBillPlugin_0",
                        "hr-hlcs-formplugin", new Object[0]);
        Label reLimitLbl = this.getControl(LABEL_RELIMIT);
        reLimitLbl.setText(reLimit);

        String oldEndDate = ObjectUtils.isEmpty(dy.getDate("oldenddate")) ? "" :
                HRDateTimeUtils.format(dy.getDate("oldenddate"), "yyyy/MM/dd");
        Label oldEndDateLbl = this.getControl(LABEL_OLDENDDATE);
        oldEndDateLbl.setText(oldEndDate);

        String oldLimitType = ObjectUtils.isEmpty(dy.getDynamicObject("oldlimittype")) ? ""
                : dy.getString("oldlimittype.name");
        Label oldLimitTypeLbl = this.getControl(LABEL_OLDLIMITTYPE);
        oldLimitTypeLbl.setText(oldLimitType);

        // The original term follows the same rule as the renewal term and reuses the same resource
        // key for its unit text.
        String oldLimit = dy.getInt("oldlimit") == 0 ? "" :
                dy.getInt("oldlimit") + ResManager.loadKDString("年", "RenewMobSignBillPlugin_0",
                        "hr-hlcs-formplugin", new Object[0]);
        Label oldLimitLbl = this.getControl(LABEL_OLDLIMIT);
        oldLimitLbl.setText(oldLimit);

        // A null or empty stored head image path falls back to the default person picture under
        // /images/pc/emotion.
        String headSculPture = HRStringUtils.isEmpty(dy.getString("headsculpture")) ?
                "/images/pc/emotion/default_person_82_82.png" : dy.getString("headsculpture");
        Image image = this.getControl(IMAGE_HEADSCULPTURE);
        image.setUrl(headSculPture);
    }
}
