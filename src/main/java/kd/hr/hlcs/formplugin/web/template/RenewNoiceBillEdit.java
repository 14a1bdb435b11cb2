/*
 * Shows a card listing published contract renewal notices, one row per batch number, and opens the
 * renewal bill list from it. When the custom control metadata loads, bills with publicstatus "1"
 * are queried newest issue date first and grouped by noicebanchno. Each group becomes a row in the
 * dispatflex container with a clickable title label and a date label. Clicking labelap or
 * vectorap1 opens the list for batch "all", and a control key containing "theme" opens it for the
 * batch encoded in that key.
 */
package kd.hr.hlcs.formplugin.web.template;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class RenewNoiceBillEdit extends HRDynamicFormBasePlugin{
	//单劳动合同续签通知单
	private static final String HLCS_RENEWSINGLEBILL = "hlcs_renewsinglebill";


	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		// Fills the dispatflex container; the same key is used as the panel key and as the id of
		// the injected items.
		loadCustomDispat(e,"dispatflex");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these two controls are registered here; the title labels are handled through
		// onGetControl.
		this.addClickListeners("labelap","vectorap1");
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		// Title label keys are built as "theme" followed by the batch number, so any key
		// containing "theme" is treated as a title.
		if(key.contains("theme")){
			// Dropping the five characters of "theme" leaves the batch number; for example,
			// "themeB001" gives "B001".
			String id = key.substring(5,key.length());
			this.openBillListPage(HLCS_RENEWSINGLEBILL,id);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key){
			//更多
			case "labelap":
				//续签
			case "vectorap1":
				openBillListPage(HLCS_RENEWSINGLEBILL, "all");
				break;
			default:
				break;
		}
	}

	/**
	 *加载劳动合同续签库列表
	 * @param e
	 * @param flex
	 */
	private void loadCustomDispat(LoadCustomControlMetasArgs e,String flex) {
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(HLCS_RENEWSINGLEBILL);
		String selectProperties = "id,person.name,rmwjissuedate,noicebanchno";
		QFilter filter = new QFilter("publicstatus","=","1");
		// Sorting by issue date descending means each batch group's first element is its newest
		// bill.
		DynamicObject[] dispatObjects = baseServiceHelper.queryOriginalArray(selectProperties, new QFilter[]{filter}, "rmwjissuedate desc");
		// A HashMap keeps no order, so batch rows appear in no set order rather than by date.
		Map<String,DynamicObjectCollection> mapDys = new HashMap<>();
		// With no published bills nothing is added, and the container keeps its designed content.
		if(dispatObjects.length != 0){
			for(DynamicObject dy : dispatObjects){
				String batchNo = dy.getString("noicebanchno");
				if(mapDys.containsKey(batchNo)){
					DynamicObjectCollection dyColl = mapDys.get(batchNo);
					dyColl.add(dy);
					mapDys.put(batchNo, dyColl);
				}else{
					DynamicObjectCollection dyColl = new DynamicObjectCollection();
					dyColl.add(dy);
					mapDys.put(batchNo, dyColl);
				}
			}
			FlexPanelAp dispatPanelAp = createDispatPanelAp(flex, mapDys);
			Map<String, Object> personParamsMap = new HashMap<>();
			personParamsMap.put("id", flex);
			// Only the items of the built panel are taken and attached to the existing container
			// id, replacing its children at runtime.
			personParamsMap.put("items", dispatPanelAp.createControl().get("items"));
			e.getItems().add(personParamsMap);
		}
	}

	/**
	 * 按批次构建续签公示列表面板
	 * @param flex 容器标识
	 * @param mapDys 按批次号分组的续签单
	 * @return 列表面板
	 */
	private FlexPanelAp createDispatPanelAp(String flex, Map<String,DynamicObjectCollection> mapDys) {
		FlexPanelAp dispatPanelAp = new HRFlexPanelAp.Builder(flex).setDirection("column").setJustifyContent("flex-start").setAlignContent("stretch").setWrap(false).build();
		for(Map.Entry<String,DynamicObjectCollection> entry : mapDys.entrySet()){
			// The batch's first bill supplies the person name and date shown for the whole batch.
			DynamicObject dispatObject = entry.getValue().get(0);
			String id = dispatObject.getString("noicebanchno");
			FlexPanelAp rowPanel = new HRFlexPanelAp.Builder("row" + id).setDirection("row").setJustifyContent("space-between").setAlignContent("stretch").setWrap(false).setMarginBottom("5px").build();
			// The title names a single person followed by "and others", and its key "theme" plus
			// the batch number is what onGetControl later parses.
			LabelAp theme = new HRLabelAp.Builder("theme"+id).setName(ResManager.loadKDString("关于【","RenewNoiceBillEdit_0", "hr-hlcs-formplugin", new Object[0]) + dispatObject.getString("person.name") +ResManager.loadKDString("】等 的劳动合同续签公示","RenewNoiceBillEdit_1", "hr-hlcs-formplugin", new Object[0])).setFontSize(12).setMarginLeft("20px").setMarginRight("10px").setClickable(true).build();
			theme.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbsKgLyoqXG4kOmhvdmVyIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuwqAgKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg5Li6ZGl25qCH562+5a2Q5YWD57SgXG4qL1xuLyoqXG4kID4gZGl2IHtcbsKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiAqL1xuJDpob3ZlciB7XG5cdGNvbG9yOiM2NzhCRkY7XG7CoH1cbiJ9");
			String date = dispatObject.getString("rmwjissuedate");
			// The first ten characters of the issue date string are shown; a null date shows the
			// localized "none" text instead.
			LabelAp time = new HRLabelAp.Builder("time"+id).setName(date != null ? date.substring(0,10) : ResManager.loadKDString("无","RenewNoiceBillEdit_2", "hr-hlcs-formplugin", new Object[0]) ).setFontSize(12).setForeColor("#999999").setMarginRight("30px").setClickable(false).build();
			rowPanel.getItems().add(theme);
			rowPanel.getItems().add(time);
			dispatPanelAp.getItems().add(rowPanel);
		}
		return dispatPanelAp;
	}

	/**
	 * 弹出列表页面
	 *
	 * @param billFormId 表单ID
	 * @param id 批次号
	 */
	public void openBillListPage(String billFormId,String id) {
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setBillFormId(billFormId);
		listShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
		listShowParameter.setCaption(ResManager.loadKDString("劳动合同续签公示","RenewNoiceBillEdit_3", "hr-hlcs-formplugin", new Object[0]));
		listShowParameter.setCustomParam("isCard", true);
		listShowParameter.setCustomParam("noicebanchno", id);
		this.getView().showForm(listShowParameter);
	}

	private void openBill(long pkId){
		HRBaseServiceHelper helper = new HRBaseServiceHelper(HLCS_RENEWSINGLEBILL);
		DynamicObject dyObject = helper.queryOriginalOne("person.name",pkId);
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
		formShowParameter.setFormId(HLCS_RENEWSINGLEBILL);
		formShowParameter.setCaption(ResManager.loadKDString("关于","RenewNoiceBillEdit_4", "hr-hlcs-formplugin", new Object[0]) + dyObject.getString("person.name") +ResManager.loadKDString("的任命发文","RenewNoiceBillEdit_5", "hr-hlcs-formplugin", new Object[0]));
		formShowParameter.setStatus(OperationStatus.VIEW);
		formShowParameter.setPkId(pkId);
		this.getView().showForm(formShowParameter);
	}

}
