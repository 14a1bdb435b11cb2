/*
 * Fills a read-only card showing a person's profile and their reporting superiors, then lets the
 * user start a chat with the direct superior. Before binding, loadPersonInfo reads the entrybill,
 * employee and person custom parameters. It fetches a key/value profile map from either the
 * employee service or the onboarding bill and writes it into labels and the head image. The person
 * id separately drives the superior lookup. getDirectSuperior stores the direct superior's id in
 * the page cache, which click later reads to open the chat, and showNoData and hideInfo switch the
 * superior section to its empty state.
 */
package kd.hr.hlcs.formplugin.web.file;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCooperateHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hlcs.business.service.helper.LaborContractServiceHelper;

/**
 * 劳动关系卡片-人员信息（插件）
 *
 */
public class LaborPersonInfoPlugin extends HRDynamicFormBasePlugin {
    private static Log logger = LogFactory.getLog(LaborPersonInfoPlugin.class);
    /**
     * Key of the clickable control that starts a chat with the direct superior; showNoData also
     * hides it.
     */
    private static final String VECTOR_PERSON_CHAT = "personvectorchat";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The card is display only, so the view is put into view status before its data is loaded.
        this.getView().setStatus(OperationStatus.VIEW);
        loadPersonInfo();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this control is registered here, so click receives events from the chat control.
        this.addClickListeners(new String[] {VECTOR_PERSON_CHAT});
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The cache entry exists only after getDirectSuperior has found the direct superior's
        // record; without it the click does nothing.
        String superiorId = this.getPageCache().get("superioruserid");
        if(superiorId == null) {
            return;
        }
        if (HRStringUtils.equals(key, VECTOR_PERSON_CHAT) && !HRStringUtils.isEmpty(superiorId)) {
            HRCooperateHelper.startYzjChat(superiorId, this.getView());
        }
    }

    private void loadPersonInfo() {
        IFormView formView = this.getView();
        Map<String, Object> paramMap = formView.getFormShowParameter().getCustomParams();
        Object billId = paramMap.get("entrybill");
        Object empId = paramMap.get("employee");
        Object perId = paramMap.get("person");
        Map<String, Object> map = new HashMap();
        Long employeeId = null;
        Long personId = null;
        // Without a bill id or an employee id there is no source for the profile, so only the
        // empty superior state is shown; a person id alone is not enough.
        if (billId == null && empId == null) {
            this.showNoData();
            return;
        } else {
            if (empId != null) {
                employeeId = Long.valueOf(empId.toString());
            }
            if (perId != null) {
                personId = Long.valueOf(perId.toString());
            }

            //根据员工id获取员工对应的任职经历
            if (employeeId != null) {
                // The service result is untyped, so it is cast to a raw Map; the keys read below
                // are upper-case names such as PERSONNAME.
                map = (Map) HRMServiceHelper.invokeHRService("hers", "IHERSService", "queryPersonInfoByEmployeeId", new Object[] {employeeId});
            }
            //当携带入职档案业务单据id时，查询入职单据数据
            if (billId != null) {
                // This runs after the employee query, so when both ids are given the onboarding
                // bill's data replaces the employee data.
                map = LaborContractServiceHelper.queryOndoardBill(billId);
            }
        }
        //获取对应人员的汇报上级id
        List<Long> leaderIds = new ArrayList<>();
        // A null or zero person id skips the lookup and leaves the list empty, which later leads
        // to showNoData.
        if (personId != null && personId != 0L) {
            leaderIds = getSuperiorIds(personId);
        }
        // A null or empty map leaves every label unchanged and skips the superior section
        // entirely, so showNoData is not called on this path.
        if (map != null && map.size() >= 1) {

            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            String personHeadImage = (String) map.get("PERSONHEADIMAGE");
            String personName = (String) map.get("PERSONNAME");
            String personNumber = (String) map.get("PERSONNUM");
            String orgName = (String) map.get("ADMINORGNAME");
            String companyName = (String) map.get("COMPANYNAME");
            String posName = (String) map.get("POSITIONNAME");
            String jobName = (String) map.get("JOBNAME");

            String entryDateStr = null;
            Object startDateObj = map.get("ENTRELSTARTDATE");
            if (startDateObj instanceof Date) {
                Date entryDate = (Date) startDateObj;
                entryDateStr = sd.format(entryDate);
            } else if (startDateObj instanceof String) {
                entryDateStr = (String) startDateObj;
                entryDateStr = entryDateStr.substring(0, 10);
            }

            String laborTypeName = (String) map.get("LABORTYPENAME");
            String laborStatusName = (String) map.get("LABORSTATUNAME");
            String gender = (String) map.get("PERSONGENDER");
            // 设置头像
            Image imgHeadSculpture = formView.getControl("imgheadsculpture");
            if (HRStringUtils.isEmpty(personHeadImage)) {
                // A missing head image falls back to the default picture; getImageFullUrl turns
                // the relative path into a full URL.
                personHeadImage = "/images/pc/emotion/default_person_82_82.png";
            }
            imgHeadSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(personHeadImage));
            // 设置人员名称
            Label lblPersonName = formView.getControl("pername");
            lblPersonName.setText(personName);
            // 设置人员工号
            Label lblPersonNumber = formView.getControl("pernumber");
            lblPersonNumber.setText(personNumber);
            // 设置行政组织 ，
            Label lblOrgName = formView.getControl("adminorgvalue");
            lblOrgName.setText(orgName);
            // 设置关联任职经历公司，
            Label lblComName = formView.getControl("companyvalue");
            lblComName.setText(companyName);
            // 设置职位，当职位为空时，显示岗位
            Label lblPosOrJobName = formView.getControl("posorjob");
            // Example: an empty posName with a set jobName shows the job name; when both are set,
            // the position wins.
            String posOrJobName = HRStringUtils.isEmpty(posName) ? jobName : posName;
            lblPosOrJobName.setText(posOrJobName);
            // 设置劳动形式
            Label laborTypeValue = formView.getControl("labortypevalue");
            laborTypeValue.setText(laborTypeName);
            // 设置劳动关系状态
            Label laborStatusValue = formView.getControl("laborstatusvalue");
            laborStatusValue.setText(laborStatusName);

            //根据性别设置头像
            if ("1".equals(gender)) {
                formView.setVisible(false, new String[]{"ladyimg"});
            } else if ("2".equals(gender)) {
                formView.setVisible(false, new String[]{"genterimg"});
            } else {
                formView.setVisible(false, new String[]{"ladyimg", "genterimg"});
            }

            // When no superiors are found, the empty state is shown instead of names.
            if (CollectionUtils.isEmpty(leaderIds)) {
                this.showNoData();
                return;
            }
            //设置直接上级和间接上级
            this.getDirectSuperior(leaderIds);
        }
    }

    // 按行政汇报关系获取上级id
    private List<Long> getSuperiorIds(Long personId) {

        List<Long> leaderIds = new ArrayList<>();
        Map<Long, List<Long>> leaderIdMap = (Map) HRMServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSService", "getSuperiorByAdministrativeReport",
                new Object[]{personId, null, null});
        // Only the first entry of the returned map is read, and its value list is taken as the
        // ordered chain of superiors; an empty map gives an empty list.
        if (!leaderIdMap.isEmpty()) {
            Set<Map.Entry<Long, List<Long>>> entries = leaderIdMap.entrySet();
            Map.Entry<Long, List<Long>> firstEntry = entries.iterator().next();
            leaderIds = firstEntry.getValue();
        }

        logger.info("LaborPersonInfoPlugin, get superiorIds=" + leaderIds);
        return leaderIds;
    }

    private void getDirectSuperior(List<Long> leaderIds) {
        IFormView formView = this.getView();
        //直接上级是集合的第一个
        Long leaderId = leaderIds.get(0);
        // queryOriginalOne reads the id and name of the hers_person record for this id. A null
        // result means the direct superior is unknown, so the whole superior section goes to its
        // empty state.
        DynamicObject leaderInfo = (new HRBaseServiceHelper("hers_person")).queryOriginalOne("id,name", leaderId);
        if (leaderInfo == null) {
            this.showNoData();
            return;
        }
        String leaderName = leaderInfo.getString("name");
        Label superiorNameLabel = formView.getControl("superiorap");
        superiorNameLabel.setText(leaderName);
        // The chat click reads the direct superior from here.
        this.getPageCache().put("superioruserid", String.valueOf(leaderId));
        // Hides the placeholder that showNoData shows, now that a name is set.
        formView.setVisible(false, new String[]{"nonameap"});
        //间接上级是集合的第二个
        if (leaderIds.size() <= 1) {
            // With only one leader, the indirect-superior label and its chat control are hidden.
            this.hideInfo();
            return;
        }
        Long leader2 = leaderIds.get(1);
        DynamicObject leaderInfo2 = (new HRBaseServiceHelper("hers_person")).queryOriginalOne("id,name", leader2);
        if(leaderInfo2 != null) {
            String leaderName2 = leaderInfo2.getString("name");
            Label superiorNameLabel2 = formView.getControl("superiorap1");
            superiorNameLabel2.setText(leaderName2);
        }else {
            // An unknown indirect superior hides only its own row; the direct superior stays
            // shown.
            this.hideInfo();
        }

    }

    private void showNoData() {
        IFormView formView = this.getView();
        formView.setVisible(false, new String[]{"superiorap"});
        formView.setVisible(false, new String[]{VECTOR_PERSON_CHAT});
        // Shows the placeholder in place of the direct superior and, through hideInfo, also
        // removes the indirect-superior row.
        formView.setVisible(true, new String[]{"nonameap"});
        this.hideInfo();
    }

    private void hideInfo(){
        IFormView formView = this.getView();
        formView.setVisible(false, new String[]{"superiorap1"});
        formView.setVisible(false, new String[]{"personvectorchat1"});
    }
}
