/*
 * Fills the read-only labor contract detail page once its data is bound. It embeds a person info
 * form, lists the same person's other contracts as embedded sub-forms, fills the header labels and
 * the status badge, and shows one in-progress workflow bill if one exists. afterBindData runs
 * these steps in a fixed order. Each step reads fields of the bound model (id, person, employee,
 * status, dates) and writes to named controls or replaces their metadata. Clicking a control opens
 * the contract whose id is held in the model field that matches the last character of that
 * control's key.
 */
package kd.hr.hlcs.formplugin.web.sign;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 合同详情页信息
 */
public class ContractInfoPlugin extends AbstractFormPlugin {
	
    /**
     * 主标签页的控件标识
     */
    private static final String TABPAGEAP = "tabpageap";
    
    /**
     * 其他合同信息的ap标识前缀
     */
    private static final String OTHERINFO = "otherinfo";
    
    /**
     * 其他合同信息数量的ap标识
     */
    private static final String OTHERINFONUM = "otherinfonum";
    
    /**
     * 其他合同信息关联合同的标识前缀
     */
    private static final String OTHERINFOID = "otherinfoid";
    
    /**
     * 其他合同信息的数量
     */
    private static final int OTHERINFO_COUNT = 5;
    
    /**
     * 合同来源枚举
     */
    private static Map<String, String> sourceMap;
        
    static{
        // Maps the model's sourcestate code to a localised source label. initContractHeadInfo
        // looks codes up here, so any code other than "1", "2" or "3" gives null label text.
        sourceMap = new HashMap<>();
        sourceMap.put("1", ResManager.loadKDString("入职新签", "ContractInfoPlugin_0", "hr-hlcs-formplugin", new Object[0]));
        sourceMap.put("2", ResManager.loadKDString("续签", "ContractInfoPlugin_1", "hr-hlcs-formplugin", new Object[0]));
        sourceMap.put("3", ResManager.loadKDString("变更", "ContractInfoPlugin_2", "hr-hlcs-formplugin", new Object[0]));
    }
    
    /**
     * 最新流程
     */
    private static final String KEY_NEWEST_BILL_CONTAINER = "newsbillcontainer";
    
    /**
     * Label inside the newest-bill container; its text is set from buildNewestBillInfo.
     */
    private static final String KEY_NEWEST_BILL_INFO = "newestbillinfo";
    
    /**
     * 非在办状态
     */
    private static final List<String> NOT_DURING_STATUS_LIST;
    
