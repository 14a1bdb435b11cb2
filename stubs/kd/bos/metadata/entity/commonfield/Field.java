// Stand-in for the host platform: the design metadata of a field (key and name).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class Field<T extends Field<T>> {

    private String key;

    private LocaleString name;

    public Field() {
    }

    public Field(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
