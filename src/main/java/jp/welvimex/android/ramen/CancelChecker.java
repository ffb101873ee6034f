/*
 * A single no-argument query, so callers can supply it as a lambda.
 */
package jp.welvimex.android.ramen;

/**
 * 読み込みの取消しを確認するためのインターフェースです。
 */
public interface CancelChecker {
    boolean isCancelled();
}
