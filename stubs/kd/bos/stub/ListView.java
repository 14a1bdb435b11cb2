// Stand-in for the host platform: an open list: its plug-ins filter it, its rows come from the store, the runner selects rows.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRFilterList;

public class ListView extends View implements IListView {

    /** Another app's employee-file picker, opened by the bills' person lookups. */
    private static final String ERFILE_PICKER = "hers_erfiletreelistf7";

    private final String billFormId;

    private final List<QFilter> filters = new ArrayList<>();

    private DynamicObjectCollection rows = new DynamicObjectCollection();

    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    private Object focus;

    private ListDataProvider provider;

    /** A list form named as the bill of a generic list (bos_list): its plug-ins, columns and entity serve. */
    private Meta namedList;

    public ListView(FormShowParameter param, View parent) {
        super(param, parent);
        String bill = param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId() : null;
        Meta billMeta = meta == null ? Meta.form(bill) : null;
        if (billMeta != null && "list".equals(billMeta.type())) {
            namedList = billMeta;
            bill = billMeta.entity();
        }
        if (bill == null && meta != null) {
            bill = meta.entity();
            if (param instanceof ListShowParameter) {
                ((ListShowParameter) param).setBillFormId(bill);
            }
        }
        this.billFormId = bill;
    }

    @Override
    protected List<String> pluginNames() {
        if (meta != null && "list".equals(meta.type())) {
            return meta.plugins(false);
        }
        if (namedList != null) {
            return namedList.plugins(false);
        }
        Meta bill = Meta.form(billFormId);
        return bill == null ? new ArrayList<String>() : bill.plugins(true);
    }

    /** The list form's own metadata, else its bill's (for columns and filters). */
    private Meta listMeta() {
        return meta != null && "list".equals(meta.type()) ? meta : namedList != null ? namedList : Meta.form(billFormId);
    }

    @Override
    protected Meta controlMeta() {
        return listMeta();
    }

