/*
 * Declares an empty final class in the model package, with no members.
 */
package jp.velvaro.mdviewer.data.model;

public final class ShelfBook$Table
{
}
