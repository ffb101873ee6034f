/*
 * Response that carries a single MDCMSPermit alongside the shared MDCMSResult fields.
 */
package jp.velvaro.mdcms.result;

import jp.velvaro.mdcms.result.object.MDCMSPermit;

public class MDCMSPermitResult extends MDCMSResult {

    public MDCMSPermit permit;
    
}
