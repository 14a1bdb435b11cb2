// Stand-in for the host platform: the address of this server, from a setting (default: this machine).
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("hlcs.domain.url", "http://localhost:8080/ierp");
    }

    public static String getImageFullUrl(String path) {
        return path == null ? null : getDomainContextUrl() + "/" + path;
    }
}
