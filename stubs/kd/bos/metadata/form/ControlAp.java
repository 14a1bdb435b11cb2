// Stand-in for the host platform: the metadata of a control built at run time; createControl gives its client map.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T extends ControlAp<T>> {

    protected String key;

    protected LocaleString name;

    protected final Map<String, Object> props = new LinkedHashMap<>();

    protected final List<ControlAp<?>> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void set(String prop, Object value) {
        props.put(prop, value);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setForeColor(String color) {
        props.put("foreColor", color);
    }

    public void setCustomeStyles(String styles) {
        props.put("customeStyles", styles);
    }

    /** The runtime control of this metadata: a container holding its items' controls, or a plain control. */
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.Control control;
        if (items.isEmpty() && !(this instanceof kd.bos.metadata.form.container.FlexPanelAp)) {
            control = this instanceof kd.bos.metadata.form.control.LabelAp ? new kd.bos.form.control.Label()
                    : new kd.bos.form.control.Control();
        } else {
            final List<kd.bos.form.control.Control> children = new ArrayList<>();
            for (ControlAp<?> item : items) {
                children.add(item.buildRuntimeControl());
            }
            control = new kd.bos.form.container.Container() {
                @Override
                public List<kd.bos.form.control.Control> getItems() {
                    return children;
                }
            };
        }
        control.setKey(key);
        return control;
    }

    /** The client map of this control: id, type, name, its properties and its items. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", key);
        map.put("type", getClass().getSimpleName());
        if (name != null) {
            map.put("name", name.getLocaleValue());
        }
        map.putAll(props);
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }

    /** Builds a control by setting named properties. */
    @SuppressWarnings("unchecked")
    public static class Builder<A extends ControlAp<?>, B extends Builder<A, B>> {

        protected final A ap;

        public Builder(A ap, String key) {
            this.ap = ap;
            ap.setKey(key);
        }

        public B setName(String name) {
            ap.setName(new LocaleString(name));
            return (B) this;
        }

        public B setFontSize(int size) {
            ap.set("fontSize", size);
            return (B) this;
        }

        public B setForeColor(String color) {
            ap.set("foreColor", color);
            return (B) this;
        }

        public B setBackColor(String color) {
            ap.set("backColor", color);
            return (B) this;
        }

        public B setMarginLeft(String v) {
            ap.set("marginLeft", v);
            return (B) this;
        }

        public B setMarginRight(String v) {
            ap.set("marginRight", v);
            return (B) this;
        }

        public B setMarginTop(String v) {
            ap.set("marginTop", v);
            return (B) this;
        }

        public B setMarginBottom(String v) {
            ap.set("marginBottom", v);
            return (B) this;
        }

        public B setPaddingLeft(String v) {
            ap.set("paddingLeft", v);
            return (B) this;
        }

        public B setWidth(String v) {
            ap.set("width", v);
            return (B) this;
        }

        public B setHeight(String v) {
            ap.set("height", v);
            return (B) this;
        }

        public B setClickable(boolean v) {
            ap.set("clickable", v);
            return (B) this;
        }

        public B setFontWeight(String v) {
            ap.set("fontWeight", v);
            return (B) this;
        }

        public B setDirection(String v) {
            ap.set("direction", v);
            return (B) this;
        }

        public B setJustifyContent(String v) {
            ap.set("justifyContent", v);
            return (B) this;
        }

        public B setAlignContent(String v) {
            ap.set("alignContent", v);
            return (B) this;
        }

        public B setAlignItems(String v) {
            ap.set("alignItems", v);
            return (B) this;
        }

        public B setWrap(boolean v) {
            ap.set("wrap", v);
            return (B) this;
        }

        public B setGrow(int v) {
            ap.set("grow", v);
            return (B) this;
        }

        public B setShrink(int v) {
            ap.set("shrink", v);
            return (B) this;
        }

        public B setRadius(String v) {
            ap.set("radius", v);
            return (B) this;
        }

        public A build() {
            return ap;
        }
    }
}
