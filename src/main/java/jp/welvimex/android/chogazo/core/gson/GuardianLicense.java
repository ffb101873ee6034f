/*
 * Gson model of a license JSON: a "data" object holding "version" and "key" strings, plus a
 * "signature" string. Gson fills the fields through reflection, since the private constructor and
 * null initializers give Java code no other way to set them.
 */
package jp.welvimex.android.chogazo.core.gson;

import jp.welvimex.android.chogazo.core.UsedByNative;
import com.google.gson.annotations.SerializedName;

/**
 * ライセンス情報のJSONを表すクラスです。
 */
@UsedByNative
public class GuardianLicense {
    @SerializedName("data")
    private final Data mData = null;

    @SerializedName("signature")
    private final String mSignature = null;

    private GuardianLicense() {}

    @UsedByNative
    private static class Data {
        @SerializedName("version")
        private final String mVersion = null;

        @SerializedName("key")
        private final String mKey = null;
    }
}
