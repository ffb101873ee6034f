/*
 * Splits content of textureSize into a grid of overlapping tiles at one sample size. Each tile
 * covers tileSize*sampleSize source pixels, and its drawn texture region is trimmed by one unit on
 * every edge it shares with a neighbour. One texture id is held per tile in row-major order (index
 * = col + row*columns); TiledLayer and Ramen's helpers write straight into that array. The find
 * and visible methods turn a surface position and scale into the span of visible columns and rows.
 */
package jp.welvimex.android.ramen;

import android.graphics.Rect;
import android.support.annotation.NonNull;

class TiledTextures {

    private final int tileSize;
    private final Size textureSize;
    private final int columns;
    private final int rows;
    private final int[] textureIds;
    private final TileInfo[] tiles;

    TiledTextures(@NonNull String contentName, @NonNull Size textureSize,
                  int tileSize, int sampleSize) {
        if(!Calculator.isPowerOfTwo(sampleSize)) {
            throw new IllegalArgumentException("sampleSize is not a power of 2");
        }
        this.tileSize = tileSize;
        this.textureSize = textureSize;
        // countTilesAlong uses the same stride and span as the loop below, so the computed tile
        // origins fill exactly columns × rows cells.
        this.columns = countTilesAlong(textureSize.width, this.tileSize, sampleSize);
        this.rows = countTilesAlong(textureSize.height, this.tileSize, sampleSize);
        this.textureIds = new int[columns * rows];
        this.tiles = new TileInfo[columns * rows];

        for(int i = 0, length = tiles.length; i < length; i++) {
            // Tile origins step by (tileSize - 2*sampleSize)*sampleSize while each tile spans
            // tileSize*sampleSize. For example, with tileSize 512 and sampleSize 2 the stride is
            // 1016 and the span is 1024, so neighbouring tiles share 8 source pixels.
            int left = (i % columns) * (this.tileSize - sampleSize * 2) * sampleSize;
            int top = (i / columns) * (this.tileSize - sampleSize * 2) * sampleSize;
            int right = left + this.tileSize * sampleSize;
            int bottom = top + this.tileSize * sampleSize;
            // The last column and the last row are clipped so that they end exactly at the content
            // edge.
            if(i % columns == columns - 1) {
                right -= (right - textureSize.width);
            }
            if(i / columns == rows - 1) {
                bottom -= (bottom - textureSize.height);
            }
            Rect region = new Rect(left, top, right, bottom);
            // The region is divided by sampleSize. A region narrower than 3*sampleSize gets one
            // extra unit: a width of 1000 at sample 2 gives 500, while a width of 5 at sample 2
            // gives 5/2+1 = 3.
            int regionSizeWidth = region.width() - sampleSize * 2 < sampleSize ? region.width() / sampleSize + 1 : region.width() / sampleSize;
            int regionSizeHeight = region.height() - sampleSize * 2 < sampleSize ? region.height() / sampleSize + 1 : region.height() / sampleSize;
            Rect regionSize = new Rect(0, 0, regionSizeWidth, regionSizeHeight);

            // Both rectangles are trimmed on the same shared edges, so the source region and the
            // scaled region stay aligned.
            Rect textureRegion = getInnerRect(region, i, columns, rows);
            Rect textureRegionSize = getInnerRect(regionSize, i, columns, rows);
            tiles[i] = new TileInfo(contentName, tileSize, region, regionSize,
                    textureRegion, textureRegionSize, false);
        }
    }

    @NonNull
    Size getTextureSize() {
        return textureSize;
    }

    int getColumns() {
        return columns;
    }

    int getRows() {
        return rows;
    }

    int getTextureCount() {
        return textureIds.length;
    }

    int getTextureId(int index) {
        return textureIds[index];
    }

    @NonNull
    int[] getTextureIds() {
        return textureIds;
    }

    @NonNull
    TileInfo getTile(int index) {
        return tiles[index];
    }

    int findFirstColumn(float x, float y, float scale, @NonNull Size surfaceSize) {

        // A linear scan from the first column; -1 means that no column is visible.
        for(int i = 0; i < getColumns(); i++) {
            if(isColumnVisible(i, x, y, scale, surfaceSize)) {
                return i;
            }
        }
        return -1;
    }

