/*
 * Holds a data key and expiration tied to a UserBook, with the plain values kept in memory and
 * only their encrypted forms in the persisted fields. create sets the plain values and calls save.
 * save encrypts the key with a default AppCipher and the expiration with an AppCipher built from
 * that key, then runs the parent save. The getters decrypt lazily in the reverse order and cache
 * the result, so getExpiration depends on getKey.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

import jp.velvaro.mdviewer.main.AppCipher;

/**
 * {@link UserBook}に紐付くデータのKeyとExpiration
 */
public class Right extends BaseModel {


    /**
     * シリアルID
     **/
    long rowId;

    /**
     * 暗号化されたデータのKey
     */
    String encryptedKey;

    /**
     * 暗号化されたデータのExpiration
     */
    String encryptedExpiration;

    /** 紐付くUserBook */
    ForeignKeyContainer<UserBook> userBook;

    /** KEY */
    private byte[] key;

    /** EXPIRATION */
    private String expiration;

    /**
     * DBから取り出した暗号化された項目を復号して返す
     *
     * @return データ復号キー
     */
    public byte[] getKey() {
        if (key == null && encryptedKey != null) {
            AppCipher cipher = new AppCipher();
            key = cipher.decryptBytes(encryptedKey);
        }
        return key;
    }

    /**
     * DBから取り出した暗号化された項目を復号して返す
     *
     * @return データ有効期限
     */
    public String getExpiration() {
        if (expiration == null && encryptedExpiration != null) {
            // The key has to be decrypted first, because the cipher for the expiration is built
            // from it.
            AppCipher cipher = new AppCipher(getKey());
            expiration = cipher.decryptString(encryptedExpiration);
        }
        return expiration;
    }

    /**
     * オーバーライド
     * DBに保存する前にKeyとExpirationを暗号化
     */
    @Override
    public void save(boolean async) {
        AppCipher cipher = new AppCipher();
        encryptedKey = cipher.encryptBytes(key);
        cipher = new AppCipher(key);
        // A null expiration is encrypted as an empty string, so the stored column always gets an
        // encrypted value.
        encryptedExpiration = cipher.encryptString(expiration != null ? expiration : "");
        super.save(async);
    }

    /**
     * 生成してDBに保存する
     *
     * @param data       データ復号キー
     * @param expiration データの有効期限
     * @param userBook   データの紐付くUserBook
     */
    public static Right create(byte[] data, String expiration, UserBook userBook) {
        Right right = new Right();
        right.key = data;
        right.expiration = expiration;
        right.userBook = new ForeignKeyContainer<>(UserBook.class);
        // Only the UserBook id is copied into the container; the UserBook itself is not saved
        // here.
        right.userBook.a("user_book_id", Long.valueOf(userBook.userBookId));
        right.save();
        return right;
    }
}
