/*
 * Listens to a video's MediaPlayer. On prepared it takes the poster view out of its container, and
 * on completion it tells the CustomViewListener. The constructor registers the EPUB container with
 * OcfContentProvider under the app's package name and keeps the returned converter.
 * releaseUriConverter unregisters that converter again.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;

/**
 * Handles media player events of a video view and removes its poster view once prepared.
 */
class VideoViewProxy implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private OcfContentProvider.UriConverter uriConverter;
    private Context context;
    private CustomViewListener listener;
    @Nullable
    private View posterView = null;
    @Nullable
    private LoadingViewProvider loadingViewProvider = null;
    private FrameLayout container;
    /**
     * An anonymous implementation with no overrides, so the field is non-null from the start.
     */
    private CustomViewHiddenCallback hiddenCallback = new CustomViewHiddenCallback() {};

    /**
     * Provides a view shown while the video is being prepared.
     */
    interface LoadingViewProvider {
        @Nullable
        View getLoadingView();
    }

    VideoViewProxy(Context context, AbstractReflowableEpubContainer container) {
        this.context = context;
        // Registration is keyed by this app's package name. releaseUriConverter undoes it with the
        // same name and the converter returned here.
        this.uriConverter = OcfContentProvider.registerContainer(this.context.getPackageName(), container);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // setListener must be called before playback completes, because listener is used here
        // without a null check.
        this.listener.onCustomViewShown();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (this.posterView != null) {
            // The poster is removed only when both the poster view and the container are set.
            // Clearing the field afterwards makes later onPrepared calls do nothing.
            if (this.container != null) {
                this.posterView.setVisibility(View.GONE);
                this.container.removeView(this.posterView);
                this.posterView = null;
            }
        }
    }

    void setListener(CustomViewListener listener) {
        this.listener = listener;
    }

    // Unregisters the uriConverter from OcfContentProvider.
    void releaseUriConverter() {
        OcfContentProvider.unregisterContainer(context.getPackageName(), this.uriConverter);
    }

    void setLoadingViewProvider(@NonNull LoadingViewProvider loadingViewProvider) {
        this.loadingViewProvider = loadingViewProvider;
    }
}
