/*
 * Response whose result field Gson maps from "0" to Fail and from "1" to Success.
 */
package jp.velvaro.mdcms.result;

import com.google.gson.annotations.SerializedName;

public class MDCMSReportTimeResult extends MDCMSResult {

    public enum Result {
        @SerializedName("0")
        Fail,

        @SerializedName("1")
        Success,

    }

    public Result result;

}
