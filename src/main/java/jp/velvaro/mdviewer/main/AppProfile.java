/*
 * Backs MDCMSProfile storage with a private SharedPreferences file named after the package plus
 * "_profile". Both keys and values pass through AppCipher, so the same cipher must read what it
 * wrote.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.SharedPreferences;

import jp.velvaro.mdcms.MDCMSProfile;

public class AppProfile implements MDCMSProfile.Storage {
    private SharedPreferences prefs;
    private AppCipher cipher = new AppCipher();

    public AppProfile(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_profile", Context.MODE_PRIVATE);
    }

    @Override
    public byte[] read(String key) {
        return cipher.decryptBytes(prefs.getString(cipher.encryptString(key), null));
    }

    @Override
    public void write(String key, byte[] data) {
        // commit() writes synchronously, so the value is persisted before write returns.
        prefs.edit().putString(cipher.encryptString(key), cipher.encryptBytes(data)).commit();
    }
}
