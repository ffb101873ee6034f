/*
 * Converts between a spine position and the leading spine step of an EPUB CFI string. Parsed
 * results are kept in a static cache shared by all instances.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.welvimex.android.chogazo.core.Cfi;

public class EpubCfi implements Cfi {

    /**
     * epubcfiの先頭ステップ(/6/n)から、spine上の位置を表すnを取り出すパターンです。
     */
    private static final Pattern pattern = Pattern.compile("^epubcfi\\(/6/([1-9]\\d*)");

    /**
     * Shared by every instance and never cleared, so each distinct string passed to matches stays
     * stored.
     */
    private static final HashMap<String, Integer> cache = new HashMap<>();

    private final int index;

    private final String cfiString;

    public EpubCfi(int index) {
        this.index = index;
        // Spine steps are even and 1-based, so index 0 gives epubcfi(/6/2) and index 4 gives
        // epubcfi(/6/10).
        this.cfiString = "epubcfi(/6/" + (index + 1) * 2 + ")";
    }

    @NonNull
    @Override
    public String getValue() {
        return cfiString;
    }

    @Override
    public boolean matches(@NonNull String rawCfi) {
        Integer idx = cache.get(rawCfi);
        if (idx == null) {
            idx = parseIndex(rawCfi);
            cache.put(rawCfi, idx);
        }
        return index == idx;
    }

    private int parseIndex(@NonNull String cfi) {
        final Matcher matcher = pattern.matcher(cfi);
        // Only the leading step is read, so epubcfi(/6/4!/4/2) parses as index 1.
        if (!matcher.find()) {
            return -1;
        }
        try {
            final int node = Integer.parseInt(matcher.group(1));
            // Odd steps are rejected with -1. Digit strings too long for an int also give -1
            // through the catch below.
            if (node < 2 || node % 2 == 1) {
                return -1;
            }
            return (node / 2) - 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
