/*
 * Turns the JSON text written by CacheEncoder back into PageCountCache objects. decode parses the
 * root, and decodeCaches walks the "pagecache" array, handing each object element to decodeCache.
 * decodeCache fills absent keys with defaults and rejects the whole entry when width, height or
 * page count is not positive or when an enum string is unknown. decode does not look at "version";
 * isValidVersion checks it separately, so callers that need the check must call it themselves.
 */
package com.talbeza.bookreader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.SynthesisType;
import jp.welvimex.android.mars.core.setting.FontFamily;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON解析によるページ数キャッシュデコーダ
 * <p>
 *     キャッシュのJSONエンコード形式は次の通り
 * <p>
 *     <ul>
 *         <li>version(ルートエントリ)-バージョン番号</li>
 *         <li>pagecache(ルートエントリ)-キャッシュ配列(JSON配列)</li>
 *         <li>width(pagecache) - 画面幅</li>
 *         <li>height(pagecache) - 画面高さ</li>
 *         <li>is(pagecache) - 間隔</li>
 *         <li>do(pagecache) - 向き</li>
 *         <li>tps(pagecache) - 見開き表示ありかどうか</li>
 *         <li>st(pagecache) - 見開き結合方法</li>
 *         <li>fs(pagecache) - ページ数</li>
 *         <li>ff(pagecache) - フォントファミリ</li>
 *         <li>lh(pagecache) - 行高</li>
 *         <li>ruby(pagecache) - 縦書きかどうか</li>
 *         <li>mt(pagecache) - 上余白</li>
 *         <li>mb(pagecache) - 下余白</li>
 *         <li>ml(pagecache) - 左余白</li>
 *         <li>mr(pagecache) - 右余白</li>
 *         <li>uss(pagecache) - ユーザ指定スタイル</li>
 *         <li>pn(pagecache) - ページ番号の配列(JSON配列)</li>
 *     </ul>
 */
class CacheDecoder {
    /**
     * Only static members are used; instances are not created.
     */
    private CacheDecoder() {
    }

    /**
     * JSON形式を確認し、有効なキャッシュがあれば抽出する。
     * @param json JSON形式の文字列
     * @return ページ数キャッシュの配列。解析できない場合やキャッシュ配列がない場合はnull
     */
    @Nullable
    public static PageCountCache[] decode(@NonNull String json) {
        try {
            return decodeCaches(new JSONObject(json));
        } catch (JSONException e) {
            // Malformed JSON yields null instead of an exception; decodeCaches only uses opt
            // methods, so parsing the root is the step that can throw.
            return null;
        }
    }

    /**
     * キャッシュ形式のバージョン番号が一致しているかを確認する。
     *
     * @param json JSON形式の文字列
     * @return バージョン番号が一致する場合true
     */
    public static boolean isValidVersion(@NonNull String json) {
        try {
            JSONObject root = new JSONObject(json);
            // A missing or non-numeric "version" throws and gives false; only 101, the value
            // CacheEncoder writes, passes.
            int version = root.getInt("version");
            return version == 101;
        } catch (JSONException e) {
            return false;
        }
    }

    @Nullable
    private static PageCountCache[] decodeCaches(@NonNull JSONObject root) {
        JSONArray cachesJson = root.optJSONArray("pagecache");
        // No array gives null, while an array whose entries are all rejected gives an empty array.
        if (cachesJson == null)
            return null;
        ArrayList<PageCountCache> caches = new ArrayList<>(cachesJson.length());

        // 各キャッシュを解析する。
        int size = cachesJson.length();
        for (int i = 0; i < size; ++i) {
            JSONObject cacheJson = cachesJson.optJSONObject(i);
            if (cacheJson == null) {
                // "pagecache"配列の要素がJSONObjectでない場合は無視する。
                continue;
            }
            // Rejected entries are dropped, so the result can be shorter than the JSON array while
            // keeping the order of the accepted ones.
            PageCountCache cache = decodeCache(cacheJson);
            if (cache != null) {
                caches.add(cache);
            }
        }

        return caches.toArray(new PageCountCache[0]);
    }

