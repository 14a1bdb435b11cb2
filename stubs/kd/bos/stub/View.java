// Stand-in for the host platform: an open form: binds the plug-ins its metadata registers and calls their events.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;

/**
 * Runs a form's plug-ins in process. open creates them from the class names in the metadata and
 * then raises initialize and registerListener, then loadCustomControlMetas when there is metadata,
 * then afterLoadData or afterCreateNewData, then beforeBindData and afterBindData, in that order.
 * Control values, messages, status changes and operations are written as events to Out and do not
 * reach a client. Values asked of a control are kept in a per-control state map that the runner
 * can read back. Listeners added through listen are held by kind and key and called by fireClick,
 * fireItemClick and fireF7. An operation runs beforeDoOperation, then the host effect in
 * doOperation, then afterDoOperation.
 */
public class View implements IFormView {

    protected final FormShowParameter param;

    protected final Meta meta;

    protected final View parent;

    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();

    protected Model model;

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final Map<String, Map<String, Object>> state = new LinkedHashMap<>();

    private final Map<String, Map<String, List<Object>>> listeners = new LinkedHashMap<>();

    private OperationStatus status;

    private Object returnData;

    private boolean closed;

    /** The field an F7 lookup list fills when it closes without a callback: owner view, field, row. */
    Object[] f7Target;

    public View(FormShowParameter param, View parent) {
        this.param = param;
        this.parent = parent;
        this.meta = Meta.form(param.getFormId());
        this.status = param.getStatus();
    }

    protected List<String> pluginNames() {
        return meta == null ? new ArrayList<String>() : meta.plugins(false);
    }

    /** Binds the plug-ins and runs the events of opening: registerListener, data, beforeBindData, afterBindData. */
    public void open() {
        bindPlugins();
        DynamicObjectType type = Store.type(getEntityId());
        model = new Model(this, type);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        if (meta != null) {
            // The source is the show parameter, as on the platform (a plug-in may set its pk id here).
            LoadCustomControlMetasArgs args = new LoadCustomControlMetasArgs(param);
            for (AbstractFormPlugin p : plugins) {
                p.loadCustomControlMetas(args);
            }
            for (Map<String, Object> item : args.getItems()) {
                record(String.valueOf(item.get("id")), "items", item.get("items"));
            }
        }
        Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
        if (pk != null && Store.row(getEntityId(), pk) != null) {
            model.load(pk);
            for (AbstractFormPlugin p : plugins) {
                p.afterLoadData(e);
            }
        } else {
            model.createNewData();
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        }
        bind();
    }

