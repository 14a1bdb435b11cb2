// Stand-in for the HR base layer: a list whose rows are limited by the permission fields its subclass names.
package kd.hr.hbp.formplugin.web;

public class HRFilterList extends HRDataBaseList {

    protected String getAdminOrgFilterField() {
        return "";
    }

    protected String getBUFilterField() {
        return "";
    }

    protected String getBUFilterAppId() {
        return "";
    }

    protected String getBUFilterEntityName() {
        return "";
    }

    /** The permission fields the list view asks for; the stand-in grants every org, so the view only records them. */
    public String permissionFields() {
        return "adminorg=" + getAdminOrgFilterField() + " bu=" + getBUFilterField() + " buEntity="
                + getBUFilterEntityName() + " app=" + getBUFilterAppId();
    }
}
