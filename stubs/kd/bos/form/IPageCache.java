// Stand-in for the host platform: the text values a page keeps between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    void put(String key, String value);

    void put(Map<String, String> values);

    String get(String key);

    void remove(String key);

    Map<String, String> getAll();
}
