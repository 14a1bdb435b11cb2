// Stand-in for the HR base layer: the full address of a stored image.
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public final class HRImageUrlUtil {

    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        return path == null || path.isEmpty() ? path : path.startsWith("http") ? path : UrlService.getImageFullUrl(path);
    }
}
