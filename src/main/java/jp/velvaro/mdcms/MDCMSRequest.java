/*
 * Builds the parameter map for one action call, using POST and typed by the result class expected
 * back. Values passed to addParam are also appended to a buffer, in call order and with no
 * separators. addChecksum hashes that buffer plus a salt with MD5 and stores the digest as
 * "checksum". Call addTimestamp and every addParam before addChecksum: values added later change
 * the buffer but not the checksum already stored.
 */
package jp.velvaro.mdcms;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.velvaro.mdcms.result.MDCMSResult;

public class MDCMSRequest<T extends MDCMSResult> {

    private String actionCode = null;

    private HashMap<String, String> params = new HashMap<>();

    private StringBuilder buffer;

    private Class<T> responseType;

    private String method;

    public MDCMSRequest(String actionCode, Class<T> responseType) {
        this.actionCode = actionCode;
        this.responseType = responseType;

        method = "POST";
    }

    /**
     * Goes through addParam, so the 14-digit yyyyMMddHHmmss time in the Asia/Tokyo zone is part of
     * the checksum source.
     */
    public MDCMSRequest addTimestamp() {
        Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return addParam("timestamp", sdf.format(calendar.getTime()));
    }

    /**
     * A null value is skipped for both the map and the buffer. Repeating a key replaces the map
     * entry, but both values stay in the buffer: "a"="1" then "a"="2" hashes "12".
     */
    public MDCMSRequest addParam(String key, Object value) {
        if (value == null) {
            return this;
        }

        // The value also becomes part of the checksum source.
        ensureBuffer().append(value.toString());
        return putParam(key, value);
    }

    public MDCMSRequest addChecksum(String salt) {

        // Example: addParam values "12" and 3 with salt "s" hash the UTF-8 bytes of "123s". With
        // no addParam calls, the salt alone is hashed.
        Object checksum = Hashing.md5().hashString(ensureBuffer().toString().concat(salt), Charsets.UTF_8);

        // putParam stores the Guava HashCode's toString, a lowercase hex digest, and does not add
        // it to the buffer.
        return putParam("checksum", checksum);
    }

    /**
     * Stores value.toString() without touching the checksum buffer, so the value is sent but not
     * hashed.
     */
    public MDCMSRequest putParam(String key, Object value) {
        if (value == null) {
            return this;
        }

        params.put(key, value.toString());
        return this;
    }

    public String getMethod() {
        return method;
    }

    public String getActionCode() {
        return actionCode;
    }

    /**
     * Returns the live map, so a caller's edits change this request's parameters.
     */
    public Map<String, String> getParams() {
        return params;
    }

    protected Class<T> getResponseType() {
        return responseType;
    }

    private StringBuilder ensureBuffer() {
        return (buffer == null) ? buffer = new StringBuilder() : buffer;
    }

    @Override
    public String toString() {
        return "MDCMSRequest{" +
                "method=" + method +
                ", actionCode=" + actionCode +
                ", params=" + params +
                '}';
    }

    public static class Param {
    }

    public static class ActionCode {
    }

}
