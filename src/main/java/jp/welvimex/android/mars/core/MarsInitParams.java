/*
 * An immutable set of six family font names, built through Builder and read both by native code,
 * through the annotated fields, and by the getters. Every value is a non-null string because the
 * builder's fields start out empty.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

/**
 * The font names the renderer assigns to the generic families. The native side reads the fields
 * (nativeSetChromiumParams) and ViewerCore sends each one with command 23. A name left unset is
 * empty, which keeps the renderer's own choice.
 */
@UsedByNative
public class MarsInitParams {
    @UsedByNative
    private final String standardFont;
    @UsedByNative
    private final String serifFont;
    @UsedByNative
    private final String sansSerifFont;
    @UsedByNative
    private final String cursiveFont;
    @UsedByNative
    private final String fantasyFont;
    @UsedByNative
    private final String fixedFont;

    /**
     * Copies each builder field once, so later builder changes do not reach an instance that is
     * already built.
     */
    private MarsInitParams(@NonNull Builder builder) {
        standardFont = builder.standardFont;
        serifFont = builder.serifFont;
        sansSerifFont = builder.sansSerifFont;
        cursiveFont = builder.cursiveFont;
        fantasyFont = builder.fantasyFont;
        fixedFont = builder.fixedFont;
    }

    /**
     * The getters return the values fixed at build time.
     */
    @NonNull
    public String getStandardFont() {
        return standardFont;
    }

    @NonNull
    public String getSerifFont() {
        return serifFont;
    }

    @NonNull
    public String getSansSerifFont() {
        return sansSerifFont;
    }

    @NonNull
    public String getCursiveFont() {
        return cursiveFont;
    }

    @NonNull
    public String getFantasyFont() {
        return fantasyFont;
    }

    @NonNull
    public String getFixedFont() {
        return fixedFont;
    }

    /**
     * May be reused: each build call makes a new instance from the values set so far.
     */
    public static class Builder {
        private String standardFont = "";
        private String serifFont = "";
        private String sansSerifFont = "";
        private String cursiveFont = "";
        private String fantasyFont = "";
        private String fixedFont = "";

        @NonNull
        public Builder setStandardFont(@NonNull String name) {
            standardFont = name;
            return this;
        }

        @NonNull
        public Builder setSerifFont(@NonNull String name) {
            serifFont = name;
            return this;
        }

        @NonNull
        public Builder setSansSerifFont(@NonNull String name) {
            sansSerifFont = name;
            return this;
        }

        @NonNull
        public MarsInitParams build() {
            return new MarsInitParams(this);
        }
    }
}
