package jp.welvimex.android.chogazo.core;

/**
 * 目次の項目です。
 */
public interface NavItem {
}