    @Override
    public String getEntityId() {
        return billFormId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public void open() {
        bindPlugins();
        model = new Model(this, Store.type(billFormId));
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(filterEvent);
            }
            if (p instanceof HRFilterList) {
                Out.event("permission", getFormId() + " " + ((HRFilterList) p).permissionFields());
            }
        }
        filters.addAll(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        if (param instanceof ListShowParameter) {
            ListShowParameter lsp = (ListShowParameter) param;
            if (lsp.getListFilterParameter().getFilter() != null) {
                filters.add(lsp.getListFilterParameter().getFilter());
            }
            filters.addAll(lsp.getListFilterParameter().getQFilters());
            if (ERFILE_PICKER.equals(getFormId())) {
                // the caller's page cache entry (params entitypageid, pageid) may name the persons to offer
                String pageId = lsp.getCustomParam("entitypageid");
                String persons = pageId == null ? null : new PageCache(pageId).get(lsp.getCustomParam("pageid"));
                List<Object> personIds = persons == null ? null : JSON.parseArray(persons);
                if (personIds != null && !personIds.isEmpty()) {
                    filters.add(new QFilter("person", "in", personIds));
                }
            }
        }
        FilterContainerInitEvent initEvent = new FilterContainerInitEvent(this);
        Meta lm = listMeta();
        JSONArray filterFields = lm == null ? null : lm.raw.getJSONArray("filters");
        if (filterFields != null) {
            for (Object f : filterFields) {
                initEvent.getCommonFilterColumns().add(new CommonFilterColumn(String.valueOf(f)));
            }
        }
        FilterContainerInitArgs initArgs = new FilterContainerInitArgs(initEvent);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(initArgs);
                ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        }
        provider = providerArgs.getListDataProvider();
        // as on the platform, the list's rows are bound between beforeBindData and afterBindData
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        refresh();
        if (param instanceof ListShowParameter && ((ListShowParameter) param).getSelectedRows() != null) {
            // rows the opener asks to be ticked
            select(java.util.Arrays.asList(((ListShowParameter) param).getSelectedRows()));
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    /** Queries the rows again: store rows meeting every filter, then each cell is packaged for display. */
    @Override
    public void refresh() {
        DynamicObjectCollection all = new DynamicObjectCollection(Store.type(billFormId), null);
        for (DynamicObject row : Store.rows(billFormId)) {
            if (QFilter.testAll(filters.toArray(new QFilter[0]), row)) {
                all.add(row);
            }
        }
        java.util.Map<DynamicObject, java.util.Map<String, Object>> before = new java.util.HashMap<>();
        if (provider != null) {
            final DynamicObjectCollection source = all;
            for (DynamicObject row : source) {
                before.put(row, new java.util.HashMap<>(row.rawValues()));
            }
            provider.setSource(() -> source);
            all = provider.getData(0, source.size());
        }
        rows = all;
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        Out.event("list", getFormId() + " rows " + ids);
        Meta lm = listMeta();
        JSONArray columns = lm == null ? null : lm.raw.getJSONArray("columns");
        if (columns == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            for (Object col : columns) {
                String key = String.valueOf(col);
                Object value = rows.get(i).get(key);
                java.util.Map<String, Object> was = before.get(rows.get(i));
                if (was != null && was.containsKey(key) && !java.util.Objects.equals(was.get(key), value)) {
                    // a value the list's data provider wrote over the queried one
                    Out.event("cell", getFormId() + " row " + rows.get(i).getPkValue() + " " + key + " = " + Out.brief(value));
                }
                PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(key), rows.get(i), i, value);
                for (AbstractFormPlugin p : plugins) {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(e);
                    }
                }
                if (e.getFormatValue() != value) {
                    Out.event("cell", getFormId() + " row " + rows.get(i).getPkValue() + " " + key + " = "
                            + Out.brief(e.getFormatValue()));
                }
            }
        }
    }

    public DynamicObjectCollection rows() {
        return rows;
    }

    /** Selects rows by primary key, as the user ticks them; the first becomes the focus row. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(DynamicObject.toLong(pk));
            DynamicObject data = Store.row(billFormId, pk);
            if (data != null && data.rawValues().containsKey("billno")) {
                row.setBillNo(data.getString("billno"));
            }
            selected.add(row);
        }
        focus = selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
        Out.event("select", getFormId() + " " + selected);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    @Override
    public ListSelectedRowCollection getCurrentSelectedRowInfo() {
        return getSelectedRows();
    }

    @Override
    public Object getFocusRowPkId() {
        return focus;
    }

    @Override
    public void clearSelection() {
        selected.clear();
        focus = null;
    }

    @Override
    protected kd.bos.form.control.Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        return super.createControl(key);
    }

    @Override
    protected ListSelectedRowCollection selection() {
        return getSelectedRows();
    }

    /** A hyperlink cell clicked: plug-ins hear it; unless cancelled the bill opens. */
    public void fireHyperLink(String field, Object pk) {
        select(java.util.Collections.singletonList(pk));
        int index = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (QFilter.same(rows.get(i).getPkValue(), pk)) {
                index = i;
            }
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), field, index));
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            showBill(pk, OperationStatus.VIEW);
        }
    }

    /** Opens a bill of this list (new when pk is null); plug-ins may change it in beforeShowBill. */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(billFormId);
        bsp.setPkId(pk);
        bsp.setStatus(status);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bsp);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(e);
            }
        }
        if (!e.isCancel()) {
            showForm(bsp);
        }
    }

    /** The lookup closes returning the selected rows. */
    public void returnSelection() {
        returnDataToParent(ERFILE_PICKER.equals(getFormId()) ? pickedFiles() : getSelectedRows());
        close();
    }

    /** The employee-file picker returns each picked file's values (references as ids), as its callers read them. */
    private List<Map<String, Object>> pickedFiles() {
        List<Map<String, Object>> files = new ArrayList<>();
        for (ListSelectedRow r : selected) {
            DynamicObject file = Store.row(billFormId, r.getPrimaryKeyValue());
            Map<String, Object> values = new HashMap<>();
            for (String key : new String[]{"org", "affiliateadminorg", "empgroup", "id", "vid", "dependency",
                    "dependencytype", "employee", "person"}) {
                Object v = file.get(key);
                values.put(key, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            files.add(values);
        }
        return files;
    }

    @Override
    protected OperationResult doOperation(String type, String key) {
        if ("refresh".equals(type)) {
            refresh();
            return new OperationResult();
        }
        if ("exportlist".equals(type)) {
            kd.bos.form.events.BeforeExportFileEvent e = new kd.bos.form.events.BeforeExportFileEvent(this);
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeExportFile(e);
                }
            }
            return new OperationResult();
        }
        if ("new".equals(type)) {
            showBill(null, OperationStatus.ADDNEW);
            return new OperationResult();
        }
        if ("modify".equals(type) && focus != null) {
            // the list's modify opens the focused row's bill for editing
            showBill(focus, OperationStatus.EDIT);
            return new OperationResult();
        }
        if ("close".equals(type)) {
            close();
            return new OperationResult();
        }
        OperationResult checked = new OperationResult();
        List<Object> pks = validRows(key, checked);
        if (!Session.isStandard(type) || "save".equals(type)) {
            // An operation of no standard effect succeeds for the rows its validation accepts.
            checked.getSuccessPkIds().addAll(pks);
            return checked;
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject data = Store.row(billFormId, pk);
            if (data != null) {
                objs.add(Store.copy(data));
            }
        }
        OperationResult result = Session.hostOperate(type, key, billFormId, objs.toArray(new DynamicObject[0]));
        result.getValidateResult().getValidateErrors().addAll(checked.getValidateResult().getValidateErrors());
        refresh();
        return result;
    }

    /**
     * The selected rows an operation accepts: the bill's metadata may name, per operation key, a field, the values
     * it accepts and a message ("validations"); the other rows are reported as validation errors.
     */
    private List<Object> validRows(String key, OperationResult result) {
        Meta bill = Meta.form(billFormId);
        JSONObject rules = bill == null ? null : bill.raw.getJSONObject("validations");
        JSONObject rule = rules == null ? null : rules.getJSONObject(key);
        List<Object> pks = new ArrayList<>();
        ValidateResult refused = new ValidateResult();
        for (ListSelectedRow row : selected) {
            DynamicObject data = rule == null ? null : Store.row(billFormId, row.getPrimaryKeyValue());
            if (data != null && !rule.getJSONArray("in").contains(data.getString(rule.getString("field")))) {
                refused.addErrorInfo(new OperateErrorInfo(rule.getString("message"), row.getPrimaryKeyValue()));
            } else {
                pks.add(row.getPrimaryKeyValue());
            }
        }
        if (!refused.getAllErrorInfo().isEmpty()) {
            // one validator: one result holding every row it refused; the operation goes on with the others
            result.getValidateResult().addValidateError(refused);
        }
        return pks;
    }
}