    static {
    	
        // Audit status codes excluded by showNewestBills: a bill whose auditstatus is anything
        // else counts as still in progress.
        NOT_DURING_STATUS_LIST = new ArrayList<>(10);
        NOT_DURING_STATUS_LIST.add("A");
        NOT_DURING_STATUS_LIST.add("C");
        NOT_DURING_STATUS_LIST.add("E");
        NOT_DURING_STATUS_LIST.add("F");
        
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    
    @Override 
    public void click(EventObject evt) {
        super.click(evt);
        // Every clicked control is routed here, whatever its key, and only the final character of
        // the key is used.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        if(key != null && key.length() >= 1){
            // Example: key "otherinfo3" gives "3", so the contract id is read from model field
            // "otherinfoid3", and that contract opens in view mode in a new main tab.
            String keyLastNum = key.substring(key.length() -1);
            String contractIdLb = OTHERINFOID + keyLastNum;
            Long pkId = (Long)model.getValue(contractIdLb);
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("hlcs_laborcontract");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setPkId(pkId);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(baseShowParameter);
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        // Embeds the person info form first, then puts the page in view status before the labels
        // and panels below are set up.
        showBaseInfoPage("hlcs_contractperinfo");
        this.getView().setStatus(OperationStatus.VIEW);
        queryPersonAllContract();
        initContractHeadInfo();
        initStatusAp();
        showNewestBills();
        IDataModel model = this.getModel();
        Boolean isprobation = (Boolean) model.getValue("isprobation");
        // When the contract has no probation, the four probation fields are hidden; otherwise they
        // keep their default visibility.
        if(!isprobation){
            this.getView().setVisible(false, new String[]{"probationperiod","probationstartdate","probationenddate","perprobationtime"});
        }
    }

    /**
     * 显示流程中的单据
     */
    private void showNewestBills() {
        IDataModel model = this.getModel();
        Long id = (Long) model.getValue("id");
        // Without a contract id there is nothing to match bills against, so the newest-bill
        // container keeps whatever visibility it already had.
        if(null == id) {
        	return;
        }
    	// Shared by all four queries: it keeps only bills whose audit status is not in
    	// NOT_DURING_STATUS_LIST.
    	QFilter qFilter = new QFilter("auditstatus", "not in", NOT_DURING_STATUS_LIST);
        // Maps each bill form id to the field on that bill that references this contract. Renewal
        // bills point at it through oldcon, the others through contract.
        Map<String,String> billPageIdMap = new HashMap<>(5);
        billPageIdMap.put("hlcs_contractmodsinbill", "contract");
        billPageIdMap.put("hlcs_renewsinglebill", "oldcon");
        billPageIdMap.put("hlcs_termconsinglebill", "contract");
        billPageIdMap.put("hlcs_dissconsinglebill", "contract");
        // HashMap iteration order is unspecified, so when several bill types have in-progress
        // bills, which one is reported is not fixed.
        for (Map.Entry<String,String> entry : billPageIdMap.entrySet()) {
        	String pageKey = entry.getKey();
        	String param = entry.getValue();
        	HRBaseServiceHelper helper = new HRBaseServiceHelper(pageKey);
        	QFilter paramFilter = new QFilter(param, "=", id);
        	// Only personname, billno and auditstatus are loaded, which is all that
        	// buildNewestBillInfo reads.
        	DynamicObject[] query = helper.query("personname,billno,auditstatus", new QFilter[] {qFilter, paramFilter});
        	// The first non-empty result wins: the container is shown with text from the first
        	// returned bill and the method stops, so later bill types are not queried.
        	if(null != query && query.length > 0) {
        		this.getView().setVisible(true, KEY_NEWEST_BILL_CONTAINER);
            	Label newestbillinfo = this.getControl(KEY_NEWEST_BILL_INFO);
            	newestbillinfo.setText(buildNewestBillInfo(pageKey,query[0]));
            	// 只显示一条流程
            	return ;
        	}
        	
		}
        // 如果都没有，则不显示 
        this.getView().setVisible(false, KEY_NEWEST_BILL_CONTAINER);
	}
    
    /**
     * Composes the notice text in order: person name, a fixed phrase, a bill-type phrase chosen by
     * form id, then the bill number. A form id that is not listed adds no type phrase.
     */
    private String buildNewestBillInfo(String billPage,DynamicObject dco) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(dco.getString("personname"))
    	.append(ResManager.loadKDString("当前劳动合同有流程中的", "ContractInfoPlugin_5", "hr-hlcs-formplugin", new Object[0]));
    	switch (billPage) {
		case "hlcs_contractmodsinbill":
			sb.append(ResManager.loadKDString("变更申请，", "ContractInfoPlugin_11", "hr-hlcs-formplugin", new Object[0]));
			break;
		case "hlcs_renewsinglebill":
			sb.append(ResManager.loadKDString("续签申请，", "ContractInfoPlugin_12", "hr-hlcs-formplugin", new Object[0]));
			break;
		case "hlcs_termconsinglebill":
			sb.append(ResManager.loadKDString("终止申请，", "ContractInfoPlugin_13", "hr-hlcs-formplugin", new Object[0]));
			break; 
		case "hlcs_dissconsinglebill":
			sb.append(ResManager.loadKDString("解除申请，", "ContractInfoPlugin_14", "hr-hlcs-formplugin", new Object[0]));
			break;
		default:
			break;
		}
    	
    	sb.append(ResManager.loadKDString("单据编号为：", "ContractInfoPlugin_10", "hr-hlcs-formplugin", new Object[0]))
    	  .append(dco.getString("billno"));
    	return sb.toString();
	}
    
