package jp.welvimex.android.chogazo.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.LinkedList;

/**
 * 文字列に関連したユーティリティです。
 */
public class StringUtils {

    /**
     * base, relativeを連結してパスを生成します。
     *
     * @param base     連結元となるベースとしたいパス文字列。
     * @param relative 相対パス文字列。
     * @return 解決後のパス。<BR>
     * base = a/b/c/パス、relative = ./パス<br>
     * base = a/b/c/パス、relative = ../パス（cが消える）<br>
     * のように連結されたパス。先頭の"/"は付きません。<br>
     */
    public static String resolve(@NonNull String base, @NonNull String relative) {
        // These are checked despite @NonNull because the annotations are not enforced at runtime.
        if ((base == null) || (relative == null)) throw new NullPointerException();

        String fileName = "";

        // 最終の"/"の位置を探す
        int pos = base.lastIndexOf("/");

        // If there is no "/", the whole base is treated as a file name and dropped.
        if (pos == -1) {
            // ない場合
        } else {
            // 最終"/"までの部分を取り出す
            fileName = base.substring(0, pos + 1);
        }

        // $relativ, $baseをセットする

        fileName += relative;

        // '.'や'..'を処理スル
        LinkedList<String> newFileNames = new LinkedList<String>();
        // Example: base "a/b/c.html" with relative "../d.png" gives "a/b/../d.png", which becomes
        // "a/d.png".
        String[] fileNames = fileName.split("/");
        for (String fileName2 : fileNames) {
            String filename3 = fileName2;

            // Empty segments from a leading or doubled "/" are dropped, as is ".", so the result
            // never starts with "/".
            if (TextUtils.isEmpty(filename3) || filename3.equals(".")) {
            } else if (filename3.equals("..")) {
                // A ".." above the top is ignored, so "../x" resolved against base "a" gives "x".
                if (newFileNames.size() > 0) {
                    newFileNames.removeLast();
                }
            } else {
                newFileNames.addLast(filename3);
            }
        }

        // "/"で連結
        return join("/", newFileNames.toArray(new String[0]));
    }

    /**
     * 文字列を区切り文字列で連結します。<br>
     * ex) join( ", ", new String[]{"a", "b", "c"} ) # => "a, b, c"<br>
     * ex) join( "-", new String[]{"a"} ) # => "a"<br>
     * ex) join( "-", new String[]{} ) # => ""<br>
     * ex) join( "-", null ) # => NullPointerException<br>
     *
     * @param separator 区切り文字列。
     * @param arr       元となる配列。
     * @return separatorにより連結された文字列。
     */
    public static String join(@NonNull CharSequence separator, @NonNull CharSequence ... arr) {
        if ((separator == null) || (arr == null)) throw new NullPointerException();

        final StringBuilder strBuf = new StringBuilder();
        for (final CharSequence buf : arr) {
            // The separator is added only after non-empty output, so leading empty elements
            // vanish: join("-", "", "b") gives "b".
            if (strBuf.length() > 0) strBuf.append(separator);
            // A null element appends "null".
            strBuf.append(buf);
        }
        return strBuf.toString();
    }

    /**
     * "?"以降、"?"がなければ"#"以降の文字列を省きます。<br>
     * ex 'abc?cdf'; # => 'abc'<br>
     * ex 'abc#cdf'; # => 'abc'<br>
     * ex 'abc_cdf'; # => 'abc_cdf'<br>
     * nullの場合は空文字列を返します。
     *
     * @param src 対象の文字列。
     * @return 編集後の文字列。
     */
    @NonNull
    public static String stripQuery(@Nullable String src) {
        if (src == null) {
            src = "";
        }

        // "?" wins even when it comes after "#", so "a#b?c" gives "a#b".
        int posi = src.indexOf("?");
        if (posi >= 0) {
            return src.substring(0, posi);
        } else {
            posi = src.indexOf("#");
            if (posi >= 0) {
                return src.substring(0, posi);
            }
        }

        return src;
    }

}
