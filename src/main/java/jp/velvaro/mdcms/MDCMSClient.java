/*
 * Talks to the store's HTTP API. Each public method builds an MDCMSRequest with an action code and
 * parameters, and execute sends it through one shared OkHttp client and returns a promise. Request
 * URLs, the app id, the signing key and the extra query come from a static store config read at
 * call time. Account, device code and assertion id come from the MDCMSProfile singleton. After a
 * response is parsed, a piped step rejects when the server reports a newer version or a non-normal
 * return code. Otherwise it copies login state into the profile before resolving.
 */
package jp.velvaro.mdcms;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.github.zafarkhaja.semver.Version;

import java.util.Map;

import jp.velvaro.mdcms.result.MDCMSCheckLimitResult;
import jp.velvaro.mdcms.result.MDCMSDownloadListResult;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.MDCMSOldKeyResult;
import jp.velvaro.mdcms.result.MDCMSPermitResult;
import jp.velvaro.mdcms.result.MDCMSReportTimeResult;
import jp.velvaro.mdcms.result.MDCMSResult;
import jp.velvaro.mdcms.result.MDCMSTicketListResult;
import jp.velvaro.mdcms.result.MDCMSUseTicketResult;
import jp.velvaro.mdcms.result.MDCMSVersionCheckResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdcms.value.MDCMSValueImageType;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredObject;
import org.jdeferred.impl.DeferredObject;

public class MDCMSClient {
    /**
     * Created on the first getInstance call and then shared; contexts passed to later calls are
     * ignored.
     */
    private static MDCMSClient instance;
    /**
     * A sentinel with empty fields. getDownloadList compares against this exact object to tell
     * whether another config has been set.
     */
    private static final MDCMSStoreConfig defaultConfig = new MDCMSStoreConfig("","","","",null);
    private static MDCMSStoreConfig storeConfig = MDCMSClient.defaultConfig;
    /**
     * Replaces the config for every later request, since builders and execute read the static
     * field on each call. Requests already queued keep the URL they were built with.
     */
    public static void setStoreConfig(MDCMSStoreConfig config) {
        MDCMSClient.storeConfig = config;
    }

    private final Version appVersion;
    private final Context context;
    public static MDCMSClient getInstance(Context context) {
        if (MDCMSClient.instance == null) {
            MDCMSClient.instance = new MDCMSClient(context.getApplicationContext());
        }
        return MDCMSClient.instance;
    }

    private final OkHttpClient client;
    private MDCMSClient(Context context) {
        this.context = context.getApplicationContext();
        this.client = new OkHttpClient.Builder()
                .build();
        // The app's own version. Execute treats a response whose version field is higher than this
        // as a forced update.
        this.appVersion = parseVersion("1.1.0");
    }

