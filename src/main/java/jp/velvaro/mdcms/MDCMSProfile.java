/*
 * Holds the signed-in state for the store API in one process-wide instance. Assertion id, account
 * and a device code are loaded from a pluggable Storage when the instance is first created and
 * written back on change, while the update flag lives only in memory. Changes to the account and
 * update flag are posted on the profile's own EventBus. MDCMSClient reads these values to build
 * requests and updates them after each response.
 */
package jp.velvaro.mdcms;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

import jp.velvaro.mdcms.event.MDCMSProfileLoginEvent;
import jp.velvaro.mdcms.event.MDCMSProfileNeedUpdateEvent;

import org.greenrobot.eventbus.EventBus;

public class MDCMSProfile {
    /**
     * Keys are the fixed strings used below, and cleared fields are written with a null value.
     */
    public interface Storage {
        void write(String key, byte[] value);
        byte[] read(String key);
    }

    private static Storage storage;
    /**
     * Must be set before the first getInstance call, since the constructor loads from it. Without
     * it, reads fall back to defaults and writes are lost.
     */
    public static void setStorage(Storage storage) {
        MDCMSProfile.storage = storage;
    }

    private static MDCMSProfile instance;
    public static MDCMSProfile getInstance(Context context) {
        if (MDCMSProfile.instance == null) {
            MDCMSProfile.instance = new MDCMSProfile(context.getApplicationContext());
        }
        return MDCMSProfile.instance;
    }

    private Context context;
    private String assertionId;
    private String account;
    private boolean needUpdate;
    private boolean unsupportedDevice;
    private String deviceCode;
    private String deviceName;
    private EventBus eventBus;

    private MDCMSProfile(Context context) {
        this.context = context.getApplicationContext();
        this.assertionId = loadValue("MDCMSProfileAssertionId", null);
        this.account = loadValue("MDCMSProfileAccount", null);
        this.needUpdate = false;
        this.unsupportedDevice = false;
        this.deviceCode = loadValue("MDCMSProfileDeviceCode", null);
        this.deviceName = Build.MODEL;
        // A device code is generated once and persisted, so it stays stable across launches as
        // long as storage keeps it.
        if (this.deviceCode == null) {
            this.deviceCode = UUID.randomUUID().toString();
            storeValue("MDCMSProfileDeviceCode", this.deviceCode);
        }
        // This is a private bus, not the default one, so subscribers must register on getEventBus.
        this.eventBus = new EventBus();
    }

    public boolean isLoggedIn() {
        return !Strings.isNullOrEmpty(this.account);
    }

    MDCMSProfile setAssertionId(String assertionId) {
        // Writing the same value is skipped, so storage is touched only on real changes.
        if (assertionId == null ? this.assertionId == null : assertionId.equals(this.assertionId)) {
            return this;
        }
        this.assertionId = assertionId;
        storeValue("MDCMSProfileAssertionId", assertionId);
        return this;
    }

    public String getAssertionId() {
        return this.assertionId;
    }

    public MDCMSProfile setNeedUpdate(boolean needUpdate) {
        if (needUpdate == this.needUpdate) {
            return this;
        }
        this.needUpdate = needUpdate;
        this.eventBus.post(new MDCMSProfileNeedUpdateEvent(needUpdate));
        return this;
    }

    public boolean isNeedUpdate() {
        return this.needUpdate;
    }

    MDCMSProfile setAccount(String account) {
        if (Objects.equal(account, this.account)) {
            return this;
        }
        this.account = account;
        storeValue("MDCMSProfileAccount", account);
        // Posted on any change, including when clear sets the account to null.
        this.eventBus.post(new MDCMSProfileLoginEvent(this));
        return this;
    }

    public String getAccount() {
        return this.account;
    }

    /**
     * Built once when the class loads, from the SDK level and model. For example, API 30 gives
     * "CMS/1.0 Android30(" followed by the model and ")".
     */
    public static final String userAgent = String.format(Locale.ROOT, "CMS/1.0 Android%d(%s)",
            Build.VERSION.SDK_INT, Build.MODEL);

    public String getAccountHash() {
        if (TextUtils.isEmpty(this.account)) {
            return null;
        }
        // Returns the MD5 of the account followed by the device code, hashed as UTF-8 text and
        // returned as lowercase hex. An empty or null account gives null.
        return Hashing.md5().hashString(TextUtils.concat(this.account, this.deviceCode), Charset.forName("UTF-8")).toString();
    }

    public String getDeviceCode() {
        return this.deviceCode;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getUserAgent() {
        return MDCMSProfile.userAgent;
    }

    public EventBus getEventBus() {
        return this.eventBus;
    }

    public void clear() {
        // The assertion id is cleared first, so subscribers to the login event posted by
        // setAccount already see it as null.
        this.setAssertionId(null);
        this.setAccount(null);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MDCMSProfile{");
        sb.append("assertionId='").append(this.assertionId).append('\'');
        sb.append(", account=").append(this.account);
        sb.append(", needUpdate=").append(this.needUpdate);
        sb.append(", unsupportedDevice=").append(this.unsupportedDevice);
        sb.append(", deviceCode='").append(this.deviceCode).append('\'');
        sb.append(", deviceName='").append(this.deviceName).append('\'');
        sb.append(", userAgent='").append(MDCMSProfile.userAgent).append('\'');
        sb.append('}');
        return sb.toString();
    }

    private static void storeValue(String key, String value) {
        try {
            // Write failures are swallowed, leaving the value only in memory.
            MDCMSProfile.storage.write(key, value == null ? null : value.getBytes("UTF-8"));
        } catch (Exception e) { }
    }

    private static String loadValue(String key, String defaultValue) {
        try {
            // If storage throws or returns null bytes, the exception is swallowed and the default
            // is returned, so a value written as null reads back as the default.
            return new String(MDCMSProfile.storage.read(key), "UTF-8");
        } catch (Exception e) { }
        return defaultValue;
    }
}
