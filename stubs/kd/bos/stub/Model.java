// Stand-in for the host platform: the model of an open form over one data entity; setValue raises propertyChanged on a real change.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Model implements IDataModel {

    private final View view;

    private final DynamicObjectType type;

    private DynamicObject data;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private boolean changed;

    private int initDepth;

    public Model(View view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** The entry that holds a field, or null for a header field. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp
                    && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        String entry = entryOf(key);
        int index = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (QFilter.same(old, now) || old == null && now == null) {
            return;
        }
        changed = true;
        Out.event("model", view.getFormId() + "." + key + (entry == null ? "" : "[" + index + "]") + " = "
                + Out.brief(now instanceof DynamicObject ? "#" + ((DynamicObject) now).getPkValue() : now));
        if (initDepth > 0) {
            return;
        }
        DynamicProperty prop = entry == null ? type.getProperty(key)
                : ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(key);
        if (prop == null) {
            prop = new DynamicProperty(key, "text");
        }
        view.firePropertyChanged(new PropertyChangedArgs(this, prop,
                new ChangeData[]{new ChangeData(index, target, old, now)}));
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setValue(key, number);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored in this stub, which returns the same entity, entry rows included,
     * either way; on the platform the flag tells whether entry rows are to be included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= size) {
            return size == 0 ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        newRow.setParent(data);
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, newRow);
        currentRows.put(entryKey, index);
        Out.event("model", view.getFormId() + "." + entryKey + " row " + index + " added");
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        Out.event("model", view.getFormId() + "." + entryKey + " rows " + java.util.Arrays.toString(sorted) + " deleted");
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        Out.event("model", view.getFormId() + "." + entryKey + " cleared");
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    /**
     * The body is empty in this stub, so nothing is written to any page cache; on the platform,
     * updateCache stores the model's current data in the page cache.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
    }

    @Override
    public void load(Object pkId) {
        DynamicObject row = Store.row(view.getEntityId(), pkId);
        if (row != null) {
            data = Store.copy(row);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