    protected void bind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    protected void bindPlugins() {
        for (String name : pluginNames()) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("plug-in " + name + " of " + getFormId(), ex);
            }
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---------------------------------------------------------------- identity, model, cache

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta == null ? param.getFormId() : meta.entity();
    }

    @Override
    public String getFormId() {
        return param.getFormId();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Session.page(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String action, Object value) {
                    Out.event("client", getFormId() + " " + action + " " + value);
                }

                @Override
                public void setVisibleState(String key, Map<String, Object> value) {
                    Out.event("client", getFormId() + " visibleState " + key + " " + value);
                }
            };
        }
        return null;
    }

    // ---------------------------------------------------------------- controls

    public List<String> containerItems(String key) {
        List<String> items = new ArrayList<>();
        if (meta != null && meta.containers().getJSONArray(key) != null) {
            items.addAll(meta.containers().getJSONArray(key).toJavaList(String.class));
        }
        return items;
    }

    /** The metadata that describes this form's controls. */
    protected Meta controlMeta() {
        return meta;
    }

    /** The metadata spec of a control: {"type", ...}, or null. */
    protected JSONObject controlSpec(String key) {
        if (controlMeta() == null) {
            return null;
        }
        Object spec = controlMeta().controls().get(key);
        if (spec instanceof String) {
            JSONObject o = new JSONObject();
            o.put("type", spec);
            return o;
        }
        return (JSONObject) spec;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null && !key.equals(key.toLowerCase()) && controlSpec(key) == null) {
            // control keys are held in lower case, so a lookup ignores case
            return getControl(key.toLowerCase());
        }
        if (c == null) {
            c = createControl(key);
            if (c == null) {
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                for (AbstractFormPlugin p : plugins) {
                    p.onGetControl(args);
                }
                c = args.getControl();
            }
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        JSONObject spec = controlSpec(key);
        String type = spec == null ? null : spec.getString("type");
        if (type == null && meta != null) {
            if (meta.entries().containsKey(key)) {
                type = "entrygrid";
            } else {
                JSONObject field = meta.field(key);
                type = field == null ? null : "basedata".equals(field.getString("type")) ? "basedataedit"
                        : "combo".equals(field.getString("type")) ? "comboedit" : "fieldedit";
            }
        }
        return type == null ? null : Controls.create(type);
    }

    /** Records a value asked of a control (visible, enable, text, url...). */
    public void record(String key, String prop, Object value) {
        state.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(prop, value);
        Out.event("control", getFormId() + "." + key + " " + prop + "=" + Out.brief(value));
    }

    /** Keeps a control's client state without recording it. */
    public void putState(String key, String prop, Object value) {
        state.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(prop, value);
    }

    public Object state(String key, String prop) {
        Map<String, Object> s = state.get(key);
        return s == null ? null : s.get(prop);
    }

    public void listen(String kind, String key, Object listener) {
        List<Object> list = listeners.computeIfAbsent(kind, k -> new LinkedHashMap<>())
                .computeIfAbsent(key, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    protected List<Object> listenersOf(String kind, String key) {
        Map<String, List<Object>> byKey = listeners.get(kind);
        List<Object> list = byKey == null ? null : byKey.get(key);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    // ---------------------------------------------------------------- events the runner raises

    public void fireClick(String key) {
        Control c = getControl(key);
        if (c == null) {
            // neither the metadata nor a plug-in (onGetControl) has the control: no listener hears it
            return;
        }
        EventObject evt = new EventObject(c);
        for (Object l : listenersOf("click", key)) {
            ((ClickListener) l).click(evt);
        }
    }

    /** A toolbar item click: heard by listeners of the item or of its toolbar; then the item's operation, if any. */
    public void fireItemClick(String itemKey) {
        String toolbar = null;
        String operation = null;
        if (controlMeta() != null) {
            for (String key : controlMeta().controls().keySet()) {
                JSONObject spec = controlSpec(key);
                JSONObject items = spec == null ? null : spec.getJSONObject("items");
                if (items != null && items.containsKey(itemKey)) {
                    toolbar = key;
                    operation = items.getString(itemKey);
                }
            }
        }
        Control source = toolbar == null ? null : getControl(toolbar);
        ItemClickEvent evt = new ItemClickEvent(source == null ? this : source, itemKey, operation);
        List<Object> heard = listenersOf("itemClick", itemKey);
        if (toolbar != null) {
            heard.addAll(listenersOf("itemClick", toolbar));
        }
        for (Object l : heard) {
            ((ItemClickListener) l).itemClick(evt);
        }
        if (operation != null && !operation.isEmpty()) {
            invokeOperation(operation);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    /** Opens the F7 lookup of a basedata field: listeners may change or cancel it; else the lookup list opens. */
    public void fireF7(String field, int row) {
        IDataEntityProperty prop = propertyOf(field);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : field);
        lsp.setLookUp(true);
        lsp.setMultiSelect(false);
        lsp.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(getControl(field), prop, row, lsp);
        for (Object l : listenersOf("f7", field)) {
            ((BeforeF7SelectListener) l).beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            Out.event("f7", getFormId() + "." + field + " cancelled");
            return;
        }
        if (!evt.getCustomQFilters().isEmpty()) {
            lsp.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        }
        Session.open(lsp, this, new Object[]{this, field, row});
    }

    public IDataEntityProperty propertyOf(String field) {
        DynamicObjectType type = model.getDataEntityType();
        IDataEntityProperty prop = type.getProperty(field);
        if (prop == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof kd.bos.entity.property.EntryProp) {
                    DynamicObjectType item = ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType();
                    if (item.getProperty(field) != null) {
                        return item.getProperty(field);
                    }
                }
            }
        }
        return prop == null ? new DynamicProperty(field, "text") : prop;
    }

    // ---------------------------------------------------------------- forms, messages, state

    @Override
    public void showForm(FormShowParameter parameter) {
        Session.open(parameter, this, null);
    }

    @Override
    public void close() {
        if (!beforeClosed().isCancel()) {
            closeNow();
        }
    }

    private BeforeClosedEvent beforeClosed() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        return e;
    }

    private void closeNow() {
        closed = true;
        Out.event("close", getFormId() + (returnData == null ? "" : " returns " + Out.brief(returnData)));
        Session.closed(this);
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // The options, confirm types and button names are ignored in this stub; on the platform
        // they set the dialog's buttons and their labels. Only the message and the callback reach
        // the session.
        Session.confirm(this, msg, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps) {
        Session.confirm(this, msg, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Session.confirm(this, msg, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        Session.confirm(this, msg, null);
    }

    @Override
    public void showMessage(String msg) {
        Out.event("message", getFormId() + ": " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, kd.bos.form.MessageTypes type) {
        Out.event("message", getFormId() + ": " + msg + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showErrorNotification(String msg) {
        Out.event("error", getFormId() + ": " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        Out.event("tip", getFormId() + ": " + msg);
    }

    /**
     * The delay is dropped in this stub; on the platform it sets how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Out.event("success", getFormId() + ": " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            record(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            record(key, "enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            record(key + "[" + row + "]", "enable", enable);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        Out.event("status", getFormId() + " " + status);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    /**
     * This does nothing in this stub, while the platform sends the model's current values to the
     * client here. A refresh that a plug-in asks for therefore leaves no event.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> value) {
        record(key, "metadata", value);
    }

    /**
     * This is empty in this stub; on the platform it sends the given view's pending client actions
     * along with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * This is empty in this stub; on the platform it saves the changed show parameter to the page
     * cache so that later requests see it. Here the view keeps the same parameter object for its
     * whole life, so any change stays visible anyway.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void createControlIndex(List<? extends Object> list) {
    }

    // ---------------------------------------------------------------- operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** The operation's type: from the metadata's "operations" map, else the key itself. */
    protected String operationType(String key) {
        JSONObject ops = meta == null ? null : meta.raw.getJSONObject("operations");
        return ops != null && ops.getString(key) != null ? ops.getString(key) : key;
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = operationType(operateKey);
        FormOperate op = new FormOperate(operateKey, type, option, this);
        ListSelectedRowCollection selected = selection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            Out.event("operation", getFormId() + " " + operateKey + " cancelled");
            return null;
        }
        OperationResult result = doOperation(type, operateKey);
        Out.event("operation", getFormId() + " " + operateKey + " " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result, selected);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        if (result != null && result.getMessage() != null) {
            // the host shows the operation's result message once the plug-ins have run
            Out.event("message", getFormId() + ": " + result.getMessage());
        }
        return result;
    }

    protected ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    /** The host's own effect of a standard operation on this form's data entity. */
    protected OperationResult doOperation(String type, String key) {
        if ("close".equals(type)) {
            BeforeClosedEvent e = beforeClosed();
            if (e.isCancel()) {
                return new OperationResult();
            }
            if (e.isCheckDataChange() && model != null && model.getDataChanged()) {
                // The host asks before it drops unsaved changes, unless a plug-in turned the check off.
                Session.confirm(this, "检测到您有更改内容，是否不保存直接退出？", null);
                return new OperationResult();
            }
            closeNow();
            return new OperationResult();
        }
        if (("newentry".equals(type) || "deleteentry".equals(type)) && meta != null && !meta.entries().isEmpty()) {
            // The entry operations act on the form's (first) entry: a new row, or the selected rows (else the current one).
            String entry = meta.entries().keySet().iterator().next();
            if ("newentry".equals(type)) {
                model.createNewEntryRow(entry);
            } else {
                int[] rows = ((kd.bos.form.control.AbstractGrid) getControl(entry)).getSelectRows();
                model.deleteEntryRows(entry, rows.length > 0 ? rows : new int[]{model.getEntryCurrentRowIndex(entry)});
            }
            return new OperationResult();
        }
        if ("refresh".equals(type)) {
            Object pk = model.getDataEntity().getPkValue();
            if (pk != null && Store.row(getEntityId(), pk) != null) {
                model.load(pk);
                bind();
            }
            return new OperationResult();
        }
        boolean persisted = meta != null && ("bill".equals(meta.type()) || "base".equals(meta.type())
                || "mobile".equals(meta.type()) && meta.raw.containsKey("entity"));
        if (!persisted || !Session.isStandard(type)) {
            OperationResult result = new OperationResult();
            Object pk = model.getDataEntity().getPkValue();
            if (persisted && pk != null && Store.row(getEntityId(), pk) != null) {
                // an operation of the bill's own (no host effect) succeeds for the stored bill
                result.getSuccessPkIds().add(pk);
            }
            return result;
        }
        OperationResult result = Session.hostOperate(type, key, getEntityId(), new DynamicObject[]{model.getDataEntity()});
        if (result.isSuccess() && !"delete".equals(type)) {
            model.setDataChanged(false);
        }
        return result;
    }

    @Override
    public String toString() {
        return getFormId() + "(" + getPageId() + ")";
    }

    /** Custom params as the platform passes them: through JSON, so lists arrive as JSONArray. */
    static Map<String, Object> roundTrip(Map<String, Object> params) {
        Object parsed = com.alibaba.fastjson.JSON.parse(com.alibaba.fastjson.JSON.toJSONString(params,
                com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect));
        Map<String, Object> out = new LinkedHashMap<>();
        if (parsed instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) parsed).entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return out;
    }
}
