/*
 * Class with no fields, so instances carry nothing beyond their type.
 */
package jp.velvaro.mdviewer.app;

public class SwipeRefreshCompleteEvent {
}
