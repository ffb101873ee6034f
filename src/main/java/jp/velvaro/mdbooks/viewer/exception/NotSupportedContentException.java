/*
 * Checked exception that carries a Detail value saying why content could not be shown; its
 * localized message is that value's name.
 */
package jp.velvaro.mdbooks.viewer.exception;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public class NotSupportedContentException extends Exception {
    public enum Detail {
        UNKNOWN_MIMETYPE,
        UNSUPPORTED_REFLOW,
        UNSUPPORTED_CONTENT
    }

    private Detail detail;

    public NotSupportedContentException(Detail detail) {
        this.detail = detail;
    }

    public Detail getDetail() {
        return detail;
    }

    @Override
    public String getLocalizedMessage() {
        // A null detail gives the text "null" instead of failing.
        return detail != null ? detail.toString() : "null";
    }
}
