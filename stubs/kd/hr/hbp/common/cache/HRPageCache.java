// Stand-in for the HR base layer: a page cache by page id that also keeps objects (as JSON).
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.cache.PageCache;

public class HRPageCache extends PageCache {

    public HRPageCache(String pageId) {
        super(pageId);
    }

    public void put(String key, Object value) {
        super.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public <T> T get(String key, Class<T> type) {
        String v = get(key);
        if (v == null) {
            return null;
        }
        if (type == String.class) {
            @SuppressWarnings("unchecked")
            T s = (T) v;
            return s;
        }
        return JSON.parseObject(v, type);
    }
}
