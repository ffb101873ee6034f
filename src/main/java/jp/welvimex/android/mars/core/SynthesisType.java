/*
 * Declaration order fixes each ordinal, so reordering would change the numbers native code
 * receives.
 */
package jp.welvimex.android.mars.core;

/**
 * How two pages are joined into a synthetic spread. The ordinal goes to the native side.
 */
public enum SynthesisType {
    FILL_EACH_HALF,
    EQUAL_SCALE,
    JOIN_CENTER
}
