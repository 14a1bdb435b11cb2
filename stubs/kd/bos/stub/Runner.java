// Stand-in for the host platform: the start: loads a scenario's data, opens its form with the registered plug-ins, runs its steps and prints what came of each.
package kd.bos.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: Runner scenario.json [...]");
            System.exit(2);
        }
        for (String file : args) {
            System.out.println("== " + file);
            run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)), true);
        }
    }

    /** Runs a scenario in this process and returns the recorded lines. */
    public static List<String> run(JSONObject scenario, boolean echo) {
        Store.reset();
        Session.reset();
        AppCache.reset();
        Out.clear();
        Out.echo(echo);
        JSONObject user = scenario.getJSONObject("user");
        RequestContext.set(user == null ? "1" : user.getString("id"), user == null ? "" : user.getString("name"),
                user == null ? 0L : user.getLongValue("org"));
        if (scenario.getJSONObject("data") != null) {
            Store.load(scenario.getJSONObject("data"));
        }
        if (scenario.getJSONObject("open") != null) {
            step(new JSONObject(java.util.Collections.singletonMap("open", scenario.getJSONObject("open"))), echo);
        }
        JSONArray steps = scenario.getJSONArray("steps");
        if (steps != null) {
            for (Object s : steps) {
                step((JSONObject) s, echo);
            }
        }
        Out.echo(false);
        return Out.lines();
    }

    /** The form a step names with "form" (the newest open one of that id), else none. */
    private static String stepForm;

    private static View top() {
        View v = Session.top();
        for (View open : Session.openViews()) {
            if (stepForm != null && stepForm.equals(open.getFormId())) {
                v = open;
            }
        }
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    private static void step(JSONObject s, boolean echo) {
        if (echo) {
            System.out.println("> " + s.toJSONString());
        }
        Out.event("step", s.toJSONString());
        stepForm = s.getString("form");
        int row = s.containsKey("row") ? s.getIntValue("row") : -1;
        if (s.containsKey("open")) {
            open(s.getJSONObject("open"));
        } else if (s.containsKey("set")) {
            String entry = top().meta == null ? null : top().meta.entryOf(s.getString("set"));
            if (entry != null && row >= 0) {
                // Editing a cell makes its row the entry's current row.
                top().getModel().setEntryCurrentRowIndex(entry, row);
            }
            top().getModel().setValue(s.getString("set"), s.get("value") instanceof JSONObject
                    ? s.getJSONObject("value").get("id") : s.get("value"), row);
        } else if (s.containsKey("text")) {
            // The user types into a control that is not bound to a field (a rich-text editor...).
            top().record(s.getString("text"), "text", s.getString("value"));
        } else if (s.containsKey("click")) {
            top().fireClick(s.getString("click"));
        } else if (s.containsKey("item")) {
            top().fireItemClick(s.getString("item"));
        } else if (s.containsKey("operation")) {
            OperateOption option = OperateOption.create();
            JSONObject vars = s.getJSONObject("options");
            if (vars != null) {
                for (String k : vars.keySet()) {
                    option.setVariableValue(k, vars.getString(k));
                }
            }
            top().invokeOperation(s.getString("operation"), option);
        } else if (s.containsKey("select") && !s.containsKey("close")) {
            ((ListView) top()).select(new ArrayList<Object>(s.getJSONArray("select")));
        } else if (s.containsKey("selectRows")) {
            AbstractGrid grid = top().getControl(s.getString("selectRows"));
            grid.selectRows(s.getJSONArray("rows").toJavaList(Integer.class).stream().mapToInt(i -> i).toArray());
        } else if (s.containsKey("f7")) {
            OperationContext.get().setOpMethod(s.getString("opMethod"));
            top().fireF7(s.getString("f7"), row);
            OperationContext.get().setOpMethod(null);
        } else if (s.containsKey("hyperlink")) {
            ((ListView) top()).fireHyperLink(s.getString("hyperlink"), s.getLong("pk"));
        } else if (s.containsKey("tab")) {
            View v = top();
            TabSelectEvent e = new TabSelectEvent(v.getControl(s.getString("control")), s.getString("tab"));
            for (Object l : v.listenersOf("tab", s.getString("control"))) {
                ((TabSelectListener) l).tabSelected(e);
            }
        } else if (s.containsKey("rowClick")) {
            View v = top();
            RowClickEvent e = new RowClickEvent(v.getControl(s.getString("rowClick")), row);
            v.getModel().setEntryCurrentRowIndex(s.getString("rowClick"), row);
            for (Object l : v.listenersOf("rowClick", s.getString("rowClick"))) {
                if (s.getBooleanValue("double")) {
                    ((RowClickEventListener) l).entryRowDoubleClick(e);
                } else {
                    ((RowClickEventListener) l).entryRowClick(e);
                }
            }
        } else if (s.containsKey("treeCheck")) {
            View v = top();
            kd.bos.form.control.TreeView tree = v.getControl(s.getString("treeCheck"));
            boolean checked = !s.containsKey("checked") || s.getBooleanValue("checked");
            for (Object id : s.getJSONArray("nodes")) {
                tree.clientCheck(String.valueOf(id), checked);
            }
            kd.bos.form.control.events.TreeNodeCheckEvent e = new kd.bos.form.control.events.TreeNodeCheckEvent(tree,
                    s.getJSONArray("nodes").get(0), checked);
            for (Object l : v.listenersOf("treeCheck", tree.getKey())) {
                ((kd.bos.form.control.events.TreeNodeCheckListener) l).treeNodeCheck(e);
            }
        } else if (s.containsKey("confirm")) {
            Session.answer(MessageBoxResult.valueOf(s.getString("confirm")));
        } else if (s.containsKey("close")) {
            View v = top();
            if (s.containsKey("select") && v instanceof ListView) {
                ((ListView) v).select(new ArrayList<Object>(s.getJSONArray("select")));
                ((ListView) v).returnSelection();
            } else {
                if (s.containsKey("data")) {
                    v.returnDataToParent(s.get("data"));
                }
                v.close();
            }
        } else if (s.containsKey("task")) {
            task(s.getString("task"), s.getJSONObject("params"));
        } else if (s.containsKey("workflow")) {
            workflow(s.getString("workflow"), s.getString("entity"), s.getString("businessKey"));
        } else if (s.containsKey("show")) {
            View v = top();
            for (Object key : s.getJSONArray("show")) {
                Out.event("value", v.getFormId() + "." + key + " = " + Out.brief(v.getModel().getValue((String) key, row)));
            }
        } else if (s.containsKey("dump")) {
            for (DynamicObject r : Store.rows(s.getString("dump"))) {
                Out.event("row", s.getString("dump") + " " + Out.brief(r));
            }
        } else {
            throw new IllegalArgumentException("unknown step " + s);
        }
    }

    private static void open(JSONObject o) {
        String form = o.getString("form");
        Meta meta = Meta.form(form);
        FormShowParameter p;
        if (o.containsKey("list") || meta != null && "list".equals(meta.type())) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId(form == null ? "bos_list" : form);
            lsp.setBillFormId(o.getString("list"));
            p = lsp;
        } else if (o.containsKey("pk") || meta != null && ("bill".equals(meta.type()) || "base".equals(meta.type())
                || "mobile".equals(meta.type()) && meta.raw.containsKey("entity"))) {
            BillShowParameter bsp = new BillShowParameter();
            bsp.setPkId(o.containsKey("pk") ? o.getLong("pk") : null);
            bsp.setFormId(form);
            p = bsp;
        } else {
            p = new FormShowParameter();
            p.setFormId(form);
        }
        p.setStatus(OperationStatus.valueOf(o.getString("status") == null
                ? (o.containsKey("pk") ? "EDIT" : "ADDNEW") : o.getString("status")));
        p.setCaption(o.getString("caption"));
        JSONObject params = o.getJSONObject("params");
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        // An open step naming a "form" opens from it (a message link clicked on a portal page): it becomes the parent.
        Session.open(p, stepForm == null ? null : top(), null);
    }

    private static void task(String className, JSONObject params) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params == null ? new java.util.HashMap<>() : params);
            Out.event("task", className + " done");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void workflow(String className, final String entity, final String businessKey) {
        try {
            IWorkflowPlugin plugin = (IWorkflowPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.notify(new AgentExecution() {
                @Override
                public String getBusinessKey() {
                    return businessKey;
                }

                @Override
                public String getEntityNumber() {
                    return entity;
                }
            });
            Out.event("workflow", className + " notified for " + entity + " " + businessKey);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests: the recorded lines of a kind ("error", "show", "store"...). */
    public static List<String> of(List<String> lines, String kind) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("[" + kind + "]")) {
                out.add(line);
            }
        }
        return out;
    }
}
