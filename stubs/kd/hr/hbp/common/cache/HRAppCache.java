// Stand-in for the HR base layer: an app cache by app id, over the host's app cache.
package kd.hr.hbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public final class HRAppCache {

    private HRAppCache() {
    }

    public static IAppCache get(String appId) {
        return AppCache.get(appId);
    }
}
