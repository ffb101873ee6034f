/*
 * Response that adds download fields, all kept as raw strings, to MDCMSResult.
 */
package jp.velvaro.mdcms.result;

public class MDCMSDownloadResult extends MDCMSResult {

    public String checksum;
    public String crypt_key;
    public String url;
    public String reading_limit;
    public String format;

}
