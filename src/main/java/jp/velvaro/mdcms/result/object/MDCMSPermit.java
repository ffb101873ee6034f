/*
 * Permit record that Gson fills and that extends the title and author fields of MDCMSTitle. Most
 * fields stay raw strings. permit_type maps "0" and "1" to Sample and Product and defaults to
 * Sample when absent. download_type is an int compared against the DOWNLOAD_TYPE constants.
 * getDownloadTime turns download_time into a Date on demand.
 */
package jp.velvaro.mdcms.result.object;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MDCMSPermit extends MDCMSTitle {

    public static final int DOWNLOAD_TYPE_FREE_UNUSED = 1;
    public static final int DOWNLOAD_TYPE_POINT = 2;
    public static final int DOWNLOAD_TYPE_PACK = 3;
    public static final int DOWNLOAD_TYPE_VOUCHER = 4;
    public static final int DOWNLOAD_TYPE_CHARGE = 5;
    public static final int DOWNLOAD_TYPE_UNLIMITED_READ = 6;
    public static final int DOWNLOAD_TYPE_PRESENT = 7;
    public static final int DOWNLOAD_TYPE_GEO_OPEN_BEFORE = 8;
    public static final int DOWNLOAD_TYPE_GEO_OPEN_AFTER = 9;
    public static final int DOWNLOAD_TYPE_MDFP_SYNC = 10;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DownloadType {
    }

    public enum Type {
        @SerializedName("0")
        Sample,

        @SerializedName("1")
        Product
        ;

        /**
         * Returns the ordinal, so Sample gives "0" and Product gives "1", matching the serialized
         * names. Reordering the constants would break that match.
         */
        @Override
        public String toString() {
            return Integer.toString(ordinal());
        }
    }

    public String permit_id;
    public String permit_name;
    public String permit_read;
    public String permit_info;
    public Type permit_type = Type.Sample;
    public String download_limit;
    public String file_size;
    public int row;
    public String format_name;
    public String download_time;
    public String service_id;
    public int download_type;

    /**
     * Parses download_time as 14-digit yyyyMMddHHmmss in Tokyo time, so 09:30 there becomes 00:30
     * UTC. A null field or a parse failure yields null, and a failure also prints the stack trace.
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    public Date getDownloadTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            if (download_time == null) {
                return null;
            }
            return sdf.parse(download_time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Lists only the permit's own fields; the inherited title fields are not printed.
     */
    @Override
    public String toString() {
        return "MDCMSPermit{" +
                "permit_id='" + permit_id + '\'' +
                ", permit_name='" + permit_name + '\'' +
                ", permit_read='" + permit_read + '\'' +
                ", permit_info='" + permit_info + '\'' +
                ", permit_type=" + permit_type +
                ", download_limit='" + download_limit + '\'' +
                ", file_size='" + file_size + '\'' +
                ", row=" + row +
                ", format_name='" + format_name + '\'' +
                ", download_time='" + download_time + '\'' +
                ", service_id='" + service_id + '\'' +
                ", download_type='" + download_type + '\'' +
                '}';
    }
}
