// Stand-in for the HR base layer: one column of an export: data key and caption.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {

    private final String key;

    private final String caption;

    public HRExportHeadObject(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }
}
