/*
 * Immutable description of one tile to load: the source path, a power-of-two tile size, the source
 * region and the size it is scaled into, an inner texture region used when drawing, and a flag for
 * the single base tile. TiledLayer uses instances as keys of its pending-request map, so equality
 * and hashing cover every field.
 */
package jp.welvimex.android.ramen;

import android.graphics.Rect;
import android.support.annotation.NonNull;

class TileInfo {
    final String path;
    final int size;
    final Rect region;
    final Rect regionSize;
    final Rect textureRegion;
    final Rect textureRegionSize;
    final boolean base;

    /**
     * Reuses region and regionSize as the texture region and sets base to true; TiledLayer builds
     * its whole-content base tile this way.
     */
    TileInfo(@NonNull String path, int size, @NonNull Rect region,
                    @NonNull Rect regionSize) {
        this(path, size, region, regionSize, region, regionSize, true);
    }

    TileInfo(@NonNull String path, int size,
                    @NonNull Rect region, @NonNull Rect regionSize,
                    @NonNull Rect textureRegion, @NonNull Rect textureRegionSize,
                    boolean base) {

        if(path == null || region == null || regionSize == null ||
                textureRegion == null || textureRegionSize == null) {
            throw new IllegalArgumentException();
        }
        // The size must pass Calculator.isPowerOfTwo, so only tile sizes such as the TileSize
        // values are accepted.
        if(!Calculator.isPowerOfTwo(size)) {
            throw new IllegalArgumentException("size is not a power of 2");
        }
        this.path = path;
        this.size = size;
        this.region = region;
        this.regionSize = regionSize;
        this.textureRegion = textureRegion;
        this.textureRegionSize = textureRegionSize;
        this.base = base;
    }

    @Override
    public boolean equals(Object o) {

        if(o == null) {
            return false;
        }
        if(this == o) {
            return true;
        }
        if(o instanceof TileInfo) {
            TileInfo another = (TileInfo)o;
            // Every field takes part, and Rect.equals compares coordinates, so two separately
            // built infos for the same tile are equal and find the same pending request.
            if(this.path.equals(another.path) &&
                    this.size == another.size &&
                    this.region.equals(another.region) &&
                    this.regionSize.equals(another.regionSize) &&
                    this.textureRegion.equals(another.textureRegion) &&
                    this.textureRegionSize.equals(another.textureRegionSize) &&
                    this.base == another.base) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {

        // Uses the usual 17/31 accumulation over the same fields that equals compares, so equal
        // infos always hash alike.
        int result = 17;
        result = result * 31 + this.path.hashCode();
        result = result * 31 + this.size;
        result = result * 31 + this.region.hashCode();
        result = result * 31 + this.regionSize.hashCode();
        result = result * 31 + this.textureRegion.hashCode();
        result = result * 31 + this.textureRegionSize.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = result * 31 + (this.base ? 1231 : 1237);
        return result;
    }
}
