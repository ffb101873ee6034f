/*
 * Extends the ticket-list response with a result code: "0" is Fail, "1" is Success and "2" is
 * SuccessAlready.
 */
package jp.velvaro.mdcms.result;

import com.google.gson.annotations.SerializedName;

public class MDCMSUseTicketResult extends MDCMSTicketListResult {

    public enum Result {
        @SerializedName("0")
        Fail,

        @SerializedName("1")
        Success,

        @SerializedName("2")
        SuccessAlready,

    }

    public Result result;

}
