/*
 * Holds an empty final class for the Cache table, with no members.
 */
package jp.velvaro.mdviewer.data.model;

public final class Cache$Table {
}
