// Stand-in for the host platform: app caches, one map per app id, kept in memory.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public final class AppCache {

    private static final Map<String, Map<String, Object>> CACHES = new HashMap<>();

    private AppCache() {
    }

    public static synchronized void reset() {
        CACHES.clear();
    }

    public static synchronized IAppCache get(String appId) {
        final Map<String, Object> values = CACHES.computeIfAbsent(appId, k -> new HashMap<>());
        return new IAppCache() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(String key, Class<T> type) {
                return (T) values.get(key);
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
                kd.bos.stub.Out.event("cache", appId + " removed " + key);
            }
        };
    }
}
