// Stand-in for the host platform: a page's cache, one store per page id shared by every holder of that id.
package kd.bos.mvc.cache;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.stub.Session;

public class PageCache implements IPageCache {

    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = Session.cache(pageId);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> values) {
        this.values.putAll(values);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
