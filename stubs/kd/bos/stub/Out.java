// Stand-in for the host platform: records what the host was asked to show or write, so the runner prints it and tests read it.
package kd.bos.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public final class Out {

    private static final List<String> LINES = new ArrayList<>();

    private static boolean echo;

    private Out() {
    }

    public static synchronized void echo(boolean on) {
        echo = on;
    }

    public static synchronized void event(String kind, String text) {
        String line = "[" + kind + "] " + text;
        LINES.add(line);
        if (echo) {
            System.out.println("  " + line);
        }
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }

    /** True when a recorded line contains the text. */
    public static synchronized boolean has(String text) {
        for (String line : LINES) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static String brief(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Store.Ref) {
            return "#" + ((Store.Ref) v).id;
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<String, Object> e : o.rawValues().entrySet()) {
                if (s.length() > 1) {
                    s.append(", ");
                }
                Object val = e.getValue();
                s.append(e.getKey()).append('=').append(val instanceof DynamicObject
                        ? "#" + ((DynamicObject) val).getPkValue() : brief(val));
            }
            return s.append('}').toString();
        }
        if (v instanceof DynamicObjectCollection) {
            StringBuilder s = new StringBuilder("[");
            for (DynamicObject row : (DynamicObjectCollection) v) {
                s.append(s.length() > 1 ? ", " : "").append(brief(row));
            }
            return s.append(']').toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof ILocaleString) {
            return String.valueOf(((ILocaleString) v).getLocaleValue());
        }
        if (v instanceof Object[]) {
            return java.util.Arrays.deepToString((Object[]) v);
        }
        if (v instanceof int[]) {
            return java.util.Arrays.toString((int[]) v);
        }
        return v.toString();
    }
}
