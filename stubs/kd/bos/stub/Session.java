// Stand-in for the host platform: the open pages of one user session, their caches, child forms, confirms and the standard operations.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public final class Session {

    private static final Map<String, View> PAGES = new LinkedHashMap<>();

    private static final Map<String, Map<String, String>> CACHES = new HashMap<>();

    private static final List<View> OPEN = new ArrayList<>();

    private static final AtomicLong PAGE_SEQ = new AtomicLong();

    private static Object[] pendingConfirm;

    private Session() {
    }

    public static synchronized void reset() {
        PAGES.clear();
        CACHES.clear();
        OPEN.clear();
        pendingConfirm = null;
    }

    public static synchronized Map<String, String> cache(String pageId) {
        return CACHES.computeIfAbsent(String.valueOf(pageId), k -> new LinkedHashMap<>());
    }

    public static synchronized View page(String pageId) {
        return PAGES.get(pageId);
    }

    /** The newest form still open. */
    public static synchronized View top() {
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    public static synchronized List<View> openViews() {
        return new ArrayList<>(OPEN);
    }

    /** Opens a form at once: custom params pass through JSON, its plug-ins are bound and its opening events run. */
    public static View open(FormShowParameter p, View parent, Object[] f7Target) {
        if (p.getPageId() == null) {
            p.setPageId(Long.toHexString(0x5EED0000L + PAGE_SEQ.incrementAndGet()) + "page");
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
        }
        Map<String, Object> params = View.roundTrip(p.getCustomParams());
        p.getCustomParams().clear();
        p.getCustomParams().putAll(params);
        Meta meta = Meta.form(p.getFormId());
        boolean list = p instanceof ListShowParameter || meta != null && "list".equals(meta.type());
        View v = list ? new ListView(p, parent) : new View(p, parent);
        v.f7Target = f7Target;
        String bill = p instanceof ListShowParameter ? " list of " + ((ListShowParameter) p).getBillFormId() : "";
        Out.event("show", p.getFormId() + bill + (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\"")
                + " " + p.getOpenStyle().getShowType() + (p.getOpenStyle().getTargetKey() == null ? ""
                : " in " + p.getOpenStyle().getTargetKey()) + " " + p.getStatus()
                + (p instanceof kd.bos.base.BaseShowParameter && ((kd.bos.base.BaseShowParameter) p).getPkId() != null
                ? " pk=" + ((kd.bos.base.BaseShowParameter) p).getPkId() : "")
                + (params.isEmpty() ? "" : " params=" + com.alibaba.fastjson.JSON.toJSONString(params)));
        synchronized (Session.class) {
            PAGES.put(p.getPageId(), v);
            OPEN.add(v);
        }
        v.open();
        return v;
    }

    /** A form closed: its CloseCallBack reaches the plug-in it names; an F7 lookup without one fills its field. */
    static void closed(View v) {
        synchronized (Session.class) {
            OPEN.remove(v);
        }
        FormShowParameter p = v.getFormShowParameter();
        CloseCallBack cb = p.getCloseCallBack();
        View parent = (View) v.getParentView();
        if (cb != null) {
            AbstractFormPlugin target = findPlugin(cb.getPlugin(), cb.getClassName(), parent);
            if (target != null) {
                target.closedCallBack(new ClosedCallBackEvent(v, cb.getActionId(), v.getReturnData()));
            }
        } else if (v.f7Target != null && v.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) v.getReturnData();
            if (!rows.isEmpty()) {
                View owner = (View) v.f7Target[0];
                owner.getModel().setValue((String) v.f7Target[1], rows.get(0).getPrimaryKeyValue(), (Integer) v.f7Target[2]);
            }
        }
    }

    private static AbstractFormPlugin findPlugin(IFormPlugin instance, String className, View near) {
        List<View> views = new ArrayList<>();
        if (near != null) {
            views.add(near);
        }
        synchronized (Session.class) {
            views.addAll(PAGES.values());
        }
        for (View view : views) {
            for (AbstractFormPlugin p : view.getPlugins()) {
                if (instance != null ? p == instance : p.getClass().getName().equals(className)) {
                    return p;
                }
            }
        }
        return instance instanceof AbstractFormPlugin ? (AbstractFormPlugin) instance : null;
    }

    static synchronized void confirm(View view, String msg, ConfirmCallBackListener listener) {
        pendingConfirm = new Object[]{view, listener};
        Out.event("confirm", view.getFormId() + ": " + msg + (listener == null ? "" : " [" + listener.getCallBackId() + "]"));
    }

    /** Answers the pending confirm; its plug-in hears confirmCallBack. */
    public static void answer(MessageBoxResult result) {
        Object[] pending;
        synchronized (Session.class) {
            pending = pendingConfirm;
            pendingConfirm = null;
        }
        if (pending == null || pending[1] == null) {
            throw new IllegalStateException("no confirm is waiting for an answer");
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) pending[1];
        AbstractFormPlugin target = findPlugin(listener.getPlugin(), null, (View) pending[0]);
        if (target != null) {
            target.confirmCallBack(new MessageBoxClosedEvent(pending[0], listener.getCallBackId(), result));
        }
    }

    public static boolean isStandard(String type) {
        return "save".equals(type) || "submit".equals(type) || "unsubmit".equals(type) || "audit".equals(type)
                || "unaudit".equals(type) || "delete".equals(type);
    }

    /** The status field of an entity's rows: auditstatus, else billstatus, else none. */
    private static String statusField(DynamicObject obj) {
        for (String field : new String[]{"auditstatus", "billstatus"}) {
            if (obj.getDataEntityType().getProperty(field) != null || obj.rawValues().containsKey(field)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The host's effect of a standard operation (save, submit, unsubmit, audit, unaudit, delete) on given data;
     * the operation plug-ins hear the operation's own key.
     */
    public static OperationResult hostOperate(String type, String key, String entity, DynamicObject[] objs) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            if ("delete".equals(type)) {
                Store.delete(entity, obj.getPkValue());
                result.getSuccessPkIds().add(obj.getPkValue());
                continue;
            }
            String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C"
                    : "unsubmit".equals(type) || "unaudit".equals(type) ? "A" : null;
            String field = statusField(obj);
            if (status != null && field != null) {
                obj.set(field, status);
            } else if (field != null && obj.get(field) == null) {
                obj.set(field, "A");
            }
            Meta meta = Meta.form(entity);
            Object codeRule = meta == null ? null : meta.raw.get("codeRule");
            if (codeRule != null && obj.getString("billno") == null) {
                // the bill's numbering rule ("TLC-" gives TLC-yyyyMMdd0001)
                obj.set("billno", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entity, obj, null));
            }
            DynamicObject stored = Store.save(entity, obj);
            result.getSuccessPkIds().add(stored.getPkValue());
        }
        endOperation(key, entity, objs);
        return result;
    }

    /** The operation plug-ins the entity's metadata registers ("opPlugins") hear the end of the operation. */
    private static void endOperation(String key, String entity, DynamicObject[] objs) {
        Meta meta = Meta.form(entity);
        if (meta == null || meta.raw.getJSONArray("opPlugins") == null) {
            return;
        }
        for (String name : meta.raw.getJSONArray("opPlugins").toJavaList(String.class)) {
            try {
                ((kd.bos.entity.plugin.AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor()
                        .newInstance()).endOperationTransaction(
                        new kd.bos.entity.plugin.args.EndOperationTransactionArgs(key, objs));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + name, e);
            }
        }
    }
}
