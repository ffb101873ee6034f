package jp.velvaro.mdbooks.viewer.omf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.omf.subscaleview.ImageViewState;
import jp.velvaro.mdbooks.viewer.omf.subscaleview.SubsamplingScaleImageView;
import jp.velvaro.mdbooks.viewer.omf.subscaleview.decoder.ImageRegionDecoder;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.PageSpread;

/**
 * ページ表示用のイメージビュー。
 */
@SuppressLint("ViewConstructor")
public class PageImageView extends SubsamplingScaleImageView {

    interface Listener {
        void onTap(View view, MotionEvent e);
    }

    /** 領域デコーダ */
    private ImageRegionDecoder decoder;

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

    /** ズーム別のタイル情報 */
    private Map<Integer, List<Tile>> tilesByZoom;

    /** タイルごとのページインデックス */
    private Map<Tile, Integer> tilePageIndex;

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
        this.state = state;
        this.density = context.getResources().getDisplayMetrics().density;

        // タイル配置用のコンテナ
        pageBounds = new HashMap<>(2);
        // LinkedHashMap keeps key 1 ahead of key 4, so every page gets its tiles in that order.
        tilesByZoom = new LinkedHashMap<>(2);
        tilesByZoom.put(1, new ArrayList<Tile>(2));
        tilesByZoom.put(4, new ArrayList<Tile>(2));
        tilePageIndex = new HashMap<>(4);

