/*
 * Adds a result field that Gson maps from "0", "1" and "2" to Unknown, Before and After. The
 * shared fields come from MDCMSResult.
 */
package jp.velvaro.mdcms.result;

import com.google.gson.annotations.SerializedName;

public class MDCMSCheckLimitResult extends MDCMSResult {

    public enum Result {
        @SerializedName("0")
        Unknown,

        @SerializedName("1")
        Before,

        @SerializedName("2")
        After,
    }

    public Result result;

}
