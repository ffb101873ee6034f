/*
 * Writes an array of PageCountCache objects as a JSON string under "pagecache" with "version" 101,
 * using the keys and strings CacheDecoder reads. encode builds the root and asks encodeCache for
 * each entry. An entry whose orientation, synthesis type or font family has no listed string, or
 * whose fields fail to be written, is left out rather than failing the whole result.
 */
package com.talbeza.bookreader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.welvimex.android.mars.core.PageCountCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON形式でのページキャッシュエンコーダ
 * <p>
 *     キャッシュのJSONエンコード形式はCacheDecoderファイルの説明を参照のこと。
 *
 * @see {@link CacheDecoder}
 */

class CacheEncoder {
    /**
     * Only static members are used; instances are not created.
     */
    private CacheEncoder() {
    }

    /**
     * JSON形式のキャッシュを作成する。
     * @param caches ページ数キャッシュの配列
     * @return JSON形式の文字列。エンコードに失敗した場合はnull
     */
    @Nullable
    public static String encode(@NonNull PageCountCache[] caches) {
        try {
            JSONObject root = new JSONObject();
            JSONArray cachesJson = new JSONArray();
            // Must equal the version CacheDecoder.isValidVersion accepts, or that method returns
            // false for this output.
            root.put("version", 101);
            for (PageCountCache cache : caches) {
                JSONObject cacheJson = encodeCache(cache);
                // Skipped entries make the array shorter than the input; an empty input gives an
                // empty array.
                if (cacheJson != null) {
                    cachesJson.put(cacheJson);
                }
            }
            root.put("pagecache", cachesJson);
            return root.toString();
        } catch (JSONException e) {
            // A failure outside encodeCache discards the whole result.
            return null;
        }
    }

    @Nullable
    private static JSONObject encodeCache(@NonNull PageCountCache cache) {
        JSONObject cacheJson = new JSONObject();
        JSONArray pageIndexesJson = new JSONArray();

        try {
            cacheJson.put("width", cache.getPageWidth());
            cacheJson.put("height", cache.getPageHeight());
            cacheJson.put("is", cache.getSpacing());
            String orientationString;
            switch (cache.getOrientation()) {
                case PORTRAIT:
                    orientationString = "portrait";
                    break;
                case LANDSCAPE:
                    orientationString = "landscape";
                    break;
                default:
                    // An orientation with no listed string drops the entry, as the synthesis and
                    // font switches below also do.
                    return null;
            }
            cacheJson.put("do", orientationString);
            cacheJson.put("tps", cache.isTwoPageSpread());
            String synthesisString;
            switch (cache.getSynthesisType()) {
                case FILL_EACH_HALF:
                    synthesisString = "fill_each_half";
                    break;
                case EQUAL_SCALE:
                    synthesisString = "equal_scale";
                    break;
                case JOIN_CENTER:
                    synthesisString = "join_center";
                    break;
                default:
                    return null;
            }
            cacheJson.put("st", synthesisString);
            cacheJson.put("fs", cache.getPageCount());
            String fontFamilyString;
            switch (cache.getFontFamily()) {
                case SERIF:
                    fontFamilyString = "serif";
                    break;
                case SANS_SERIF:
                    fontFamilyString = "sans";
                    break;
                case DEFAULT:
                    fontFamilyString = "author";
                    break;
                default:
                    return null;
            }
            cacheJson.put("ff", fontFamilyString);
            // The scale factor is stored under "lh" and the vertical flag under "ruby", which is
            // where CacheDecoder reads them back.
            cacheJson.put("lh", cache.getScaleFactor());
            cacheJson.put("ruby", cache.isVertical());
            cacheJson.put("mt", cache.getTopMargin());
            cacheJson.put("mb", cache.getBottomMargin());
            cacheJson.put("ml", cache.getLeftMargin());
            cacheJson.put("mr", cache.getRightMargin());
            cacheJson.put("uss", cache.getLabel());
            for (int i = 0, size = cache.getPageIndexes().length; i < size; ++i) {
                // put(i, ...) fills index i in order, so the JSON array has the same length and
                // order as the page indexes.
                pageIndexesJson.put(i, cache.getPageIndexes()[i]);
            }
            cacheJson.put("pn", pageIndexesJson);
        } catch (JSONException e) {
            // Only this entry is dropped; encode carries on with the rest.
            return null;
        }
        return cacheJson;
    }
}
