/*
 * Shows one tiled image on a GL surface. It asks TileLoader for the content size, then for a
 * single low-resolution base tile and for a grid of tiles at each detail level. Arriving bitmaps
 * are uploaded as textures and drawn. loadContent and unload must run on the main thread, which
 * reset enforces; texture work, state changes and request bookkeeping are posted to the GL
 * handler, and listener callbacks go back to the main thread. A caller sets the surface size,
 * loads content, waits for onSizeLoaded, then sets position and scale and calls update, and each
 * frame calls syncRender and draw.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;

public class TiledLayer {

    private final Handler mainHandler;
    private final GlHandler glHandler;
    private final TileLoader tileLoader;
    private final TilingListener listener;
    /**
     * Maps each in-flight tile to its request, so a tile is never queued twice and can be
     * cancelled. It is a ConcurrentHashMap because the fail callbacks remove entries directly
     * rather than through the GL handler.
     */
    private final Map<TileInfo, TileRequest> pendingRequests;
    /**
     * position and scale are edited by the caller; draw only reads the renderPosition and
     * renderScale copies that syncRender takes.
     */
    private final PointF position;
    private final PointF renderPosition;
    /**
     * A one-element array, so that Ramen's texture helpers and the tile request can treat it like
     * a level's id array; 0 means no base texture is uploaded.
     */
    private final int[] baseTexture;
    /**
     * Level i samples every 2^i-th source pixel; each entry is null until the content size has
     * loaded.
     */
    private final TiledTextures[] textureLevels;
    /**
     * Starts at Long.MIN_VALUE and is pre-incremented for every tile request, so later requests
     * get larger sequences.
     */
    private long sequence;
    private SizeRequest sizeRequest;
    private String contentName;
    private Size contentSize;
    private Size surfaceSize;
    private float scale;
    private float renderScale;
    private int border;
    private TileInfo baseTile;
    private State state;
    /**
     * Set on the main thread only after contentName and contentSize are published; until then draw
     * returns false.
     */
    private boolean ready;

    public TiledLayer(@NonNull GlHandler glHandler, @NonNull TileLoader tileLoader,
                      @NonNull TilingListener listener, int levels) {
        if(glHandler == null || tileLoader == null || listener == null) {
            throw new IllegalArgumentException();
        }
        if(levels < 1) {
            throw new IllegalArgumentException();
        }
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.glHandler = glHandler;
        this.tileLoader = tileLoader;
        this.listener = listener;
        this.pendingRequests = new ConcurrentHashMap<>();
        this.position = new PointF();
        this.renderPosition = new PointF();
        this.baseTexture = new int[1];
        this.scale = 1f;
        this.renderScale = 1f;
        this.textureLevels = new TiledTextures[levels];
        this.sequence = Long.MIN_VALUE;
        this.state = State.CONTENT_NOT_SET;
    }

    public void setSurfaceSize(int width, int height) {
        if(width < 1 || height < 1) {
            throw new IllegalArgumentException("width=" + width + ", height=" + height);
        }
        // A new Size object replaces the old one, so the GL thread reading surfaceSize always sees
        // a width and height that belong together.
        this.surfaceSize = new Size(width, height);
    }

    public void unload() {
        // Cancels the size request on the main thread at once; the textures and tile layout are
        // then freed on the GL thread.
        reset();
        glHandler.post(new GlRunnable() {
            @Override
            public void runOnGl(@NonNull GL10 gl) {
                releaseTextures(gl, true);
                state = State.CONTENT_NOT_SET;
            }
        });
    }

    public void invalidate() {
        // Frees every texture but keeps the tile layout. The next updateTiles finds baseTexture[0]
        // == 0 and requests the base tile again, which is why a drawn layer drops back to
        // BASE_TILE_LOADING here.
        glHandler.post(new GlRunnable() {
            @Override
            public void runOnGl(@NonNull GL10 gl) {
                if(state == State.READY_TO_DRAW &&
                        baseTile != null) {
                    state = State.BASE_TILE_LOADING;
                }
                releaseTextures(gl, false);
            }
        });
    }

    public void loadContent(@NonNull String contentName,
                            @Nullable TileSize textureTileSize, @Nullable TileSize baseTileSize) {
        // At least one of the two tile sizes is needed, because a null size skips the base tile or
        // the levels respectively.
        if(contentName == null ||
                (textureTileSize == null && baseTileSize == null)) {
            throw new IllegalArgumentException();
        }
        reset();
        sizeRequest = createSizeRequest(contentName, textureTileSize, baseTileSize);

        // Copied to a final local so the runnable queues this request, even if another loadContent
        // replaces the field before the runnable runs.
        final SizeRequest request = sizeRequest;
        glHandler.post(new GlRunnable() {
            @Override
            public void runOnGl(@NonNull GL10 gl) {
                // The size request is queued from the GL thread after the old textures are
                // released, and its result is also posted to the GL handler, so the new layout is
                // always built after the cleanup.
                releaseTextures(gl, true);
                state = State.SIZE_LOADING;
                tileLoader.addSizeRequest(request);
            }
        });
    }

    @Nullable
    public Size getSurfaceSize() {
        return surfaceSize;
    }

    public void setPosition(float x, float y) {
        position.set(x, y);
    }

    public float getPositionX() {
        return position.x;
    }

    public float getPositionY() {
        return position.y;
    }

    public float getRenderPositionX() {
        return renderPosition.x;
    }

    public float getRenderPositionY() {
        return renderPosition.y;
    }

    public void setScale(float scale) {
        if(scale <= 0f) {
            throw new IllegalArgumentException();
        }
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public float getRenderScale() {
        return renderScale;
    }

    @Nullable
    public Size getContentSize() {
        return contentSize;
    }

    @NonNull
    public State getState() {
        return state;
    }

    public void setBorder(int pixels) {
        border = pixels;
    }

    public void update() {
        updateAtPosition(false);
    }

    public void updateAtPosition(boolean keep) {
        updateAtPoint(position.x, position.y, keep);
    }

    public void updateAtPoint(float x, float y, boolean keep) {
        updateTiles(x, y, scale, keep);
    }

    public void updateTiles(final float x, final float y,
                            final float scale, final boolean keep) {
        // Does nothing until onSizeLoaded has published the content on the main thread, because
        // textureLevels may not be built before then.
        if(contentName == null) {
            return;
        }
        if(contentSize == null) {
            return;
        }

        // Read on the calling thread so the posted work uses the border in effect at the time of
        // the call.
        final int border = this.border;
        glHandler.post(new GlRunnable() {
            @Override
            public void runOnGl(@NonNull GL10 gl) {
                Size surface = surfaceSize;
                if(surface == null) {
                    return;
                }
                // Requests the base tile again when its texture is gone and no request is pending,
                // for example after invalidate.
                if(baseTile != null &&
                        baseTexture[0] == 0 &&
                        !pendingRequests.containsKey(baseTile)) {
                    requestBaseTile();
                }

                // The border widens the surface on every side and shifts the origin by the same
                // amount. For example, a 1080x1920 surface with a border of 64 becomes 1208x2048,
                // and x = -100 becomes -36, so tiles just outside the screen are loaded as well.
                surface = new Size(surface.width + border * 2, surface.height + border * 2);
                float posX = x + border;
                float posY = y + border;
                int selectedLevel = selectLevel(scale);
                TiledTextures textures;

                // Only the level that selectLevel picks is loaded, and only if it overlaps the
                // widened surface. Every other level has its requests cancelled; when keep is true
                // their textures stay uploaded, and draw still draws every level.
                for(int i = textureLevels.length - 1; i >= 0; i--) {
                    textures = textureLevels[i];
                    if(textures == null) {
                        continue;
                    }
                    if(selectedLevel == i &&
                            textures.intersectsSurface(posX, posY, scale, surface)) {
                        updateLevel(gl, textures, surface, posX, posY, scale, keep);
                    } else {
                        cancelLevelRequests(textures);
                        if(!keep) {
                            Ramen.deleteTextures(gl, textures.getTextureIds());
                        }
                    }
                }
            }
        });
    }

    private void updateLevel(@NonNull GL10 gl, @NonNull TiledTextures textures, @NonNull Size surface,
                             float x, float y, float scale, boolean keep) {

        // End values are exclusive. A -1 from any finder means that no column or row is visible;
        // this should not happen after intersectsSurface passed, and the method throws instead of
        // walking the grid.
        int columnStart = textures.findFirstColumn(x, y, scale, surface);
        int columnEnd = textures.findLastColumn(x, y, scale, surface) + 1;
        int rowStart = textures.findFirstRow(x, y, scale, surface);
        int rowEnd = textures.findLastRow(x, y, scale, surface) + 1;
        if(!(columnStart != -1 && columnEnd - 1 != -1 && rowStart != -1 && rowEnd - 1 != -1)) {
            throw new IllegalArgumentException("TextureSize=(" + textures.getTextureSize() + ")" +
                    "posX=" + x + ", posY=" + y + ", scale=" + scale + ", surface=(" + surface + ")");
        }

        // Walk the tiles in a spiral starting from the center of the visible region.
        int col = (columnEnd - columnStart) / 2 + columnStart;
        int row = (rowEnd - rowStart) / 2 + rowStart;
        int textureCount = textures.getTextureCount();
        int columnCount = textures.getColumns();
        int rowCount = textures.getRows();
        int i = 0;
        // forwardCount is the number of steps left on the current leg and moveCount selects the
        // direction. Tracing from (c,r) gives legs of 1, 1, 2, 2, 3, 3… going left, up, right,
        // down: (c-1,r), (c-1,r-1), (c,r-1), (c+1,r-1), (c+1,r), (c+1,r+1), (c,r+1)…
        int forwardCount = 1;
        int moveCount = 0;
        // i counts only cells that lie inside the grid, so the spiral keeps growing until it has
        // covered every cell. Visible cells are requested nearest the centre first; all other
        // cells have their requests cancelled.
        while(i < textureCount) {
            if(RectUtils.isPointInRegion(columnStart, rowStart, columnEnd, rowEnd, col, row)) {
                int index = col + row * columnCount;
                TileInfo tile = textures.getTile(index);
                if(textures.getTextureId(index) == 0) {
                    // A cell is queued only when it has no texture and no pending request; grid
                    // tiles use priority 2, so the base tile (priority 1) is served first.
                    if(!pendingRequests.containsKey(tile)) {
                        TileRequest request = createTileRequest(2,
                                textures.getTile(index), textures.getTextureIds(), index);
                        pendingRequests.put(tile, request);
                        tileLoader.addTileRequest(request);
                    }
                }
                i++;
            } else if(RectUtils.isPointInRegion(0, 0, columnCount, rowCount, col, row)) {
                int index = col + row * columnCount;
                boolean cancelled = cancelTileRequest(textures.getTile(index));
                if(!keep) {
                    // Deletes the slot when a texture exists or a request for it was just
                    // cancelled.
                    if(textures.getTextureId(index) != 0 || cancelled) {
                        Ramen.deleteTextures(gl, textures.getTextureIds(), index);
                    }
                }
                i++;
            }

            if(--forwardCount <= 0) {
                forwardCount = moveCount / 2 + 1;
                moveCount++;
            }
            switch(moveCount % 4) {
                case 0:
                    row++;
                    break;
                case 1:
                    col--;
                    break;
                case 2:
                    row--;
                    break;
                case 3:
                    col++;
                    break;
                default:
                    throw new RuntimeException();
            }
        }
    }

    /**
     * Returns whether any drawTile call reported drawing, and false before the content is ready.
     * The base tile is drawn first, then the levels from the highest index (the coarsest) down to
     * level 0, so finer tiles are drawn after coarser ones.
     */
    public boolean draw(@NonNull GL10 gl) {
        if(!isReady()) {
            return false;
        }
        Size surface = surfaceSize;
        float x = renderPosition.x;
        float y = renderPosition.y;
        float scale = renderScale;
        boolean drawn = false;
        TiledTextures textures;

        if(baseTile != null) {
            drawn = Ramen.drawTile(gl, baseTexture[0], baseTile.size, surface,
                    baseTile.textureRegion, baseTile.textureRegionSize, x, y, scale);
        }
        for(int i = textureLevels.length - 1; i >= 0; i--) {
            textures = textureLevels[i];
            if(textures == null) {
                continue;
            }
            int count = textures.getTextureCount();
            TileInfo tile;
            for(int j = 0; j < count; j++) {
                tile = textures.getTile(j);
                drawn |= Ramen.drawTile(gl, textures.getTextureId(j),
                        tile.size, surface, tile.textureRegion, tile.textureRegionSize, x, y, scale);
            }
        }
        return drawn;
    }

    /**
     * Copies the current position and scale to the ones used for rendering.
     */
    public void syncRender() {
        renderPosition.set(position);
        renderScale = scale;
    }

    private void reset() {
        // Only the main thread may call this. Clearing ready and the published content stops draw
        // and updateTiles, and cancelling the size request makes its callbacks return early on
        // isCancelled.
        checkMainThread();
        ready = false;
        contentName = null;
        contentSize = null;
        if(sizeRequest != null) {
            sizeRequest.cancel();
            sizeRequest = null;
        }
    }

    private void releaseTextures(@NonNull GL10 gl, boolean baseTile) {
        // Pending requests are cancelled before the ids are freed, so a late bitmap is released
        // rather than uploaded. With baseTile true the tile layout is dropped as well; with false
        // only the GPU textures go, and the layout is kept so the tiles can be requested again.
        cancelTileRequest(this.baseTile);
        if(baseTile) {
            this.baseTile = null;
        }
        Ramen.deleteTextures(gl, this.baseTexture);
        for(int i = 0; i < textureLevels.length; i++) {
            if(textureLevels[i] != null) {
                cancelLevelRequests(textureLevels[i]);
                Ramen.deleteTextures(gl, textureLevels[i].getTextureIds());
            }
            if(baseTile) {
                textureLevels[i] = null;
            }
        }
    }

    private boolean cancelTileRequest(@Nullable TileInfo info) {
        // Returns true only when a pending request existed and was cancelled; a null info or a
        // tile with nothing pending gives false.
        if(info == null) {
            return false;
        }
        TileRequest request = pendingRequests.get(info);
        if(request == null) {
            return false;
        }
        request.cancel();
        pendingRequests.remove(info);
        return true;
    }

    private void cancelLevelRequests(@NonNull TiledTextures textures) {
        int count = textures.getTextureCount();
        for(int i = 0; i < count; i++) {
            cancelTileRequest(textures.getTile(i));
        }
    }

    private void requestBaseTile() {
        // Priority 1 puts the base tile ahead of every grid tile in the loader's queue.
        TileRequest request = createTileRequest(1, baseTile, baseTexture, 0);
        pendingRequests.put(baseTile, request);
        state = State.BASE_TILE_LOADING;
        tileLoader.addTileRequest(request);
    }

    @NonNull
    private static TileInfo createTileInfo(@NonNull String contentName,
                                           @NonNull Size size, int tileSize) {

        Rect region = new Rect(0, 0, size.width, size.height);
        // The region covers the whole content, and regionSize comes from Calculator.computeFitRect
        // with the content size and a tileSize-by-tileSize bound.
        Rect regionSize = Calculator.computeFitRect(size.width, size.height,
                tileSize, tileSize);
        return new TileInfo(contentName, tileSize, region, regionSize);
    }

    @NonNull
    private SizeRequest createSizeRequest(@NonNull final String contentName,
                                          @Nullable final TileSize textureTileSize,
                                          @Nullable final TileSize baseTileSize) {
        return new SizeRequest(contentName) {
            @Override
            protected void onSizeLoaded(@NonNull final Size size) {
                glHandler.post(new GlRunnable() {
                    @Override
                    public void runOnGl(@NonNull GL10 gl) {
                        // The size may arrive after reset has cancelled this request; a stale
                        // result must not build a layout.
                        if(isCancelled()) {
                            return;
                        }
                        if(baseTileSize != null) {
                            baseTile = createTileInfo(contentName, size, baseTileSize.pixels);
                            requestBaseTile();
                        } else {
                            // Without a base tile there is nothing to wait for, so drawing can
                            // start as soon as the level tiles arrive.
                            state = State.READY_TO_DRAW;
                        }
                        if(textureTileSize != null) {
                            for(int i = 0; i < textureLevels.length; i++) {
                                // Level i gets sample size 2^i; with 3 levels the sample sizes are
                                // 1, 2 and 4.
                                textureLevels[i] = new TiledTextures(contentName, size,
                                        textureTileSize.pixels, (int)Math.pow(2, i));
                            }
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because loadContent or unload may run on the main
                                // thread between the two posts. Publishing contentName and
                                // contentSize only here lets updateTiles start only after
                                // textureLevels exist.
                                if(isCancelled()) {
                                    return;
                                }
                                TiledLayer.this.contentName = contentName;
                                contentSize = size;
                                TiledLayer.this.listener.onSizeLoaded(contentName, size);
                                ready = true;
                            }
                        });
                    }
                });
            }

            @Override
            public void fail(@NonNull final Throwable error) {
                // Set directly on the calling thread rather than through glHandler.
                state = State.SIZE_LOAD_ERROR;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TiledLayer.this.listener.onTileError(contentName, error);
                    }
                });
            }

        };
    }

    @NonNull
    private TileRequest createTileRequest(int priority, @NonNull final TileInfo info,
                                          @NonNull final int[] textureIds, final int textureIndex) {
        // sequence is only advanced from GL-thread code (updateLevel and requestBaseTile), which
        // gives each request a larger value than the one before.
        return new TileRequest(priority, ++sequence, info) {
            @Override
            protected void onBitmap(@NonNull final Bitmap bitmap,
                                    @NonNull final TileRequest.OnBitmapReleaseListener listener) {
                glHandler.post(new GlRunnable() {
                    @Override
                    public void runOnGl(@NonNull GL10 gl) {
                        if(isCancelled()) {
                            // A cancelled bitmap is still released, so that whatever the release
                            // listener frees or recycles is not held.
                            listener.onRelease();
                            return;
                        }
                        // Writes into textureIds[textureIndex], which is either baseTexture or the
                        // level's shared array, so draw and updateLevel see the new id directly.
                        Ramen.uploadTexture(gl, textureIds, textureIndex, bitmap);
                        listener.onRelease();
                        pendingRequests.remove(info);
                        // Only the arrival of the base tile moves the state to READY_TO_DRAW; grid
                        // tiles leave the state unchanged.
                        if(info.base) {
                            state = State.READY_TO_DRAW;
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TiledLayer.this.listener.onTileLoaded(info.path, info.region, info.base);
                            }
                        });
                    }
                });
            }

            @Override
            public void fail(@NonNull final Throwable error) {
                // The entry is removed so that a later update can request the tile again.
                pendingRequests.remove(info);
                if(info.base) {
                    state = State.BASE_TILE_LOAD_ERROR;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TiledLayer.this.listener.onTileError(info.path, error);
                    }
                });
            }
        };
    }

    private boolean isReady() {
        return ready;
    }

    private static void checkMainThread() {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("TiledLayer must be invoked from the main thread.");
        }
    }

    private int selectLevel(float scale) {
        int level = 0;
        // The level is floor(log2(1/scale)), capped at the last level. For example, scale 0.2
        // gives 5, then 2, then 1, so level 2; any scale above 0.5 gives 1 and therefore level 0.
        int invScale = (int)(1f / scale);
        int levelCount = textureLevels.length;
        while(invScale > 1 && level < levelCount - 1) {
            invScale = invScale >> 1;
            level++;
        }
        return level;
    }

    public static interface TilingListener {
        public void onSizeLoaded(@NonNull String contentName, @NonNull Size size);
        public void onTileLoaded(@NonNull String contentName, @NonNull Rect region,
                                 boolean baseTile);
        public void onTileError(@NonNull String contentName, @NonNull Throwable error);
    }

    public static enum State {
        CONTENT_NOT_SET,
        SIZE_LOADING,
        SIZE_LOAD_ERROR,
        BASE_TILE_LOADING,
        BASE_TILE_LOAD_ERROR,
        READY_TO_DRAW
    }
}
