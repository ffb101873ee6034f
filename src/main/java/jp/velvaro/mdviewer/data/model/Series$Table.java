/*
 * Declares an empty final class with no fields or methods.
 */
package jp.velvaro.mdviewer.data.model;

public final class Series$Table {
}
