/*
 * Shows a book's pages on an OpenGL surface and turns touch, fling and pinch gestures into page
 * slides, continuous scrolling and zoom. Content is installed through createPager and initPager,
 * and the pager is laid out once onSurfaceChanged supplies the surface size. Touches go first to a
 * ScaleGestureDetector and then to a GestureDetector, whose callbacks move the pager directly or
 * start the OverScroller; computeScroll steps the OverScroller every animation frame. GL work is
 * posted through glHandler onto the GL thread, and while no context exists it is parked in
 * pendingGlRunnables until onSurfaceCreated replays it. Listener callbacks go through small
 * notifier classes that suppress repeated reports of unchanged page states.
 */
package jp.welvimex.android.chogazo.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.ramen.GlRunnable;
import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

/**
 * 書籍表示ビューです。<br>
 * GLSurfaceViewを継承しています。
 */
@SuppressWarnings("ALL")
public class BookView extends GLSurfaceView {

	/** 処理ステージ */
	public enum ViewerStage {
		/** Layout Stage */
		LAYOUT,
		/** Arranging Stage */
		ARRANGING,
		/** Ready Stage */
		READY
	}

	/**
	 * 見開き表示スケールタイプです。
	 */
	public enum ScaleType {
		/**
		 * getScaleType returns this stored value only for slide and no-animation transitions; in
		 * scroll mode the effective type is derived from the scroll axis and the view orientation.
		 */
		FIT_CENTER, FIT_WIDTH, FIT_HEIGHT
	}

	/**
	 * ページのシーケンスの進行方向です。
	 */
	public enum ProgressionDirection {
		// NOTE: Top-to-bottom progression is assumed in continuous mode, regardless of the writing mode.

		/** 左から右への進行方向 */
		LEFT_TO_RIGHT,

		/** 右から左への進行方向 */
		RIGHT_TO_LEFT,

		/** 上から下への進行方向 */
		TOP_TO_BOTTOM
	}

	/**
	 * ページ操作完了時に呼び出されるリスナークラスです。
	 */
	public interface PageManipulationCompleteListener {

		/**
		 * 表示ページの状態が変わった時に呼び出されます。
		 * @param statuses ページの状態一覧
		 */
		void onPageStatusesChanged(@NonNull List<PageStatus> statuses);

		/**
		 * 表示ページの拡縮率が変わった時に呼び出されます。
		 * @param statuses ページの状態一覧
		 */
		void onScaleChanged(@NonNull List<PageStatus> statuses);
	}

	/**
	 * ページの描画状態変化時に呼び出されるリスナークラス
	 */
	public interface OnDrawingAreaChangedListener {

		/**
		 * ページの描画状態が変化した時に呼び出されます。
		 * @param data ページの状態一覧
		 */
		void onDrawingAreaChanged(@NonNull List<PageStatus> data);
	}

	/**
	 * 画像を描画する時に呼び出されるリスナークラス
	 */
	public interface OnDrawListener {

		/**
		 * 描画開始時に呼び出されます。
		 */
		void onDrawStarted();

		/**
		 * 描画終了時に呼び出されます。
		 */
		void onDrawEnded();
	}

	/**
	 * ビュワーの読み込みステージ変化時に呼び出されるリスナークラス
	 */
	public interface ViewerStageChangeListener {

		/**
		 * ページの状態が変化した時に呼び出される
		 *
		 * @param stage 処理ステージ
		 */
		void onStageChanged(@NonNull ViewerStage stage);
	}


	/**
	 * エラー時に呼び出されるリスナークラス
	 */
	public interface OnErrorListener {

		/**
		 * エラー時に呼び出されます。
		 *
		 * @param e エラー内容
		 * @param pageIndex ページ番号
		 */
		void onError(@NonNull CgvError e, int pageIndex);
	}

	/**
	 * タップイベント時に呼び出されるリスナークラス
	 */
	public interface TapEventListener {

		/**
		 * onSingleTapConfirmedイベント発生時に呼び出されます。
		 *
		 * @param e ドキュメント参照
		 */
		void onSingleTap(@NonNull MotionEvent e);

		/**
		 * onLongPressイベント発生時に呼び出されます。
		 *
		 * @param e ドキュメント参照
		 */
		void onLongPress2(@NonNull MotionEvent e);

		/**
		 * onDoubleTapイベント発生時に呼び出されます。
		 *
		 * @param e ドキュメント参照
		 */
		void onDoubleTap2(@NonNull MotionEvent e);
	}

	/**
	 * pinchイベント発生時に呼び出されるリスナークラス
	 */
	public interface PinchGestureListener {

		/**
		 * ピンチ開始時に呼び出されます。
		 *
		 * @param zoomScale 反映後zoom値
		 */
		void onPinchStart(float zoomScale);

		/**
		 * ピンチ中に呼び出されます。
		 *
		 * @param zoomScale 反映後zoom値
		 */
		void onPinching(float zoomScale);

		/**
		 * ピンチ終了時に呼び出されます。
		 *
		 * @param zoomScale 反映後zoom値
		 */
		void onPinchEnd(float zoomScale);
	}

	/**
	 * アクセシビリティスクロール時に呼び出されるリスナー
	 */
	public interface OnAccessScrollListener {

		/**
		 * @param location スクロール対象の場所
		 * @param fitWidth 横フィットにすべきか
		 * @param fitHeight 縦フィットにすべきか
		 */
		void onAccessScroll(@NonNull String location, boolean fitWidth, boolean fitHeight);
	}

	/**
	 * ページ変更時に呼び出されるリスナークラス
	 */
	public interface OnPageChangedListener {

		/**
		 * ページ変更時に呼び出されます。
		 *
		 * @param pageIndex 現在のページインデックス
		 * @param pageIndexes 表示中のページインデックス一覧
		 */
		void onPageChanged(int pageIndex, @NonNull List<Integer> pageIndexes, boolean isFirst, boolean isLast);

		/**
		 * ページの進行方向の終端に到達すると呼び出されます。
		 * @param progression ページの進行方向
		 * @param byFling フリング操作によるか
		 */
		void onEndEdgeReached(final @NonNull ProgressionDirection progression, final boolean byFling);

		/**
		 * ページの進行方向の始端に到達すると呼び出されます。
		 * @param progression ページの進行方向
		 * @param byFling フリング操作によるか
		 */
		void onBeginEdgeReached(final @NonNull ProgressionDirection progression, final boolean byFling);
	}

	/**
	 * ページめくりタイプです。
	 */
	public enum PageTransitionAnimation {
		/** スライド */
		SLIDE,
		/** スクロール */
		SCROLL,
		/** なし */
		NONE
	}


	/**
	 * Used as the clear colour until setBackgroundColor replaces it; clearBackground uses only its
	 * RGB channels and always clears with alpha 1.
	 */
	public static final int defaultBackgroundColor = Color
			.rgb(235, 235, 245);

	@Nullable
	private OnPageChangedListener pageChangedListener;

	@Nullable
	private PinchGestureListener pinchGestureListener;

	@Nullable
	private OnAccessScrollListener accessScrollListener;

	@Nullable
	private ViewerStageChangeListener viewerStageChangeListener;

	/**
	 * A single scroller drives both fling and page-slide animations; slideAnimating decides how
	 * computeScroll applies its coordinates to the pager.
	 */
	private final OverScroller scroller;
	private final ZoomAnimation zoomAnimation;

	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;

	/**
	 * True when the scroller's coordinates are an absolute centre-sheet position applied with
	 * setPosition; false when they are pager positions applied as deltas through scrollBy.
	 */
	private boolean slideAnimating;
	/**
	 * Stays true while computeScrollOffset keeps returning true, so onScrollFinished runs once, on
	 * the first computeScroll after the scroller stops.
	 */
	private boolean scrolling;

	/**
	 * Holds at most one callback from scrollNext or scrollPrevious; runOrDefer overwrites any
	 * earlier one, and onScrollFinished runs and clears it.
	 */
	@Nullable
	private Runnable pendingCallback;

	/**
	 * Set by onSurfaceCreated and set back to null on the GL thread during onPause; glHandler
	 * treats null as "no context" and parks work until the next surface.
	 */
	private GL10 gl;
	private int ramenId;

	/**
	 * Null until the first onSurfaceChanged; initPager skips the immediate layout while it is
	 * null.
	 */
	private Size surfaceSize;

	private BookPager pager;

	private LoadIndicator loadIndicator;
	private Image[] errorImages;
	/**
	 * Stores the caller's array reference as given; setting it does not trigger a relayout.
	 */
	private BlankPageData[] blankPageData;

	private Shadow shadow;
	private Gutter gutter;

	@Nullable
	private OnErrorListener errorListener;

	@Nullable
	private TapEventListener tapEventListener;

	@Nullable
	private OnDrawListener drawListener;

	@Nullable
	private OnDrawingAreaChangedListener drawingAreaChangedListener;

	private final OnDrawingAreaChangedNotifier drawingAreaChangedNotifier = new OnDrawingAreaChangedNotifier();

	@Nullable
	private PageManipulationCompleteListener pageManipulationCompleteListener;

	private final PageManipulationCompleteNotifier pageManipulationCompleteNotifier = new PageManipulationCompleteNotifier();

	private final OnAccessScrollNotifier accessScrollNotifier = new OnAccessScrollNotifier();

	/**
	 * Shut down by reset; the same instance is handed to other classes through getLoadExecutor.
	 */
	private final LoadExecutor loadExecutor = new LoadExecutor();

