package kd.hr.hlcs.formplugin.web.common;

import java.util.Map;

/**
 * The person F7 of one bill: the bill (page) id, the F7 field key and the model fields filled from the picked file.
 */
public class BusinessConfig {

    private String pageSign;

    private String fieldSign;

    private Map<String, String> processDateSign;

    public void setPageSign(String pageSign) {
        this.pageSign = pageSign;
    }

    public String getFieldSign() {
        return fieldSign;
    }

    public void setFieldSign(String fieldSign) {
        this.fieldSign = fieldSign;
    }

    public Map<String, String> getProcessDateSign() {
        return processDateSign;
    }

    public void setProcessDateSign(Map<String, String> processDateSign) {
        this.processDateSign = processDateSign;
    }
}
