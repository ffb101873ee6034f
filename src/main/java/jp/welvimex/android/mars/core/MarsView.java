/*
 * Turns touches, pinches and API calls into commands for ViewerCore, and turns the renderer's
 * answers into listener calls. Most commands are queued and only reach the renderer at the next
 * flushCommands. CoreListener receives the renderer's reports, and they drive onStatesUpdated, the
 * tap answers, the bookmark replies and the selection. Motion runs in a frame loop: scheduleFrame
 * posts at most one frameCallback at a time, and onFrame keeps posting while a scroll, curl or
 * drag is under way. When the motion stops, onFrame runs the pending move callback and reports the
 * page statuses. Curl state is kept in curlAttachMode and curlDirection, which the curl listener
 * and CurlRenderer both read.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talbeza.bookreader.PhysicalDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.welvimex.android.mars.core.epub.PageProgression;
import jp.welvimex.android.mars.core.epub.PageSpread;
import jp.welvimex.android.mars.core.selection.SelectionBounds;
import jp.welvimex.android.mars.core.selection.SelectionHandleDirection;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;

/**
 * The reflowable-book view. The native renderer lays out and draws the book into this view's
 * surface; this class drives it through ViewerCore: it lays out the three spread slots with
 * MarsScroller, picks what each compositor draws with MarsCompositor, turns pages by slide or curl
 * (CurlController), tracks the text selection (SelectionManager) and turns the renderer's state
 * snapshots and messages into the listener calls below. Every call must come from the main thread.
 */
