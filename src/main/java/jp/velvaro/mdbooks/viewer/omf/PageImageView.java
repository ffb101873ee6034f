/*
 * Composes one or two OmfPages side by side into a single RGB_565 canvas bitmap, which the base
 * view pans and zooms. setPages resets everything and assigns each page a bound. setTileBitmap
 * then stores each page image under its zoom key, redraws the whole canvas, and either sets a new
 * image or refits the scale. updateScale chooses the fitted scale and centre from PageState.
 * getPageIndex and getPageIndexes map the view's centre and viewport back to page indexes. Single
 * taps go to the Listener, and scrollByPage pans within the image before the caller turns the
 * page.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.PageSpread;

/**
 * ページ表示用のイメージビュー。The pages are drawn side by side into one bitmap at canvas
 * (source) size, which the view pans and zooms.
 */
@SuppressLint("ViewConstructor")
public class PageImageView extends SubsamplingScaleImageView {

    interface Listener {
        void onTap(View view, MotionEvent e);
    }

    /** 見開き配置、単ページ */
    private boolean spreadLayout, singlePage;

    /** タップのリスナー */
    private Listener listener;

    /** UI操作状態 */
    private PageState state;

    /** ページ配置を表すサイズ (キャンバス座標系) */
    private Rect contentBounds;

    /** キャンバス座標上のページ位置 */
    private Map<OmfPage, Rect> pageBounds;

    /** ズーム別のページ画像 (ページインデックス別) */
    private Map<Integer, Map<Integer, Bitmap>> tilesByZoom;

    /** ページを配置した画像 */
    private Bitmap canvasBitmap;

    /** シングルタップの検出 */
    private GestureDetector tapDetector;

    /** 画面密度 */
    private float density;

    /** ページ */
    private List<OmfPage> pages;

    /** 影の余白と作業用の矩形 */
    private Rect shadowPadding, viewport, scratchRect;

    /** 可視判定時の内側の余白 */
    private int margin;

    /** 影のイメージ */
    private NinePatchDrawable shadowDrawable;

    /** 現在の画面上に可視状態のページインデックス */
    private ArrayList<Integer> visibleIndexes;

    public PageImageView(Context context, PageState state) {
        super(context);
        // The shared PageState decides alignment, direction and the current page for the scale and
        // index calculations.
        this.state = state;
        this.density = context.getResources().getDisplayMetrics().density;

        // タイル配置用のコンテナ
        pageBounds = new HashMap<>(2);
        // LinkedHashMap keeps key 4 ahead of key 1, so a full-size page is drawn over its
        // reduced copy.
        tilesByZoom = new LinkedHashMap<>(2);
        tilesByZoom.put(4, new HashMap<Integer, Bitmap>(2));
        // setTileBitmap looks its zoom up in this map, so 4 and 1 are the only zoom values it
        // accepts.
        tilesByZoom.put(1, new HashMap<Integer, Bitmap>(2));

        // 影
        shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.mdb_viewer_page_shadow);
        shadowPadding = new Rect();
        if (shadowDrawable != null) {
            // The nine-patch's padding is how far the shadow extends outside the content bounds in
            // onDraw.
            shadowDrawable.getPadding(shadowPadding);
        }
        contentBounds = new Rect();

        // ページ情報再利用用コンテナ
        viewport = new Rect();
        viewport = new Rect();
        scratchRect = new Rect();

