/*
 * Wraps an unsuccessful HTTP response, using its status message as the exception message and
 * keeping the response for callers.
 */
package jp.welrovik.contentsdownloader;

import okhttp3.Response;

/**
 * ダウンロード時の例外.
 *
 */
public class ContentDownloadException extends RuntimeException {
    private Response response;

    public ContentDownloadException(Response response) {
        super(response.message());
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
