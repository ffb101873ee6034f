/*
 * Turns any error into a user-facing title and message and a flag that decides crash reporting.
 * The throwable constructor sorts the cause by type and message text, picks a string resource, and
 * has MessageBuilder split that resource's "code|subtitle|title" text; some network, storage and
 * server errors are marked not reportable. Wrapping an AppException copies its fields instead of
 * nesting it, so the original cause survives repeated wrapping. reportToCrashlytics logs that
 * original cause when the error is reportable.
 */
package jp.velvaro.mdviewer.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.support.annotation.StringRes;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import jp.velvaro.mdbooks.viewer.exception.NotSupportedContentException;
import jp.velvaro.mdcms.MDCMSException;
import jp.velvaro.mdviewer.R;
import jp.welrovik.contentsdownloader.ContentDownloadException;

public class AppException extends Exception {

    private String title;
    private String detail;
    private boolean reportable = true;
    /**
     * Only the throwable constructor sets this; the two resource-based constructors leave it null.
     */
    private Throwable cause;

    public Throwable getOriginalCause() {
        return cause;
    }

    /**
     * The resource strings are used as they are, with no splitting on '|'.
     */
    public AppException(Context context, @StringRes int title, @StringRes int detail, boolean reportable) {
        super(context.getString(detail));
        this.title = context.getString(title);
        this.detail = context.getString(detail);
        this.reportable = reportable;
    }

    /**
     * The resource text is split on '|': text such as "X|Y|Z" gives code X, subtitle Y and title
     * Z.
     */
    public AppException(Context context, @StringRes int format, boolean reportable) {
        super(context.getString(format));
        MessageBuilder builder = new MessageBuilder(context);
        builder.resolveResource(format);
        title = builder.buildTitle();
        detail = builder.buildMessage();
        this.reportable = reportable;
    }

    public AppException(Context context, Throwable throwable) {
        // super receives the unwrapped original, so the message and getCause reflect it rather
        // than a wrapper.
        super(unwrapCause(throwable));
        MessageBuilder builder;

        if (throwable instanceof AppException) {
            AppException appException = (AppException)throwable;
            cause = appException.cause;
            title = appException.title;
            detail = appException.detail;
            reportable = appException.reportable;
            return;
        }

        cause = throwable;
        builder = new MessageBuilder(context);
        if (throwable == null) {
            // Even a null throwable gets a message, built from its own resource.
            builder.resolveResource(R.string.error_code_a000_null);
        } else if (throwable instanceof MDCMSException) {
            builder.resolveResource(R.string.error_code_a004_mdcms_client);
            String retDetail = ((MDCMSException) throwable).getRetDetail();
            if (retDetail != "undefined") {
                reportable = false;
                builder.errorCode = retDetail;
            }
            // The exception's own message becomes the detail line.
            builder.detail = throwable.getMessage();
        } else if (throwable instanceof UnknownHostException) {
            reportable = false;
            builder.resolveResource(R.string.error_code_a003_network_host);
        } else if (throwable instanceof SocketException) {
            reportable = false;
            builder.resolveResource(R.string.error_code_a002_network_socket);
        } else if (throwable instanceof ProtocolException) {
            reportable = false;
            builder.resolveResource(R.string.error_code_a013_protocol);
        } else if (throwable instanceof SSLException) {
            builder.resolveResource(R.string.error_code_a012_ssl);
            builder.detail = throwable.getMessage();
        } else if (throwable instanceof IOException &&
                throwable.getMessage() != null &&
                (throwable.getMessage().contains("ENOSPC") || throwable.getMessage().contains("ENOENT"))) {

            builder.resolveResource(R.string.error_code_a005_storage);
            reportable = false;
        } else if (throwable instanceof IOException &&
                throwable.getMessage() != null &&
                throwable.getMessage().contains("EROFS")) {
            builder.resolveResource(R.string.error_code_a016_storage_readonly);

        } else if (throwable instanceof NotSupportedContentException) {
            if (((NotSupportedContentException)throwable).getDetail().toString() == "UNSUPPORTED_REFLOW") {
                builder.resolveResource(R.string.error_code_a006_viewer_unsupported_reflow);
            } else {
                builder.resolveResource(R.string.error_code_a017_viewer_unsupported);
            }
        } else if (throwable instanceof ActivityNotFoundException &&
                throwable.getMessage().contains("application/pdf")) {
            builder.resolveResource(R.string.error_code_a014_need_pdf_app);

        } else if (throwable instanceof ContentDownloadException) {
            ContentDownloadException exception = (ContentDownloadException) throwable;
            // The HTTP status and reason are formatted into the resource, for example 404 and "Not
            // Found".
            builder.resolveResource(R.string.error_code_a015_download_response, exception.getResponse().code(), exception.getResponse().message());
        } else {
            // Unknown errors keep their own message as the detail and stay reportable.
            builder.resolveResource(R.string.error_code_a001_unknown);
            builder.detail = throwable.getMessage();
        }

        title = builder.buildTitle();
        detail = builder.buildMessage();
    }

    public boolean isReportable() {
        return reportable;
    }

    public String getTitle() {
        return title;
    }

    public String getDetailMessage() {
        return detail;
    }

    public void reportToCrashlytics() {
        if (isReportable()) {
            Crashlytics.getInstance().core.logException(cause);
        }
    }

    private static Throwable unwrapCause(Throwable throwable) {
        if (throwable instanceof AppException) {
            return ((AppException)throwable).getOriginalCause();
        }

        return throwable;
    }

    private static class MessageBuilder {
        private Context context;
        private String errorCode;
        private String subtitle;
        private String title;
        private String detail;

        private MessageBuilder(Context context) {
            this.context = context;
        }

        /**
         * The arguments are formatted in before the split, so a '|' inside an argument would shift
         * the parts. Missing parts become null and parts beyond the third are ignored.
         */
        public MessageBuilder resolveResource(@StringRes int resource, Object ... args) {
            String[] splitted = context.getString(resource, args).split("\\|");
            errorCode = splitted[0];
            subtitle = splitted.length > 1 ? splitted[1] : null;
            title = splitted.length > 2 ? splitted[2] : null;
            return this;
        }

        /**
         * Builds up to three lines, each omitted when its part is null: the subtitle, the
         * localized error-code label followed by the code, and the detail. For example, subtitle
         * "Failed" with code "A1" and no detail gives "Failed\n<label> A1\n".
         */
        private String buildMessage() {
            StringBuilder sb = new StringBuilder();
            if (subtitle != null) {
                sb.append(subtitle);
                sb.append('\n');
            }
            if (errorCode != null) {
                sb.append(context.getString(R.string.error_code));
                sb.append(' ');
                sb.append(errorCode);
                sb.append('\n');
            }
            if (detail != null) {
                sb.append(detail);
            }
            return sb.toString();
        }

        /**
         * Without a third part, the generic error string is used as the title.
         */
        private String buildTitle() {
            return title != null ? title : context.getString(R.string.error);
        }


    }
}