        // 可視判定用の余白
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.getResources().getDisplayMetrics());
        visibleIndexes = new ArrayList<>(2);
        setGestureDetector(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 表示しているインデックスを取得する。
     */
    public int getPageIndex() {
        int i = 0;
        // The second page is chosen only when horizontal, with left alignment and two pages. The
        // center-past-half test is flipped by reversed, because > binds tighter than ^.
        if (state.getHorizontal() && state.getLeftAligned() && pages.size() == 2) {
            PointF center = getCenter();
            if (center != null) {
                if (center.x > getSWidth() / 2 ^ state.getReversed()) {
                    i = 1;
                }
            }
        }
        // With one page, or outside the left-aligned horizontal case, this is the first page's
        // index.
        return pages.get(i).getPageIndex();
    }

    /**
     * 可視状態にあるインデックスを返す。
     */
    public int[] getPageIndexes() {
        visibleIndexes.clear();
        viewport.set(0, 0, getWidth(), getHeight());
        // The viewport is shrunk by the margin on each side, so a page visible only in the outer
        // strip does not count as visible.
        viewport.inset(margin, margin);
        for (OmfPage page : pages) {
            Rect pageBound = pageBounds.get(page);
            if (pageBound != null && !pageBound.isEmpty()) {
                sourceToViewRect(pageBound, scratchRect);
                // Before the view is ready the converted rect is empty and never intersects, so
                // the result is an empty array.
                if (Rect.intersects(viewport, scratchRect)) {
                    visibleIndexes.add(page.getPageIndex());
                }
            }
        }
        // visibleIndexes is reused between calls, so the result is copied into a new array.
        int indexes[] = new int[visibleIndexes.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = visibleIndexes.get(i);
        }
        return indexes;
    }

    public void setPages(List<OmfPage> pages, boolean spreadLayout, boolean singlePage) {

        // パラメータを保存
        this.pages = pages;
        this.spreadLayout = spreadLayout;
        this.singlePage = singlePage;

        // リセット
        recycle();
        canvasBitmap = null;
        for (Map<Integer, Bitmap> tiles : tilesByZoom.values()) {
            tiles.clear();
        }
        pageBounds.clear();
        contentBounds.setEmpty();
        // A null list leaves the view empty, and setTileBitmap then ignores late tiles.
        if (pages == null) {
            return;
        }

        // キャンバス座標上のページ配置を構築
        for (final OmfPage page : pages) {
            pageBounds.put(page, new Rect());
        }
        layoutPages();
    }

    /**
     * ページ配置を計算してスクロール範囲を返す。
     */
    Rect layoutPages() {
        // キャンバス範囲の算定
        Rect viewport = new Rect();
        contentBounds.setEmpty();

        boolean singleAligned = pages.size() == 1 && !singlePage;
        for (final OmfPage page : pages) {
            // Pages with a zero dimension get a 100x141 placeholder size.
            int width = page.getWidth();
            int height = page.getHeight();
            if (width * height == 0) {
                width = 100;
                height = 141;
            }

            // 高さを先に配置したページに揃える
            if (viewport.height() != 0 && viewport.height() != height) {
                // Later pages are scaled to the first page's height. For example, after a
                // 1000x1400 page, an 800x1000 page becomes 1120x1400, giving a 2120x1400 canvas.
                width = (int) (width * ((float) viewport.height() / height));
                height = viewport.height();
            }
            viewport.right += width;
            viewport.bottom = height;
            Rect pageBound = pageBounds.get(page);
            pageBound.set(0, 0, width, height);
        }

        // ページ位置を決定
        for (final OmfPage page : pages) {
            Rect pageBound = pageBounds.get(page);
            PageSpread pageSpread = null;
            if (!spreadLayout) {
                pageSpread = PageSpread.CENTER;
            } else {
                pageSpread = page.getSpread();
            }

            // ページの位置決め
            switch (pageSpread) {
                case CENTER:
                case DEFAULT:
                    // A centred page sets the content bounds to its own bound rather than
                    // extending them.
                    contentBounds.set(pageBound);
                    break;
                case LEFT:
                    if (singleAligned) {
                        // A lone page that is not marked single doubles the canvas width, so it
                        // fills one half of a two-page canvas.
                        viewport.right += viewport.width();
                    }
                    break;
                case RIGHT:
                    if (singleAligned) {
                        viewport.right += viewport.width();
                    }
                    if (pages.size() != 1 || !singlePage) {
                        // A right page is moved to the canvas's right edge. For example, a lone
                        // 1000-wide page on a doubled 2000 canvas moves to x=1000, and the
                        // 1120-wide second page above moves to x=1000 on the 2120 canvas.
                        pageBound.offset(viewport.width() - pageBound.width(), 0);
                    }
                    break;
            }
            contentBounds.union(pageBound);
        }

        // スクロール範囲を返す
        return viewport;
    }

    public void setTileBitmap(int zoom, Bitmap tileBitmap, int pageIndex) {
        if (pages == null) {
            // 開放された後にタスクが実行された場合無視する
            return;
        }
        // Every tile triggers a relayout and a full redraw of the canvas.
        tilesByZoom.get(zoom).put(pageIndex, tileBitmap);
        Rect scrollBounds = layoutPages();
        // The canvas is recreated only when its size changes, for example when a page's real
        // dimensions replace the placeholder.
        if (canvasBitmap == null || canvasBitmap.getWidth() != scrollBounds.width()
                || canvasBitmap.getHeight() != scrollBounds.height()) {
            // A new size makes a new image, and the scale is set once it is ready
            canvasBitmap = Bitmap.createBitmap(scrollBounds.width(), scrollBounds.height(), Bitmap.Config.RGB_565);
            drawPages();
            // A new image makes the base view call onReady, which then sets the scale.
            setImage(ImageSource.cachedBitmap(canvasBitmap));
        } else {
            drawPages();
            updateScale();
            invalidate();
        }
    }

    /** Draws each page's best image into its bound. */
    private void drawPages() {
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Zoom maps are drawn in insertion order, so key 4 images are drawn first and key 1 images
        // on top. Missing pages stay white.
        for (Map<Integer, Bitmap> tiles : tilesByZoom.values()) {
            for (OmfPage page : pages) {
                Bitmap bitmap = tiles.get(page.getPageIndex());
                if (bitmap != null && !bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, null, pageBounds.get(page), paint);
                }
            }
        }
    }

    private void sourceToViewRect(Rect sRect, Rect vTarget) {
        PointF topLeft = sourceToViewCoord(sRect.left, sRect.top);
        PointF bottomRight = sourceToViewCoord(sRect.right, sRect.bottom);
        // Before the view is ready there is no view position
        if (topLeft == null || bottomRight == null) {
            vTarget.setEmpty();
            return;
        }
        vTarget.set((int) topLeft.x, (int) topLeft.y, (int) bottomRight.x, (int) bottomRight.y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fitted scale depends on the view size, so it is recomputed when the size changes.
        updateScale();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) {
            return;
        }

        // ビュー上の全ページ計算
        sourceToViewRect(contentBounds, viewport);
        // Negative insets grow the content rect by the shadow padding, left and right by its left
        // value and top and bottom by its top value. The shadow is drawn after the image.
        viewport.inset(-shadowPadding.left, -shadowPadding.top);
        shadowDrawable.setBounds(viewport);
        shadowDrawable.draw(canvas);
    }

    @Override
    protected void onReady() {
        updateScale();
    }

    private void updateScale() {
        if (pages == null || !isReady()) {
            return;
        }

        // ズーム位置を決定
        float scale;
        PointF vTranslate = new PointF(0, 0);
        if (state.getLeftAligned()) {
            // The first page counts as current when its index is at or after the state's current
            // page.
            boolean isLeftPage = pages.get(0).getPageIndex() >= state.getPageIndex();
            if (state.getHorizontal()) {
                // The scale fits one page's share of the width, capped by the height. For example,
                // a 2000x1400 two-page canvas in a 1080x1920 view gives min(1.08, 1.37) = 1.08.
                scale = Math.min(
                        getWidth() * (float) pages.size() / getSWidth(),
                        getHeight() / (float) getSHeight());
                // The x position is 0 or the full width, chosen by isLeftPage flipped by
                // reversed.
                vTranslate.x = isLeftPage ^ state.getReversed() ? 0 : getSWidth();
            } else {
                // Vertical left-aligned mode fits the width and centres at the top or the bottom
                // of the canvas.
                scale = getWidth() / (float) getSWidth();
                vTranslate.y = isLeftPage ? 0 : getSHeight();
            }
        } else {
            // 既定の設定と同一
            scale = getMinScale();
        }

        // ズームをセット
        // The maximum scale is never below the screen density. A double tap zooms in to it from
        // the fitted scale and back out again.
        float maxScale = Math.max(density, scale);
        setMaxScale(maxScale);
        setScaleAndCenter(scale, vTranslate);
        setDoubleTapZoomScale(maxScale);
    }

    /**
     * タップのイベント。Flings, double taps and quick scale stay with the base view.
     */
    protected void setGestureDetector(final Context context) {
        this.tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap before setListener has been called has no listener to receive it.
                PageImageView.this.listener.onTap(PageImageView.this, e);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the tap detector first, and the base view still handles it in full.
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Pans by a page in the given direction as far as the page allows.
     *
     * @return false when the page is already at that edge, so the caller turns the page
     */
    public boolean scrollByPage(int x, int y) {
        PointF centerPoint = getCenter();
        RectF remaining = new RectF();
        getPanRemaining(remaining);
        if (centerPoint == null) {
            return false;
        }
        // Reversed layouts flip the horizontal direction.
        float dx = x * (state.getReversed() ? -1 : 1);
        // Moving needs at least one pixel of pan remaining toward that side.
        boolean moves = dx > 0 && remaining.right >= 1 || dx < 0 && remaining.left >= 1
                || y > 0 && remaining.bottom >= 1 || y < 0 && remaining.top >= 1;
        if (Math.abs(x) > 0) {
            // The target centre moves by the canvas width or height times the scale for each unit
            // of x or y.
            centerPoint.x += getSWidth() * dx * getScale();
        }
        if (Math.abs(y) > 0) {
            centerPoint.y += getSHeight() * y * getScale();
        }
        // PageFragment.turnPage changes the page only when this returns false.
        if (moves) {
            // The pan is animated over 300ms with ease-out.
            animateCenter(centerPoint).withEasing(EASE_OUT_QUAD).withDuration(300L).start();
        }
        return moves;
    }

}
