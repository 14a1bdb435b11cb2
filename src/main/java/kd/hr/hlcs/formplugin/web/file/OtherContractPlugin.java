/*
 * Fills a card describing one other contract from the othercontractinfo custom parameter and opens
 * that contract's archive when its number is clicked. beforeBindData matches each key of the
 * parameter map to a control of the same key: status picks a status icon, and every other key sets
 * a label's text. click reads the same map's id and opens the hlcs_laborcontract form in view
 * status in a new main tab.
 */
package kd.hr.hlcs.formplugin.web.file;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;

/**
 * 其他合同卡片
 *
 */
public class OtherContractPlugin extends AbstractFormPlugin {

	// 图片路径
	private static final String EFFECT_PATH = "/icons/pc/label/hr_sxz_49_39.png";
	private static final String UNEFFECT_PATH = "/icons/pc/label/hr_ysx_49_39.png";
	/**
	 * A status of "0" shows this icon, while "-1", "-2" and "-3" show UNEFFECT_PATH; any other
	 * status leaves the image unchanged.
	 */
	private static final String BEEFFECT_PATH = "/icons/pc/label/hr_dsx_49_39.png";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Label contractNumLb = this.getView().getControl("number");
		// The listener is bound to the contract number label, whose key click checks for.
		contractNumLb.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("number".equals(key)) {
			// 其他合同信息
			Map<String, Object> valueMap = this.getView().getFormShowParameter()
					.getCustomParam("othercontractinfo");
			// The map's id is the contract record's primary key, used both to look up the person
			// name for the caption and as the form's pkId.
			Long pkId = (Long)valueMap.get("id");
			String personName = DueContractServiceHelper.getPersonNameById(pkId);
			// 弹出合同档案id
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			baseShowParameter.setFormId("hlcs_laborcontract");
			baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			baseShowParameter.setPkId(pkId);
			// The caption is the localized prefix followed by the person's name.
			baseShowParameter.setCaption(ResManager.loadKDString("合同档案 - ", "OtherContractPlugin_0", "hr-hlcs-formplugin", new Object[0])+ personName);
			baseShowParameter.setStatus(OperationStatus.VIEW);
			getView().showForm(baseShowParameter);
		}
		if ("contractinfo".equals(key)) {
			Container container = this.getView().getControl(key);
		}

	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 其他合同信息
		Map<String, Object> valueMap = this.getView().getFormShowParameter()
				.getCustomParam("othercontractinfo");
		for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
			// 字段key
			String key = entry.getKey();
			Object value = entry.getValue();
			// A null value is shown as an empty string.
			String valueStr = value == null ? "":value.toString();
			if ("status".equals(key)) {
				Image image = this.getView().getControl(key);
				if ("0".equals(valueStr)) {
					image.setUrl(BEEFFECT_PATH);
				}else if ("-1".equals(valueStr) || "-2".equals(valueStr) || "-3".equals(valueStr)) {
					image.setUrl(UNEFFECT_PATH);
				}
			}else {
				Label lable = this.getView().getControl(key);
				// Keys without a matching control on the form are skipped.
				if(lable == null) {
					continue;
				}
				lable.setText(valueStr);
			}
		}
	}
}