    private <T extends MDCMSResult> Promise<T, Exception, Void> execute(final MDCMSRequest<T> request) {
        final AndroidDeferredObject<T, Exception, Void> deferred = new AndroidDeferredObject<>(new DeferredObject<T, Exception, Void>());
        final MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        // The action code becomes the last path segment of the configured API URL.
        Uri.Builder b = Uri.parse(MDCMSClient.storeConfig.getApiUrl()).buildUpon();
        b.appendPath(request.getActionCode().toString());

        Request.Builder builder = new Request.Builder()
                .header("User-Agent", profile.getUserAgent())
                .header("Connection", "close");

        // Only GET and POST are branched on: GET carries the params in the query string, POST in a
        // form-encoded body.
        if (request.getMethod().equals("GET")) {
            for (Map.Entry<String, String> e : request.getParams().entrySet()) {
                b.appendQueryParameter(e.getKey(), e.getValue());
            }
            builder.url(b.build().toString());
            builder.get();
        } else if (request.getMethod().equals("POST")) {
            builder.url(b.build().toString());
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> e : request.getParams().entrySet()) {
                formBuilder.add(e.getKey(), e.getValue());
            }
            builder.post(formBuilder.build());
        }
        // The builder and client go to the callback so a redirect can be re-sent with the same
        // headers and body.
        this.client.newCall(builder.build()).enqueue(new MDCMSCallback<>(builder, this.client, request, deferred));
        return deferred.then(new DonePipe<T, T, Exception, Void>() {
            @Override
            public Promise<T, Exception, Void> pipeDone(T result) {
                DeferredObject<T, Exception, Void> piped = new DeferredObject<>();
                Version version;
                // A missing or malformed version parses to 0.0.0, which never exceeds the app
                // version, so only a well-formed higher version forces an update. For example,
                // "1.2.0" against 1.1.0 sets needUpdate and rejects even when retcode is normal.
                version = MDCMSClient.parseVersion(result.version);
                if (version.compareTo(appVersion) > 0) {
                    profile.setNeedUpdate(true);
                    return piped.reject(new MDCMSException("アプリをアップデートしてください", request));
                }
                if (result.retcode != MDCMSResult.RetCode.Normal) {
                    // A null detail is replaced so that the String switch below, which would throw
                    // on null, falls to default instead.
                    if (result.retdetail == null) {
                        result.retdetail = "undefined";
                    }
                    // For these detail codes the stored login is wiped before rejecting. Any other
                    // code rejects and keeps the profile.
                    switch (result.retdetail) {
                        case "1006":
                        case "3004":
                        case "8001":
                            profile.clear();
                            break;
                        default:
                            break;
                    }
                    return piped.reject(new MDCMSException(request, result));
                }
                // Reached only on a normal return code. The account is stored when the response
                // carries one.
                if (result.account != null) {
                    profile.setAccount(result.account);
                }
                // A successful call that sent an assertion id, such as login, makes that id the
                // stored one.
                String assertionId = (String) request.getParams().get("assertionid");
                if (assertionId != null) {
                    profile.setAssertionId(assertionId);
                }
                // A response marking the user as logged out clears the assertion id and account,
                // even though the promise still resolves.
                if (result.login == MDCMSResult.Login.Logout) {
                    profile.clear();
                }
                return piped.resolve(result);
            }
        });
    }

    public Promise<MDCMSCheckLimitResult, Exception, Void> checkLimit(String drmType) {
        // check_limit is unsigned: it sends only the reading limit type, the app id and the extra
        // params.
        MDCMSRequest<MDCMSCheckLimitResult> request = new MDCMSRequest<>("check_limit", MDCMSCheckLimitResult.class);
        request.putParam("readinglimit", drmType);
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSPermitResult, Exception, Void> getPermitDetail(String permitId, String serviceId) {
        MDCMSRequest<MDCMSPermitResult> request = new MDCMSRequest<>("permit_detail", MDCMSPermitResult.class);
        request.putParam("permitid", permitId);
        request.putParam("serviceid", serviceId);
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSDownloadResult, Exception, Void> download(String permitId, String serviceId, MDCMSPermit.Type type) {
        // Sample permits are sent without assertion id, device code and device name.
        boolean sample = type == MDCMSPermit.Type.Sample;
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSDownloadResult> request = new MDCMSRequest<>("download", MDCMSDownloadResult.class);
        if (! sample) {
            request.addParam("assertionid", profile.getAssertionId());
            request.putParam("devicecode", profile.getDeviceCode());
            request.putParam("devicename", profile.getDeviceName());
        }
        request.addParam("serviceid", serviceId);
        request.addParam("permitid", permitId);
        request.addParam("permit_type", type);
        request.addTimestamp();
        // Keep addTimestamp and addChecksum after the addParam calls and before the putParam of
        // app_id, as every signed builder here does.
        request.addChecksum(MDCMSClient.storeConfig.getSecretKey());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSDownloadResult, Exception, Void> redownload(String permitId, String serviceId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSDownloadResult> request = new MDCMSRequest<>("redownload", MDCMSDownloadResult.class);
        // Identifies the user by stored account and device code rather than by assertion id.
        request.addParam("account", profile.getAccount());
        request.addParam("devicecode", profile.getDeviceCode());
        request.addParam("serviceid", serviceId);
        request.addParam("permitid", permitId);
        request.addTimestamp();
        request.addChecksum(MDCMSClient.storeConfig.getSecretKey());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSOldKeyResult, Exception, Void> getOldKey(String permitId, String serviceId, String fileId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSOldKeyResult> request = new MDCMSRequest<>("old_key", MDCMSOldKeyResult.class);
        request.addParam("account", profile.getAccount());
        request.addParam("serviceid", serviceId);
        request.addParam("permitid", permitId);
        request.addParam("fileid", fileId);
        request.addTimestamp();
        request.addChecksum(MDCMSClient.storeConfig.getSecretKey());
        // Unlike the other builders, this request does not get the extra query params.
        request.putParam("devicecode", profile.getDeviceCode());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        return this.execute(request);
    }

    public Promise<MDCMSResult, Exception, Void> checkLogin() {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSResult> request = new MDCMSRequest<>("check_login", MDCMSResult.class);
        request.addParam("assertionid", profile.getAssertionId());
        // Sends the stored assertion id. On success, execute stores it again, which does nothing
        // when it is unchanged.
        request.addParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(MDCMSClient.storeConfig.getSecretKey());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSResult, Exception, Void> login(String assertionId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSResult> request = new MDCMSRequest<>("login", MDCMSResult.class);
        // The caller supplies the assertion id, and execute saves it to the profile once the call
        // succeeds.
        request.addParam("assertionid", assertionId);
        request.addParam("devicecode", profile.getDeviceCode());
        request.putParam("devicename", profile.getDeviceName());
        request.addTimestamp();
        request.addChecksum(MDCMSClient.storeConfig.getSecretKey());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSResult, Exception, Void> logout() {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        // Without a stored account no request is made. The returned promise is already rejected,
        // and its exception carries no request.
        if (! profile.isLoggedIn()) {
            return new DeferredObject<MDCMSResult, Exception, Void>().reject(new MDCMSException("ログインしていません。", null));
        }
        MDCMSRequest<MDCMSResult> request = new MDCMSRequest<>("logout", MDCMSResult.class);
        request.addParam("account", profile.getAccount());
        request.addParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(MDCMSClient.storeConfig.getSecretKey());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        // The profile is cleared whether the call resolves or rejects, so the device counts as
        // logged out locally even when the server call fails.
        return this.execute(request).always(new AlwaysCallback<MDCMSResult, Exception>() {
            public void onAlways(Promise.State resolved, MDCMSResult result, Exception reject) {
                MDCMSProfile.getInstance(context).clear();
            }
        });
    }

    public Promise<MDCMSDownloadListResult, Exception, Void> getDownloadList() {
        // Until a real config is set, no request is sent and the returned promise stays pending,
        // so done and fail callbacks never run.
        if (MDCMSClient.storeConfig == MDCMSClient.defaultConfig) {
            return new DeferredObject<>();
        }
        MDCMSRequest<MDCMSDownloadListResult> request;
        request = new MDCMSRequest<>("download_list", MDCMSDownloadListResult.class);
        request.putParam("account", MDCMSProfile.getInstance(this.context).getAccount());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSTicketListResult, Exception, Void> checkTickets(String[] ticketIds, String serviceId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSTicketListResult> request;
        request = new MDCMSRequest<>("tt_check", MDCMSTicketListResult.class);
        request.addParam("account", profile.getAccount());
        request.addParam("serviceid", serviceId);
        // Ticket ids are sent as one comma-joined value; for example, {"a","b"} becomes "a,b", and
        // an empty array gives an empty string.
        request.addParam("ticketid", TextUtils.join(",", ticketIds));
        request.addParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(MDCMSClient.storeConfig.getSecretKey());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSTicketListResult, Exception, Void> getTicketBasic(String serviceId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSTicketListResult> request;
        request = new MDCMSRequest<>("tt_basic", MDCMSTicketListResult.class);
        request.addParam("account", profile.getAccount());
        request.addParam("serviceid", serviceId);
        request.addParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(MDCMSClient.storeConfig.getSecretKey());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSUseTicketResult, Exception, Void> useTicket(String ticketId, String serviceId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSUseTicketResult> request;
        request = new MDCMSRequest<>("tt_use", MDCMSUseTicketResult.class);
        request.addParam("account", profile.getAccount());
        request.addParam("serviceid", serviceId);
        request.addParam("ticketid", ticketId);
        request.addParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(MDCMSClient.storeConfig.getSecretKey());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSReportTimeResult, Exception, Void> reportTime(String ticketId, String serviceId, int time) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSReportTimeResult> request;
        request = new MDCMSRequest<>("tt_time", MDCMSReportTimeResult.class);
        request.addParam("account", profile.getAccount());
        request.addParam("serviceid", serviceId);
        request.addParam("ticketid", ticketId);
        request.addParam("devicecode", profile.getDeviceCode());
        request.addParam("time", time);
        request.addTimestamp();
        request.addChecksum(MDCMSClient.storeConfig.getSecretKey());
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        this.applyExtraParams(request);
        return this.execute(request);
    }

    public Promise<MDCMSVersionCheckResult, Exception, Void> checkVersion(final String currentVersion) {
        MDCMSRequest<MDCMSVersionCheckResult> request = new MDCMSRequest<>("version_check", MDCMSVersionCheckResult.class);
        request.putParam("app_id", MDCMSClient.storeConfig.getAppId());
        request.putParam("app_version", currentVersion);
        this.applyExtraParams(request);
        // Compares the server's minimum required version with the caller's version. For example,
        // app_require "2.0.0" against "1.5.3" sets needUpdate, while equal versions leave the flag
        // unchanged.
        return this.execute(request).done(new DoneCallback<MDCMSVersionCheckResult>() {
            public void onDone(MDCMSVersionCheckResult result) {
                try {
                    if (MDCMSClient.parseVersion(result.app_require).compareTo(MDCMSClient.parseVersion(currentVersion)) > 0) {
                        MDCMSProfile.getInstance(context).setNeedUpdate(true);
                    }
                } catch (IllegalArgumentException e) { }
            }
        });
    }

    public static String buildImageUrl(String serviceId, String id, MDCMSValueImageType type) {
        // The image type is sent as its enum ordinal, so reordering MDCMSValueImageType changes
        // the ids sent. Size is fixed at 240.
        String url = Uri.parse(MDCMSClient.storeConfig.getImageUrl()).buildUpon()
                .appendQueryParameter("type", Integer.toString(type.ordinal()))
                .appendQueryParameter("serviceid", serviceId)
                .appendQueryParameter("id", id)
                .appendQueryParameter("size", "240")
                .build().toString();
        if (storeConfig.getExtraQuery() != null) {
            // The extra query is appended raw after "&", which joins correctly because the builder
            // has already added parameters.
            url += "&" + storeConfig.getExtraQuery();
        }
        return url;
    }

    private <T extends MDCMSResult> void applyExtraParams(MDCMSRequest<T> req) {
        if (storeConfig.getExtraQuery() == null) {
            return;
        }
        // Prefixing "?" lets Uri read the extra string as a query. For example, "a=1&b=2" puts a=1
        // and b=2 on the request, and a repeated key contributes only its first value.
        Uri uri = Uri.parse("?" + storeConfig.getExtraQuery());
        for (String key : uri.getQueryParameterNames()) {
            req.putParam(key, uri.getQueryParameter(key));
        }
    }

    /**
     * Any parse failure yields 0.0.0 instead of an exception, so callers can compare versions
     * without guarding.
     */
    public static Version parseVersion(String version) {
        try {
            return Version.valueOf(version);
        } catch (RuntimeException e) {
            return Version.forIntegers(0, 0, 0);
        }
    }
}