	/**
	 * Bound to the main looper so that stage notifications and post-resize layout run on the UI
	 * thread, whichever thread triggered them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Every post goes through queueEvent, so the runnable always executes on the GL thread; if no
	 * context exists at that moment, it is stored and posted again from onSurfaceCreated.
	 */
	private final GlHandler glHandler = new GlHandler() {
		@Override
		public void post(@NonNull final GlRunnable runnable) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					if (gl == null) {
						pendingGlRunnables.add(runnable);
					} else {
						runnable.runOnGl(gl);
					}
				}
			});
		}
	};

	/**
	 * Touched only from the GL thread (queueEvent runnables and renderer callbacks), which is why
	 * a plain ArrayList without locking is used.
	 */
	private final ArrayList<GlRunnable> pendingGlRunnables = new ArrayList<GlRunnable>();


	// Options
	private int backgroundColor = defaultBackgroundColor;
	private int pageLayoutAreaColor = Color.TRANSPARENT;
	private boolean spreadMode = false;
	private boolean verticalScroll = false;
	private ScaleType scaleType = ScaleType.FIT_CENTER;
	private PageTransitionAnimation pageTransitionAnimation = PageTransitionAnimation.SLIDE;
	/**
	 * Must be non-negative; setPageGap rejects negative values and relays out only when the value
	 * changes.
	 */
	private int pageGap = 50;
	/**
	 * Upper clamp for zoomTo and pinch; the lower clamp is fixed at 1 in both paths.
	 */
	private float maxScale = 5.f; // 1=等倍, 2=2倍
	private boolean keepScale = false;
	/**
	 * Duration in milliseconds passed to OverScroller.startScroll for slides and snap-backs; the
	 * NONE transition uses 0 instead.
	 */
	private int slideAnimationDuration = 250;


	/**
	 * コンストラクタです。
	 * Context, AttributeSetはViewの拡張クラスとして必須のコンストラクタの引数です。
	 *
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public BookView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// A DecelerateInterpolator with factor 2 eases slides out more sharply than the default
		// factor of 1.
		scroller = new OverScroller(context, new DecelerateInterpolator(2));
		zoomAnimation = new ZoomAnimation(BookView.this);
		gestureDetector = new GestureDetector(context, new GestureListener());
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());

		// setRenderer must come before setRenderMode, because GLSurfaceView creates its GL thread
		// in setRenderer; with RENDERMODE_WHEN_DIRTY, a frame is drawn only after requestRender,
		// which is why state changes below request renders explicitly.
		setRenderer(new BookRenderer());
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * @param context Context
	 */
	public BookView(final Context context) {
		this(context, null);
	}

	@Override
	public void onResume() {
		// The pager restarts before super.onResume resumes the GL thread.
		if (pager != null) {
			pager.start();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		// Texture deletions are queued on the GL thread before super.onPause, while the thread can
		// still run them; onSurfaceCreated uploads the indicator, shadow and error images again.
		releaseTextures(loadIndicator, shadow);
		releaseTextures(errorImages);
		// Only stops the pager and keeps any size loading, unlike stopPager, so that onResume can
		// continue with the same content.
		pausePager();

		// Clearing gl on the GL thread makes later glHandler posts wait in pendingGlRunnables
		// until a new surface is created.
		glHandler.post(new GlRunnable() {
			@Override
			public void runOnGl(@NonNull final GL10 gl) {
				BookView.this.gl = null;
			}
		});
		super.onPause();
	}


	/** 本ビューをリセットします。<br> */
	public void reset() {
		loadExecutor.shutdown();
		stopPager();
	}


	@Override
	@SuppressLint("ClickableViewAccessibility")
	public final boolean onTouchEvent(final MotionEvent event) {
		CgvLog.verbose("%s", event);

		final BookPager pager = this.pager;
		switch (event.getAction()) {
			// A new finger down stops any running fling or slide immediately, so the finger takes
			// over from the animation.
			case MotionEvent.ACTION_DOWN:
				abortScroll();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// On release in slide or no-animation mode, a sheet dragged off its rest position
				// animates back to the current sheet index. The gesture detector runs afterwards,
				// so a fling in the same event can start a different scroll that replaces this
				// one.
				if (isPagerReady(pager) && !isScrollTransition() && (pager.getRelativeX() != 0 || pager.getRelativeY() != 0)) {
					scrollToPage(pager.getSheetIndex(), slideAnimationDuration);
				}
				break;
			}
		}

		// Runs before the detectors so the touching flag is already false on ACTION_UP when any
		// status dispatch happens.
		pageManipulationCompleteNotifier.handleTouch(event);

		scaleGestureDetector.onTouchEvent(event);
		// The scale detector sees every event. In slide mode, the gesture detector is skipped
		// while a pinch is in progress, so a pinch does not also pan or fling; in scroll mode,
		// both detectors run together.
		if (isScrollTransition() || !scaleGestureDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}

		// Returning true keeps the view receiving the rest of the gesture stream.
		return true;
	}

	@Override
	public final void computeScroll() {
		final BookPager pager = this.pager;
		// Nothing is animated until the pager is laid out, so an in-flight scroller keeps its
		// state untouched until then.
		if (!isPagerReady(pager)) {
			return;
		}

		if (scroller.computeScrollOffset()) {
			scrolling = true;

			if (slideAnimating) {
				// Slide animations set the centre sheet's absolute position and unlock it so the
				// pager can move it.
				pager.setPosition(scroller.getCurrX(), scroller.getCurrY());
				pager.setCenterSheetLocked(false);

			} else {
				// Converts the scroller's new absolute position into a delta, using the same sign
				// as GestureDetector distances; for example, position 100 and currX 80 give
				// scrollBy(20, …).
				pager.scrollBy(pager.getPositionX() - scroller.getCurrX(),
						pager.getPositionY() - scroller.getCurrY());
				pager.resetPositions();
			}

			requestRender();
			// Posting an animation invalidate makes the View call computeScroll again on the next
			// frame, which keeps the animation going.
			ViewCompat.postInvalidateOnAnimation(BookView.this);

			drawingAreaChangedNotifier.notifyIfChanged();

		} else if (scrolling) {
			scrolling = false;
			onScrollFinished();
		}
	}


	/** 本体ページを更新します。 */
	public void refreshPages() {
		final BookPager pager = this.pager;
		if (pager == null) {
			return;
		}
		// Rebuilds the sheet items from the current book and then lays them out again with the
		// current options.
		pager.updateSheetItems();
		pager.onSheetsReady(true);
	}


	/** 本体ページにブックを設定します。<br> 既存のページは入れ替わるので、新しくセットしたページは先頭に表示します。
	 * @param book BookModel
	 */
	public void setContent(final @Nullable Book book) {
		setContentAtPageIndex(book, 0);
	}

	/**
	 * 本体ページにブックを設定し、対象ページを表示状態にします。<br>
	 * 既存のページは入れ替わります。<br>
	 * 0 <= pageIndex < pageCount のみ有効
	 *
	 * @param book BookModel
	 * @param pageIndex ページインデックス
	 */
	public void setContentAtPageIndex(final @Nullable Book book, final int pageIndex) {
		// A null book leaves no pager; the render request then draws just the background and any
		// load indicator.
		final BookPager pager = createPager(book);
		if (pager != null) {
			initPager(pager, pageIndex);
		}
		requestRender();
	}

	/**
	 * 本体ページにブックを設定し、対象ページを表示状態にします。<br>
	 * 既存のページは入れ替わります。<br>
	 * 対象位置が見つからない時は先頭ページを指定します。<br>
	 *
	 * @param book BookModel
	 * @param location ページ位置
	 */
	public void setContentAtLocation(final @Nullable Book book, final @NonNull String location) {
		final BookPager pager = createPager(book);
		if (pager != null) {
			// Tries a containing match first and falls back to findPageIndex; if both return -1,
			// the book opens at page 0.
			int pageIndex = pager.findPageIndexContaining(location);
			if (pageIndex == -1) {
				pageIndex = pager.findPageIndex(location);
			}

			initPager(pager, pageIndex == -1 ? 0 : pageIndex);
		}
		requestRender();
	}

	private @Nullable BookPager createPager(final @Nullable Book book) {
		// Animations and the old pager are stopped before replacement, so computeScroll and
		// gestures never act on a pager that is being discarded.
		abortScroll();
		cancelZoom();
		stopPager();

		// Clears deferred GL work for the old content on the GL thread, including any deferred
		// texture uploads; onSurfaceCreated uploads the indicator, shadow and error images again.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				pendingGlRunnables.clear();
			}
		});

		// Clearing both notifiers makes the first status of the new book reach the listeners even
		// if it matches the old one.
		drawingAreaChangedNotifier.resetState();
		pageManipulationCompleteNotifier.resetState();

		accessScrollNotifier.clearPending();

		return (this.pager = (book != null) ? new BookPager(this, book) : null);
	}

	private void initPager(final @NonNull BookPager pager, final int pageIndex) {
		// The page index is set before start; layout waits for onSurfaceChanged when no surface
		// size is known yet.
		pager.setCurrentPageIndex(pageIndex);
		pager.start();

		if (this.surfaceSize != null) {
			// サイズがセットされていれば即時レイアウト。
			pager.setViewSize(this.surfaceSize.width, this.surfaceSize.height);
			pager.onSheetsReady(true);
		}
	}

	private void pausePager() {
		final BookPager pager = this.pager;
		if (pager != null) {
			pager.stop();
		}
	}

	private void stopPager() {
		final BookPager pager = this.pager;
		if (pager != null) {
			pager.stop();
			// Unlike pausePager, stopping also cancels size loading, because the pager is about to
			// be dropped or reset.
			pager.cancelSizeLoad();
		}
	}

	/** 本体ブックを返します。 */
	public @Nullable Book getBook() {
		return (pager != null) ? pager.getBook() : null;
	}

	/** 現在のページインデックスを返します。 */
	public int getCurrentPageIndex() {
		final BookPager pager = this.pager;
		// Returns 0 when no book is set, so callers cannot tell "no content" from "first page"
		// with this value.
		return (pager == null) ? 0 : pager.getCurrentPageIndex();
	}

	/** 現在の表示ページインデックス(見開き時2つ)を返します */
	public @Nullable List<Integer> getCurrentPageIndexes() {
		final BookPager pager = this.pager;
		return (pager == null) ? null : pager.getVisiblePageIndices();
	}


	/**
	 * ページの位置情報からページインデックスを取得します。
	 * 0 <= pageIndex < pageCount のみ有効
	 * @param location ページの位置情報
	 */
	public int getPageIndexByLocation(final @NonNull String location) {
		// Checked explicitly because @NonNull is not enforced at runtime; returns -1 when no book
		// is set.
		if (location == null) throw new IllegalArgumentException("location is null");
		final BookPager pager = this.pager;
		return (pager == null) ? -1 : pager.findPageIndex(location);
	}

	/**
	 * ページのCFIコンテントからページインデックスを取得します。
	 * 0 <= pageIndex < pageCount のみ有効
	 * @param cfi ページのCFI
	 */
	public int getPageIndexByCfi(final @NonNull String cfi) {
		if (cfi == null) throw new IllegalArgumentException("cfi is null");
		final BookPager pager = this.pager;
		// Uses the containing match, the same lookup setContentAtLocation tries first.
		return (pager == null) ? -1 : pager.findPageIndexContaining(cfi);
	}

	/** ページ数を返します(余白ページ含む)。 */
	public int getPageCount() {
		final BookPager pager = this.pager;
		// Counts sheet items, which include blank pages; getPageCountWithoutBlankPage asks the
		// pager for its page count instead.
		return (pager == null) ? 0 : pager.getSheetItemCount();
	}

	/** ページ数を返します。 */
	public int getPageCountWithoutBlankPage() {
		final BookPager pager = this.pager;
		return (pager == null) ? 0 : pager.getPageCount();
	}


	/**
	 * 見開き表示とスケールタイプを設定します。。
	 *
	 * @param spreadMode 見開き表示可能か
	 * @param scaleType 見開き表示スケールタイプ
	 */
	public void setSpreadModeAndScaleType(final boolean spreadMode, final @NonNull ScaleType scaleType) {
		if (scaleType == null) throw new IllegalArgumentException("scaleType is null");
		// Relays out only when either value actually changes; both single-value setters funnel
		// through here.
		if (this.spreadMode != spreadMode || this.scaleType != scaleType) {
			this.spreadMode = spreadMode;
			this.scaleType = scaleType;

			final BookPager pager = this.pager;
			if (pager != null) {
				pager.onSheetsReady(true);
			}
		}
	}


	/**
	 * 見開き表示の有効化設定
	 *
	 * @param canSpreadMode 見開きモード有効化
	 */
	public void setSpreadMode(final boolean canSpreadMode) {
		setSpreadModeAndScaleType(canSpreadMode, this.scaleType);
	}

	/**
	 * 見開き表示が適用されている（設定有効かつ画面を伸ばす設定以外か）状態かを返します。
	 * @return 見開き表示されているか
	 */
	public boolean isSpreadActive() {
		// Example: spread on with FIT_CENTER in SCROLL mode is active only for horizontal
		// scrolling in landscape, and not in portrait; FIT_WIDTH always disables spreads.
		return spreadMode && scaleType != ScaleType.FIT_WIDTH &&
				(!isScrollTransition() || (!isVerticalScroll() && isLandscape()));
	}

	/**
	 * 上下スクロールモード設定
	 *
	 * @param isVertical 上下スクロールモードにするかどうか
	 */
	public void setVerticalScroll(final boolean isVertical) {
		if (this.verticalScroll != isVertical) {
			this.verticalScroll = isVertical;
			final BookPager pager = this.pager;
			if (pager != null) {
				pager.onSheetsReady(true);
			}
		}
	}

	/**
	 * 上下スクロールモード
	 *
	 * @return 上下スクロールモードかどうか
	 */
	public boolean isVerticalScroll() {
		return verticalScroll;
	}

	/**
	 * 進行方向を取得します。
	 */
	public @NonNull ProgressionDirection getProgressionDirection() {
		if (isVerticalScroll()) {
			return ProgressionDirection.TOP_TO_BOTTOM;

		} else {
			final BookPager pager = this.pager;
			// With no book set, left-to-right is reported.
			return (pager != null && pager.getBook().isRightToLeft()) ?
					ProgressionDirection.RIGHT_TO_LEFT : ProgressionDirection.LEFT_TO_RIGHT;
		}
	}

	/**
	 * 見開き表示スケールタイプの設定
	 *
	 * @param scaleType 見開き表示スケールタイプ
	 */
	public void setScaleType(final @NonNull ScaleType scaleType) {
		setSpreadModeAndScaleType(this.spreadMode, scaleType);
	}

	/**
	 * 見開き表示スケールタイプを取得します。
	 */
	public @NonNull ScaleType getScaleType() {
		// In scroll mode, vertical scrolling always reports FIT_WIDTH, and horizontal scrolling
		// reports FIT_HEIGHT in landscape and FIT_CENTER in portrait, whatever was stored.
		if (!isScrollTransition()) {
			return this.scaleType;

		} else if (isVerticalScroll()) {
			return ScaleType.FIT_WIDTH;

		} else if (isLandscape()) {
			return ScaleType.FIT_HEIGHT;

		} else {
			return ScaleType.FIT_CENTER;
		}
	}


	/**
	 * ページ切り替えアニメーション設定
	 *
	 * @param animation ページ切り替えアニメーション
	 */
	public void setPageTransitionAnimation(final @NonNull PageTransitionAnimation animation) {
		if (animation == null) throw new IllegalArgumentException("animation is null");
		if (animation != this.pageTransitionAnimation) {
			this.pageTransitionAnimation = animation;
			final BookPager pager = this.pager;
			if (pager != null) {
				pager.onSheetsReady(true);
			}
		}
	}

	/**
	 * ページ切り替えアニメーションを取得します。
	 */
	public @NonNull PageTransitionAnimation getPageTransitionAnimation() {
		return pageTransitionAnimation;
	}

	/**
	 * ページの間隔設定
	 *
	 * @param gap ページ間隔
	 */
	public void setPageGap(final int gap) {
		if (gap < 0) {
			throw new IllegalArgumentException("page gap = " + gap);
		}
		if (gap != this.pageGap) {
			this.pageGap = gap;
			final BookPager pager = this.pager;
			if (pager != null) {
				// The only option setter that passes false to onSheetsReady.
				pager.onSheetsReady(false);
			}
		}
	}

	/**
	 * ページの間隔を返します。
	 */
	public int getPageGap() {
		return pageGap;
	}

	/**
	 * 空白ページ情報を設定します。
	 *
	 * @param data 空白ページ情報
	 */
	public void setBlankPageData(final @Nullable BlankPageData[] data) {
		blankPageData = data;
	}

	/**
	 * 設定した空白ページ情報を返します。
	 */
	public @Nullable BlankPageData[] getBlankPageData() {
		return blankPageData;
	}

	/**
	 * ページのlocationを取得します。
	 * 0 <= pageIndex < pageCount のみ有効
	 * @param pageIndex ページインデックス
	 */
	public @Nullable String getLocationAt(final int pageIndex) {
		final BookPager pager = this.pager;
		// Null when no book is set.
		return (pager == null) ? null : pager.getPageName(pageIndex);
	}

	/**
	 * 指定のページへ移動します。
	 * 0 <= pageIndex < pageCount のみ有効
	 * @param pageIndex ページインデックス
	 */
	public void setCurrentPageIndex(final int pageIndex) {
		final BookPager pager = this.pager;
		if (pager == null) {
			return;
		}

		// Running animations are stopped first, so a late scroller step cannot overwrite the jump.
		abortScroll();
		cancelZoom();

		pager.moveToPage(pageIndex);

		// Reports the new drawing area right away, since the jump involves no animation frame.
		drawingAreaChangedNotifier.notifyIfChanged();
	}

	/** 次ページへ移動 */
	public boolean scrollNext(final @Nullable Runnable onScrollFinished) {
		return scrollPage(true, onScrollFinished);
	}

	/** 前ページへ移動 */
	public boolean scrollPrevious(final @Nullable Runnable onScrollFinished) {
		return scrollPage(false, onScrollFinished);
	}

	/**
	 * 指定座標にズームします。
	 *
	 * @param focusX フォーカス位置X
	 * @param focusY フォーカス位置Y
	 * @param zoomScale scale
	 * @param animated アニメーション付き実行か
	 */
	public void zoomTo(final float focusX, final float focusY, final float zoomScale,
					   final boolean animated) {
		zoomToInternal(focusX, focusY, zoomScale, animated, false);
	}

	private void zoomToInternal(final float focusX, final float focusY, final float zoomScale,
							 final boolean animated, final boolean canZoomSingleSheet) {
		final BookPager pager = this.pager;
		// The public zoomTo is refused on single-sheet pages; resetZoomIfNeeded passes true so
		// that it can still reset those pages to 1.
		if (!canZoomSingleSheet && pager != null && pager.isSingleSheetAt(getCurrentPageIndex())) {
			return;
		}

		// Clamps into [1, maxScale]; with maxScale 5, a request of 7 becomes 5 and a request of
		// 0.5 becomes 1.
		final float newZoomScale = (zoomScale < 1) ? 1 : (zoomScale > maxScale) ? maxScale : zoomScale;
		zoomAnimation.startAnimation(focusX, focusY, newZoomScale, animated);
	}

	/**
	 * 拡大率を取得します。
	 */
	public float getZoomScale() {
		final BookPager pager = this.pager;
		// Reports 1 until the pager is laid out.
		return isPagerReady(pager) ? pager.getCenterSheetZoom() : 1;
	}

	/**
	 * ズームの状態を取得します。
	 */
	public boolean isZoomed() {
		final BookPager pager = this.pager;
		return isPagerReady(pager) && pager.getCenterSheetZoom() != 1;
	}

	/**
	 * 最大拡大率を設定します。
	 *
	 * @param maxScale 最大拡大率
	 */
	public void setMaxScale(final @FloatRange float maxScale) {
		// Values below 1 are rejected; the current zoom is not re-clamped, and the new limit
		// applies from the next zoomTo or pinch step.
		if (maxScale < 1) throw new IllegalArgumentException("scale=" + maxScale);
		this.maxScale = maxScale;
	}

	/**
	 * 最大拡大率を取得します。
	 */
	public float getMaxScale() {
		return maxScale;
	}

	/**
	 * ページ移動・画像切り替え時のスケール維持有無を設定します。
	 *
	 * @param isKeepScale 状態維持
	 */
	public void setKeepScale(final boolean isKeepScale) {
		if (isKeepScale != this.keepScale) {
			this.keepScale = isKeepScale;
			BookPager pager = this.pager;
			if (pager != null) {
				// Relays out so the new keep-scale setting takes effect on the current sheets.
				pager.onSheetsReady(true);
			}
		}
	}

	/**
	 * ページ移動・画像切り替え時のスケール維持有無を返します。
	 */
	public boolean isKeepScale() {
		return keepScale;
	}


	/**
	 * ピンチイン中かどうかを返します。<br>
	 */
	public boolean isPinchInProgress() {
		return scaleGestureDetector.isInProgress();
	}

	/**
	 * スライドアニメーション時間設定
	 *
	 * @param duration アニメーション時間
	 */
	public void setSlideAnimationDuration(@IntRange(from = 0) final int duration) {
		if (duration < 0) throw new IllegalArgumentException("duration=" + duration);
		this.slideAnimationDuration = duration;
	}

	/**
	 * スライドアニメーション時間を返します。
	 */
	public int getSlideAnimationDuration() {
		return slideAnimationDuration;
	}

	/**
	 * 指定画面座標のClickMap.HitTestResultを返します。
	 */
	@Nullable
	public ClickableMap.HitTestResult hitTest(final float screenX, final float screenY) {
		final BookPager pager = this.pager;
		return (pager == null) ? null : pager.hitTest(screenX, screenY);
	}

	/**
	 * 指定画面座標のページステータスを返します。
	 */
	@Nullable
	public PageStatus getPageStatusAt(final float screenX, final float screenY) {
		final BookPager pager = this.pager;
		return (pager == null) ? null : pager.getPageStatusAt(screenX, screenY);
	}

	/**
	 * 現在表示中のページステータス一覧を返します。
	 */
	public @Nullable List<PageStatus> getCurrentPageStatuses() {
		final BookPager pager = this.pager;
		return (pager == null) ? null : pager.getPageStatuses();
	}

	/**
	 * ロードインディケータ画像を設定します。
	 *
	 * @param frames ローディング画像
	 */
	public void setLoadIndicator(final @Nullable Bitmap[] frames) throws IllegalArgumentException {
		// Uses a speed of 3 for the frame animation.
		setLoadIndicatorFrames(frames, 3);
	}

	/**
	 * ロードインディケータ画像の更新です。
	 *
	 * @param frames ローディング画像
	 * @param speed アニメのスピード
	 */
	public void setLoadIndicatorFrames(final @Nullable Bitmap[] frames, final int speed)
			throws IllegalArgumentException {
		// The old indicator's textures are queued for deletion before the replacement; the new
		// frames are uploaded through glHandler, so they wait for a context if none exists.
		releaseTextures(loadIndicator);
		if (frames == null) {
			loadIndicator = null;
			requestRenderIfIdle();
		} else {
			loadIndicator = new LoadIndicator(frames, speed);
            uploadTextures(null, loadIndicator);
		}
	}

    @Nullable
    LoadIndicator getLoadIndicator() {
        return loadIndicator;
    }

	/**
	 * エラー画像の差し替えです。
	 *
	 * @param images エラー画像配列
	 */
	public void setErrorImages(final @Nullable Bitmap[] images)
			throws IllegalArgumentException {
        releaseTextures(errorImages);
		if (images == null) {
            errorImages = null;
            requestRenderIfIdle();
		} else {
            // An empty array is rejected; null is the way to remove error images.
            if (images.length == 0) {
                throw new IllegalArgumentException("length of bitmaps is 0");
            } else {
                final Image[] newErrorImages = new Image[images.length];
                for (int i = 0; i < images.length; i++) {
                    // Each bitmap is wrapped in its own Image, and the array order becomes the
                    // imageIndex used by setErrorImageAt.
                    newErrorImages[i] = new Image(images[i]);
                }

                errorImages = newErrorImages;
                uploadTextures(null, errorImages);
            }
		}

		// Relays out after the images change, whether they were set or cleared.
		updateLayout();
	}

	/**
	 * 指定ページに先頭のエラー画像を適用します。
	 *
	 * @param pageIndex ページインデックス
	 */
	public void setErrorImage(final int pageIndex) {
		setErrorImageAt(pageIndex, 0);
	}

	/**
	 * 指定の場所に指定インデックスのエラー画像を適用します。
	 *
	 * @param pageIndex ページインデックス
	 * @param imageIndex イメージインデックス
	 */
	public void setErrorImageAt(final int pageIndex, final int imageIndex) throws IllegalArgumentException {
		final BookPager pager = this.pager;
		final Image[] images = this.errorImages;
		// Does nothing silently when no book is set or pageIndex is negative; a missing image set
		// or an imageIndex beyond the array length throws instead.
		if (pager == null || pageIndex < 0) {
			return;

		} else if (images == null) {
			throw new IllegalArgumentException("ErrorImages=null");

		} else if (imageIndex >= images.length) {
			throw new IllegalArgumentException("ErrorImages.length=" + images.length +
					", imageIndex=" + imageIndex);
		}

		pager.setPageImage(pageIndex, images[imageIndex]);
		requestRenderIfIdle();
	}

	/**
	 * 画像の影描画を設定します。
	 *
	 * @param shadowSize ビットマップ画像のシャドウ幅(px)
	 */
	public void setShadowSize(final int shadowSize) throws IllegalArgumentException {
		releaseTextures(shadow);
		// A size of 0 removes the shadow; any other value builds a new Shadow and uploads it.
		if (shadowSize == 0) {
            shadow = null;
            requestRenderIfIdle();
		} else {
            shadow = new Shadow(shadowSize);
            uploadTextures(null, shadow);
		}
	}

	/**
	 * 画像の影の幅を返します。
	 *
	 * @return ビットマップ画像のシャドウ幅(px) 未設定0
	 */
	public int getShadowSize() {
        // Reads the field once, so a concurrent reset cannot turn it null between the check and
        // the call.
        final Shadow s = shadow;
        return (s != null) ? s.getRadius() : 0;
	}

    @Nullable
    Shadow getShadow() {
        return shadow;
    }

	/**
	 * 画像の境界線描画を設定します。
	 *
	 * @param scale 境界線描画スケール 0で無効
	 */
	public void setGutterScale(final float scale) throws IllegalArgumentException {
        // A scale of 0 removes the gutter; unlike the shadow and indicator, no texture upload or
        // release is queued.
        if (scale != 0) {
            gutter = new Gutter(getContext(), scale);
        } else {
            gutter = null;
        }

        requestRenderIfIdle();
	}

    /**
     * 現在の境界線描画スケールを取得
     *
     * @return 境界線スケール 未設定0
     */
    public float getGutterScale() {
        final Gutter g = gutter;
        return (g != null) ? g.getGutterWidth() : 0;
    }

    @Nullable
    Gutter getGutter() {
        return gutter;
    }

	/**
	 * エラー発生時に呼ばれるリスナーを設定します
	 *
	 * @param listener リスナー
	 */
	public void setOnErrorListener(final @Nullable OnErrorListener listener) {
		errorListener = listener;
	}

	/**
	 * タップイベントが発動した時に呼ばれるリスナーを設定します
	 *
	 * @param listener TapEventListener
	 */
	public void setTapEventListener(final @Nullable TapEventListener listener) {
		tapEventListener = listener;
	}

	/**
	 * ピンチイベント発動時のリスナー設定
	 *
	 * @param listener PinchGestureListener
	 */
	public void setPinchGestureListener(final @Nullable PinchGestureListener listener) {
		pinchGestureListener = listener;
	}

	/**
	 * 描画処理のリスナー設定
	 *
	 * @param listener OnDrawListener
	 */
	public void setOnDrawListener(final @Nullable OnDrawListener listener) {
		drawListener = listener;
	}

	/**
	 * ページ表示範囲の変化を検知するリスナーを設定します。
	 *
	 * @param listener リスナー
	 */
	public void setOnDrawingAreaChangedListener(final @Nullable OnDrawingAreaChangedListener listener) {
		drawingAreaChangedListener = listener;
		// Resetting the notifier makes the new listener receive the next status even if the
		// drawing area has not changed.
		drawingAreaChangedNotifier.resetState();
	}

	/**
	 * ページ操作完了検知用リスナー設定
	 *
	 * @param listener PageManipulationCompleteListener
	 */
	public void setPageManipulationCompleteListener(final @Nullable PageManipulationCompleteListener listener) {
		pageManipulationCompleteListener = listener;
		// Resetting the notifier makes the new listener receive the next scale or status report.
		pageManipulationCompleteNotifier.resetState();
	}

	/**
	 * ページ変更時に呼ばれるリスナーを設定します
	 *
	 * @param pageChangedListener ページ変更検知リスナー
	 */
	public void setOnPageChangedListener(final @Nullable OnPageChangedListener pageChangedListener) {
		this.pageChangedListener = pageChangedListener;
	}

	/**
	 * アクセシビリティスクロール時に呼び出されるリスナー設定
	 */
	public void setOnAccessScrollListener(
			final @Nullable BookView.OnAccessScrollListener accessScrollListener) {
		this.accessScrollListener = accessScrollListener;
	}

	/**
	 * ページ読み込み処理ステージが変化した時に呼び出されるリスナー設定
	 *
	 * @param stageChangeListener リスナー
	 */
	public void setViewerStageChangeListener(
			final @Nullable ViewerStageChangeListener stageChangeListener) {
		viewerStageChangeListener = stageChangeListener;
	}

	/** 背景色の設定 */
	@Override
	public void setBackgroundColor(final @ColorInt int color) {
		// Overrides the View method: the colour is kept for the GL clear in clearBackground rather
		// than set as the view background, and its alpha is ignored.
		backgroundColor = color;
		requestRenderIfIdle();
	}

	/** ページ配置エリアの背景色を設定します。 */
	public void setPageLayoutAreaBackgroundColor(final @ColorInt int color) {
		pageLayoutAreaColor = color;
		requestRenderIfIdle();
	}

    /** ページ配置エリアの背景色を返します。 */
    public @ColorInt int getPageLayoutAreaBackgroundColor() {
        return pageLayoutAreaColor;
    }


	/** スクロールまたはズームのアニメーション中かを返します。 */
	boolean isAnimating() {
		// True while the scroller has not finished or the zoom animation is running; scrollPage
		// refuses and requestRenderIfIdle stays quiet in that state.
		return !scroller.isFinished() || zoomAnimation.isAnimating();
	}

	/** スクロールを即時中止させる */
	void abortScroll() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	/** ズームアニメーションを停止させる */
	void cancelZoom() {
		zoomAnimation.cancelAnimation();
	}

	/**
	 * ページの配置を再計算して再描画します。
	 */
	public void updateLayout() {
		final BookPager pager = this.pager;
		if (pager == null) {
			return;
		}

		// Recomputes the sheets with the current pager state, without changing the page index.
		pager.refreshSheets();
		requestRenderIfIdle();
	}

	/** 前後のページへ移動します。 */
	boolean scrollPage(final boolean isNext, final @Nullable Runnable onScrollFinished) {
		final BookPager pager = this.pager;
		// Refused while the pager is not laid out or an animation runs; the callback still runs
		// immediately.
		if (!isPagerReady(pager) || isAnimating()) {
			runOrDefer(false, onScrollFinished);
			return false;
		}

		// Example: on sheet 3, next targets 4 and previous targets 2.
		final int nextSheetIndex = pager.getSheetIndex() + (isNext ? 1 : -1);

		final boolean shouldScroll;
		if (isScrollTransition()) {
			// Besides the sheet-count bounds, scroll mode also treats reaching the end or start
			// position as an edge; for example, with 10 sheets, next from sheet 9 reports the end
			// edge.
			if (nextSheetIndex >= pager.getSheetCount() || (isNext && isAtEndEdge())) {
				runOrDefer(false, onScrollFinished);
				notifyEndEdge(false);
				return false;

			} else if (nextSheetIndex < 0 || (!isNext && isAtStartEdge())) {
				runOrDefer(false, onScrollFinished);
				notifyBeginEdge(false);
				return false;
			}

			// Assignment inside the condition: the scroll starts only when the pager accepts the
			// index, and only the coordinate on the progression axis changes.
			if (shouldScroll = pager.isValidSheetIndex(nextSheetIndex)) {
				final float offsetX = pager.getPositionX(), offsetY = pager.getPositionY();
				final float newOffsetX, newOffsetY;
				if (isVerticalScroll()) {
					newOffsetX = offsetX;
					newOffsetY = pager.getPageOffsetY(nextSheetIndex, isNext);
				} else {
					newOffsetX = pager.getPageOffsetX(nextSheetIndex, isNext);
					newOffsetY = offsetY;
				}

				// Passes animating false, so computeScroll applies the steps as pager deltas.
				startScrollAnimation((int) offsetX, (int) offsetY,
						(int) newOffsetX, (int) newOffsetY, slideAnimationDuration, false);
			}

		} else {
			if (nextSheetIndex >= pager.getSheetCount()) {
				runOrDefer(false, onScrollFinished);
				notifyEndEdge(false);
				return false;

			} else if (nextSheetIndex < 0) {
				runOrDefer(false, onScrollFinished);
				notifyBeginEdge(false);
				return false;
			}

			// The NONE transition uses duration 0, so the scroller reaches the target on its first
			// computeScroll step.
			final int duration = isNoneTransition() ? 0 : slideAnimationDuration;
			shouldScroll = scrollToPage(nextSheetIndex, duration);

			if (shouldScroll) {
				if (isVerticalScroll()) {
					// Places the incoming sheet's own scroll position: forward uses its minimum Y,
					// backward 0; horizontally, minimum X is used going forward in left-to-right
					// books and going backward in right-to-left books, and 0 otherwise.
					final float newScrollY = isNext ? pager.getCenterSheetMinY() : 0;
					pager.applyPosition(pager.getCenterSheetX(), newScrollY, true);
				} else {
					final float newScrollX = (isNext && !pager.isRightToLeft()) || (!isNext && pager.isRightToLeft()) ?
							pager.getCenterSheetMinX() : 0;
					pager.applyPosition(newScrollX, pager.getCenterSheetY(), true);
				}
				pager.setCenterSheetLocked(false);

				requestRender();
			}
		}

		// The callback is deferred only when a scroll actually started; otherwise it runs now.
		runOrDefer(shouldScroll, onScrollFinished);
		return shouldScroll;
	}

	private void runOrDefer(final boolean shouldScroll, final @Nullable Runnable onScrollFinished) {
		if (onScrollFinished == null) {
            return;
        }

		// A deferred callback replaces any earlier one still waiting in pendingCallback.
		if (shouldScroll) {
			pendingCallback = onScrollFinished;
		} else {
			onScrollFinished.run();
		}
	}


	/** スクロールを走らせます。 */
	void fling(final float velocityX, final float velocityY) {
		final BookPager pager = this.pager;
		if (!isPagerReady(pager)) {
			return;
		}

		// Scroll mode flings the pager position within its min and max bounds; slide mode flings
		// the centre sheet within [minX, 0] × [minY, 0], with slideAnimating true so that
		// computeScroll applies positions with setPosition.
		if (isScrollTransition()) {
			slideAnimating = false;
			scroller.fling((int) pager.getPositionX(), (int) pager.getPositionY(),
					(int) velocityX, (int) velocityY,
					(int) pager.getMinPositionX(), (int) pager.getMaxPositionX(),
					(int) pager.getMinPositionY(), (int) pager.getMaxPositionY());
		} else {
			slideAnimating = true;
			scroller.fling((int) pager.getCenterSheetX(), (int) pager.getCenterSheetY(),
					(int) velocityX, (int) velocityY,
					(int) pager.getCenterSheetMinX(), 0, (int) pager.getCenterSheetMinY(), 0);
		}
		// Starts the computeScroll loop that steps the fling.
		ViewCompat.postInvalidateOnAnimation(this);
	}

	void moveBy(final float dx, final float dy) {
		final BookPager pager = this.pager;
		if (!isPagerReady(pager)) {
			return;
		}
		pager.scrollBy(dx, dy);
		// Positions are reset right after the move, the same sequence computeScroll uses for
		// non-slide steps.
		pager.resetPositions();
		requestRender();
	}

	boolean scrollToPage(final int sheetIndex, final int duration) {
		final BookPager pager = this.pager;
		if (!isPagerReady(pager)) {
			return false;
		}
		// Slides from the current pager position to the target sheet's offset; returns false only
		// when the pager is not laid out.
		startScrollAnimation((int) pager.getPositionX(), (int) pager.getPositionY(),
				(int) pager.getSheetOffsetX(sheetIndex), (int) pager.getSheetOffsetY(sheetIndex),
				duration, false);
		return true;
	}

	void startScrollAnimation(final int startX, final int startY,
					 final int finalX, final int finalY,
					 final int duration, final boolean animating) {
		slideAnimating = animating;
		// startScroll takes deltas, so the end point is converted; for example, start 0 and final
		// -720 give dx -720.
		scroller.startScroll(startX, startY, finalX - startX, finalY - startY, duration);
		ViewCompat.postInvalidateOnAnimation(this);
	}


	/** 非同期タスク状態管理を取得します。 */
	@NonNull LoadExecutor getLoadExecutor() {
		return loadExecutor;
	}

	/** Handlerを取得します 	 */
	@NonNull GlHandler getGlHandler() {
		return glHandler;
	}

	@Nullable BookPager getPager() {
		return pager;
	}

	@NonNull OnDrawingAreaChangedNotifier getOnDrawingAreaChangedNotifier() {
		return drawingAreaChangedNotifier;
	}

	@NonNull PageManipulationCompleteNotifier getPageManipulationCompleteNotifier() {
		return pageManipulationCompleteNotifier;
	}


	/** ページ切り替えがスクロールかを返します。
	 * @return 実行判定
	 */
	boolean isScrollTransition() {
		return pageTransitionAnimation == PageTransitionAnimation.SCROLL;
	}

	/** ページ送りスクロールさせるかの条件（X/Y軸の移動量比率などの調整対応）
	 * @param velocityX 横軸
	 * @param velocityY 縦軸
	 * @return 判定
	 */
	boolean isFlingAlongAxis(final float velocityX, final float velocityY) {
		final float absVelocityX = Math.abs(velocityX);
		final float absVelocityY = Math.abs(velocityY);
		// Example: in vertical mode, vx 300 and vy -900 give 300 < 900, which is along the axis; a
		// tie is never along the axis.
		return (isVerticalScroll()) ? absVelocityX < absVelocityY : absVelocityX > absVelocityY;
	}

	/** 画面再描画 */
	void requestRenderIfIdle() {
		// Skipped while isAnimating is true; during scroller animations, computeScroll already
		// requests a render on every step.
		if (isAnimating()) {
			return;
		}
		requestRender();
	}

	// image

	/** ErrorImages内のインデックスを返します。 */
	int indexOfErrorImage(final @Nullable Image image) {
		final Image[] images = this.errorImages;
		if (image == null || images == null) {
			return -1;
		}

		// Matches by identity rather than equals, so only the Image instances created in
		// setErrorImages are found; returns -1 otherwise.
		for (int i = 0; i < images.length; i++) {
			if (image == images[i]) {
				return i;
			}
		}
		return -1;
	}

	// dispatch

	void notifyError(final @NonNull CgvError e, final int pageIndex) {
		// Called synchronously on the caller's thread; unlike notifyViewerStage, nothing is posted
		// to the main looper.
		final OnErrorListener errorListener = this.errorListener;
		if (errorListener != null) {
			errorListener.onError(e, pageIndex);
		}
	}

	void notifyDraw(final boolean started) {
		final OnDrawListener drawListener = this.drawListener;
		if (drawListener != null) {
			if (started) {
				drawListener.onDrawStarted();
			} else {
				drawListener.onDrawEnded();
			}
		}
	}

	void notifyPageChanged() {
		final BookPager pager = this.pager;
		final BookView.OnPageChangedListener listener = this.pageChangedListener;
		if (pager == null || listener == null) {
			return;
		}

		final int sheetIndex = pager.getSheetIndex();
		// isFirst and isLast come from the sheet index; for example, with 5 sheets, sheet 4 is
		// last.
		listener.onPageChanged(getCurrentPageIndex(), pager.getVisiblePageIndices(),
				sheetIndex == 0, sheetIndex == (pager.getSheetCount() - 1));

		// Fires any accessibility scroll that was waiting for the page now current.
		final String currentLocation = pager.getPageName(getCurrentPageIndex());
		if(currentLocation != null) {
			accessScrollNotifier.firePending(currentLocation);
		}
	}

	void notifyDrawingAreaChanged(final boolean touchComplete) {
		drawingAreaChangedNotifier.notifyIfChanged();
		if (touchComplete) {
			pageManipulationCompleteNotifier.notifyChanged();
		}
	}

	void notifyAccessScroll(final @NonNull String location, final @NonNull ScaleType scaleType) {
		accessScrollNotifier.requestScroll(location, scaleType);
	}

	void notifyViewerStage(final @NonNull ViewerStage stage) {
		// Posted to the main looper, and the listener is read when the runnable runs, so the
		// latest listener receives the stage.
		handler.post(new Runnable() {
			@Override
			public void run() {
				final ViewerStageChangeListener l = viewerStageChangeListener;
				if (l != null) {
					l.onStageChanged(stage);
				}
			}
		});
	}


	// private

	private void onScrollFinished() {
		final Runnable callback = pendingCallback;
		// Cleared before running, so a callback that starts another scroll can install a new
		// pending callback.
		pendingCallback = null;
		if (callback != null) {
            callback.run();
        }

		// Reports completion only if no finger is down and no other animation is running.
		pageManipulationCompleteNotifier.notifyIfNotTouching();
	}

	private void notifyBeginEdge(final boolean byFling) {
		final BookView.OnPageChangedListener listener = this.pageChangedListener;
		if (listener == null) {
			return;
		}
		listener.onBeginEdgeReached(getProgressionDirection(), byFling);
	}

	private void notifyEndEdge(final boolean byFling) {
		final BookView.OnPageChangedListener listener = this.pageChangedListener;
		if (listener == null) {
			return;
		}
		listener.onEndEdgeReached(getProgressionDirection(), byFling);
	}

	private boolean isAtStartEdge() {
		final BookPager pager = this.pager;
		if (!isPagerReady(pager)) {
			return false;
		}

		// Position convention: the start edge is the maximum position vertically and in
		// left-to-right books, and the minimum X in right-to-left books.
		return isVerticalScroll() ?
				pager.getPositionY() >= pager.getMaxPositionY() :
				pager.isRightToLeft() ? pager.getPositionX() <= pager.getMinPositionX() :
						pager.getPositionX() >= pager.getMaxPositionX();
	}

	private boolean isAtEndEdge() {
		final BookPager pager = this.pager;
		if (!isPagerReady(pager)) {
			return false;
		}

		// The mirror of isAtStartEdge: the minimum position vertically and in left-to-right books,
		// and the maximum X in right-to-left books.
		return isVerticalScroll() ?
				pager.getPositionY() <= pager.getMinPositionY() :
				pager.isRightToLeft() ? pager.getPositionX() >= pager.getMaxPositionX() :
						pager.getPositionX() <= pager.getMinPositionX();
	}

	private void uploadTextures(@Nullable GL10 gl, final @Nullable BitmapTexture... textures) {
		if (textures == null) {
            return;
        }

		// Without a context handle, the upload goes through glHandler; the renderer passes its own
		// gl to upload immediately on the GL thread.
		if (gl == null) {
			glHandler.post(new GlRunnable() {
				@Override
				public void runOnGl(@NonNull final GL10 gl) {
					BitmapTexture.loadTextures(gl, textures);
                    BookView.this.requestRenderIfIdle();
				}
			});
		} else {
            BitmapTexture.loadTextures(gl, textures);
            BookView.this.requestRenderIfIdle();
		}
	}

	private void releaseTextures(final @Nullable BitmapTexture... textures) {
		if (textures == null) {
            return;
        }

		// Deletion is always queued on the GL thread, even when called from the UI thread as in
		// onPause.
		glHandler.post(new GlRunnable() {
			@Override
			public void runOnGl(@NonNull final GL10 gl) {
				BitmapTexture.deleteTextures(gl, textures);
			}
		});
	}

	private boolean isNoneTransition() {
		return (pageTransitionAnimation == PageTransitionAnimation.NONE);
	}

	private static boolean isPagerReady(final @Nullable BookPager pager) {
		// Laid out means the pager has been sized and can report positions; most gesture and
		// scroll paths bail out until then.
		return pager != null && pager.isLaidOut();
	}

	private static boolean isSamePageStatuses(final @NonNull List<PageStatus> a,
										  final @NonNull List<PageStatus> b) {
		// Compares only pageIndex and drawingArea, in list order; other PageStatus fields are
		// ignored.
		if (a.size() != b.size()) {
			return false;
		}

		for (int i = 0, size = a.size(); i < size; i++) {
			final PageStatus pageA = a.get(i), pageB = b.get(i);
			if (!(pageA.getPageIndex() == pageB.getPageIndex()
					&& pageA.getDrawingArea().equals(pageB.getDrawingArea()))) {
				return false;
			}
		}

		return true;
	}

	// private class

	class OnDrawingAreaChangedNotifier {
		/**
		 * Null means the next notifyIfChanged reports unconditionally.
		 */
		private List<PageStatus> lastStatuses;

		private OnDrawingAreaChangedNotifier() {
			resetState();
		}

		void notifyIfChanged() {
			final BookPager pager = BookView.this.pager;
			final OnDrawingAreaChangedListener listener = BookView.this.drawingAreaChangedListener;
			if (pager == null || listener == null) {
				return;
			}

			final List<PageStatus> newStatuses = pager.getPageStatuses();
			if (lastStatuses == null || !isSamePageStatuses(newStatuses, lastStatuses)) {
				listener.onDrawingAreaChanged(newStatuses);
			}
			// Stored even when nothing was reported, so the next comparison is against the latest
			// state.
			lastStatuses = newStatuses;
		}

		private void resetState() {
			lastStatuses = null;
		}
	}

	class PageManipulationCompleteNotifier {
		private List<PageStatus> lastStatuses;
		private float lastScale;
		/**
		 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; pointer-down and
		 * pointer-up actions for extra fingers leave it unchanged.
		 */
		private boolean touching;

		private PageManipulationCompleteNotifier() {
			resetState();
		}

		void handleTouch(final @NonNull MotionEvent e) {
			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touching = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					touching = false;
					notifyIfNotTouching();
					break;
			}
		}

		void notifyChanged() {
			// Dispatches without checking touching or isAnimating.
			dispatchStatusChange();
		}

		void notifyIfNotTouching() {
			// Waits for the finger to lift and animations to end, so reports usually come from
			// handleTouch on release or from onScrollFinished.
			if (touching || isAnimating()) {
				return;
			}
			resetZoomIfNeeded();
			dispatchStatusChange();
		}

		void finishManipulation() {
			// Called at pinch end, so it ignores the touching flag, since fingers may still be
			// down.
			resetZoomIfNeeded();
			dispatchStatusChange();
		}

		private void resetState() {
			lastStatuses = null;
			lastScale = 0;
		}

		private void dispatchStatusChange() {
			final BookPager pager = BookView.this.pager;
			final PageManipulationCompleteListener listener =
					BookView.this.pageManipulationCompleteListener;
			if (pager == null || listener == null) {
				return;
			}

			final List<PageStatus> newStatuses = pager.getPageStatuses();
			final float newScale = pager.getCenterSheetZoom();
			// A scale change takes precedence and only one callback fires per dispatch; for
			// example, zooming from 1 to 2 calls onScaleChanged even if the page areas also
			// changed. After resetState, lastScale is 0, so the first dispatch reports a scale
			// change.
			if (newScale != lastScale) {
				listener.onScaleChanged(newStatuses);

			} else if (!isSamePageStatuses(newStatuses, lastStatuses)) {
				listener.onPageStatusesChanged(newStatuses);
			}
			lastStatuses = newStatuses;
			lastScale = newScale;
		}

		private void resetZoomIfNeeded() {
			final BookPager pager = BookView.this.pager;
			// Zoomed single-sheet pages snap back to scale 1 around the surface centre without
			// animation, using the internal path that bypasses the single-sheet refusal.
			if (pager != null && pager.isSingleSheetAt(getCurrentPageIndex())) {
				if (isZoomed()) {
					zoomToInternal(surfaceSize.width / 2.0F, surfaceSize.height / 2.0F, 1, false, true);
				}
			}
		}
	}

	private class BookRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// gl is set first so that replayed runnables, which glHandler runs through queueEvent
			// after this callback, find a context.
			BookView.this.gl = gl;
			// The quad buffer is created through the GL11 interface, so the GL10 handle is cast.
			BookView.this.ramenId = Ramen.createQuadBuffer((GL11) gl);
			gl.glEnable(GL10.GL_BLEND);
			// Standard alpha blending, so textures with transparency composite over the cleared
			// background.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

			// Posting goes through queueEvent rather than adding to the list, so iterating while
			// posting is fine and the list is cleared afterwards.
			for (final GlRunnable runnable : pendingGlRunnables) {
				glHandler.post(runnable);
			}
			pendingGlRunnables.clear();

            // Called on the GL thread with the live gl, so these uploads run immediately instead
            // of being queued.
            uploadTextures(gl, BookView.this.loadIndicator, BookView.this.shadow);
            uploadTextures(gl, BookView.this.errorImages);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, final int width, final int height) {
			BookView.this.surfaceSize = new Size(width, height);
			gl.glViewport(0, 0, width, height);

			final BookPager pager = BookView.this.pager;
			if (pager == null) {
				requestRender();
				return;
			}

			pager.setViewSize(width, height);
			// The layout runs on the main thread and is skipped if the pager was replaced between
			// this GL callback and the posted run.
			BookView.this.handler.post(new Runnable() {
				@Override
				public void run() {
					if (BookView.this.pager == pager) {
						pager.onSheetsReady(true);
					}
				}
			});
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Every frame starts from a full clear with the background colour.
			clearBackground(gl);

			final BookPager pager = BookView.this.pager;
			// Until layout, only the load indicator is drawn over the whole surface; advancing its
			// frame and requesting another render animates it.
			if (!isPagerReady(pager)) {
                final LoadIndicator loadIndicator = BookView.this.loadIndicator;
                if (loadIndicator != null) {
                    Gl.resetColor(gl);
                    loadIndicator.draw(gl, surfaceSize, 0, 0, surfaceSize.width, surfaceSize.height);
                    loadIndicator.advance();
                    requestRenderIfIdle();
                }
				return;
			}

			// When pager.draw returns false, another frame is requested, subject to
			// requestRenderIfIdle.
			if (!pager.draw(gl)) {
				requestRenderIfIdle();
			}
		}

		private void clearBackground(final GL10 gl) {
			// Each 0–255 channel becomes a 0–1 float; for example, 235 becomes about 0.92.
			gl.glClearColor(Color.red(backgroundColor) / 255f,
					Color.green(backgroundColor) / 255f,
					Color.blue(backgroundColor) / 255f, 1.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2,
								final float distanceX, final float distanceY) {
			final BookPager pager = BookView.this.pager;
			if (!isPagerReady(pager)) {
				return true;
			}

			// Drags are ignored while a zoom animation runs.
			if (zoomAnimation.isAnimating()) {
				return true;
			}

			if (isScrollTransition()) {
				moveBy(distanceX, distanceY);

			} else {
				// 通常の画像スクロール
				if (pager.isOutOfBounds(-distanceX, -distanceY)) {
					pager.setPosition(pager.getCenterSheetX() - distanceX,
							pager.getCenterSheetY() - distanceY);
					pager.setCenterSheetLocked(false);
					BookView.this.requestRender();

				} else if (!isNoneTransition()) {
					// 画像横幅がviewportに収まっている場合、画像の移動方向めくれ判定へ
					final float relativeScroll = pager.getRelativeScroll();
					float scrollX = distanceX;
					float scrollY = distanceY;
					if (!isVerticalScroll()) {
						// Stops the drag exactly at the rest position when it would cross it; for
						// example, relativeScroll 40 with distanceX 60 would end at -20, so only
						// 40 is applied.
						if ((relativeScroll > 0) && (relativeScroll - distanceX < 0)) {
							scrollX = relativeScroll;
						}
						// 逆方向へスクロールさせると、relativeScrollが逆方向なので逆に正負判定する
						else if (relativeScroll < 0 && (relativeScroll - distanceX > 0)) {
							scrollX = relativeScroll;
						}
					} else {
						if((relativeScroll > 0) && (relativeScroll - distanceY < 0)) {
							scrollY = relativeScroll;
						}
						// 逆方向へスクロールさせると、relativeScrollが逆方向なので逆に正負判定する
						else if(relativeScroll < 0 && (relativeScroll - distanceY > 0)) {
							scrollY = relativeScroll;
						}
					}
					// The NONE transition skips this branch, so sheets cannot be dragged unless
					// they are zoomed.
					moveBy(scrollX, scrollY);
				}
			}

			// Reported on every drag step, whichever branch moved the pager.
			drawingAreaChangedNotifier.notifyIfChanged();
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent event1, final MotionEvent event2,
						   final float velocityX, final float velocityY) {
			final BookPager pager = BookView.this.pager;
			if (!isPagerReady(pager)) {
				return true;
			}

			if (zoomAnimation.isAnimating()) {
				return true;
			}

			// In scroll mode, a fling along the progression axis that pushes against an edge
			// already reached reports that edge instead of flinging; for example, in a
			// left-to-right book, velocityX > 0 at the start edge reports the beginning.
			if (isScrollTransition()) {
				boolean isBegin = false, isEnd = false;
				if (isFlingAlongAxis(velocityX, velocityY)) {
					if (isVerticalScroll()) {
						isBegin = (velocityY > 0) && isAtStartEdge();
						isEnd = (velocityY < 0) && isAtEndEdge();
					} else {
						if (pager.isRightToLeft()) {
							isBegin = (velocityX < 0) && isAtStartEdge();
							isEnd = (velocityX > 0) && isAtEndEdge();
						} else {
							isBegin = (velocityX > 0) && isAtStartEdge();
							isEnd = (velocityX < 0) && isAtEndEdge();
						}
					}
				}

				if (isBegin) {
					notifyBeginEdge(true);

				} else if (isEnd) {
					notifyEndEdge(true);

				} else {
					fling(velocityX, velocityY);
				}

			} else {
				// ズーム時は画像移動させる。
				if (pager.isOutOfBounds(velocityX, velocityY)) {
					fling(velocityX, velocityY);

				} else if (isFlingAlongAxis(velocityX, velocityY)) {
					final float offsetX = pager.getRelativeX();
					final float offsetY = pager.getRelativeY();
					int currentIndex = pager.getSheetIndex();
					// At rest, the direction comes from the velocity; for example, in a
					// left-to-right book, velocityX -2000 targets the next sheet and right-to-left
					// reverses this. After a drag, only a fling that continues the drag changes
					// the page, and an opposing fling keeps the index so the sheet slides back.
					if (offsetX == 0 && offsetY == 0) {
						if (isVerticalScroll()) {
							currentIndex += (velocityY > 0) ? -1 : 1;
						} else {
							if (pager.isRightToLeft()) {
								currentIndex += (velocityX > 0) ? 1 : -1;
							} else {
								currentIndex += (velocityX > 0) ? -1 : 1;
							}
						}

					} else if ((offsetX > 0 && velocityX > 0) || (offsetY > 0 && velocityY > 0)) {
						if (isVerticalScroll() || !pager.isRightToLeft()) {
							currentIndex--;
						} else {
							currentIndex++;
						}

					} else if ((offsetX < 0 && velocityX < 0) || (offsetY < 0 && velocityY < 0)) {
						if (isVerticalScroll() || !pager.isRightToLeft()) {
							currentIndex++;
						} else {
							currentIndex--;
						}
					}

					// Out-of-range targets report an edge, and no scroll is started.
					if (currentIndex >= pager.getSheetCount()) {
						notifyEndEdge(true);

					} else if (currentIndex < 0) {
						notifyBeginEdge(true);

					} else {
						// The NONE transition jumps with duration 0.
						final int duration = isNoneTransition() ? 0 : slideAnimationDuration;
						scrollToPage(currentIndex, duration);
					}
				}
			}

			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent event) {
			// Each tap handler only forwards to the listener, if one is set, and consumes the
			// event.
			final TapEventListener listener = BookView.this.tapEventListener;
			if (listener != null) {
				listener.onSingleTap(event);
			}
			return true;
		}

		@Override
		public void onLongPress(final MotionEvent event) {
			final TapEventListener listener = BookView.this.tapEventListener;
			if (listener != null) {
				listener.onLongPress2(event);
			}
		}

		@Override
		public boolean onDoubleTap(final MotionEvent event) {
			final TapEventListener listener = BookView.this.tapEventListener;
			if (listener != null) {
				listener.onDoubleTap2(event);
			}
			return true;
		}
	}

	private static class ImageRequest extends LoadExecutor.LoadRequest<Bitmap> {

		private String location;
		private int width;
		private int height;
		private boolean fit;
		private BitmapLoader loader;

		protected ImageRequest() {
			super(null, null);
		}

		@Override
		protected void load() throws Throwable {
			// Loads a bitmap with the stored location, size and fit flag, and passes the result to
			// deliver.
			deliver(loader.loadBitmap(location, width, height, fit, false, null));
		}
	}

	/**
	 * ハイライト情報です。
	 */
	public static class Highlight {
		private String id;
		private int pageIndex;
		private int color;
		private RectF rect;
		private int errorImageIndex;

		@Override
		public boolean equals(final Object o) {
			// Equality and hash use only id, so two highlights with the same id are equal whatever
			// their page, colour or rect.
			return o instanceof Highlight && id.equals(((Highlight) o).id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public @NonNull String toString() {
			return "Highlight(id=" + id + ", pageIndex=" + pageIndex + ", color=" + color + ", rect=" + rect
					+ ", errorImageIndex=" + errorImageIndex + ")";
		}

		public int getPageIndex() {
			return pageIndex;
		}

		public @ColorInt int getColor() {
			return color;
		}

		public @NonNull RectF getRect() {
			return rect;
		}

		public int getErrorImageIndex() {
			return errorImageIndex;
		}
	}

	/**
	 * ページの表示状態です。
	 */
	public static class PageStatus {
		/**
		 * An immutable snapshot built by the pager; displayedArea is computed once at construction
		 * from the surface size and drawing area.
		 */
		private final String key;
		private final int pageIndex;
		private final int errorImageIndex;
		private final Size surfaceSize;
		private final Size size;
		private final RectF drawingArea;
		private final RectF displayedArea;
		private final boolean blankPage;

		PageStatus(final @NonNull String key, final int pageIndex, final int errorImageIndex,
				   final @NonNull Size surfaceSize, final @NonNull Size size,
				   final @NonNull RectF drawingArea, final boolean blankPage) {
			this.key = key;
			this.pageIndex = pageIndex;
			this.errorImageIndex = errorImageIndex;
			this.surfaceSize = surfaceSize;
			this.size = size;
			this.drawingArea = drawingArea;
			this.displayedArea = calculateDisplayedArea(surfaceSize, drawingArea);
			this.blankPage = blankPage;
		}

		@Override
		public @NonNull String toString() {
			return "PageStatus(key=" + key + ", pageIndex=" + pageIndex + ", errorImageIndex=" + errorImageIndex
					+ ", surfaceSize=" + surfaceSize + ", size=" + size + ", drawingArea=" + drawingArea
					+ ", displayedArea=" + displayedArea + ", isBlankPage=" + blankPage + ")";
		}

		public @NonNull String getKey() {
			return key;
		}

		public int getPageIndex() {
			return pageIndex;
		}

		public int getErrorImageIndex() {
			return errorImageIndex;
		}

		public @NonNull Size getSize() {
			return size;
		}

		public float getScale() {
			// Drawn width over natural width; for example, 540 drawn for a 1080-wide page gives
			// 0.5.
			return drawingArea.width() / size.width;
		}

		public @NonNull RectF getDrawingArea() {
			return drawingArea;
		}

		public @NonNull RectF getDisplayedArea() {
			return displayedArea;
		}

		public boolean isBlankPage() {
			return blankPage;
		}

		/** 描画領域のうち画面内に収まっている範囲を、描画領域に対する百分率で返します。 */
		private static @NonNull RectF calculateDisplayedArea(final @NonNull Size surfaceSize,
															 final @NonNull RectF area) {
			final float width = area.width();
			final float height = area.height();
			// Example: surface width 1080 and area from -270 to 1350 (width 1620) give left 270
			// and right 1620 - 270 = 1350, which is about 16.7% to 83.3%.
			final float left = area.left < 0 ? -area.left : 0;
			final float top = area.top < 0 ? -area.top : 0;
			final float right = area.right > surfaceSize.width ? width - (area.right - surfaceSize.width) : width;
			final float bottom = area.bottom > surfaceSize.height ? height - (area.bottom - surfaceSize.height) : height;
			return new RectF(left / width * 100, top / height * 100, right / width * 100, bottom / height * 100);
		}
	}

	private class OnAccessScrollNotifier {

		/**
		 * Keyed by location, so a later request for the same location replaces an earlier one;
		 * cleared when new content is installed.
		 */
		private HashMap<String, AccessScrollData> pending = new HashMap<String, AccessScrollData>();

		void requestScroll(final @NonNull String location, final @NonNull ScaleType scaleType) {
			final BookPager pager = BookView.this.pager;
			if (pager == null) {
				return;
			}

			// BookViewクラスのonAccessScrollListenerを呼ぶ為に設定値保持
			final AccessScrollData data = new AccessScrollData(location, scaleType);

			// Fires at once if the location is already the current page; otherwise waits until
			// notifyPageChanged reaches that location.
			if (location.equals(pager.getPageName(getCurrentPageIndex()))) {
				fire(data);
			} else {
				pending.put(location, data);
			}
		}

		void firePending(final @NonNull String location) {
			// Removed as it fires, so each pending request is delivered at most once.
			final AccessScrollData data = pending.remove(location);
			if (data != null) {
				fire(data);
			}
		}

		void fire(final @NonNull AccessScrollData scrollData) {
			final OnAccessScrollListener listener = accessScrollListener;
			if (listener == null) {
				return;
			}
			// The scale type becomes two flags; FIT_CENTER gives both false.
			listener.onAccessScroll(scrollData.location,
					scrollData.scaleType == ScaleType.FIT_WIDTH,
					scrollData.scaleType == ScaleType.FIT_HEIGHT);
		}

		void clearPending() {
			pending.clear();
		}

	}

	private static class AccessScrollData {
		private final String location;
		private final ScaleType scaleType;

		AccessScrollData(final @NonNull String location, final @NonNull ScaleType scaleType) {
			this.location = location;
			this.scaleType = scaleType;
		}
	}

	private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

		/**
		 * Set only in slide mode at pinch start: the offset from the focus point to the sheet
		 * position and the zoom at that moment; onScale scales this offset by newScale /
		 * baseScale.
		 */
		private final PointF pageOffset = new PointF();
		private float baseScale;

		@Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			final BookPager pager = BookView.this.pager;
			// Returning false means the detector does not begin a scale gesture, so onScale and
			// onScaleEnd are not called for it.
			if (!isPagerReady(pager) || !pager.isCenterSheetReady()) {
				return false;
			}

			if (pager.isSingleSheetAt(getCurrentPageIndex())) {
				return false;
			}

			if (zoomAnimation.isAnimating()) {
				return false;
			}

			if (!isScrollTransition()) {
				final float scrollX = pager.getRelativeScroll();
				// Threshold of 30 in both directions on the pager's relative scroll.
				if (scrollX > 30 || scrollX < -30) {
					// ページ送り途中のずれが大きい間は拡縮を開始しない
					return false;
				}

				// ずれ量だけ移動してからピンチを開始する
				BookView.this.moveBy(scrollX, scrollX);

				baseScale = pager.getCenterSheetZoom();
				pageOffset.set(pager.getCenterSheetX() - detector.getFocusX(),
						pager.getCenterSheetY() - detector.getFocusY());
			}

			if (pinchGestureListener != null) {
				// The listener receives the zoom as getZoomScale reports it at pinch start.
				pinchGestureListener.onPinchStart(BookView.this.getZoomScale());
			}

			return true;
		}

		@Override
		public boolean onScale(final ScaleGestureDetector detector) {
			final BookPager pager = BookView.this.pager;
			if (!isPagerReady(pager) || !pager.isCenterSheetReady()) {
				return true;
			}

			if (zoomAnimation.isAnimating()) {
				return true;
			}

			// Example: zoom 2 with factor 1.1 gives 2.2; further growth at maxScale, or shrinking
			// at 1, is ignored without a redraw.
			float newScale = pager.getCenterSheetZoom() * detector.getScaleFactor();
			if ((newScale > maxScale) && pager.getCenterSheetZoom() == maxScale)
				return true;
			if ((newScale < 1) && pager.getCenterSheetZoom() == 1)
				return true;
			newScale = clampScale(newScale);

			// Held while zoom and positions change, so code that syncs on the same BookPager.lock
			// sees them updated together.
			synchronized (BookPager.lock) {
				if (isScrollTransition()) {
					final float oldPositionX = pager.getPositionX() - detector.getFocusX();
					final float oldPositionY = pager.getPositionY() - detector.getFocusY();
					final float offset = pager.findScrollOffset(oldPositionX, oldPositionY);
					float pagePositionX = oldPositionX, pagePositionY = oldPositionY;

					if (isVerticalScroll()) {
						pagePositionY += offset;
					} else {
						pagePositionX -= offset;
						pagePositionX += surfaceSize.width;
					}

					// Positions relative to the focus scale by ratio; for example, ratio 1.5 and
					// pagePositionX -200 give scrollBy(-200 + 300 = 100, …).
					final float ratio = newScale / pager.getCenterSheetZoom();

					pager.setZoom(newScale);
					pager.scrollBy(pagePositionX - pagePositionX * ratio,
							pagePositionY - pagePositionY * ratio);
					// Locks the sheets after the scroll-mode zoom step.
					pager.setSheetsLocked(true);

				} else {
					final float ratio = newScale / baseScale;
					// Example: offset -300, baseScale 1 and newScale 2 place the sheet at -600
					// plus the current focus X, keeping the point under the fingers fixed.
					final float x = pageOffset.x * ratio + detector.getFocusX();
					final float y = pageOffset.y * ratio + detector.getFocusY();

					pager.setZoom(newScale);
					pager.setPosition(x, y);
					pager.setCenterSheetLocked(true);
				}

				// The neighbouring sheets are refreshed inside the lock after either branch
				// changes the zoom.
				pager.refreshSideSheets();
			}

			BookView.this.requestRender();
			drawingAreaChangedNotifier.notifyIfChanged();

			if (pinchGestureListener != null) {
				pinchGestureListener.onPinching(BookView.this.getZoomScale());
			}

			return true;
		}

		@Override
		public void onScaleEnd(final ScaleGestureDetector detector) {
			// Reports the final state even if a finger is still down, and resets zoom on
			// single-sheet pages.
			pageManipulationCompleteNotifier.finishManipulation();

			if (pinchGestureListener != null) {
				pinchGestureListener.onPinchEnd(BookView.this.getZoomScale());
			}
		}

		private float clampScale(final float value) {
			// Example: with maxScale 5, 5.4 becomes 5 and 0.8 becomes 1.
			return (value > maxScale) ? maxScale : (value < 1) ? 1 : value;
		}
	}

	/**
	 * 画面方向取得
	 */
	boolean isLandscape() {
		// Uses the view's own size, so a square view counts as portrait.
		return getWidth() > getHeight();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean performClick() {
		// Returns true without calling super.performClick, so no OnClickListener is invoked and no
		// click accessibility event is sent from here.
		return true;
	}
}
