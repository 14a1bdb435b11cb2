// Stand-in for the host platform: a typed property (text, integer, long, decimal, date, boolean, combo, basedata, entry).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

public class DynamicProperty implements IDataEntityProperty {

    private static final long serialVersionUID = 1L;

    protected String name;

    protected String kind;

    protected LocaleString displayName;

    /** For a basedata property field: the path it shows through its basedata (e.g. "signrule.signmode"). */
    protected String refPath;

    /** The value a field reads while empty, when its metadata names one ("default"). */
    protected Object fieldDefault;

    public void setFieldDefault(Object fieldDefault) {
        this.fieldDefault = fieldDefault;
    }

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    /** Creates the property class the host uses for a field kind. */
    public static DynamicProperty create(String name, String kind, String refEntity, List<String[]> items,
            DynamicObjectType itemType) {
        DynamicProperty p;
        switch (kind) {
            case "boolean":
                p = new BooleanProp();
                break;
            case "date":
                p = new DateProp();
                break;
            case "combo":
                p = new ComboProp(items);
                break;
            case "basedata":
                p = new BasedataProp(refEntity);
                break;
            case "entry":
                p = new EntryProp(itemType);
                break;
            default:
                p = new DynamicProperty();
        }
        p.name = name;
        p.kind = kind;
        return p;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public void setRefPath(String refPath) {
        this.refPath = refPath;
    }

    public Object defaultValue(DynamicObject owner) {
        if (refPath != null) {
            return owner.get(refPath);
        }
        if (fieldDefault != null) {
            return fieldDefault;
        }
        switch (kind) {
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public Object convert(Object value) {
        return convertKind(kind, value);
    }

    /** Converts a value to the Java type of a field kind; values that cannot be converted are kept. */
    public static Object convertKind(String kind, Object value) {
        if (value == null || kind == null) {
            return value;
        }
        try {
            switch (kind) {
                case "text":
                case "combo":
                    return value instanceof ILocaleString ? value : value.toString();
                case "integer":
                    if (value instanceof Integer || value instanceof String && ((String) value).isEmpty()) {
                        return value instanceof String ? null : value;
                    }
                    return (int) DynamicObject.toLong(value);
                case "long":
                    if (value instanceof String && ((String) value).isEmpty()) {
                        return null;
                    }
                    return DynamicObject.toLong(value);
                case "decimal":
                    if (value instanceof BigDecimal) {
                        return value;
                    }
                    String s = value.toString().trim();
                    return s.isEmpty() ? null : new BigDecimal(s);
                case "boolean":
                    if (value instanceof Boolean) {
                        return value;
                    }
                    return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
                case "date":
                    return toDate(value);
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            return value;
        }
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("today([+-]\\d+)?")) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.set(java.util.Calendar.HOUR_OF_DAY, 0);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            c.set(java.util.Calendar.MILLISECOND, 0);
            c.add(java.util.Calendar.DAY_OF_MONTH, s.length() > 5 ? Integer.parseInt(s.substring(5).replace("+", "")) : 0);
            return c.getTime();
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};
        for (String pattern : patterns) {
            if (s.length() == pattern.length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(pattern);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /** Converts a collection of rows to an entry collection of the given type. */
    public static DynamicObjectCollection toCollection(DynamicObjectType type, Object owner, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection col = new DynamicObjectCollection(type, owner);
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                col.add((DynamicObject) o);
            }
        }
        return col;
    }

    protected static Object ref(String entity, Object value) {
        if (value instanceof DynamicObject || value instanceof Store.Ref) {
            return value;
        }
        if (value instanceof Number || value instanceof String) {
            long id = DynamicObject.toLong(value);
            return id == 0L ? null : new Store.Ref(entity, id);
        }
        return value;
    }
}
