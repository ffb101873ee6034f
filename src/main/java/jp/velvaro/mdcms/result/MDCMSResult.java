/*
 * Base response type that Gson fills, with subclasses adding per-action fields. The initializers
 * show which fields the JSON left unset: retcode stays Undefined and retdetail stays "undefined".
 * Gson overwrites only the fields present in the payload.
 */
package jp.velvaro.mdcms.result;

import com.google.gson.annotations.SerializedName;

public class MDCMSResult {

    public enum RetCode {
        /**
         * Has no SerializedName and serves as the retcode default, not as a code the server sends.
         */
        Undefined,

        @SerializedName("0")
        Abnormal,

        @SerializedName("1")
        Normal,

        @SerializedName("2")
        Other,
    }
    public static class RetDetail {
        public static final String Undefined = "undefined";

        public static final String Default = "0000";

        public static final String BadRequestLogin = "1006";
        public static final String BookShelfAccountLogin = "3004";

        public static final String NeedLogin = "8001";
    }

    public enum Login {
        @SerializedName("0")
        Logout,

        @SerializedName("1")
        Login,
    }

    public String version = "0.0.0";
    public RetCode retcode = RetCode.Undefined;
    public String retdetail = RetDetail.Undefined;
    public String retmessage;

    public String account;
    public Login login;
}