        // 影
        shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.mdb_viewer_page_shadow);
        shadowPadding = new Rect();
        if (shadowDrawable != null) {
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

        // ビットマップ読み込みは使わない
        decoder = new ImageRegionDecoder() {
            @Override
            public Point a(Context context, Uri uri) throws Exception {
                return null;
            }

            @Override
            public Bitmap a(Rect rect, int sampleSize) {
                return null;
            }

            @Override
            public boolean a() {
                return false;
            }

            @Override
            public void b() {
            }
        };
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 表示しているインデックスを取得する。
     */
    public int getPageIndex() {
        int i = 0;
        // The second page is chosen only with a spread, left alignment and two pages. The
        // center-past-half test is flipped by showSpread, because > binds tighter than ^.
        if (state.getHasSpread() && state.getLeftAligned() && pages.size() == 2) {
            PointF center = getCenter();
            if (center != null) {
                if (center.x > getSWidth() / 2 ^ state.getShowSpread()) {
                    i = 1;
                }
            }
        }
        // pages must be non-null and non-empty here.
        return pages.get(i).getPageIndex();
    }

    /**
     * 可視状態にあるインデックスを返す。
     */
    public int[] getPageIndexes() {
        // The list and rects are reused between calls, but each call returns a new array.
        visibleIndexes.clear();
        viewport.set(0, 0, getWidth(), getHeight());
        viewport.inset(margin, margin);
        for (OmfPage page : pages) {
            Rect pageBound = pageBounds.get(page);
            if (pageBound != null && !pageBound.isEmpty()) {
                // A page counts as visible when scratchRect, filled from its bound, meets the
                // viewport shrunk by margin on every side.
                a(pageBound, scratchRect);
                if (Rect.intersects(viewport, scratchRect)) {
                    visibleIndexes.add(page.getPageIndex());
                }
            }
        }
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
        b = null;
        b(true);
        for (List<Tile> tiles : tilesByZoom.values()) {
            tiles.clear();
        }
        pageBounds.clear();
        tilePageIndex.clear();
        contentBounds.setEmpty();
        if (pages == null) {
            return;
        }

        // キャンバス座標上のページ配置を構築
        for (final OmfPage page : pages) {
            // The same Rect is stored in every tile of the page, so later updates from layoutPages
            // reach the tiles.
            Rect pageBound = new Rect();
            pageBounds.put(page, pageBound);
            for (Map.Entry<Integer, List<Tile>> entry : tilesByZoom.entrySet()) {
                Tile tile = new Tile();
                tile.b = entry.getKey();
                tile.d = true;
                tile.e = true;
                tile.a = pageBound;
                tile.f = new Rect();
                tile.g = new Rect(pageBound);
                entry.getValue().add(tile);
                tilePageIndex.put(tile, page.getPageIndex());
            }
        }

        // 仮想サイズをセットする
        Rect scrollBounds = layoutPages();
        a(decoder, scrollBounds.width(), scrollBounds.height(), 0);
    }

    /**
     * ページ配置を計算してスクロール範囲を返す。
     */
    Rect layoutPages() {
        // キャンバス範囲の算定
        Rect viewport = new Rect();
        contentBounds.setEmpty();

        // True for a lone page in a book that is not single-page.
        boolean singleAligned = pages.size() == 1 && !singlePage;
        for (final OmfPage page : pages) {
            int width = page.getWidth();
            int height = page.getHeight();
            // A page with zero width or height gets a fixed fallback size.
            if (width * height == 0) {
                width = 100;
                height = 141;
            }

            // 高さを先に配置したページに揃える
            if (viewport.height() != 0 && viewport.height() != height) {
                width = (int) (width * ((float) viewport.height() / height));
                height = viewport.height();
            }
            // Pages sit side by side, so the scroll width is the sum of their widths.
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
                    contentBounds.set(pageBound);
                    break;
                case LEFT:
                    // A lone page's scroll width is doubled, from 700 to 1400, so it occupies one
                    // half.
                    if (singleAligned) {
                        viewport.right += viewport.width();
                    }
                    break;
                case RIGHT:
                    if (singleAligned) {
                        viewport.right += viewport.width();
                    }
                    if (pages.size() != 1 || !singlePage) {
                        // A right page is pushed to the right edge; with widths 1000 and 980 it is
                        // offset by 1000.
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
        // Tiles that finish after setPages(null) are dropped.
        if (pages == null) {
            // 開放された後にタスクが実行された場合無視する
            return;
        }
        // Only the first tile at this zoom whose page index matches gets the bitmap.
        for (Tile tile : tilesByZoom.get(zoom)) {
            if (tilePageIndex.get(tile) == pageIndex) {
                tile.c = tileBitmap;
                tile.d = false;
                break;
            }
        }
        // The layout is recomputed because the page sizes may differ once loaded.
        Rect scrollBounds = layoutPages();
        n = scrollBounds.width();
        o = scrollBounds.height();
        updateScale();
        c();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScale();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!g()) {
            return;
        }

        // ビュー上の全ページ計算
        a(contentBounds, viewport);
        // Negative insets grow the rect by the shadow padding on every side, using left for x and
        // top for y.
        viewport.inset(-shadowPadding.left, -shadowPadding.top);
        shadowDrawable.setBounds(viewport);
        shadowDrawable.draw(canvas);
    }

    @Override
    protected synchronized void a(Point sSize) {
        c(true);
        a = 4;
        b = tilesByZoom;
        updateScale();
    }

    private void updateScale() {

        // ズーム位置を決定
        PointF vTranslate = new PointF(0, 0);
        if (state.getLeftAligned()) {
            boolean isLeftPage = pages.get(0).getPageIndex() >= state.getPageIndex();
            if (state.getHasSpread()) {
                // The scale makes one page fill the view width, capped so that the full height
                // fits.
                i = Math.min(
                        getWidth() * (float) pages.size() / getSWidth(),
                        getHeight() / (float) getSHeight());
                // The x position is 0 or the full width, chosen by isLeftPage flipped by
                // showSpread.
                vTranslate.x = isLeftPage ^ state.getShowSpread() ? 0 : getSWidth();
            } else {
                i = getWidth() / (float) getSWidth();
                vTranslate.y = isLeftPage ? 0 : getSHeight();
            }
        } else {
            // 既定の設定と同一
            i = f();
        }

        // ズームをセット
        a(new ImageViewState(i, vTranslate, 0));
        setDoubleTapZoomScale(i);
        // The maximum scale is never below the screen density.
        setMaxScale(Math.max(density, i));
    }

    /**
     * フリック・タップ・ダブルタップのイベントをオーバーライド。
     */
    @Override
    protected void setGestureDetector(final Context context) {
        this.r = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
                // A fling counts only when it moves more than 50px and exceeds 500px per second on
                // some axis.
                if (d && x && k != null && motionEvent != null && motionEvent2 != null
                        && (Math.abs(motionEvent.getX() - motionEvent2.getX()) > 50 || Math.abs(motionEvent.getY() - motionEvent2.getY()) > 50)
                        && (Math.abs(velocityX) > 500 || Math.abs(velocityY) > 500)
                        && !p) {
                    PointF vTranslateEnd = getCenter();
                    vTranslateEnd.x -= velocityX * 0.375f / i;
                    vTranslateEnd.y -= velocityY * 0.375f / i;
                    new SubsamplingScaleImageView.AnimationBuilder(vTranslateEnd)
                            .a(1)
                            .b(false)
                            .a();
                    return true;
                }
                return super.onFling(motionEvent, motionEvent2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // listener must be set before the first tap; it is not null-checked.
                PageImageView.this.listener.onTap(PageImageView.this, e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (PageImageView.this.e && x && k != null) {
                    // Store quick scale params. This will become either a double tap zoom or a
                    // quick scale depending on whether the user swipes.
                    setGestureDetector(context);
                    if (f) {
                        s = new PointF(e.getX(), e.getY());
                        l = new PointF(k.x, k.y);
                        j = i;
                        q = true;
                        p = true;
                        t = a(s);
                        u = -1;
                        v = new PointF(t.x, t.y);
                        w = false;
                        return false;
                    } else {
                        PageImageView.this.a(a(new PointF(e.getX(), e.getY())), new PointF(e.getX(), e.getY()));
                        return true;
                    }
                }
                return super.onDoubleTapEvent(e);
            }
        });
    }

    @Override
    protected void a(PointF vTarget, PointF vFocusStart) {
        // パンできない場合は中央を対象にする
        if (!d) {
            if (m != null) {
                vTarget.x = m.x;
                vTarget.y = m.y;
            } else {
                vTarget.x = d() / 2;
                vTarget.y = e() / 2;
            }
        }
        float scale = i == g ? c : g;
        boolean zoomIn = i <= scale * 0.9;
        if (h == 3) {
            a(scale, vTarget);
        } else if (h == 2 || !zoomIn || !d) {
            new SubsamplingScaleImageView.AnimationBuilder(scale, vTarget)
                    .a(false)
                    .a();
        } else if (h == 1) {
            new SubsamplingScaleImageView.AnimationBuilder(scale, vTarget, vFocusStart).a(false).a();
        }
        invalidate();
    }

    @Override
    protected int b() {
        return 1;
    }

    @Override
    protected void a(boolean force) {
    }

    public boolean scrollByPage(int x, int y) {
        PointF centerPoint = getCenter();
        if (Math.abs(x) > 0) {
            centerPoint.x += d() * x * i * (state.getShowSpread() ? -1 : 1);
        }
        if (Math.abs(y) > 0) {
            centerPoint.y += e() * y * i;
        }
        // PageFragment.goToPage changes the page only when this returns false.
        return new SubsamplingScaleImageView.AnimationBuilder(centerPoint).a(1).b(true).a(300L).a();
    }

}
