/*
 * Parses a page-jump URI into one of four kinds and converts it for MarsView. The constructor
 * normalizes the URI text through UriUtils, then tests it as an EPUB CFI, an ACS position and a
 * char index, in that order, taking the first match and otherwise treating it as a plain URI. The
 * normalized string, a derived target and, for char indexes only, the parsed range are kept
 * immutable. toInitialReference maps the kind to the matching MarsView factory.
 */
package com.talbeza.bookreader;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.talbeza.bookreader.container.cfi.CfiParser;

import jp.welvimex.android.mars.core.MarsView;

/**
 * ページ遷移指定先の情報を持つクラス
 */
class PageReference {
    /**
     * オリジナルの移動先指定文字列
     */
    private final String reference;

    /**
     * ページ遷移先情報
     */
    private final String target;

    /**
     * ページ遷移指定種別
     */
    private final UriType type;

    /**
     *　Char Index指定情報
     */
    private final MarsView.CharIndexContainer charIndex;

    /**
     * ページ遷移指定種別
     */
    enum UriType {
        /**
         * 標準のURI指定
         */
        URI,

        /**
         * CFI指定
         */
        CFI,

        /**
         * ACS position指定
         */
        ACS_POSITION,

        /**
         * Char Index指定
         */
        CHAR_INDEX
    }

    @NonNull
    static PageReference create(@NonNull Uri uri) throws ViewerError {
        return new PageReference(uri);
    }

    private PageReference(@NonNull Uri uri) throws ViewerError {
        String reference = UriUtils.normalizeUriString(uri);
        // A URI that cannot be normalized is reported as an invalid CFI, the same error type used
        // for a failed char index parse.
        if (reference == null) {
            throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
        }
        this.reference = reference;

        String target;
        UriType type;
        MarsView.CharIndexContainer charIndex = null;
        if (UriUtils.isEpubCfi(this.reference)) {
            // The CFI part is cut out of the reference and normalized before it becomes the
            // target.
            target = CfiParser.extractCfi(reference);
            target = CfiParser.normalizeCfi(target);
            type = UriType.CFI;
        } else if (UriUtils.isAcsPosition(this.reference)) {
            target = this.reference;
            type = UriType.ACS_POSITION;
        } else if (UriUtils.isCharIndex(this.reference)) {
            charIndex = UriUtils.parseCharIndex(this.reference);
            if (charIndex == null) {
                // charIndexのパースに失敗しているので、CFIのエラーとする
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
            }

            target = this.reference;
            type = UriType.CHAR_INDEX;
        } else {
            // Plain URIs keep the percent-decoded original URI string as target, not the
            // normalized reference.
            target = Uri.decode(uri.toString());
            type = UriType.URI;
        }
        this.target = target;
        this.type = type;
        this.charIndex = charIndex;
    }

    /**
     * ページ遷移先情報を取得するメソッド。
     *
     * @return ページ遷移先情報。
     */
    @NonNull
    String getTarget() {
        // Throws instead of returning null, so the NonNull contract holds.
        if (target == null) {
            throw new NullPointerException();
        }
        return target;
    }

    /**
     * ページ遷移指定種別を取得するメソッド。
     *
     * @return ページ遷移指定種別。
     */
    @NonNull
    UriType getType() {
        return type;
    }

    /**
     * テキスト選択範囲開始位置を取得する。
     *
     * @return 選択範囲開始位置。指定が無い場合は-1。
     */
    int getCharIndexStart() {
        // charIndex is set only for CHAR_INDEX references, so every other kind reports -1.
        return charIndex != null ? charIndex.getStartIndex() : -1;
    }

    /**
     * テキスト選択範囲終了位置を取得する。
     *
     * @return テキスト選択範囲終了位置。指定が無い場合は-1。
     */
    int getCharIndexEnd() {
        return charIndex != null ? charIndex.getEndIndex() : -1;
    }

    /**
     * MarsView用のInitialReferenceに変換します。
     *
     * @return MarsView用のInitialReference。
     * @throws ViewerError ページ遷移指定種別が不正な場合にthrowされます。
     */
    @NonNull
    MarsView.InitialReference toInitialReference() throws ViewerError {
        switch (type) {
            case URI:
            // Plain URIs fall through to the ACS position factory and pass the normalized
            // reference, not the decoded target.
            case ACS_POSITION:
                return MarsView.InitialReference.fromAcsPosition(reference);
            case CFI:
                return MarsView.InitialReference.fromCfi(target);
            case CHAR_INDEX:
                return MarsView.InitialReference.fromCharIndex(charIndex);
            default:
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
        }
    }
}
