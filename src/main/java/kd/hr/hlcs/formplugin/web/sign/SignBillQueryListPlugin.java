/*
 * Lists onboarding records for starting a new contract-signing application, showing only rows that
 * pass a fixed status filter. The opener's "enrollstatus" custom parameter shapes the screen: it
 * picks the export file name, the options of the added status filter column, and the parameters
 * handed to the application form. After the "signapply" operation succeeds, openSignBill takes the
 * single selected row. It rejects the row if an application already references it, and otherwise
 * opens the signing form in a new tab. Clicking a row hyperlink opens a read-only onboarding view
 * instead, and the toolbar close button closes the parent view.
 */
package kd.hr.hlcs.formplugin.web.sign;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description : 新签申请-员工列表界面插件
 */
public class SignBillQueryListPlugin extends AbstractListPlugin {
    /**
     * Operate key checked in afterDoOperation; the signing form opens only after this operation
     * reports success.
     */
    private static final String ADDBT = "signapply";
    /**
     * Toolbar item key handled in itemClick; clicks reach itemClick only because "toolbar" is
     * registered in registerListener.
     */
    private static final String CLOSEBT = "closeparent";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbar"});
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case SignBillQueryListPlugin.CLOSEBT:
                // The close operation runs on the parent view, and sendFormAction then pushes that
                // view's queued actions to the client, since they were issued from this view
                // rather than the parent's own.
                this.getView().getParentView().invokeOperation("close");
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A missing operation result is treated like a failure, so nothing opens.
        if (null != e.getOperationResult() && e.getOperationResult().isSuccess() && HRStringUtils.equals(e.getOperateKey(), SignBillQueryListPlugin.ADDBT)) {
            this.openSignBill();
        }
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        // The list holds one combined filter, so a row must pass all three conditions:
        // enrollstatus not equal to "-1", preenrollstatus among the four listed values, and
        // onbrdtype equal to 1010.
        final List<QFilter> customQFilters = new ArrayList<>();
        final List<Long> preenrollStatus = new ArrayList<>();
        preenrollStatus.add(0L);
        preenrollStatus.add(1060L);
        preenrollStatus.add(1070L);
        preenrollStatus.add(1080L);
        final QFilter qFilter = new QFilter("enrollstatus", "!=", "-1");
        qFilter.and(new QFilter("preenrollstatus", "in", preenrollStatus));
        qFilter.and(new QFilter("onbrdtype", "=", 1010L));
        customQFilters.add(qFilter);
        e.setCustomQFilters(customQFilters);
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        final BillList bill = (BillList) args.getHyperLinkClickEvent().getSource();
        // The record opened is the focused row's key; the selection check below only decides
        // whether the default link handling is cancelled.
        final long pkId = (long) bill.getFocusRowPkId();
        final ListSelectedRowCollection selectRow = bill.getSelectedRows();
        if (selectRow != null && selectRow.size() >= 1) {
            // Cancelling suppresses the platform's own hyperlink action so that only the
            // onboarding view tab opens; with no selection the default action runs instead.
            args.setCancel(true);
            openPersonInfo(pkId);
        }
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        super.beforeExportFile(e);
        String enrollstatus = this.getView().getFormShowParameter().getCustomParam("enrollstatus");
        String fileName = ResManager.loadKDString("未签合同人员列表", "SignBillQueryListPlugin_9", "hr-hlcs-formplugin", new Object[0]);
        // "0" selects the not-yet-onboarded file name; any other value, including a missing
        // parameter, selects the onboarded name.
        if ("0".equals(enrollstatus)) {
            fileName = ResManager.loadKDString("未入职人员", "SignBillQueryListPlugin_10", "hr-hlcs-formplugin", new Object[0]);
        } else {
            fileName = ResManager.loadKDString("已入职人员", "SignBillQueryListPlugin_11", "hr-hlcs-formplugin", new Object[0]);
        }
        e.setFileName(fileName);
    }

    private void openPersonInfo(final long pkId) {
        final FormShowParameter showParameter = new FormShowParameter();
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hpbs_onbrdbillbase");
        final DynamicObject personDy = hrBaseServiceHelper.queryOne("name,empnumber", pkId);
        String personName = null;
        if (personDy != null) {
            Object objName=personDy.getLocaleString("name");
            // getLocaleValue uses the current user's language; a record without a name gives an
            // empty string.
            personName = objName==null?"":personDy.getLocaleString("name").getLocaleValue();
        }
        showParameter.setFormId("hlcs_onboardbillview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The form receives the record key as "id" and opens in VIEW status, so it cannot be
        // edited.
        showParameter.setCustomParam("id", pkId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCaption(ResManager.loadKDString("入职信息- ", "SignBillQueryListPlugin_0", "hr-hlcs-formplugin", new Object[0]) + personName);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开新签申请单界面
     */
    private void openSignBill() {
        final IListView listview = (IListView) this.getView();
        final ListSelectedRowCollection selectRow = listview.getSelectedRows();
        // The two bounds together require exactly one selected row; zero or several rows lead to
        // the error in the else branch.
        if (selectRow != null && selectRow.size() >= 1 && selectRow.size() <= 1) {
            final Object pkObj = selectRow.get(0).getPrimaryKeyValue();
            //查询是否已存在新签合同申请单
            final boolean existSignBill = existSignBill(pkObj);
            if (existSignBill) {
                this.getView().showErrorNotification(ResManager.loadKDString("该人员已存在申请单，无需新增", "SignBillQueryListPlugin_2", "hr-hlcs-formplugin", new Object[0]));
                return;
            }
            final BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("hlcs_signbillsingle");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            final String enrollstatus = this.getView().getFormShowParameter().getCustomParam("enrollstatus");
            if (pkObj != null) {
                // "entrybill" carries the onboarding record key as a string; existSignBill filters
                // on the same field name.
                showParameter.getShowParameter().setCustomParam("entrybill", pkObj.toString());
            }
            // enrollstatus is forwarded only when non-empty, and the value "1" also adds the
            // isEntried flag below.
            if (!HRStringUtils.isEmpty(enrollstatus)) {
                showParameter.getShowParameter().setCustomParam("enrollstatus", enrollstatus);
            }
            //已入职
            if ("1".equals(enrollstatus)) {
                showParameter.getShowParameter().setCustomParam("isEntried", "isEntried");
            }
            // Unlike openPersonInfo, the caption takes the zh_CN name, and the name is null when
            // no record is found.
            final String name = this.getPersonName(pkObj);
            final String capName = ResManager.loadKDString("新签申请单 - ", "SignBillQueryListPlugin_3", "hr-hlcs-formplugin", new Object[0]) + name;
            showParameter.setCaption(capName);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条记录操作", "SignBillQueryListPlugin_1", "hr-hlcs-formplugin", new Object[0]));
        }
    }

    /**
     * 查询是否存在新签合同申请单
     */
    private boolean existSignBill(final Object entryId) {
        boolean existSignBill = false;
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_signbillsingle");
        // Any application with this entrybill and an auditstatus other than "F" counts as
        // existing; applications in status "F" do not block a new one.
        final QFilter filter = new QFilter("entrybill", "=", entryId);
        filter.and(new QFilter("auditstatus", "!=", "F"));
        final QFilter[] filters = {filter};
        existSignBill = hrBaseServiceHelper.isExists(filters);
        return existSignBill;
    }

    /**
     * 获取人员姓名
     */
    private String getPersonName(final Object entryId) {
        String name = null;
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hpbs_onbrdbillbase");
        final DynamicObject dy = hrBaseServiceHelper.queryOne("name", entryId);
        if (dy != null) {
            // A missing name field yields null rather than an empty string.
            name = dy.getLocaleString("name") == null ? null : dy.getLocaleString("name").getLocaleValue_zh_CN();
        }
        return name;
    }

    @Override
    public void filterContainerInit(final FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        final String enrollstatus = this.getView().getFormShowParameter().getCustomParam("enrollstatus");
        final List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        final List<FilterColumn> schemeFilters = args.getSchemeFilterColumns();
        final CommonFilterColumn stateCol = new CommonFilterColumn();
        stateCol.setCaption(new LocaleString(ResManager.loadKDString("入职状态", "SignBillQueryListPlugin_4", "hr-hlcs-formplugin", new Object[0])));
        stateCol.setFieldName("enrollstatus");
        final List<ComboItem> list = new ArrayList<>();
        // For "0", three status values ("1", "0", "-2") are offered with multi-select; any other
        // value offers only "2" with single select. The same column object is added to both the
        // common and the scheme filter lists.
        if ("0".equals(enrollstatus)) {
            list.add(new ComboItem(new LocaleString(ResManager.loadKDString("待入职", "SignBillQueryListPlugin_5", "hr-hlcs-formplugin", new Object[0])), "1"));
            list.add(new ComboItem(new LocaleString(ResManager.loadKDString("入职中", "SignBillQueryListPlugin_6", "hr-hlcs-formplugin", new Object[0])), "0"));
            list.add(new ComboItem(new LocaleString(ResManager.loadKDString("待生效", "SignBillQueryListPlugin_7", "hr-hlcs-formplugin", new Object[0])), "-2"));
            stateCol.setMulti(true);
        } else {
            list.add(new ComboItem(new LocaleString(ResManager.loadKDString("已入职", "SignBillQueryListPlugin_8", "hr-hlcs-formplugin", new Object[0])), "2"));
        }
        stateCol.setComboItems(list);
        listFilterColumns.add(stateCol);
        schemeFilters.add(stateCol);
    }
}
