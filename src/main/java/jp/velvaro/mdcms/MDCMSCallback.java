/*
 * Settles the promise of one queued API call from its HTTP response. A success body is parsed by
 * Gson into the request's result type and resolves the deferred. A 307 or 308 with a usable
 * Location is re-sent to that target with this same callback. Any other failure rejects with an
 * MDCMSException or the transport IOException.
 */
package jp.velvaro.mdcms;

import android.net.Uri;

import com.google.gson.Gson;

import java.io.IOException;

import jp.velvaro.mdcms.result.MDCMSResult;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jdeferred.android.AndroidDeferredObject;

public class MDCMSCallback<T extends MDCMSResult> implements Callback {
    /**
     * The builder from the first call is kept so that a redirect keeps its headers and body and
     * only its URL changes.
     */
    private Request.Builder requestBuilder;
    private OkHttpClient client;
    private MDCMSRequest<T> request;
    private AndroidDeferredObject<T, Exception, Void> deferred;

    public MDCMSCallback(Request.Builder requestBuilder, OkHttpClient client, MDCMSRequest<T> req, AndroidDeferredObject<T, Exception, Void> deferred) {
        this.requestBuilder = requestBuilder;
        this.client = client;
        this.request = req;
        this.deferred = deferred;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        this.deferred.reject(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (! response.isSuccessful()) {
            if (response.code() == 307 || response.code() == 308) {
                String location = response.header("Location");
                if (location == null || location.isEmpty()) {
                    this.deferred.reject(new MDCMSException(response.message(), this.request));
                } else {
                    // Location may be relative, so it is resolved against the URL just requested.
                    // A null result means it could not be resolved.
                    HttpUrl target = response.request().url().resolve(location);
                    if (target == null) {
                        this.deferred.reject(new MDCMSException(response.message(), this.request));
                    } else {
                        Uri.Builder ub = Uri.parse(target.toString()).buildUpon();
                        this.requestBuilder.url(ub.build().toString());
                        // Re-enqueuing this callback means the same deferred settles on whichever
                        // response ends the chain.
                        this.client.newCall(this.requestBuilder.build()).enqueue(this);
                    }
                }
            } else {
                this.deferred.reject(new MDCMSException(response.message(), this.request));
            }
            return;
        }
        try {
            // Any throw from reading or parsing, including a null body, rejects the promise
            // instead of escaping the callback thread.
            this.deferred.resolve(new Gson().fromJson(response.body().string(), this.request.getResponseType()));
        } catch (Throwable e) {
            e.printStackTrace();
            this.deferred.reject(new MDCMSException(e, this.request));
        }
    }
}
