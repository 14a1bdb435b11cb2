// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {

    /** Grid column index by field key, in the order the form metadata lists the entry's fields. */
    public java.util.Map<String, Integer> getDataIndex() {
        java.util.Map<String, Integer> index = new java.util.LinkedHashMap<>();
        kd.bos.stub.Meta meta = kd.bos.stub.Meta.form(view.getFormShowParameter().getFormId());
        if (meta != null && meta.entries().getJSONObject(key) != null) {
            int i = 0;
            for (String field : meta.entries().getJSONObject(key).getJSONObject("fields").keySet()) {
                index.put(field, i++);
            }
        }
        return index;
    }

    public void setColumnProperty(String column, String prop, Object value) {
        record(column + "." + prop, value);
    }
}
