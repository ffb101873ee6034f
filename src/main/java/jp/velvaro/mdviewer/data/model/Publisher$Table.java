/*
 * Holds an empty final class for the Publisher table, with no members.
 */
package jp.velvaro.mdviewer.data.model;

public final class Publisher$Table {
}
