/*
 * Lifecycle states of a download task, posted through the event bus.
 */
package jp.welrovik.contentsdownloader;

/**
 * ダウンロードステータス.
 * 
 */
public enum DLStatus {
    None,
    Queued,
    Wait,
    Active,
    Fail,
    Cancelled,
    Completed
}
