/*
 * Holds app-wide settings in the private "app" preferences: terms agreement, a logged-out notice
 * flag, the last sample book downloaded, the chosen storage and a per-account last purchase date.
 * The constructor reads values into fields once, and each setter updates the field and then writes
 * with an asynchronous apply. getInstance builds the single instance lazily and keeps only the
 * application context.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.List;

import jp.velvaro.mdcms.MDCMSProfile;
import jp.welrovik.storage.Storage;

public class AppConfig {

    private static AppConfig instance;
    private Context context;
    private SharedPreferences preferences;
    private Storage storage;
    private boolean agreeTermsOfUse;
    private boolean needShowLoggedOut;
    private String lastDownloadSampleBookId;

    public boolean isAgreeTermsOfUse() {
        return agreeTermsOfUse;
    }

    public boolean isNeedShowLoggedOut() {
        return needShowLoggedOut;
    }

    public Storage getStorage() {
        return storage;
    }

    public String getLastDownloadSampleBookId() {
        return lastDownloadSampleBookId;
    }

    /**
     * The first caller's context builds the instance; contexts passed later are ignored.
     */
    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }

    private AppConfig(Context context) {
        this.context = context.getApplicationContext();
        preferences = context.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        agreeTermsOfUse = preferences.getBoolean("AGREE_TERMS_OF_USE", false);
        needShowLoggedOut = preferences.getBoolean("NEED_SHOW_LOGGED_OUT", false);
        lastDownloadSampleBookId = preferences.getString("LAST_DOWNLOAD_SAMPLE_BOOK_ID", null);
        // A saved index is used only while it is in range of the current storage list. Otherwise
        // the second storage is chosen when there are at least two, else the first, and that
        // choice is saved; for example, a saved 3 with two storages gives 1. An empty list makes
        // list.get throw.
        int storageIndex = preferences.getInt("STORAGE_INDEX", -1);
        List<Storage> list = Storage.listStorages(context);
        if (storageIndex >= 0 && storageIndex < list.size()) {
            storage = list.get(storageIndex);
            return;
        }
        storageIndex = list.size() > 1 ? 1 : 0;
        storage = list.get(storageIndex);
        preferences.edit().putInt("STORAGE_INDEX", storageIndex).apply();
    }

    public void setAgreeTermsOfUse(boolean agree) {
        this.agreeTermsOfUse = agree;
        preferences.edit().putBoolean("AGREE_TERMS_OF_USE", agree).apply();
    }

    public void setNeedShowLoggedOut(boolean needShowLoggedOut) {
        this.needShowLoggedOut = needShowLoggedOut;
        preferences.edit().putBoolean("NEED_SHOW_LOGGED_OUT", needShowLoggedOut).apply();
    }

    /**
     * Saves the storage's position in a freshly listed storage list; a storage not in the list
     * saves -1, which the constructor replaces with the default on the next start.
     */
    public void setStorage(Storage storage) {
        this.storage = storage;
        preferences.edit().putInt("STORAGE_INDEX", Storage.listStorages(context).indexOf(storage)).apply();
    }

    public void setLastDownloadSampleBookId(String bookId) {
        this.lastDownloadSampleBookId = bookId;
        preferences.edit().putString("LAST_DOWNLOAD_SAMPLE_BOOK_ID", bookId).apply();
    }

    /**
     * The key ends with the profile's account hash, so each account keeps its own date;
     * getLastPurchaseDate gives epoch 0 when none is stored.
     */
    public void setLastPurchaseDate(Date date) {
        preferences.edit().putLong("LAST_PURCHASE_DATE." + MDCMSProfile.getInstance(context).getAccountHash(), date.getTime()).apply();
    }

    public Date getLastPurchaseDate() {
        long time = preferences.getLong("LAST_PURCHASE_DATE." + MDCMSProfile.getInstance(context).getAccountHash(), 0L);
        return new Date(time);
    }
}