    /**
     * Sets the status icon and rebuilds the statusstr label from fresh LabelAp metadata, because
     * the colour and text are pushed through updateControlMetadata instead of being set on the
     * Label control.
     */
    private void initStatusAp() {
        IDataModel model = this.getModel();
        String status = (String) model.getValue("status");
        Image enrollStatusImg = this.getView().getControl("statusimg");
        Label nameStr = this.getView().getControl("statusstr");
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("statusstr");
        IFormView view = this.getView();
        if("0".equals(status)){
            enrollStatusImg.setUrl("/icons/pc/other/hr_dsx1_24_24.png");
            labelAp.setForeColor("#FF9400");
            labelAp.setName(new LocaleString(ResManager.loadKDString("待生效", "ContractInfoPlugin_3", "hr-hlcs-formplugin", new Object[0])));
        }else if("-1".equals(status) || "-2".equals(status) || "-3".equals(status)){
            enrollStatusImg.setUrl("/icons/pc/other/hr_drz_24_24.png");
            labelAp.setForeColor("#FC6C6A");
            labelAp.setName(new LocaleString(ResManager.loadKDString("已失效", "ContractInfoPlugin_4", "hr-hlcs-formplugin", new Object[0])));
        }else if(HRStringUtils.equals("1", status)){
            labelAp.setName(new LocaleString(ResManager.loadKDString("生效中", "ContractInfoPlugin_15", "hr-hlcs-formplugin", new Object[0])));
        }
        // Replacing the metadata rebuilds the label with the colour and name set above.
        view.updateControlMetadata(labelAp.getKey(), labelAp.createControl());
    }
    
    private void initContractHeadInfo() {
        IDataModel model = this.getModel();
        // Dates render as year-month-day with zero-padded month and day. A null date leaves the
        // label text null, as do a missing limit type, name or number.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        String personName = (String)model.getValue("personname");
        String contractNum = (String)model.getValue("number");
        String limitTypeStr = null;
        String startDateStr = null;
        String endDateStr = null;
        DynamicObject limitType = (DynamicObject) model.getValue("limittype");
        if(limitType != null){
            limitTypeStr = limitType.getString("name");
        }
        Date startDate = (Date) model.getValue("startdate");
        Date endDate = (Date)model.getValue("enddate");
        if(startDate != null){
            startDateStr = sd.format(startDate);
        }
        if(endDate != null){
            endDateStr = sd.format(endDate);
        }
        String contractSource = (String)model.getValue("sourcestate");
        Label nameStr = this.getView().getControl("namestr");
        nameStr.setText(personName);
        Label contractNumLb = this.getView().getControl("contractnuminfo");
        contractNumLb.setText(contractNum);
        Label limittypeinfo = this.getView().getControl("limittypeinfo");
        limittypeinfo.setText(limitTypeStr);
        Label startdateinfo = this.getView().getControl("startdateinfo");
        startdateinfo.setText(startDateStr);
        Label enddateinfo = this.getView().getControl("enddateinfo");
        enddateinfo.setText(endDateStr);
        Label contractsourceinfo = this.getView().getControl("contractsourceinfo");
        // The source code is translated through sourceMap, so a null or unknown code yields null
        // text.
        contractsourceinfo.setText(sourceMap.get(contractSource));
    }
    
    private void queryPersonAllContract() {
        IDataModel model = this.getModel();
        DynamicObject person = (DynamicObject) model.getValue("person");
        Long personId = null;
        if(person != null){
            personId = person.getLong("id");
        }
        // A missing person and a person id of 0 both end the method early, leaving the contract
        // count label and the empty-state panel untouched.
        if(personId == null || personId == 0L){
            return;
        }
        Long id = (Long) model.getValue("id");
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_laborcontractsource");
        QFilter filter = new QFilter("person", "=", personId);
        // Excludes the contract being viewed, so only the person's other contracts are listed. A
        // null or 0 id means nothing is excluded.
        if(id != null && id != 0L){
            filter.and(new QFilter("id", "!=", id));
        }
        QFilter[] filters = {filter};
        DynamicObject[] contractInfos = help.query("id,number,status,partya.name,limittype.name,startdate,enddate", filters);
        // With no other contracts, the count shows "0" and the empty-state panel is made visible.
        if(contractInfos == null || contractInfos.length < 1){
            Label count = this.getView().getControl("contractcount");
            count.setText("0");
            this.getView().setVisible(true, new String[]{"nocontentap"});
            return;
        }
        this.getView().setVisible(false, new String[]{"nocontentap"});
        initOtherContractInfo(contractInfos);
    }
    