    int findLastColumn(float x, float y, float scale, @NonNull Size surfaceSize) {

        for(int i = getColumns() - 1; i >= 0; i--) {
            if(isColumnVisible(i, x, y, scale, surfaceSize)) {
                return i;
            }
        }
        return -1;
    }

    int findFirstRow(float x, float y, float scale, @NonNull Size surfaceSize) {

        for(int i = 0; i < getRows(); i++) {
            if(isRowVisible(i, x, y, scale, surfaceSize)) {
                return i;
            }
        }
        return -1;
    }

    int findLastRow(float x, float y, float scale, @NonNull Size surfaceSize) {

        for(int i = getRows() - 1; i >= 0; i--) {
            if(isRowVisible(i, x, y, scale, surfaceSize)) {
                return i;
            }
        }
        return -1;
    }

    boolean intersectsSurface(float x, float y, float scale,
                                              @NonNull Size surfaceSize) {
        // Strict comparisons, so content that only touches a surface edge does not count as
        // overlapping.
        return x < surfaceSize.width &&
                0 < x + textureSize.width * scale &&
                y < surfaceSize.height &&
                0 < y + textureSize.height * scale;
    }

    boolean isColumnVisible(int columnIndex,
                            float x, float y, float scale, @NonNull Size surfaceSize) {
        if(columnIndex < 0 || columnIndex >= getColumns()) {
            throw new IllegalArgumentException("columnCount=" + getColumns() + ", columnIndex=" + columnIndex);
        }
        // The column's first-row tile supplies the horizontal span that is tested.
        TileInfo tile = getTile(columnIndex);
        return RectUtils.isRectVisible(surfaceSize,
                x + tile.region.left * scale, y, x + tile.region.right * scale,
                y + tile.region.bottom * getRows() * scale);
    }

    boolean isRowVisible(int rowIndex,
                         float x, float y, float scale, @NonNull Size surfaceSize) {
        if(rowIndex < 0 || rowIndex >= getRows()) {
            throw new IllegalArgumentException("rowCount=" + getRows() + ", rowIndex=" + rowIndex);
        }
        TileInfo tile = getTile(rowIndex * getColumns());
        return RectUtils.isRectVisible(surfaceSize,
                x, y + tile.region.top * scale,
                x + tile.region.right * getColumns() * scale, y + tile.region.bottom * scale);
    }

    /**
     * Moves each edge shared with a neighbour inward by one unit and leaves the outer edges of the
     * grid alone. For example, in a 3x2 grid, index 4 (column 1, bottom row) gets left+1, right-1
     * and top+1, with its bottom unchanged.
     */
    private static Rect getInnerRect(@NonNull Rect rect, int index, int columns, int rows) {
        int left = rect.left;
        int top = rect.top;
        int right = rect.right;
        int bottom = rect.bottom;
        left = (index % columns != 0) ? left + 1 : left;
        right = (index % columns != columns - 1) ? right - 1 : right;
        top = (index / columns != 0) ? top + 1 : top;
        bottom = (index / columns != rows - 1) ? bottom - 1 : bottom;
        return new Rect(left, top, right, bottom);
    }

    /**
     * The first tile advances by a full span. Each later step uses the overlapped stride while
     * that still ends before textureSize, and otherwise takes a full span, which ends the loop.
     * For example, 2000 pixels with tileSize 512 at sample 1 gives positions 512, 1022, 1532 and
     * then 2044, so 4 tiles; a size of 0 gives none.
     */
    private static int countTilesAlong(int textureSize, int tileSize, int sampleSize) {

        int pos = 0;
        int count = 0;
        while(pos < textureSize) {
            if(pos > 0) {
                if(pos + (tileSize - sampleSize * 2) * sampleSize < textureSize) {
                    pos += ((tileSize - sampleSize * 2) * sampleSize);
                } else {
                    pos += (tileSize * sampleSize);
                }
            } else {
                pos += (tileSize * sampleSize);
            }
            count++;
        }
        return count;
    }
}
