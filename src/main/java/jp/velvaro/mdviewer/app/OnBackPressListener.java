/*
 * Interface with no members; implementing it requires no methods.
 */
package jp.velvaro.mdviewer.app;

public interface OnBackPressListener {
}
