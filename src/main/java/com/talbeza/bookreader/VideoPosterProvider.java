package com.talbeza.bookreader;

import android.support.annotation.Nullable;

import java.io.InputStream;

/**
 * Supplies a video's poster image as a stream or as a path, and either may be null.
 */
public interface VideoPosterProvider {
    /**
     * Gives an InputStream of the poster image data.
     *
     * @return the InputStream or null.
     */
    @Nullable
    InputStream openPoster();

    /**
     * Gives the path of the poster image.
     *
     * @return the path or null.
     */
    @Nullable
    String getPosterPath();
}