public class MarsView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * The lowest zoom: zoomTo clamps to it, isZoomed compares against it, and a page change zooms
     * back to it unless keepScale is set.
     */
    private static final float MIN_SCALE = 1.0f;

    /**
     * Almost every public method checks isDestroyed on this core before using it. Commands sent to
     * it wait until flushCommands is called.
     */
    private final ViewerCore viewerCore;
    private final ContentViewStyle contentViewStyle = new ContentViewStyle();
    /**
     * The scroller holds the scroll position, the view size and the spread rectangles. The
     * compositor picks what each slot shows, and the curl controller runs the curl gesture and
     * animation. All three share viewerCore.
     */
    private final MarsScroller scroller;
    private final MarsCompositor compositor;
    private final CurlController curlController;
    private final SelectionManager selectionManager = new SelectionManager();
    /**
     * Handles only this view's own drag scrolling. The caller's tap detector is kept separately in
     * gestureDetector.
     */
    private final GestureDetector scrollDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Markers by name, so that adding one keeps the others and removing one resends the rest.
     */
    private final LinkedHashMap<String, Marker> markers = new LinkedHashMap<>();
    /**
     * The getBookmark callers still waiting. The next onSelectionCreated answers all of them with
     * one CFI and empties the list.
     */
    private final ArrayList<BookmarkReceiver<String>> bookmarkReceivers = new ArrayList<>();
    /**
     * The flag is cleared before onFrame runs, so that onFrame can post the next frame through
     * scheduleFrame.
     */
    private final Runnable frameCallback = new Runnable() {
        @Override
        public void run() {
            frameScheduled = false;
            onFrame();
        }
    };

    /**
     * Set by the caller. It sees every touch that the selection manager does not take, including
     * touches during a pinch or a curl.
     */
    @Nullable
    private GestureDetector gestureDetector;
    @Nullable
    private OnAnalysisListener onAnalysisListener;
    @Nullable
    private OnDrawListener onDrawListener;
    @Nullable
    private OnPageChangedListener onPageChangedListener;
    @Nullable
    private OnRequestMovingBlockListener onRequestMovingBlockListener;
    @Nullable
    private PageScrollableStateListener pageScrollableStateListener;
    @Nullable
    private PinchGestureListener pinchGestureListener;
    @Nullable
    private PageManipulationCompleteListener pageManipulationCompleteListener;
    @Nullable
    private JavaScriptMessageListener javaScriptMessageListener;

    /**
     * Upper bound used by zoomTo. Changing it does not rescale the current zoom until the next
     * zoomTo call.
     */
    private float maxScale = 4.0f;
    /**
     * When false, every page change resets a zoomed spread to MIN_SCALE.
     */
    private boolean keepScale;
    /**
     * The duration passed to startAnimatedScroll for both page slides (movePage) and the snap back
     * after a drag (settle).
     */
    private int slideAnimationDuration = 300;
    /**
     * True while frameCallback is posted and has not run yet, so repeated requests in one frame
     * collapse into a single post.
     */
    private boolean frameScheduled;
    /**
     * Set by the scroll detector's onScroll and cleared on finger up or cancel. While it is true,
     * onFrame keeps rescheduling and onStatesUpdated does not adjust the edges.
     */
    private boolean dragging;
    /**
     * The last analysis and drawing states that were reported, so the listeners hear only about
     * changes.
     */
    private boolean analyzing;
    private boolean drawing;
    /**
     * The last beginning and end flags. Both start false, so the first moving-block report happens
     * only once an edge is actually reached.
     */
    private boolean reachedBeginning;
    private boolean reachedEnd;
    /**
     * Start at -1, which no loaded state can match, so the first loaded snapshot always reports a
     * page change.
     */
    private int lastPageIndex = -1;
    private int lastPageCount = -1;
    /**
     * Stored by a successful movePage and run once by onFrame after all motion has stopped. A
     * later successful move replaces it.
     */
    @Nullable
    private Runnable pendingMoveCallback;
    /**
     * The hitTest waiting for the renderer's answer. A newer hitTest replaces it, so only the
     * latest tap gets a TapEvent.
     */
    @Nullable
    private PendingTap pendingTap;
    /**
     * Updated only by selections that are real ranges, so it keeps the key after the selection is
     * cleared.
     */
    @Nullable
    private String lastSelectionKey;
    /**
     * Together with curlDirection, decides in onCurlEnded whether a finished curl turns the page.
     * Both are reset to null there.
     */
    @Nullable
    private MarsCompositor.AttachMode curlAttachMode;
    @Nullable
    private PhysicalDirection curlDirection;

    /**
     * Creates the helpers around one ViewerCore. A single CoreListener is then registered for the
     * six core channels and the scroller, so every report ends up in the same handler.
     */
    public MarsView(@NonNull Context context) {
        super(context);
        viewerCore = new ViewerCore(context);
        scroller = new MarsScroller(context, viewerCore, contentViewStyle);
        compositor = new MarsCompositor(viewerCore);
        curlController = new CurlController(context, viewerCore, new CurlEventListenerImpl());
        scrollDetector = new GestureDetector(context, new ScrollGestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        final CoreListener coreListener = new CoreListener();
        viewerCore.addStateListener(coreListener);
        viewerCore.addFeedbackListener(coreListener);
        viewerCore.addVsyncRequestListener(coreListener);
        viewerCore.addBlockingTaskListener(coreListener);
        viewerCore.addSpreadStateListener(coreListener);
        viewerCore.addErrorListener(coreListener);
        scroller.setSpreadStateListener(coreListener);
        // CurlRenderer draws the curl meshes on the renderer's graphics context whenever a curl is
        // attached.
        viewerCore.setRenderer(new CurlRenderer());
        // The curl centre stays off until setPageTransitionAnimation chooses CURL.
        compositor.setCurlCenterEnabled(false);
        getHolder().addCallback(this);
    }

    // region setup

    /**
     * Hands the font names to the renderer; called once, before open.
     */
    public void setInitParams(@NonNull MarsInitParams initParams) {
        // Both calls read the same params. They take effect when the book is opened.
        viewerCore.setChromiumParams(initParams);
        viewerCore.applyFontAssignments(initParams);
    }

    /**
     * Stores the value only; the current scale stays as it is.
     */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setKeepScale(boolean keepScale) {
        this.keepScale = keepScale;
    }

    public void setSlideAnimationDuration(int duration) {
        slideAnimationDuration = duration;
    }

    /**
     * Receives every touch for tap, double-tap and long-press detection.
     */
    public void setGestureDetector(@Nullable GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    /**
     * The animation choice decides two things: whether movePage and touches go to the curl
     * controller (scroller.isCurlIdle), and whether the compositor prepares the curl centre.
     */
    public void setPageTransitionAnimation(@NonNull PageTransitionAnimation animation) {
        scroller.setTransitionAnimation(animation);
        compositor.setCurlCenterEnabled(animation == PageTransitionAnimation.CURL);
        relayout();
    }

    public void setVerticalScroll(boolean vertical) {
        scroller.setVertical(vertical);
        relayout();
    }

    public void setScreenOrientation(@NonNull ScreenOrientation screenOrientation) {
        scroller.setScreenOrientation(screenOrientation);
    }

    public void setGutterMode(@NonNull GutterMode gutterMode) {
        compositor.setGutterMode(gutterMode);
    }

    /**
     * The flush sends the policy at once instead of waiting for the next command batch.
     */
    public void setMediaPlaybackPolicy(@NonNull MediaPlaybackPolicy policy) {
        viewerCore.setMediaPlaybackPolicy(policy);
        viewerCore.flushCommands();
    }

    /**
     * Adds the markers, replacing any of the same name, and sends the whole set.
     */
    public void setMarkers(@NonNull ArrayList<Marker> newMarkers) {
        // On a duplicate name the later marker wins. A name that was already present keeps its
        // place in the map's order, because LinkedHashMap does not reorder on put.
        for (Marker marker : newMarkers) {
            markers.put(marker.getName(), marker);
        }
        sendMarkers();
    }

    public void removeMarker(@NonNull String name) {
        if (markers.remove(name) != null) {
            sendMarkers();
        }
    }

    private void sendMarkers() {
        // Everything is cleared first, so a name that was removed from the map also disappears
        // from the renderer.
        viewerCore.clearMarks();
        viewerCore.setMarkers(new ArrayList<>(markers.values()));
        viewerCore.flushCommands();
    }

    /**
     * A script the renderer runs in every content document.
     */
    public void setInjectingJavaScript(@NonNull String script) {
        viewerCore.setViewerClientText(script);
        viewerCore.flushCommands();
    }

    @NonNull
    public ContentViewStyle getContentViewStyle() {
        return contentViewStyle;
    }

    /**
     * Sends every setting of the content view style and asks for a new layout.
     */
    public void applyContentViewStyle() {
        // The renderer gets every style setting and a relayout request in one flush. relayout then
        // redoes this view's spread layout.
        contentViewStyle.applyTo(viewerCore);
        viewerCore.requestRelayout();
        viewerCore.flushCommands();
        relayout();
    }

    /**
     * Page counts from an earlier run, so that the renderer can skip the pagination.
     */
    public void setPageCounts(@NonNull PageCountCache[] caches) {
        viewerCore.setPageCounts(caches);
        viewerCore.flushCommands();
    }

    public void setPageCountsCacheChangeListener(@Nullable PageCountsCacheChangeListener listener) {
        viewerCore.setPageCountsCacheChangeListener(listener);
    }

    public void setOpfErrorHandler(@Nullable OpfErrorHandler handler) {
        viewerCore.setOpfErrorHandler(handler);
    }

    public void setNavErrorHandler(@Nullable NavErrorHandler handler) {
        viewerCore.setNavErrorHandler(handler);
    }

    /**
     * Installs a new ViewerClient on each call. Both of its methods ask the given provider at the
     * moment the renderer needs a poster.
     */
    public void setDefaultVideoPosterProvider(@NonNull final DefaultVideoPosterProvider provider) {
        viewerCore.setViewerClient(new ViewerCore.ViewerClient() {
            @Nullable
            @Override
            public String getDefaultVideoPosterMimeType() {
                return provider.getDefaultVideoPosterMimeType();
            }

            @Nullable
            @Override
            public InputStream getDefaultVideoPosterStream() {
                return provider.getDefaultVideoPosterStream();
            }
        });
    }

    /**
     * These listeners are registered next to the internal CoreListener, so they receive the same
     * reports.
     */
    public void addViewerErrorListener(@NonNull ViewerErrorListener listener) {
        viewerCore.addErrorListener(listener);
    }

    public void addViewerStateListener(@NonNull ViewerStateListener listener) {
        viewerCore.addStateListener(listener);
    }

    public void removeViewerStateListener(@NonNull ViewerStateListener listener) {
        viewerCore.removeStateListener(listener);
    }

    public void setOnAnalysisListener(@Nullable OnAnalysisListener listener) {
        onAnalysisListener = listener;
    }

    public void setOnDrawListener(@Nullable OnDrawListener listener) {
        onDrawListener = listener;
    }

    public void setOnPageChangedListener(@Nullable OnPageChangedListener listener) {
        onPageChangedListener = listener;
    }

    public void setOnRequestMovingBlockListener(@Nullable OnRequestMovingBlockListener listener) {
        onRequestMovingBlockListener = listener;
    }

    public void setPageScrollableStateListener(@Nullable PageScrollableStateListener listener) {
        pageScrollableStateListener = listener;
    }

    public void setPinchGestureListener(@Nullable PinchGestureListener listener) {
        pinchGestureListener = listener;
    }

    public void setPageManipulationCompleteListener(@Nullable PageManipulationCompleteListener listener) {
        pageManipulationCompleteListener = listener;
    }

    public void setJavaScriptMessageListener(@Nullable JavaScriptMessageListener listener) {
        javaScriptMessageListener = listener;
    }

    public void setSelectionEventListener(@Nullable SelectionEventListener listener) {
        selectionManager.setSelectionListener(listener);
    }

    public void setTouchEventWithSelectingListener(@Nullable TouchEventWithSelectingListener listener) {
        selectionManager.setTouchListener(listener);
    }

    // endregion

    // region open, close and navigation

    /**
     * Opens a book: the start position is queued first, so the renderer opens there. The four
     * ints go to the renderer as they come: the scramble key, the root file index, the page
     * progression and the non-linear spine item mode.
     */
    public void open(@NonNull FileProvider fileProvider, int scrambleKey, int rootFileIndex,
                     @NonNull InitialReference initialReference, @NonNull PageProgression progression,
                     int nonLinearSpineItemMode) {
        // The position request is flushed before openContainer. The renderer therefore already has
        // a start position when the container opens; InitialReference.none() sends the default
        // position.
        initialReference.request(viewerCore);
        viewerCore.flushCommands();
        viewerCore.openContainer(fileProvider, scrambleKey, rootFileIndex, progression.ordinal(),
                nonLinearSpineItemMode);
    }

    /**
     * Releases the compositors and the renderer; the view is unusable afterwards.
     */
    public void destroy() {
        // The callbacks are removed before the destroyed check, so a second call does nothing more
        // than that. The compositors are released while the core and its renderer still exist.
        removeCallbacks(frameCallback);
        getHolder().removeCallback(this);
        if (viewerCore.isDestroyed()) {
            return;
        }
        compositor.destroyCompositors();
        viewerCore.setRenderer(null);
        viewerCore.destroy();
    }

    public boolean moveToNextPage(@Nullable Runnable onFinished) {
        return movePage(true, onFinished);
    }

    public boolean moveToPreviousPage(@Nullable Runnable onFinished) {
        return movePage(false, onFinished);
    }

    /**
     * Next and previous are reading order, while the slots are physical: slot 0 lies before the
     * current spread on screen (left, or above) and slot 2 after it, and the state flags tell
     * whether each has a page. In right-to-left books the next page is slot 0.
     */
    private boolean movePage(boolean next, @Nullable Runnable onFinished) {
        // Fails without side effects while a slide or curl is still running, so two quick calls
        // never stack up.
        if (viewerCore.isDestroyed() || !viewerCore.isReadyState() || isMoving()) {
            return false;
        }
        // towardSlot0 is true when next matches the book's direction. For example, next in a
        // left-to-right book gives (true == false) = false, so the target is slot 2; in a
        // right-to-left book it gives slot 0.
        final boolean towardSlot0 = next == viewerCore.isRightToLeft();
        if (!(towardSlot0 ? viewerCore.hasSpreadInSlot0() : viewerCore.hasSpreadInSlot2())) {
            return false;
        }
        // In curl mode the curl controller animates the turn and may refuse it. In that case no
        // callback is stored.
        if (scroller.isCurlIdle()) {
            if (!curlController.curlTo(towardSlot0 ? PhysicalDirection.LEFT : PhysicalDirection.RIGHT)) {
                return false;
            }
        } else {
            // One page step is the view extent plus the top margin, which the scroller keeps as
            // the gap between spreads. A 1080 px wide view with a 40 px top margin slides 1120 px.
            final int distance = (scroller.isVertical() ? scroller.getViewHeight() : scroller.getViewWidth())
                    + contentViewStyle.getMarginTopSetting();
            // Horizontally, the sign follows towardSlot0. Vertically it works out to !next
            // whatever the direction: next scrolls Y by -distance, previous by +distance.
            final boolean positive = scroller.isVertical() ? towardSlot0 != viewerCore.isRightToLeft() : towardSlot0;
            final int delta = positive ? distance : -distance;
            if (scroller.isVertical()) {
                scroller.startAnimatedScroll(scroller.getScrollX(), scroller.getScrollY() + delta, slideAnimationDuration);
            } else {
                scroller.startAnimatedScroll(scroller.getScrollX() + delta, scroller.getScrollY(), slideAnimationDuration);
            }
        }
        // Stored only after the move has started. onFrame runs it once the scroll or curl has
        // settled.
        pendingMoveCallback = onFinished;
        scheduleFrame();
        return true;
    }

    private boolean isMoving() {
        // A move counts as running while either the scroller is animating or a curl animation is
        // under way.
        return !scroller.isFinished() || curlController.isAnimating();
    }

    public void goToPageIndex(int pageIndex) {
        viewerCore.showPage(pageIndex);
    }

    public void goToCfi(@NonNull String cfi) {
        viewerCore.requestPositionByEpubCfi(cfi, false);
        viewerCore.flushCommands();
    }

    public void goToAcsPosition(@NonNull String acsPosition) {
        viewerCore.requestPositionByAcsPosition(acsPosition, false);
        viewerCore.flushCommands();
    }

    public void goToCharIndex(int spineIndex, int offset) {
        viewerCore.requestPositionByCharIndex(spineIndex, offset, false);
        viewerCore.flushCommands();
    }

    public void goToUri(@NonNull String uri) {
        viewerCore.requestPositionByUri(uri, false);
        viewerCore.flushCommands();
    }

    /**
     * The page-index requests register requestId; the renderer answers through
     * ViewerStateListener.onViewportChanged(requestId, pageIndex).
     */
    public void requestPageIndexOfCfi(int requestId, @NonNull String cfi) {
        viewerCore.requestPageIndexOfCfi(requestId, cfi);
        viewerCore.flushCommands();
    }

    public void requestPageIndexOfAcsPosition(int requestId, @NonNull String acsPosition) {
        viewerCore.requestPageIndexOfAcsPosition(requestId, acsPosition);
        viewerCore.flushCommands();
    }

    public void requestPageIndexOfCharIndex(int requestId, int spineIndex, int offset) {
        viewerCore.requestPageIndexOfCharIndex(requestId, spineIndex, offset);
        viewerCore.flushCommands();
    }

    public void requestPageIndexOfUri(int requestId, @NonNull String uri) {
        viewerCore.requestPageIndexOfUri(requestId, uri);
        viewerCore.flushCommands();
    }

    public void releasePageIndexRequest(int requestId) {
        viewerCore.releasePageIndexRequest(requestId);
        viewerCore.flushCommands();
    }

    /**
     * Request id to page index (-1 while unanswered); the live map.
     */
    @NonNull
    public HashMap<Integer, Integer> getNavigationPointEvaluatedPages() {
        return viewerCore.getRequestedPageIndexes();
    }

    /**
     * The receiver gets the CFI of the reading position the renderer reports next.
     */
    public void getBookmark(@NonNull BookmarkReceiver<String> receiver) {
        // Each call asks for a save-state report. A receiver added while another request is still
        // unanswered is answered by the same report.
        bookmarkReceivers.add(receiver);
        viewerCore.requestSaveState();
        viewerCore.flushCommands();
    }

    // endregion

    // region state

    /**
     * The indexes of the visible pages, or null before the first layout.
     */
    @Nullable
    public List<Integer> getCurrentPageIndexes() {
        // Gives one index, or two when a second page is shown in the spread.
        if (viewerCore.isDestroyed() || viewerCore.getFirstPageIndex() < 0) {
            return null;
        }
        final List<Integer> indexes = new ArrayList<>(2);
        indexes.add(viewerCore.getFirstPageIndex());
        if (viewerCore.getSecondPageIndex() >= 0) {
            indexes.add(viewerCore.getSecondPageIndex());
        }
        return indexes;
    }

    /**
     * 0 until the renderer has paginated the book.
     */
    public int getPageCount() {
        return viewerCore.isDestroyed() ? 0 : viewerCore.getSpineItemCount();
    }

    @Nullable
    public PageProgression getPageProgression() {
        return viewerCore.getPageProgression();
    }

    @NonNull
    public PageSpread getFirstPageSpread() {
        return viewerCore.getFirstPageSpread();
    }

    @NonNull
    public PageSpread getSecondPageSpread() {
        return viewerCore.getSecondPageSpread();
    }

    public boolean isVerticalScroll() {
        return scroller.isVertical();
    }

    public float getZoomScale() {
        return scroller.getFitScale();
    }

    public boolean isZoomed() {
        // Compares the scroller's fit scale with MIN_SCALE, so any zoom above 1 counts.
        return getZoomScale() > MIN_SCALE;
    }

    /**
     * Scales the current spread to scale (clamped to 1..maxScale) around the view point (x, y).
     */
    public void zoomTo(float x, float y, float scale) {
        // Clamps the request, for example 5 becomes 4 with the default maxScale, and 0.5 becomes
        // 1.
        final float target = Math.max(MIN_SCALE, Math.min(scale, maxScale));
        final float current = scroller.getFitScale();
        // No change means no layout work and no onScaleChanged call.
        if (target == current) {
            return;
        }
        // Going from scale 1 to 2 gives ratio 2. With x = 300 and the spread's left at 100, the
        // first offset is (300 − 100) × (1 − 2) = −200 px.
        final float ratio = target / current;
        // The spread's origin is read before zoomBy, so the offset is computed against the
        // position it had before the zoom.
        final int left = viewerCore.getSpreadLeft(1);
        final int top = viewerCore.getSpreadTop(1);
        scroller.zoomBy(ratio);
        // Keeps the content under (x, y) in place, then pulls the spread back inside the view.
        viewerCore.offsetSpreadRect(1, (int) ((x - left) * (1 - ratio)), (int) ((y - top) * (1 - ratio)));
        viewerCore.offsetSpreadRect(1, -scroller.getHorizontalOverflow(), -scroller.getVerticalOverflow());
        // After the spread rectangle has moved, the slots are laid out again, the scale reaches
        // the compositor, and the change is announced. Only then does the listener get the new
        // statuses.
        scroller.layoutSpreads();
        compositor.setScale(target);
        scroller.notifySpreadChanged();
        if (pageManipulationCompleteListener != null) {
            pageManipulationCompleteListener.onScaleChanged(scroller.getPageStatuses());
        }
    }

    // endregion

    // region selection and text

    public boolean isSelecting() {
        return selectionManager.isSelecting();
    }

    /**
     * The renderer selects the word at (x, y) and reports its bounds.
     */
    public void startSelection(float x, float y) {
        // The same point at both ends lets the renderer choose the word there, as the comment
        // above says.
        setSelectionPoints(new PointF(x, y), new PointF(x, y));
    }

    public void setSelectionPoints(@NonNull PointF start, @NonNull PointF end) {
        viewerCore.setSelectionPoints(start, end);
        viewerCore.flushCommands();
    }

    /**
     * The selection ends when the renderer answers the clear with empty bounds (onTextSelected), so
     * it is reported after the caller's own work, such as the tap that cancelled it.
     */
    public void cancelSelection() {
        // The handle state is reset at once, but the bounds are cleared only when onTextSelected
        // brings back bounds that are not a range.
        viewerCore.clearSelection();
        viewerCore.flushCommands();
        selectionManager.resetHandleState();
    }

    /**
     * The key (a CFI) of the latest selection; kept after the selection ends.
     */
    @Nullable
    public String getCfiFromPreviousSelection() {
        return lastSelectionKey;
    }

    public void requestText(@NonNull String cfi, @NonNull TextReceiveListener listener) {
        viewerCore.requestText(cfi, listener);
        viewerCore.flushCommands();
    }

    // endregion

    // region search

    public void startSearch(@NonNull String text, boolean caseSensitive, boolean wrap) {
        // The results arrive through the core; getNumberOfMatches and getFocusedMatchPage read
        // them.
        viewerCore.findText(text, caseSensitive, wrap);
        viewerCore.flushCommands();
    }

    public void cancelSearch() {
        viewerCore.clearSearch();
        viewerCore.flushCommands();
    }

    public void searchNext() {
        viewerCore.searchNext();
        viewerCore.flushCommands();
    }

    public void searchPrevious() {
        viewerCore.searchPrevious();
        viewerCore.flushCommands();
    }

    /**
     * -1 before any answer.
     */
    public int getNumberOfMatches() {
        return viewerCore.getSearchMatchCount();
    }

    /**
     * The page index of the focused match, or -1.
     */
    public int getFocusedMatchPage() {
        return viewerCore.getSearchFocusIndex();
    }

    // endregion

    // region touch

    /**
     * Sends the tap to the renderer as a pointer down and up; the renderer answers with what lies
     * there (a link, an image, a note, or nothing), and the listener then gets one TapEvent.
     */
    public void hitTest(@NonNull TapEventListener.TapType tapType, @NonNull MotionEvent event,
                        @NonNull TapEventListener listener) {
        // Only the tap type, position and listener are kept. The event's other fields are not
        // used.
        pendingTap = new PendingTap(tapType, event.getX(), event.getY(), listener);
        final long time = SystemClock.uptimeMillis();
        // A down and an up at the same time and position make a zero-length tap for the renderer.
        // Each event is recycled once it has been sent.
        final MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);
        final MotionEvent up = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, event.getX(), event.getY(), 0);
        viewerCore.sendPointerEvent(down);
        viewerCore.sendPointerEvent(up);
        down.recycle();
        up.recycle();
        viewerCore.flushCommands();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewerCore.isDestroyed()) {
            return false;
        }
        // A selection handle drag takes the touch before any detector sees it.
        if (selectionManager.onTouchEvent(event)) {
            return true;
        }
        // The caller's detector sees the touch, but its result does not decide whether this view
        // consumes it.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // While a pinch runs, neither the curl nor the scroll detector gets the touch.
        if (scaleDetector.isInProgress()) {
            return true;
        }
        // In curl mode, and also while a curl still animates, touches go to the curl controller,
        // and a frame is asked for so that the curl can redraw.
        if (scroller.isCurlIdle() || curlController.isAnimating()) {
            curlController.onTouchEvent(event);
            scheduleFrame();
            return true;
        }
        scrollDetector.onTouchEvent(event);
        final int action = event.getActionMasked();
        // On release after a drag, settle snaps the spread back inside the view. If onScroll never
        // fired, nothing moves.
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            settle();
        }
        return true;
    }

    /**
     * Slides the current spread back inside the view after a drag.
     */
    private void settle() {
        // Clamps the scroll into [minScroll, 0]. For example, scrollX 30 becomes 0, and scrollX
        // −5000 with a minimum of −2000 becomes −2000.
        final int x = Math.max(scroller.getMinScrollX(), Math.min(scroller.getScrollX(), 0));
        final int y = Math.max(scroller.getMinScrollY(), Math.min(scroller.getScrollY(), 0));
        scroller.startAnimatedScroll(x, y, slideAnimationDuration);
        scheduleFrame();
    }

    // endregion

    // region frames and layout

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (viewerCore.isDestroyed()) {
            return;
        }
        // The renderer, the scroller and the curl controller all get the new size before the
        // layout is redone.
        viewerCore.resizeDisplay(w, h);
        scroller.setViewSize(w, h);
        curlController.setViewSize(w, h);
        relayout();
    }

    private void relayout() {
        // A view width of 0 means no size has been set yet, so there is nothing to lay out.
        if (viewerCore.isDestroyed() || scroller.getViewWidth() == 0) {
            return;
        }
        // The scroller gets its own size again before applyLayout lays out the spreads.
        scroller.setViewSize(scroller.getViewWidth(), scroller.getViewHeight());
        scroller.applyLayout();
    }

    private void scheduleFrame() {
        if (!frameScheduled) {
            frameScheduled = true;
            postOnAnimation(frameCallback);
        }
    }

    private void onFrame() {
        if (viewerCore.isDestroyed()) {
            return;
        }
        // Both animations advance on every frame, because each call is a separate statement and
        // neither can skip the other.
        final boolean scrolling = scroller.computeScroll();
        final boolean curling = curlController.animate();
        if (scrolling || curling || dragging) {
            scheduleFrame();
            return;
        }
        // These steps run only once nothing is moving: edge adjustment, a flush, the move
        // callback, and then the listeners.
        scroller.adjustEdges();
        viewerCore.flushCommands();
        // The field is cleared before the callback runs, so a callback that starts another move
        // keeps its new callback.
        final Runnable callback = pendingMoveCallback;
        pendingMoveCallback = null;
        if (callback != null) {
            callback.run();
        }
        if (pageManipulationCompleteListener != null) {
            pageManipulationCompleteListener.onPageStatusesChanged(scroller.getPageStatuses());
        }
        if (pageScrollableStateListener != null) {
            // The first page index is reported as a string, along with whether the spread
            // overflows the view in each direction.
            pageScrollableStateListener.onScrollableStateChanged(String.valueOf(viewerCore.getFirstPageIndex()),
                    scroller.isWidthOverflowing(), scroller.isHeightOverflowing());
        }
    }

    /**
     * Runs after every state snapshot: reports the analysis, the drawing and page changes, and lays
     * out the neighbours once the renderer has them.
     */
    private void onStatesUpdated() {
        // Loaded means READY with at least one spine item. READY with none, or any other stage
        // except BLANK, counts as analysing.
        final ViewerProcessingStage stage = viewerCore.getProcessingStage();
        final boolean loaded = stage == ViewerProcessingStage.READY && viewerCore.getSpineItemCount() > 0;
        // The analysis start is reported once per load. The flag stops repeats until it finishes
        // or onError clears it.
        if (!loaded && stage != ViewerProcessingStage.BLANK && !analyzing) {
            analyzing = true;
            if (onAnalysisListener != null) {
                onAnalysisListener.onAnalysisStatusChanged(true);
            }
        }
        // A layout asked for before the book was loaded is applied as soon as it is.
        if (loaded && scroller.isLayoutPending()) {
            scroller.applyLayout();
        }
        if (loaded && analyzing) {
            analyzing = false;
            if (onAnalysisListener != null) {
                onAnalysisListener.onAnalysisFinished(true);
            }
        }
        // Only changes in the ready state are reported, as onDrawStarted or onDrawEnded.
        if (viewerCore.isReadyState() != drawing) {
            drawing = viewerCore.isReadyState();
            if (onDrawListener != null) {
                if (drawing) {
                    onDrawListener.onDrawStarted();
                } else {
                    onDrawListener.onDrawEnded();
                }
            }
        }
        if (!loaded) {
            return;
        }
        // During motion, the edge adjustment is left to onFrame once it settles. When nothing
        // moves, it is done here.
        if (isMoving() || dragging) {
            scheduleFrame();
        } else {
            scroller.adjustEdges();
        }
        compositor.refresh();
        final int pageIndex = viewerCore.getFirstPageIndex();
        final int pageCount = viewerCore.getSpineItemCount();
        // Slots are physical, so the edges swap in right-to-left books. With no page in slot 2, a
        // left-to-right book is at its end, while a right-to-left book is at its beginning.
        final boolean beginning = viewerCore.isRightToLeft() ? !viewerCore.hasSpreadInSlot2() : !viewerCore.hasSpreadInSlot0();
        final boolean end = viewerCore.isRightToLeft() ? !viewerCore.hasSpreadInSlot0() : !viewerCore.hasSpreadInSlot2();
        // A new page count also counts as a change, so a finished pagination is reported even when
        // the page index stays the same.
        if (pageIndex != lastPageIndex || pageCount != lastPageCount) {
            lastPageIndex = pageIndex;
            lastPageCount = pageCount;
            if (!keepScale && isZoomed()) {
                // Zooms back to 1 at the origin. zoomTo sends onScaleChanged before the page
                // change is reported.
                zoomTo(0, 0, MIN_SCALE);
            }
            if (onPageChangedListener != null) {
                onPageChangedListener.onPageChanged(pageIndex, viewerCore.getCurrentSpineIndex(), pageCount, beginning, end);
            }
        }
        if (onRequestMovingBlockListener != null) {
            // Each flag is reported only when it flips, true when an edge is reached and false
            // when it is left.
            if (end != reachedEnd) {
                onRequestMovingBlockListener.onRequestMovingToNextBlock(end);
            }
            if (beginning != reachedBeginning) {
                onRequestMovingBlockListener.onRequestMovingToPreviousBlock(beginning);
            }
        }
        reachedEnd = end;
        reachedBeginning = beginning;
    }

    private void answerTap(@NonNull TapEventListener.TargetType targetType, @Nullable Uri uri, @Nullable String markerId) {
        // The field is cleared before the listener runs, so the listener can start a new hitTest.
        // With no tap pending, the answer is dropped.
        final PendingTap tap = pendingTap;
        pendingTap = null;
        if (tap != null) {
            tap.listener.onTap(new TapEventListener.TapEvent(tap.tapType, tap.x, tap.y, false, targetType, uri, markerId));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A surface that appears after destroy is not attached.
        if (!viewerCore.isDestroyed()) {
            viewerCore.attachSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display is detached even after destroy.
        viewerCore.detachDisplay();
    }

    // endregion

    private static class PendingTap {
        final TapEventListener.TapType tapType;
        final float x;
        final float y;
        final TapEventListener listener;

        PendingTap(TapEventListener.TapType tapType, float x, float y, TapEventListener listener) {
            this.tapType = tapType;
            this.x = x;
            this.y = y;
            this.listener = listener;
        }
    }

    /**
     * Everything the renderer reports, turned into this view's work and listener calls.
     */
    private class CoreListener extends SimpleViewerStateListener implements ViewerFeedbackListener,
            ViewerVsyncRequestListener, ViewerBlockingTaskListener, ViewerSpreadStateListener,
            ViewerErrorListener, ScrollerSpreadStateListener {
        /**
         * A close is handled like any other state change, so the listeners see the drawing end and
         * the flags for the new state.
         */
        @Override
        public void onClosed() {
            onStatesUpdated();
        }

        /**
         * The layout is redone after the curl direction changes, with the progression now known.
         */
        @Override
        public void onScrollStarted() {
            // The progression is known now; curls turn the other way in right-to-left books.
            curlController.setCurlDirection(viewerCore.isRightToLeft()
                    ? CurlController.CurlDirection.LEFT_TO_RIGHT : CurlController.CurlDirection.RIGHT_TO_LEFT);
            relayout();
        }

        @Override
        public void onSelectionCreated(int spineIndex, int pageInItem, @NonNull String acsPosition,
                                       @NonNull String cfi, @NonNull CssSelectorContainer container) {
            // The receivers are copied and the list cleared before any callback runs. A receiver
            // that calls getBookmark again is therefore answered by the next report, not this one.
            // An empty CFI is passed on as null.
            final ArrayList<BookmarkReceiver<String>> receivers = new ArrayList<>(bookmarkReceivers);
            bookmarkReceivers.clear();
            for (BookmarkReceiver<String> receiver : receivers) {
                receiver.onReceive(cfi.isEmpty() ? null : cfi);
            }
        }

        @Override
        public void onTextSelected(@NonNull String selectionKey, @NonNull SelectionBounds bounds) {
            // Bounds that are not a range (for example the answer to cancelSelection) only clear
            // the drawn bounds; lastSelectionKey stays.
            if (!bounds.isRange()) {
                selectionManager.clearBounds();
                return;
            }
            lastSelectionKey = selectionKey;
            // The range's two ends become the bounds params: start and end rectangles, the handle
            // direction at each end, and whether the range is reversed.
            selectionManager.startSelection(selectionKey, new SelectionBoundsParams(
                    bounds.getRange().getStart().getBounds(), bounds.getRange().getEnd().getBounds(),
                    bounds.getRange().getStart().getDirection(), bounds.getRange().getEnd().getDirection(),
                    bounds.getRange().isReversed()));
        }

        @Override
        public void onNoteTapped(String elementId) {
            answerTap(TapEventListener.TargetType.MARKER, null, elementId);
        }

        @Override
        public void onImageTapped(String src) {
            answerTap(TapEventListener.TargetType.IMAGE, Uri.parse(src), null);
        }

        @Override
        public void onLinkTapped(String href) {
            // Only a scheme other than file or content counts as external. An https href is
            // external, and a relative href with no scheme is internal.
            final Uri uri = Uri.parse(href);
            final String scheme = uri.getScheme();
            final boolean external = scheme != null && !scheme.equals("file") && !scheme.equals("content");
            answerTap(external ? TapEventListener.TargetType.EXTERNAL_LINK : TapEventListener.TargetType.INTERNAL_LINK, uri, null);
        }

        @Override
        public void onMediaPlayed(String src) {
            answerTap(TapEventListener.TargetType.VIDEO, Uri.parse(src), null);
        }

        @Override
        public void onToggled(int layer, boolean show) {
        }

        @Override
        public void onFlagChanged(int flag, boolean enabled) {
        }

        @Override
        public void onAnnotation(int contentId, @NonNull String message) {
            // Passes on the content id and message, for the caller's messages from injected
            // scripts.
            if (javaScriptMessageListener != null) {
                javaScriptMessageListener.onMessage(contentId, message);
            }
        }

        @Override
        public void onCleared() {
            // A tap that hit nothing still gets exactly one TapEvent, of type NONE.
            answerTap(TapEventListener.TargetType.NONE, null, null);
        }

        @Override
        public void onVsyncRequested() {
            // Both the renderer's vsync requests and the end of a blocking task run one frame
            // through the same coalesced loop.
            scheduleFrame();
        }

        @Override
        public void onFinishBlockingTask() {
            scheduleFrame();
        }

        @Override
        public void onFinishNonBlockingTask() {
        }

        @Override
        public void onLoadAdjacentSpread() {
            // A newly loaded neighbour spread can change which edges the scroller must keep.
            scroller.adjustEdges();
        }

        @Override
        public void onFinishResizeImmediately() {
            relayout();
        }

        @Override
        public void onError(@NonNull ViewerError error) {
            // A failure during analysis ends it with success false. Errors at other times do not
            // reach the analysis listener.
            if (analyzing) {
                analyzing = false;
                if (onAnalysisListener != null) {
                    onAnalysisListener.onAnalysisFinished(false);
                }
            }
        }

        @Override
        public void onSpreadChanged() {
            // The compositor refreshes whenever the scroller or the core moves a spread.
            compositor.refresh();
        }

        @Override
        public void onPrimarySpreadLaidOut() {
            // The selection manager works in the primary spread's rectangle (slot 1), so handle
            // hit tests follow that spread's layout.
            selectionManager.updateViewRect(viewerCore.getSpreadRect(1));
        }
    }

    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running slide, so the finger takes over from the current
            // position.
            scroller.abortAnimation();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            dragging = true;
            // Unzoomed, a vertical book scrolls only in Y and a horizontal book only in X; zoomed,
            // both axes move. For example, vertical and unzoomed gives dx = 0 and a clamped dy.
            final float dx = scroller.isVertical() && !isZoomed() ? 0 : scroller.clampHorizontalScroll(distanceX);
            final float dy = scroller.isVertical() || isZoomed() ? scroller.clampVerticalScroll(distanceY) : 0;
            scroller.scrollBy((int) dx, (int) dy);
            scroller.notifySpreadChanged();
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (pinchGestureListener != null) {
                pinchGestureListener.onPinchStart(getZoomScale());
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The pinch factor multiplies the current scale, so a factor of 1.1 at scale 2 asks
            // for 2.2, which zoomTo clamps and centres on the focus point.
            zoomTo(detector.getFocusX(), detector.getFocusY(), getZoomScale() * detector.getScaleFactor());
            if (pinchGestureListener != null) {
                pinchGestureListener.onPinching(getZoomScale());
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (pinchGestureListener != null) {
                pinchGestureListener.onPinchEnd(getZoomScale());
            }
        }
    }

    /**
     * A finished curl that kept its attach side turns the page to that side's slot; one that fell
     * back leaves the page as it was.
     */
    private class CurlEventListenerImpl implements CurlController.CurlEventListener {
        @Override
        public boolean canStart(@NonNull PhysicalDirection direction, @NonNull CurlController.EventType event) {
            // A curl may start only when the renderer is ready and the slot on that side holds a
            // spread: slot 0 for LEFT, slot 2 for RIGHT.
            return viewerCore.isReadyState() && (direction == PhysicalDirection.LEFT
                    ? viewerCore.hasSpreadInSlot0() : viewerCore.hasSpreadInSlot2());
        }

        @Override
        public void onCurlStarted(@NonNull PhysicalDirection direction) {
            // A curl released at its end point has ended already, before it reports its start.
            if (curlAttachMode != null) {
                curlDirection = direction;
            }
            scheduleFrame();
        }

        @Override
        public void onCurlEnded() {
            // The page turns only when the attach mode and the direction agree, for example
            // CURL_LEFT with LEFT turns forward. Any other mix leaves the page where it was.
            if (curlAttachMode == MarsCompositor.AttachMode.CURL_LEFT && curlDirection == PhysicalDirection.LEFT) {
                viewerCore.beginPageTurnForward();
            } else if (curlAttachMode == MarsCompositor.AttachMode.CURL_RIGHT && curlDirection == PhysicalDirection.RIGHT) {
                viewerCore.beginPageTurnBackward();
            }
            curlAttachMode = null;
            curlDirection = null;
            // The centre setting is restored from the chosen animation, and the slots are laid out
            // again for whatever page is now current.
            compositor.setCurlCenterEnabled(scroller.getTransitionAnimation() == PageTransitionAnimation.CURL);
            scroller.layoutSpreads();
            scroller.notifySpreadChanged();
        }

        @Override
        public boolean canAttach(@NonNull PhysicalDirection direction) {
            // Asked as a curl toward this side starts, which may end before onCurlStarted.
            curlDirection = direction;
            // The direction is recorded before the check, so onCurlEnded knows it even if
            // onCurlStarted comes later.
            return canStart(direction, CurlController.EventType.API);
        }

        @Override
        public void onAttachModeChanged(@NonNull MarsCompositor.AttachMode mode) {
            // Stored for onCurlEnded and CurlRenderer, and passed to the compositor so that it
            // prepares the matching textures.
            curlAttachMode = mode;
            compositor.setAttachMode(mode);
        }

        @Override
        public void onUpdate() {
            scheduleFrame();
        }
    }

    /**
     * Draws the page curl over the renderer's output while a curl runs.
     */
    private class CurlRenderer implements Renderer {
        /**
         * Set false by reset and dispose, so the meshes are built again on the next draw on the
         * current context.
         */
        private boolean meshesReady;

        @Override
        public void reset() {
            meshesReady = false;
        }

        @Override
        public void draw(@NonNull GraphicsContext context) {
            if (!meshesReady) {
                curlController.initGl(context);
                meshesReady = true;
            }
            // The curl is drawn only while attached, using the primary and secondary textures the
            // compositor keeps.
            if (curlAttachMode != null) {
                curlController.draw(compositor.getPrimaryTextureContext(), compositor.getSecondaryTextureContext());
            }
        }

        @Override
        public void dispose() {
            // The meshes are released, and the flag lets a later draw build them again.
            curlController.releaseMeshes();
            meshesReady = false;
        }
    }

    // region nested types

    public enum PageTransitionAnimation {
        SLIDE,
        CURL
    }

    /**
     * A spine item and a CSS selector inside it, as the renderer reports a reading position.
     */
    public static class CssSelectorContainer {
        private final int spineIndex;
        @NonNull
        private final String selector;

        public CssSelectorContainer(int spineIndex, @NonNull String selector) {
            this.spineIndex = spineIndex;
            this.selector = selector;
        }

        public int getSpineIndex() {
            return spineIndex;
        }

        @NonNull
        public String getSelector() {
            return selector;
        }
    }

    /**
     * A character position: the spine item and the character offset in it.
     */
    public static class CharIndexContainer {
        /**
         * request passes startIndex and endIndex to requestPositionByCharIndex in the two places
         * where goToCharIndex passes the spine index and the offset.
         */
        private final int startIndex;
        private final int endIndex;

        public CharIndexContainer(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    /**
     * Where open() starts: a CFI, an ACS position, a character index, or the start of the book.
     */
    public static class InitialReference {
        @Nullable
        private final String cfi;
        @Nullable
        private final String acsPosition;
        @Nullable
        private final CharIndexContainer charIndex;

        private InitialReference(@Nullable String cfi, @Nullable String acsPosition,
                                 @Nullable CharIndexContainer charIndex) {
            this.cfi = cfi;
            this.acsPosition = acsPosition;
            this.charIndex = charIndex;
        }

        @NonNull
        public static InitialReference fromCfi(@NonNull String cfi) {
            return new InitialReference(cfi, null, null);
        }

        @NonNull
        public static InitialReference fromAcsPosition(@NonNull String acsPosition) {
            return new InitialReference(null, acsPosition, null);
        }

        @NonNull
        public static InitialReference fromCharIndex(@NonNull CharIndexContainer charIndex) {
            return new InitialReference(null, null, charIndex);
        }

        @NonNull
        public static InitialReference none() {
            return new InitialReference(null, null, null);
        }

        /**
         * The first field that is set wins: CFI, then ACS position, then character index, then the
         * default position. The factories set only one.
         */
        void request(@NonNull ViewerCore viewerCore) {
            if (cfi != null) {
                viewerCore.requestPositionByEpubCfi(cfi, false);
            } else if (acsPosition != null) {
                viewerCore.requestPositionByAcsPosition(acsPosition, false);
            } else if (charIndex != null) {
                viewerCore.requestPositionByCharIndex(charIndex.getStartIndex(), charIndex.getEndIndex(), false);
            } else {
                viewerCore.requestPositionDefault(false);
            }
        }
    }

    /**
     * A visible page: its index and its rectangle in the view.
     */
    public static class PageStatus {
        private final int pageIndex;
        private final int viewWidth;
        private final int viewHeight;
        @NonNull
        private final RectF rect;

        public PageStatus(int pageIndex, int viewWidth, int viewHeight, @NonNull RectF rect) {
            this.pageIndex = pageIndex;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.rect = rect;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public int getViewWidth() {
            return viewWidth;
        }

        public int getViewHeight() {
            return viewHeight;
        }

        @NonNull
        public RectF getRect() {
            return rect;
        }
    }

    /**
     * The two ends of a selection in view coordinates; reversed when the start lies after the end.
     */
    public static class SelectionBoundsParams {
        @NonNull
        public final Rect startRect;
        @NonNull
        public final Rect endRect;
        @NonNull
        public final SelectionHandleDirection startDirection;
        @NonNull
        public final SelectionHandleDirection endDirection;
        /**
         * Passed on as the range reports it in onTextSelected.
         */
        public final boolean reversed;

        public SelectionBoundsParams(@NonNull Rect startRect, @NonNull Rect endRect,
                                     @NonNull SelectionHandleDirection startDirection,
                                     @NonNull SelectionHandleDirection endDirection, boolean reversed) {
            this.startRect = startRect;
            this.endRect = endRect;
            this.startDirection = startDirection;
            this.endDirection = endDirection;
            this.reversed = reversed;
        }
    }

    /**
     * All the settings that shape the content; applyContentViewStyle() sends them. Colours given as
     * ints are ARGB.
     */
    public static class ContentViewStyle {
        /**
         * ContentColor.empty is sent as is by applyTo, like any chosen colour.
         */
        private ContentColor textColor = ContentColor.empty;
        private ContentColor selectionColor = ContentColor.empty;
        private ContentColor backgroundColor = ContentColor.empty;
        private ContentColor linkColor = ContentColor.empty;
        private int pageForegroundColor = 0xFF000000;
        private int pageBackgroundColor = 0xFFFFFFFF;
        private int highlightColor = 0x80FFCC00;
        private int searchHighlightColor = 0xFF00FF00;
        private int searchFocusColor = 0xFF000000;
        private int selectionHandleColor = 0xFF000000;
        private int markerColor = 0xFFFFFF00;
        private int fontSize = 16;
        private int gutterWidth;
        private int marginTop;
        private int marginRight;
        private int marginBottom;
        private int marginLeft;
        /**
         * Both are sent as CSS rules only when positive. -1 here and 0 for word spacing add no
         * rule.
         */
        private float lineHeight = -1;
        private float wordSpacing;
        private boolean spreadEnabled;
        private boolean pageNumberEnabled;
        private boolean progressEnabled;
        @Nullable
        private String userStyleSheet;
        @NonNull
        private String headerText = "";
        @NonNull
        private FontFamily fontFamily = FontFamily.DEFAULT;

        public void setTextColor(@NonNull ContentColor color) {
            textColor = color;
        }

        public void setSelectionColor(@NonNull ContentColor color) {
            selectionColor = color;
        }

        public void setBackgroundColor(@NonNull ContentColor color) {
            backgroundColor = color;
        }

        public void setLinkColor(@NonNull ContentColor color) {
            linkColor = color;
        }

        public void setPageForegroundColor(int argb) {
            pageForegroundColor = argb;
        }

        public void setPageBackgroundColor(int argb) {
            pageBackgroundColor = argb;
        }

        public void setHighlightColor(int argb) {
            highlightColor = argb;
        }

        public void setSearchHighlightColor(int argb) {
            searchHighlightColor = argb;
        }

        public void setSearchFocusColor(int argb) {
            searchFocusColor = argb;
        }

        public void setSelectionHandleColor(int argb) {
            selectionHandleColor = argb;
        }

        public void setMarkerColor(int argb) {
            markerColor = argb;
        }

        /**
         * In CSS pixels.
         */
        public void setFontSize(int px) {
            fontSize = px;
        }

        /**
         * Kept for the spread layout; the renderer takes no gutter width.
         */
        public void setGutterWidth(int px) {
            gutterWidth = px;
        }

        public void setMarginTop(int px) {
            marginTop = px;
        }

        public void setMarginRight(int px) {
            marginRight = px;
        }

        public void setMarginBottom(int px) {
            marginBottom = px;
        }

        public void setMarginLeft(int px) {
            marginLeft = px;
        }

        /**
         * A multiple of the font size; -1 keeps the style sheet's own line height.
         */
        public void setLineHeight(float lineHeight) {
            this.lineHeight = lineHeight;
        }

        public void setWordSpacing(float px) {
            wordSpacing = px;
        }

        public void setSpreadEnabled(boolean enabled) {
            spreadEnabled = enabled;
        }

        public void setPageNumberEnabled(boolean enabled) {
            pageNumberEnabled = enabled;
        }

        public void setProgressEnabled(boolean enabled) {
            progressEnabled = enabled;
        }

        public void setUserStyleSheet(@Nullable String css) {
            userStyleSheet = css;
        }

        /**
         * The text of the running header, shown with the page number.
         */
        public void setHeaderText(@NonNull String text) {
            headerText = text;
        }

        public void setFontFamily(@NonNull FontFamily fontFamily) {
            this.fontFamily = fontFamily;
        }

        public int getGutterWidth() {
            return gutterWidth;
        }

        /**
         * The top margin, which MarsScroller also keeps as the gap between spreads.
         */
        public int getMarginTopSetting() {
            return marginTop;
        }

        void applyTo(@NonNull ViewerCore viewerCore) {
            // Every field is sent on each call, so applyTo sends every setting at once, changed or
            // not.
            viewerCore.setTextColor(textColor);
            viewerCore.setSelectionColor(selectionColor);
            viewerCore.setBackgroundColor(backgroundColor);
            viewerCore.setLinkColor(linkColor);
            viewerCore.setPageForegroundColor(pageForegroundColor);
            viewerCore.setPageBackgroundColor(pageBackgroundColor);
            viewerCore.setHighlightColor(highlightColor);
            viewerCore.setSearchHighlightColor(searchHighlightColor);
            viewerCore.setSearchFocusColor(searchFocusColor);
            viewerCore.setSelectionHandleColor(selectionHandleColor);
            viewerCore.setMarkerColor(markerColor);
            viewerCore.setFontSize(fontSize);
            viewerCore.setFontFamily(fontFamily);
            viewerCore.setPadding(marginTop, marginRight, marginBottom, marginLeft);
            viewerCore.setSpreadPaged(spreadEnabled);
            // The renderer has no line-height or word-spacing setting of its own (its spacing
            // command spaces letters): a set line height or word spacing overrides the style sheet's.
            final String rules = (lineHeight > 0 ? "html { line-height: " + lineHeight + " !important; }" : "")
                    + (wordSpacing > 0 ? "html { word-spacing: " + wordSpacing + "px !important; }" : "");
            // For example, lineHeight 1.5 with no word spacing appends "html { line-height: 1.5
            // !important; }" to the user style sheet, or uses the rule alone when that sheet is
            // null. With no rules, the user sheet is sent unchanged.
            viewerCore.setUserStyleSheet(rules.isEmpty()
                    ? userStyleSheet
                    : (userStyleSheet != null ? userStyleSheet : "") + rules);
            // The first header slot carries the page number with the header text, and the second
            // carries the progress. Both use the font size and the page foreground colour.
            final PageHeaderSettings header = new PageHeaderSettings();
            header.firstEnabled = pageNumberEnabled;
            header.firstSize = fontSize;
            header.firstText = headerText;
            header.firstColor = pageForegroundColor;
            header.secondEnabled = progressEnabled;
            header.secondSize = fontSize;
            header.secondColor = pageForegroundColor;
            viewerCore.setPageHeader(header);
        }
    }

    // endregion

    // region listener types

    public interface TouchEventWithSelectingListener {
        /**
         * Returns true when the touch is taken (a handle drag); action is MotionEvent's action.
         */
        boolean onTouchEvent(@NonNull PointF point, int action);
    }

    public interface SelectionEventListener {
        void onSelectionStarted();

        void onSelectionBoundsChanged(@NonNull SelectionBoundsParams bounds);

        void onSelectionFinished(@NonNull String selectionKey);
    }

    public interface TapEventListener {
        void onTap(@NonNull TapEvent event);

        enum TapType {
            SINGLE_TAP,
            DOUBLE_TAP
        }

        enum TargetType {
            NONE,
            UNKNOWN,
            INTERNAL_LINK,
            EXTERNAL_LINK,
            IMAGE,
            VIDEO,
            MARKER
        }

        class TapEvent {
            @NonNull
            public final TapType tapType;
            public final float x;
            public final float y;
            /**
             * answerTap always passes false here.
             */
            public final boolean pressed;
            @NonNull
            public final TargetType targetType;
            @Nullable
            public final Uri uri;
            @Nullable
            public final String markerId;

            public TapEvent(@NonNull TapType tapType, float x, float y, boolean pressed,
                            @NonNull TargetType targetType, @Nullable Uri uri, @Nullable String markerId) {
                this.tapType = tapType;
                this.x = x;
                this.y = y;
                this.pressed = pressed;
                this.targetType = targetType;
                this.uri = uri;
                this.markerId = markerId;
            }
        }
    }

    /**
     * Gets the text of a CFI range: receive(text), or reset() when there is none.
     */
    public interface TextReceiveListener extends TextReceiver {
    }

    public interface OnAnalysisListener {
        void onAnalysisStatusChanged(boolean analyzing);

        void onAnalysisFinished(boolean success);
    }

    /**
     * Started when the renderer shows the laid-out content, ended when it withdraws it (a new
     * layout).
     */
    public interface OnDrawListener {
        void onDrawStarted();

        void onDrawEnded();
    }

    public interface OnPageChangedListener {
        void onPageChanged(int pageIndex, int spineIndex, int pageCount, boolean reachedBeginning, boolean reachedEnd);
    }

    public interface OnRequestMovingBlockListener {
        void onRequestMovingToNextBlock(boolean inNextBlock);

        void onRequestMovingToPreviousBlock(boolean inPreviousBlock);
    }

    public interface PageScrollableStateListener {
        void onScrollableStateChanged(@NonNull String region, boolean horizontal, boolean vertical);
    }

    public interface PinchGestureListener {
        void onPinchStart(float scale);

        void onPinching(float scale);

        void onPinchEnd(float scale);
    }

    public interface PageManipulationCompleteListener {
        void onPageStatusesChanged(@NonNull List<PageStatus> statuses);

        void onScaleChanged(@NonNull List<PageStatus> statuses);
    }

    public interface JavaScriptMessageListener {
        void onMessage(int contentId, @NonNull String message);
    }

    public interface DefaultVideoPosterProvider {
        @Nullable
        InputStream getDefaultVideoPosterStream();

        @Nullable
        String getDefaultVideoPosterMimeType();
    }

    // endregion
}
