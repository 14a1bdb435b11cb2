// Stand-in for the host platform: a filter column of a list; its default values are recorded.
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;

    private Object defaultValue;

    private Object[] defaultValues;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    private kd.bos.dataentity.entity.LocaleString caption;

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        kd.bos.stub.Out.event("filter", fieldName + " default=" + defaultValue);
    }

    public Object[] getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = defaultValues;
        kd.bos.stub.Out.event("filter", fieldName + " defaults=" + java.util.Arrays.toString(defaultValues));
    }

    @Override
    public String toString() {
        return fieldName + "=" + (defaultValues != null ? java.util.Arrays.toString(defaultValues) : defaultValue);
    }
}
