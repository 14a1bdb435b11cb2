/*
 * Shows the labor contract signing list as two tabs, each embedding the hlcs_notsignbilllist list
 * in its own container with a filter on enrollstatus. Binding loads the tab for people whose
 * enrollstatus is not "2". registerListener hooks tab selection, so choosing either tab reloads
 * its list every time.
 */
package kd.hr.hlcs.formplugin.web.sign;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 劳动合同签订列表
 */
public class ContractSignBillListPlugin extends HRDynamicFormBasePlugin implements TabSelectListener {
    
    /**
     * 未入职列表ap
     */
    private static final String PRESIGNBILLLIST = "presignbilllist";
    
    /**
     * 已入职列表ap
     */
    private static final String ALREADYSIGNBILLLIST = "alreadysignbilllist";
    
    /**
     * 未入职标签页标识
     */
    private static final String PREENTRYPERSON_TAB = "preentryperson";
    
    /**
     * 已入职标签页标识
     */
    private static final String ENTRIEDPERSON_TAB = "entriedperson";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This registration routes tab changes on tabap to tabSelected. Without it, only the list
        // loaded in afterBindData would appear.
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        QFilter qFilter = new QFilter("enrollstatus", "!=", "2");
        showBaseInfoPage(qFilter,PRESIGNBILLLIST,
                ResManager.loadKDString("未入职人员", "ContractSignBillListPlugin_0", "hr-hlcs-formplugin", new Object[0]));
    }
    
    @SuppressWarnings("deprecation")
    private void showBaseInfoPage(QFilter qFilter,String ap, String caption) {
         ListShowParameter formShowParameter = new ListShowParameter();
         formShowParameter.setBillFormId("hlcs_notsignbilllist");
         formShowParameter.getOpenStyle().setTargetKey(ap);
         formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
         formShowParameter.getListFilterParameter().setFilter(qFilter);
         formShowParameter.setCaption(caption);
         if(ResManager.loadKDString("未入职人员", "ContractSignBillListPlugin_0", "hr-hlcs-formplugin", new Object[0]).equals(caption)) {
             formShowParameter.setCustomParam("enrollstatus", "0");  
         }else {
             formShowParameter.setCustomParam("enrollstatus", "1");
         }
         this.getView().showForm(formShowParameter);
     }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String currentTab = evt.getTabKey();
        // Example: selecting entriedperson loads people with enrollstatus "2" into
        // alreadysignbilllist. A tab key that matches neither constant changes nothing.
        if(ENTRIEDPERSON_TAB.equals(currentTab)) {
            QFilter qFilter = new QFilter("enrollstatus", "=", "2");
            showBaseInfoPage(qFilter,ALREADYSIGNBILLLIST,
                    ResManager.loadKDString("已入职人员", "ContractSignBillListPlugin_1", "hr-hlcs-formplugin", new Object[0]));
        } else if (PREENTRYPERSON_TAB.equals(currentTab)) {
            QFilter qFilter = new QFilter("enrollstatus", "!=", "2");
            showBaseInfoPage(qFilter,PRESIGNBILLLIST,
                    ResManager.loadKDString("未入职人员", "ContractSignBillListPlugin_0", "hr-hlcs-formplugin", new Object[0]));
        }
    }

}
