/*
 * Offers three fit choices, one centring and the others matching width or height.
 */
package jp.welvimex.android.mars.core;

/**
 * How MarsScroller fits a spread into the view.
 */
enum SpreadFitType {
    CENTER,
    WIDTH,
    HEIGHT
}
