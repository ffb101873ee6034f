/*
 * Ticket record filled by Gson from a ticket list. Type and status arrive as numeric strings
 * mapped to enum constants, while the dates stay raw strings. getPrettyLimitUse reformats
 * limit_use for display without parsing it into a Date.
 */
package jp.velvaro.mdcms.result.object;

import com.google.gson.annotations.SerializedName;

public class MDCMSTicket {

    public enum Type {
        /**
         * Has no SerializedName, so it only names a type that has no numeric code.
         */
        Unknown,

        @SerializedName("1")
        Basic,

        @SerializedName("2")
        Additional,

        @SerializedName("3")
        Admin,
    }

    public enum Status {
        /**
         * Like Type.Unknown, this has no numeric code attached. The codes skip from "5" to "9" for
         * NotFound.
         */
        Unknown,

        @SerializedName("1")
        Available,

        @SerializedName("2")
        PartialAvailable,

        @SerializedName("3")
        Transferred,

        @SerializedName("4")
        Used,

        @SerializedName("5")
        Unavailable,

        @SerializedName("9")
        NotFound,
    }

    public String ticketid;
    public String serviceid;
    public Status status;
    public Type type;
    public int time;
    public String limit_trans;
    public String limit_use;
    public String issued;
    public String transferred;
    public String used;
    public String devicecode;

    @Override
    public String toString() {
        return "MDCMSTicket{" +
                "ticketid='" + ticketid + '\'' +
                ", serviceid='" + serviceid + '\'' +
                ", status=" + status +
                ", type=" + type +
                ", time=" + time +
                ", limit_trans='" + limit_trans + '\'' +
                ", limit_use='" + limit_use + '\'' +
                ", issued='" + issued + '\'' +
                ", transferred='" + transferred + '\'' +
                ", used='" + used + '\'' +
                ", devicecode='" + devicecode + '\'' +
                '}';
    }

    /**
     * Splits a 14-character limit_use by position, keeping the minutes and dropping the seconds:
     * "12345678901234" becomes "1234/56/78 90:12". A null value or any other length is returned
     * unchanged, and the characters are not checked to be digits.
     */
    public String getPrettyLimitUse() {
        if (limit_use == null || limit_use.length() != 14) {
            return limit_use;
        }

        return String.format("%s/%s/%s %s:%s",
                limit_use.substring(0, 4),
                limit_use.substring(4, 6),
                limit_use.substring(6, 8),
                limit_use.substring(8, 10),
                limit_use.substring(10, 12)
        );
    }
}
