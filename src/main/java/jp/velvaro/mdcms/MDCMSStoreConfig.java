/*
 * Immutable holder of the store server's action URL, image URL, app id, signing key and optional
 * extra query, with forServer deriving both URLs from one base address.
 */
package jp.velvaro.mdcms;

/**
 * Where the store server is and how requests to it are signed. MDCMSClient reads it when each
 * request is built. extraQuery may be null; it is a query string such as "a=1&b=2".
 */
public class MDCMSStoreConfig {
    private final String apiUrl;
    private final String imageUrl;
    private final String appId;
    private final String secretKey;
    private final String extraQuery;

    public MDCMSStoreConfig(String apiUrl, String imageUrl, String appId, String secretKey, String extraQuery) {
        this.apiUrl = apiUrl;
        this.imageUrl = imageUrl;
        this.appId = appId;
        this.secretKey = secretKey;
        this.extraQuery = extraQuery;
    }

    /**
     * The config for a store server at serverUrl (e.g. "http://127.0.0.1:8765"): actions under
     * "/api", cover images at "/image".
     */
    public static MDCMSStoreConfig forServer(String serverUrl, String appId) {
        return new MDCMSStoreConfig(serverUrl + "/api", serverUrl + "/image", appId, "", null);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getExtraQuery() {
        return extraQuery;
    }
}
