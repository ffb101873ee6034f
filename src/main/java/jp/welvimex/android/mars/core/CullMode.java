/*
 * A package-private enum whose single constant is NONE.
 */
package jp.welvimex.android.mars.core;

enum CullMode {
    NONE
}
