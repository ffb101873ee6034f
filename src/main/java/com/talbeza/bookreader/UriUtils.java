/*
 * Turns reader Uris and position strings into plain strings and back. EPUB CFI fragments lose
 * their leading '#'. Other Uris are normalized with java.net.URI and reduced to their path when
 * they carry a fragment that is not an acs-position. char-index(n) tokens are unpacked into a
 * container and an offset. The is* checks recognize each string form by its prefix, suffix or
 * marker.
 */
package com.talbeza.bookreader;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;

import jp.welvimex.android.mars.core.MarsView;

class UriUtils {

    private UriUtils() {
    }

    @Nullable
    static String normalizeUriString(@Nullable final Uri uri) {
        if (uri == null) {
            return null;
        }

        String epubcfi = uri.toString();
        // For example "#epubcfi(/6/4)" becomes "epubcfi(/6/4)" and skips normalization.
        if (epubcfi.startsWith("#epubcfi(")) {
            // Output epubcfi without prefix '#'.
            return epubcfi.substring(1);
        }

        final Uri normalizedUri = normalizeUri(uri);
        if (normalizedUri == null) {
            return null;
        } else if (uri.getFragment() != null && !uri.getFragment().startsWith("-acs-position-")) {
            // Returns path only (without scheme, query and fragment)
            // when the fragment is not an acs-position.
            return normalizedUri.getPath();
        } else {
            // Reached when the fragment is an acs-position, or when there is no fragment at all.
            // The full normalized string is returned, fragment included.
            return normalizedUri.toString();
        }
    }

    @NonNull
    static String decodeUriString(@NonNull Uri uri) {
        String cfi = uri.toString();
        if (cfi.startsWith("#epubcfi(")) {
            return cfi.substring(1);
        }
        // Strings that are not CFIs are percent-decoded.
        return Uri.decode(cfi);
    }

    @Nullable
    static MarsView.CharIndexContainer parseCharIndex(@NonNull String charIndex) {
        if (!isCharIndex(charIndex)) {
            return null;
        }

        long packedCharIndex;
        try {
            packedCharIndex = Long.parseLong(charIndex.substring(
                    "char-index(".length(),
                    charIndex.length() - ")".length()));
        } catch (NumberFormatException e) {
            return null;
        }

        // Upper 32 bits hold the container, lower 32 bits the offset.
        int container = (int) (packedCharIndex >> 32);
        int offset = (int) (packedCharIndex & 0xFFFFFFFFL);
        // Example: "char-index(4294967301)" is 1·2^32+5, which gives container 1 and offset 5. A
        // negative number, or an offset with bit 31 set, produces a negative part and returns
        // null.
        if (container < 0 || offset < 0) {
            return null;
        }

        return new MarsView.CharIndexContainer(container, offset);
    }

    @Nullable
    static Uri normalizeUri(@Nullable final Uri uri) {
        if (uri == null) {
            return null;
        }

        URI uriClass;
        try {
            uriClass = new URI(uri.toString());
        } catch (URISyntaxException e) {
            return null;
        }

        // Normalizing removes "." segments and resolves "x/..", so "OEBPS/a/../b.xhtml" becomes
        // "OEBPS/b.xhtml". toASCIIString then percent-encodes any non-ASCII characters.
        uriClass = uriClass.normalize();

        return Uri.parse(uriClass.toASCIIString());
    }

    static boolean isEpubCfi(@NonNull String cfi) {
        return cfi.startsWith("epubcfi(") && cfi.endsWith(")");
    }

    static boolean isAcsPosition(@NonNull String acsPosition) {
        // The '#' is required, so the marker matches only where it starts a fragment.
        return acsPosition.contains("#-acs-position-");
    }

    static boolean isCharIndex(@NonNull String charIndex) {
        return charIndex.startsWith("char-index(") && charIndex.endsWith(")");
    }
}