    private void initOtherContractInfo(DynamicObject[] contractInfos) {
        Label count = this.getView().getControl("contractcount");
        // Repeats the empty check so the method also holds up when called on its own.
        if(contractInfos == null || contractInfos.length < 1){
            count.setText("0");
            return;
        }
        // Example: three contracts give the count "3" and child panels flexkey0, flexkey1 and
        // flexkey2, stacked top to bottom in one column.
        count.setText(String.valueOf(contractInfos.length));
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder("othercontractinfos")
            .setGrow(0)
            .setDirection("column")// 设置子项从上到下排列
            .setJustifyContent("flex-start")// 设置容器中的项从起始位置开始排列
            .setAlignItems("center")// 使容器中的项居中排列
            .setWrap(false)// 超出是否换行
            .build();
        for (int i = 0; i < contractInfos.length; i++) {
            FlexPanelAp contractPanelAp = new HRFlexPanelAp.Builder("flexkey" + i)
                .setGrow(0)
                .setWrap(false)// 超出是否换行
                .setMarginTop("10px")
                .build();
            // The sub-form is aimed at the panel key before that panel is added to the container's
            // items. The container metadata is then replaced in a single call after the loop.
            showOtherContractInfoPage("flexkey" + i, contractInfos[i]);
            flexPanelAp.getItems().add(contractPanelAp);
        }
        this.getView().updateControlMetadata("othercontractinfos", flexPanelAp.createControl());
    }
    
    private void showOtherContractInfoPage(String panelKey, DynamicObject contractInfo) {
        if(contractInfo == null){
            return;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Object> valueMap = new HashMap<>();
        // Localised names resolve to the current locale's value, or to null when the reference is
        // absent. Dates fall back to an empty string instead.
        String partya = contractInfo.getLocaleString("partya.name") == null ? null : contractInfo.getLocaleString("partya.name").getLocaleValue();
        String limitType = contractInfo.getLocaleString("limittype.name") == null ? null : contractInfo.getLocaleString("limittype.name").getLocaleValue();
        String startDate = (contractInfo.getDate("startdate") == null) ? "" : sd.format(contractInfo.getDate("startdate"));
        String endDate = (contractInfo.getDate("enddate") == null) ? "" : sd.format(contractInfo.getDate("enddate"));
        valueMap.put("id", contractInfo.getLong("id"));
        valueMap.put("number", contractInfo.getString("number"));
        valueMap.put("status", contractInfo.getString("status"));
        valueMap.put("partya", partya);
        valueMap.put("limittype", limitType);
        valueMap.put("startdate", startDate);
        valueMap.put("enddate", endDate);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey(panelKey);
        formShowParameter.setFormId("hlcs_othercontract");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // All values reach the embedded hlcs_othercontract form as one map under the
        // othercontractinfo custom parameter, shown in view status.
        formShowParameter.setCustomParam("othercontractinfo", valueMap);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }
	
	/**
	 * Embeds the given form into the perinfoap container and passes the employee and person ids as
	 * custom parameters. Either id is null when its reference is empty.
	 */
	private void showBaseInfoPage(String opPage) {
	    IDataModel model = this.getModel();
        DynamicObject employee = (DynamicObject) model.getValue("employee");
        DynamicObject person = (DynamicObject) model.getValue("person");
        Long employeeId = null;
        Long personId = null;
	    if(employee != null){
            employeeId = employee.getLong("id");
        }
        if(person != null){
            personId = person.getLong("id");
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("perinfoap");
        formShowParameter.setFormId(opPage);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("employee", employeeId);
        formShowParameter.setCustomParam("person", personId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

}
