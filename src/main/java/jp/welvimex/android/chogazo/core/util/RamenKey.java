/*
 * Builds and splits keys of the form id_location, where splitting happens at the first underscore.
 */
package jp.welvimex.android.chogazo.core.util;

import android.support.annotation.NonNull;

/**
 * RamenKeyに関するユーティリティです。
 */
public class RamenKey {

    /**
     * キーを結合して新しい文字列にします。
     */
    @NonNull
    public static String combine(int id, @NonNull String location) {
        return id + "_" + location;
    }

    /**
     * キーからIDを取得します。
     */
    public static int extractId(@NonNull String key) {
        // For example, combine(12, "a_b") gives "12_a_b"; extractId then returns 12 and
        // extractName returns "a_b". A key without "_" makes this substring throw.
        return Integer.parseInt(key.substring(0, key.indexOf("_")));
    }

    /**
     * キーからlocationを取得します。
     */
    public static String extractName(@NonNull String key) {
        return key.substring(key.indexOf("_") + 1);
    }

}
