/*
 * Fills the labels and header image of a mobile renewal page from the record named by the formPkId
 * parameter. After binding, afterBindData fetches that record through
 * RenewQueryServiceHelper.queryMobValueById, and setValue writes each field straight onto its
 * control as text, not through the model. Empty references and dates become blank text, zero
 * limits become blank, and a missing head image falls back to a default picture.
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
import kd.hr.hlcs.business.service.helper.RenewQueryServiceHelper;

public class QueryMobPlugin extends AbstractMobFormPlugin {
    private static final String LABEL_ONENAME = "onenamelbl";
    private static final String LABEL_TWONAME = "twonamelbl";
    private static final String LABEL_POSITION = "positionlbl";
    private static final String LABEL_COMPANY = "companylbl";
    private static final String LABEL_ADMINORG = "adminorglbl";
    private static final String LABEL_RESTARTDATE = "restartdatelbl";
    private static final String LABEL_REENDDATE = "reenddatelbl";
    private static final String LABEL_RELIMITTYPE = "relimittypelbl";
    private static final String LABEL_RELIMIT = "relimitlbl";
    private static final String LABEL_OLDENDDATE = "oldenddatelbl";
    private static final String LABEL_OLDLIMITTYPE = "oldlimittypelbl";
    private static final String LABEL_OLDLIMIT = "oldlimitlbl";
    private static final String IMAGE_HEADSCULPTURE = "headsculpture";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object renewBillId = getView().getFormShowParameter().getCustomParam("formPkId");
        // Without formPkId no query runs and the labels keep whatever text they already had.
        if (!ObjectUtils.isEmpty(renewBillId)) {
            // The result goes straight to setValue, which calls methods on it without a null
            // check.
            DynamicObject renewSignDy = RenewQueryServiceHelper.getInstance().queryMobValueById(renewBillId);
            setValue(renewSignDy);
        }
    }

    /**
     * 给手机端字段赋值
     * @param dy 续签单数据
     */
    private void setValue(DynamicObject dy){
        // Each reference is checked for emptiness before its name is read, so an unset person,
        // position, company or org shows as blank. The person's name fills both name labels.
        String personName = ObjectUtils.isEmpty(dy.getDynamicObject("person")) ? "" : dy.getString("person.name");
        Label oneName = getControl(LABEL_ONENAME);
        oneName.setText(personName);
        Label twoName = getControl(LABEL_TWONAME);
        twoName.setText(personName);
        String position = ObjectUtils.isEmpty(dy.getDynamicObject("position")) ? "" : dy.getString("position.name");
        Label positionLbl = getControl(LABEL_POSITION);
        positionLbl.setText(position);
        String company = ObjectUtils.isEmpty(dy.getDynamicObject("company")) ? "" : dy.getString("company.name");
        Label companyLbl = getControl(LABEL_COMPANY);
        companyLbl.setText(company);
        String adminorg = ObjectUtils.isEmpty(dy.getDynamicObject("adminorg")) ? "" : dy.getString("adminorg.name");
        Label adminorgLbl = getControl(LABEL_ADMINORG);
        adminorgLbl.setText(adminorg);
        // Dates are formatted as yyyy/MM/dd, with a two-digit month and day. An empty date gives
        // blank text.
        String reStartdate = ObjectUtils.isEmpty(dy.getDate("restartdate")) ? "" :
                HRDateTimeUtils.format(dy.getDate("restartdate"),"yyyy/MM/dd");
        Label reStartdateLbl = getControl(LABEL_RESTARTDATE);
        reStartdateLbl.setText(reStartdate);
        String reEndDate = ObjectUtils.isEmpty(dy.getDate("reenddate")) ? "" :
                HRDateTimeUtils.format(dy.getDate("reenddate"),"yyyy/MM/dd");
        Label reEndDateLbl = getControl(LABEL_REENDDATE);
        reEndDateLbl.setText(reEndDate);
        String reLimitType = ObjectUtils.isEmpty(dy.getDynamicObject("relimittype")) ? "" :
                dy.getString("relimittype.name");
        Label reLimitTypeLbl = getControl(LABEL_RELIMITTYPE);
        reLimitTypeLbl.setText(reLimitType);
        // A limit of 0 counts as unset and shows blank. Otherwise the localized year unit is
        // appended to the number, so 3 becomes 3 followed by that unit.
        String reLimit = dy.getInt("relimit") == 0 ? "" :
                dy.getInt("relimit") + ResManager.loadKDString("年", "QueryMobPlugin_0", "hr-hlcs-formplugin",new Object[0]);
        Label reLimitLbl = getControl(LABEL_RELIMIT);
        reLimitLbl.setText(reLimit);
        String oldEndDate = ObjectUtils.isEmpty(dy.getDate("oldenddate")) ? "" :
                HRDateTimeUtils.format(dy.getDate("oldenddate"), "yyyy/MM/dd");
        Label oldEndDateLbl = getControl(LABEL_OLDENDDATE);
        oldEndDateLbl.setText(oldEndDate);
        String oldLimitType = ObjectUtils.isEmpty(dy.getDynamicObject("oldlimittype")) ? "" :
                dy.getString("oldlimittype.name");
        Label oldLimitTypeLbl = getControl(LABEL_OLDLIMITTYPE);
        oldLimitTypeLbl.setText(oldLimitType);
        String oldLimit = dy.getInt("oldlimit") == 0 ? "" :
                dy.getInt("oldlimit") + ResManager.loadKDString("年", "QueryMobPlugin_0", "hr-hlcs-formplugin",new Object[0]);
        Label oldLimitLbl = getControl(LABEL_OLDLIMIT);
        oldLimitLbl.setText(oldLimit);
        // A blank headsculpture value falls back to the default person image path; any other value
        // is used unchanged as the image URL.
        String headSculPture = HRStringUtils.isEmpty(dy.getString("headsculpture")) ?
                "/images/pc/emotion/default_person_82_82.png" : dy.getString("headsculpture");
        Image image = this.getControl(IMAGE_HEADSCULPTURE);
        image.setUrl(headSculPture);
    }
}