    @Nullable
    private static PageCountCache decodeCache(@NonNull JSONObject cacheJson) {
        int width = cacheJson.optInt("width", 0);
        int height = cacheJson.optInt("height", 0);
        // An absent width or height defaults to 0 and therefore rejects the entry.
        if (width <= 0 || height <= 0)
            return null;
        int space = cacheJson.optInt("is", 10);
        String orientationString = cacheJson.optString("do", "portrait");
        ScreenOrientation orientation;
        switch (orientationString) {
            case "portrait":
                orientation = ScreenOrientation.PORTRAIT;
                break;
            case "landscape":
                orientation = ScreenOrientation.LANDSCAPE;
                break;
            default:
                // An unknown string rejects the entry instead of falling back; only an absent key
                // uses the default. The switches for "st" and "ff" below work the same way.
                return null;
        }
        boolean twoPageSpread = cacheJson.optBoolean("tps", false);
        SynthesisType synthesis;
        switch (cacheJson.optString("st", "equal_scale")) {
            case "fill_each_half":
                synthesis = SynthesisType.FILL_EACH_HALF;
                break;
            case "equal_scale":
                synthesis = SynthesisType.EQUAL_SCALE;
                break;
            case "join_center":
                synthesis = SynthesisType.JOIN_CENTER;
                break;
            default:
                return null;
        }
        int pageCount = cacheJson.optInt("fs", 16);
        // An absent "fs" counts as 16 pages; 0 or a negative value rejects the entry.
        if (pageCount <= 0)
            return null;
        FontFamily fontFamily;
        switch (cacheJson.optString("ff", "author")) {
            case "serif":
                fontFamily = FontFamily.SERIF;
                break;
            case "sans":
                fontFamily = FontFamily.SANS_SERIF;
                break;
            case "author":
                fontFamily = FontFamily.DEFAULT;
                break;
            default:
                return null;
        }
        // The double under "lh" is narrowed to float and stored as the scale factor; -1 is used
        // when the key is absent.
        float lineHeight = (float)cacheJson.optDouble("lh", -1.0);
        // "ruby" carries the vertical flag.
        boolean vertical = cacheJson.optBoolean("ruby", false);
        int top = cacheJson.optInt("mt", 24);
        int bottom = cacheJson.optInt("mb", 24);
        int left = cacheJson.optInt("ml", 10);
        int right = cacheJson.optInt("mr", 10);
        // "uss" becomes the cache label, empty when absent.
        String ststusloaStyles = cacheJson.optString("uss", "");
        JSONArray pageIndexesJson = cacheJson.optJSONArray("pn");
        // A missing "pn" array yields an empty index array, and a non-numeric element becomes 0
        // through optInt.
        if (pageIndexesJson == null) {
            pageIndexesJson = new JSONArray();
        }
        int[] pageIndexes = new int[pageIndexesJson.length()];
        for (int i = 0; i < pageIndexesJson.length(); ++i) {
            pageIndexes[i] = pageIndexesJson.optInt(i);
        }
        // デコード完了
        PageCountCache cache = new PageCountCache();
        // Each decoded value goes into the new cache through its matching setter; nothing is
        // checked beyond the rejections above.
        cache.setPageWidth(width);
        cache.setPageHeight(height);
        cache.setSpacing(space);
        cache.setOrientation(orientation);
        cache.setTwoPageSpread(twoPageSpread);
        cache.setSynthesisType(synthesis);
        cache.setPageCount(pageCount);
        cache.setFontFamily(fontFamily);
        cache.setScaleFactor(lineHeight);
        cache.setVertical(vertical);
        cache.setTopMargin(top);
        cache.setBottomMargin(bottom);
        cache.setLeftMargin(left);
        cache.setRightMargin(right);
        cache.setLabel(ststusloaStyles);
        cache.setPageIndexes(pageIndexes);
        return cache;
    }
}
