/*
 * Fixed tile edge lengths in pixels, each a power of two as TileInfo requires.
 */
package jp.welvimex.android.ramen;

public enum TileSize {
    SMALL(256),
    MEDIUM(512),
    LARGE(1024),
    XLARGE(2048);

    public final int pixels;

    private TileSize(int pixels) {
        this.pixels = pixels;
    }
}
