/*
 * Reports store API failures, carrying the request and, when the server answered with a non-normal
 * code, its result, return code and detail. Otherwise retCode stays Undefined and retDetail stays
 * "undefined".
 */
package jp.velvaro.mdcms;

import jp.velvaro.mdcms.result.MDCMSResult;

public class MDCMSException extends Exception {
    private MDCMSRequest request;
    private MDCMSResult result;
    private MDCMSResult.RetCode retCode = MDCMSResult.RetCode.Undefined;
    private String retDetail = "undefined";

    public MDCMSException(String message, MDCMSRequest request) {
        super(message);
        this.request = request;
    }

    public MDCMSException(Throwable throwable, MDCMSRequest request) {
        super(throwable);
        this.request = request;
    }

    public MDCMSException(MDCMSRequest request, MDCMSResult result) {
        // The server's message becomes the exception message.
        super(result.retmessage);
        this.request = request;
        this.result = result;
        this.retCode = result.retcode;
        this.retDetail = result.retdetail;
    }

    public String getRetDetail() {
        return this.retDetail;
    }
}
