/*
 * Encrypts and decrypts bytes, strings and serialized objects with AES/CBC/PKCS5Padding,
 * exchanging ciphertext as Base64 text. init must run before any instance is built: it loads or
 * creates a 16-byte IV kept in the default shared preferences, and derives a 16-byte key as the
 * MD5 digest of device serial, Android ID, package name and salt, separated by zero bytes.
 * Instances take the static key and IV when constructed. Failures inside the cipher or in
 * serialization come back as null rather than as an exception.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppCipher {

    /**
     * These are static and shared by every instance; only init sets them.
     */
    private static byte[] key;
    private static byte[] iv;
    private SecretKeySpec secretKey;
    private IvParameterSpec ivSpec;
    private Cipher cipher;

    // Mixed into the device-bound key digest
    static private byte[] salt = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * The stored IV is used only if it decodes to exactly 16 bytes, the AES block size; otherwise
     * a fresh one is generated and saved, so later runs reuse it.
     */
    public static void init(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        iv = decodeBase64(prefs.getString("IV", null));
        if (iv == null || iv.length != 16) {
            iv = SecureRandom.getSeed(16);
            String base64Iv = encodeBase64(iv);
            prefs.edit().putString("IV", base64Iv).apply();
        }

        try {
            // MD5 gives 16 bytes, so the key is AES-128. The zero-byte separators keep fields
            // apart: serial "AB" with id "C" digests differently from "A" with "BC". A missing
            // serial or Android ID is skipped, but its separator is still written.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            String serialCode = Build.SERIAL;
            if (serialCode != null) {
                digest.update(serialCode.toUpperCase().getBytes());
            }

            digest.update((byte) 0);

            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                digest.update(androidId.getBytes("UTF-8"));
            }

            digest.update((byte) 0);

            String packageName = context.getPackageName();
            digest.update(packageName.getBytes());

            digest.update((byte) 0);
            digest.update(salt);

            key = digest.digest();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AppCipher() {
        this(key);
    }

    /**
     * A null argument falls back to the static device key.
     */
    public AppCipher(byte[] key) {
        try {
            secretKey = new SecretKeySpec(key == null ? this.key : key, "AES");
            ivSpec = new IvParameterSpec(iv);

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public String encryptBytes(byte[] value) {
        return encodeBase64(process(value, true));
    }

    public String encryptString(String value) {
        byte[] data = null;
        if (value != null) {
            data = value.getBytes();
        }
        return encryptBytes(data);
    }

    /**
     * Every object reachable from the argument must be serializable; otherwise the write fails and
     * null is returned.
     */
    public String encryptObject(Serializable object) {
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            ObjectOutputStream objectOutput = new ObjectOutputStream(byteOutput);
            objectOutput.writeObject(object);
            objectOutput.close();

            return encryptBytes(byteOutput.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] decryptBytes(String value) {
        return process(decodeBase64(value), false);
    }

    public String  decryptString(String value) {
        byte[] data = decryptBytes(value);
        return data != null ? new String(data) : null;
    }

    public Object decryptObject(String value) {
        if (value == null) {
            return null;
        }

        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(decryptBytes(value));
            ObjectInputStream objectInput = new ObjectInputStream(byteInput);
            return objectInput.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The cipher is re-initialised on every call, so one instance can switch freely between
     * encrypting and decrypting.
     */
    private byte[] process(byte[] input, boolean isEncrypt) {
        if (input == null) {
            return null;
        }

        try {
            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, ivSpec);
            return cipher.doFinal(input);
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private static String encodeBase64(byte[] value) {
        if (value == null) {
            return null;
        }

        // With no padding and no wrapping, output is a single line without '=': 16 bytes give 22
        // characters instead of 24. decodeBase64's DEFAULT flag accepts this form.
        return Base64.encodeToString(value, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static byte[] decodeBase64(String value) {
        if (value == null) {
            return null;
        }

        return Base64.decode(value, Base64.DEFAULT);
    }
}
