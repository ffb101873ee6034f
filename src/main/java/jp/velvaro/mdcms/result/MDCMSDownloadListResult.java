/*
 * Response body that adds a list of permits to the common MDCMSResult fields.
 */
package jp.velvaro.mdcms.result;

import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSPermit;

public class MDCMSDownloadListResult extends MDCMSResult {

    public List<MDCMSPermit> permit_list;
    
}
