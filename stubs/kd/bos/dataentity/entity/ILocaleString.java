// Stand-in for the host platform: a text in several languages; here one value.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    default String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }
}
