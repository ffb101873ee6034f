/*
 * Response that adds the app_current and app_require version strings to MDCMSResult.
 */
package jp.velvaro.mdcms.result;

public class MDCMSVersionCheckResult extends MDCMSResult {

    public String app_current;
    public String app_require;

}
