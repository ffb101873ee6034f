/*
 * A FrameLayout that shows a book through one of two engines: a MarsView for reflowable EPUB
 * containers or a BookView for fixed-layout containers. open() calls clear() first, which destroys
 * both, so at most one engine exists at a time. Most public methods check which engine field is
 * non-null, forward to it, and convert its 0-based page indexes and enums into 1-based page
 * numbers and this package's types. Settings and listeners are stored in fields so
 * createMarsView() and createBookView() can replay them onto each new engine. Inner adapter
 * classes turn engine callbacks into calls on the client listeners, and OnAnalysisListenerNotifier
 * tracks when analysis starts and ends.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import com.talbeza.bookreader.container.AbstractFixedLayoutContainer;
import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;
import com.talbeza.bookreader.container.Container;
import com.talbeza.bookreader.container.PageProgressionDirection;
import com.talbeza.bookreader.container.cfi.CfiParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.chogazo.core.BlankPageData;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.mars.core.BookmarkReceiver;
import jp.welvimex.android.mars.core.GutterMode;
import jp.welvimex.android.mars.core.Marker;
import jp.welvimex.android.mars.core.MarsInitParams;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.MediaPlaybackPolicy;
import jp.welvimex.android.mars.core.NavErrorHandler;
import jp.welvimex.android.mars.core.OpfErrorHandler;
import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.PageCountsCacheChangeListener;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.SimpleViewerStateListener;
import jp.welvimex.android.mars.core.epub.PageProgression;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Container} の内容を表示し、ページ遷移を行う View です。
 */
public class BookPageView extends FrameLayout {


    /**
     * ページ遷移アニメーションの種類です。
     */
    public enum PageAnimationType {
        /**
         * めくりモーションのアニメーション
         */
        CURL,
        /**
         * スライドモーションのアニメーション
         */
        SLIDE,
        /**
         * スクロール移動
         */
        SCROLL
    }

    /**
     * 音声または動画の再生タイミングを示します。
     */
    public enum MediaPlayingType {
        /**
         * ページが切り替わると再生を終了します。
         */
        PAUSE_ON_PAGE_CHANGE,
        /**
         * ファイルが切り替わると再生を終了します。
         */
        PAUSE_ON_FILE_CHANGE
    }

    /**
     * Options for search(): IGNORE_CASE clears the case-sensitive flag passed to
     * MarsView.startSearch, and WRAP is passed through as its wrap flag.
     */
    public enum SearchOption {
        IGNORE_CASE,
        WRAP
    }

    /**
     * One stateless comparator shared by both page-status adapters; it orders PageArea arrays by
     * ascending page number before they reach the scroll or scale listener.
     */
    private static final PageAreaComparator pageAreaComparator = new PageAreaComparator();
    
    /**
     * Read when an engine is created and again on every updateViews(), so configuration changes
     * reach an open book only after refresh() or a size change.
     */
    private final Configuration configuration = new Configuration();
    /**
     * Fixed-layout engine; non-null only from openFixedLayout() until clear() or a later open().
     */
    @Nullable private BookView bookView;
    /**
     * Reflowable engine; package-visible so the numbered callback classes can reach it. Non-null
     * only from open() of an EPUB container until clear(), which also runs when MarsView reports
     * failed analysis.
     */
    @Nullable MarsView marsView;

    /**
     * Overlay that draws the selection handles. The default handles are bound to it, so it is
     * created before setStartSelectionHandle(null) runs.
     */
    private SelectionHandleView selectionHandleView;
    private VideoPosterProvider defaultVideoPosterProvider;

    private ScrollIndicatorView scrollIndicatorView;

    // NOTE: ページの変化を通知するリスナー。
    private final OnPageChangedListenerImpl pageChangedListenerImpl = new OnPageChangedListenerImpl();
    /**
     * Receives MarsView analysis events and feeds them into analysisListenerNotifier.
     */
    private final OnAnalysisListenerImpl analysisListenerImpl = new OnAnalysisListenerImpl();
    /**
     * Receives BookView stage changes: LAYOUT starts analysis tracking, READY ends it and reports
     * the page.
     */
    private final ViewerStageChangeListenerImpl viewerStageChangeListenerImpl = new ViewerStageChangeListenerImpl();
    /**
     * Single source of analysis start and end notifications for both engines.
     */
    private final OnAnalysisListenerNotifier analysisListenerNotifier = new OnAnalysisListenerNotifier();

    /**
     * Work run once analysis ends. OnAnalysisListenerNotifier.endAnalysis() runs and empties it,
     * clear() drops it unrun; a ConcurrentHashMap backs the set so concurrent access does not
     * corrupt it.
     */
    private final Set<Runnable> pendingRunnables = Collections.newSetFromMap(new ConcurrentHashMap<Runnable, Boolean>());
    /**
     * Copy of the latest touch event with two or more pointers, so pinch start and end can report
     * finger positions. Owned here: recycled when replaced and on clear().
     */
    @Nullable
    private MotionEvent lastMultiTouchEvent;
    private final ViewerErrorListenerImpl viewerErrorListenerImpl = new ViewerErrorListenerImpl();
    private final OnErrorListenerImpl errorListenerImpl = new OnErrorListenerImpl();
    /**
     * One policy object, refilled and handed to MarsView by applyMediaPlaybackPolicy() each time a
     * playing type changes or a MarsView is created.
     */
    private final MediaPlaybackPolicy mediaPlaybackPolicy = new MediaPlaybackPolicy();
    
    /**
     * Keeps cacheDataFromMars in step with the page-count cache MarsView reports.
     */
    private final PageCountsCacheChangeListenerImpl pageCountsCacheListenerImpl = new PageCountsCacheChangeListenerImpl();
    /**
     * Answers true to every OPF problem callback MarsView makes.
     */
    private final OpfErrorHandlerImpl opfErrorHandlerImpl = new OpfErrorHandlerImpl();
    /**
     * Answers true to every navigation-document problem callback MarsView makes.
     */
    private final NavErrorHandlerImpl navErrorHandlerImpl = new NavErrorHandlerImpl();

    /**
     * One-shot listeners from searchNext()/searchPrevious() still waiting for a result;
     * clearSearchFocus() cancels them and clear() drops them.
     */
    private final ArrayList<SearchFocusChangeListener> searchFocusListeners = new ArrayList<SearchFocusChangeListener>();

    /**
     * Long-lived state listener that matches MarsView page-index replies to pending
     * getPageNumberOf() callbacks.
     */
    private final PageNumberConverter pageNumberConverter = new PageNumberConverter();

    /**
     * Mapped per engine by applyPageAnimation(); SLIDE is the default.
     */
    private PageAnimationType pageAnimationType = PageAnimationType.SLIDE;

    /**
     * Registered with MarsView only when injectPlayerScript() finds a media kind that uses the
     * external player.
     */
    private JavaScriptMessageListenerImpl jsMessageListenerImpl = new JavaScriptMessageListenerImpl();

    /**
     * 設定された最大ズーム倍率を保持します。
     */
    private float maxClampedScale = 4f;
    /**
     * ページが切り替わる際のアニメーションの速度を保持します。
     */
    private int slideAnimationDuration = 250;
    /**
     * ページ切り替えをフリック操作で制御可能かを保持します。
     */
    private boolean flickSwitchingEnabled = false;
    /**
     * Scale の維持を保持します。
     */
    private boolean keepScale = false;
    private float touchScaleUnused = 1f;

    /**
     * ファイルの復号化に必要な情報を保持します。
     */
    private int fileScrambleKey = 0;
    /**
     * Read once when a reflowable book opens and passed to the container's file provider; changing
     * it later does not affect the open book.
     */
    @Nullable private FileScrambleListener fileScrambleListener;

    /**
     * Receives taps from both engines, through GestureListenerImpl for MarsView and
     * TapEventListenerImpl for BookView.
     */
    @Nullable private TapEventListener tapEventListener;
    /**
     * Both playing types start at PAUSE_ON_PAGE_CHANGE; changing either rebuilds the MarsView
     * media policy.
     */
    @NonNull private MediaPlayingType audioPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
    @NonNull private MediaPlayingType videoPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;

    /**
     * Client listeners, each optional; the adapters below skip forwarding while the matching
     * listener is null.
     */
    @Nullable private PageChangeListener pageChangeListener;
    @Nullable private ScrollListener scrollListener;
    @Nullable private EndOfBookListener endOfBookListener;
    @Nullable private DrawListener drawListener;
    @Nullable private SelectionListener selectionListener;
    @Nullable private CustomViewListener customViewListener;
    @Nullable private ScaleListener scaleListener;
    @Nullable private VideoViewProxy videoViewProxy;
    @Nullable private ExternalMediaPlayerListener externalMediaPlayerListener;
    @Nullable private ViewerErrorListener viewerErrorListener;
    @Nullable private AnalysisListener analysisListener;

    /**
     * Start and end selection rectangles in view coordinates, rewritten on every selection bounds
     * change and on each ACTION_DOWN while handles are shown.
     */
    @NonNull private final RectF selectionRectStart = new RectF();
    @NonNull private final RectF selectionRectEnd = new RectF();
    /**
     * Selection endpoints sent to MarsView.setSelectionPoints while a handle is dragged: the
     * dragged end follows the finger, the other stays at its rectangle's centre.
     */
    @NonNull private final PointF touchStartPoint = new PointF();
    @NonNull private final PointF touchEndPoint = new PointF();

    /**
     * Holds the callback of the latest search(); stays registered with each MarsView for the
     * engine's whole life.
     */
    @NonNull
    private final SearchStateListener searchStateListener = new SearchStateListener();

    /**
     * Never null after initialize(), because passing null to either setter installs a
     * DefaultSelectionHandle.
     */
    @Nullable private SelectionHandle startSelectionHandle;
    @Nullable private SelectionHandle endSelectionHandle;

    /**
     * Set while a selection with distinct start and end rectangles is shown and cleared when the
     * selection finishes; handle dragging ignores touches while either is null.
     */
    @Nullable private SelectionHandleParameters startSelectionHandleParameters;
    @Nullable private SelectionHandleParameters endSelectionHandleParameters;
    /**
     * True from an ACTION_DOWN that hits the matching handle until the next action that is neither
     * DOWN nor MOVE.
     */
    private boolean startHandleDragging = false;
    private boolean endHandleDragging = false;

    /**
     * True when the opened EPUB's first "mediaplayer" item is "external" in any letter case; only
     * player types set to DEPEND_ON_CONTENTS consult it.
     */
    private boolean useExternalPlayer = false;
    /**
     * Read lazily by the VideoViewProxy loading provider, so a view set after open() is still
     * used.
     */
    @Nullable private View videoLoadingProgressView = null;

    /**
     * Highlights kept across books because clear() leaves them; each new MarsView gets them as
     * markers.
     */
    @NonNull private TextHighlightSet textHighlightSet = new TextHighlightSet();

    /**
     * cacheDataFromMars holds the latest encoded cache from MarsView, or the pending data once
     * applied; pendingCacheData waits for the next MarsView and survives clear().
     */
    @Nullable private String cacheDataFromMars = null;
    @Nullable private String pendingCacheData = null;

    /**
     * Asked to build ad views when ads are laid out over blank pages.
     */
    @Nullable private AdvertisementViewProvider advertisementViewProvider = null;
    @Nullable private AdvertisementManager advertisementManager = null;


    /**
     * Only a Context constructor exists, so the view is created from code and set up by
     * initialize().
     */
    public BookPageView(@NonNull final Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Adds the handle overlay, then the scroll-indicator overlay, so the indicator draws on top;
     * both engines are later inserted at child index 0, beneath both overlays.
     */
    private void initialize(@NonNull final Context context) {
        // NOTE: 選択ハンドル表示用の View
        selectionHandleView = new SelectionHandleView(context);
        addView(selectionHandleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Installs the default handles, which need selectionHandleView to exist already.
        setStartSelectionHandle(null);
        setEndSelectionHandle(null);

        // The vertical default goes in drawableEnd and the horizontal one in drawableStart;
        // updateScrollIndicators() maps them to the secondary and primary drawables.
        configuration.setDrawableEnd(getDefaultVerticalScrollIndicator());
        configuration.setDrawableStart(getDefaultHorizontalScrollIndicator());

        scrollIndicatorView = new ScrollIndicatorView(context);
        addView(scrollIndicatorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Spread mode and orientation depend on size through isLandscape(), so a size change removes
     * ad views and reapplies every setting.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        scrollIndicatorView.setSize(w, h);
        // 広告消す
        if (advertisementManager != null) {
            advertisementManager.removeAdvertisementViews();
        }
        // false reports the resulting analysis start, if a BookView exists, as not a reanalysis.
        updateViews(false);
    }

    /**
     * 本を閉じ、表示をクリアします。
     */
    public void clear() {
        // Releases the video proxy, ad views and saved touch event, then destroys both engines and
        // drops per-book state. Configuration, listeners, highlights and pendingCacheData survive
        // for the next open().
        if (videoViewProxy != null) {
            videoViewProxy.releaseUriConverter();
            videoViewProxy = null;
        }
        if (advertisementManager != null) {
            advertisementManager.removeAdvertisementViews();
        }
        if (lastMultiTouchEvent != null) {
            lastMultiTouchEvent.recycle();
            lastMultiTouchEvent = null;
        }

        destroyMarsView();
        destroyBookView();
        pendingRunnables.clear();
        pageChangedListenerImpl.reset();
        scrollIndicatorView.reset();
        searchFocusListeners.clear();
        cacheDataFromMars = null;
        // Answers every waiting page-number request with -1 and restarts request ids at 0.
        pageNumberConverter.clearPending();
    }

    /**
     * ブックビューの設定を行うインスタンスを取得します。
     *
     * @return ブックビューの設定を行うインスタンス
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * 指定された {@link Container} が保持するコンテンツを表示します。
     *
     * @param container  {@link Container} インスタンス
     * @param initialPageUri  最初に表示するページの URI。指定しない場合は {@code null}。
     * @throws IllegalStateException メインスレッドから呼び出されなかった場合。
     * @throws ClassCastException 指定した {@link Container} に対応したビューの作成ができなかった場合。
     */
    public void open(@Nullable final Container container, @Nullable final Uri initialPageUri) {
        // Throws IllegalStateException off the main thread before anything changes.
        checkMainThread();
        // Always closes the current book first, so a null container just leaves the view empty.
        clear();
        if (container == null) {
            return;
        }

        // Clears any analyzing flag left over, so the startAnalysis below notifies the listener
        // again.
        analysisListenerNotifier.reset();
        useExternalPlayer = false;
        if (container instanceof AbstractReflowableEpubContainer) {
            // リフロー書籍表示時には解析画面を出す
            analysisListenerNotifier.startAnalysis(true);
            final AbstractReflowableEpubContainer reflowableEpubContainer = (AbstractReflowableEpubContainer)container;
            // A negative preferred root file index means no rendition to open: the analysis just
            // started ends as failed and no engine is created.
            final int prefetchIndex = reflowableEpubContainer.getPreferredRootFileIndex();
            if (prefetchIndex < 0) {
                analysisListenerNotifier.endAnalysis(false);
                return;
            }

            if (reflowableEpubContainer.getPublication() != null) {
                // Only the first "mediaplayer" item counts; useExternalPlayer was reset to false
                // above, so a book without that item uses the internal player.
                final List<String> mediaPlayers = reflowableEpubContainer.getPublication().getItemPaths("mediaplayer");
                if (mediaPlayers != null && !mediaPlayers.isEmpty()) {
                    useExternalPlayer = mediaPlayers.get(0).equalsIgnoreCase("external");
                }
            }

            // A new proxy per book; setCustomViewListener() also updates it later.
            videoViewProxy = new VideoViewProxy(getContext(), reflowableEpubContainer);
            videoViewProxy.setListener(customViewListener);
            videoViewProxy.setLoadingViewProvider(new VideoViewProxy.LoadingViewProvider() {
                @Nullable
                @Override
                public View getLoadingView() {
                    return videoLoadingProgressView;
                }
            });
            // Anything but RIGHT_TO_LEFT, including TOP_TO_BOTTOM, opens as LEFT_TO_RIGHT.
            PageProgression progression =
                    reflowableEpubContainer.getPageProgressionDirection() ==
                            PageProgressionDirection.RIGHT_TO_LEFT ?
                            PageProgression.RIGHT_TO_LEFT :
                            PageProgression.LEFT_TO_RIGHT;
            MarsView.InitialReference initialReference;
            // A start URI that cannot be parsed is reported to the error listener but does not
            // stop opening. The book then opens with InitialReference.none().
            if (initialPageUri != null) {
                try {
                    initialReference = PageReference.create(initialPageUri).toInitialReference();
                } catch (ViewerError e) {
                    initialReference = MarsView.InitialReference.none();
                    if (viewerErrorListener != null) {
                        viewerErrorListener.onViewerError(e);
                    }
                }
            } else {
                initialReference = MarsView.InitialReference.none();
            }

            // createMarsView() runs before the arguments are evaluated, so styles, highlights,
            // player script and cache are set before loading starts; the file provider gets the
            // scramble listener and key current at this moment.
            createMarsView().open(
                    reflowableEpubContainer.createFileProvider(getFileScrambleListener()),
                    getFileScrambleKey(),
                    prefetchIndex,
                    initialReference,
                    progression,
                    reflowableEpubContainer.getNonLinearSpineItemMode().ordinal()
            );
        } else if (container instanceof AbstractFixedLayoutContainer) {
            // The start URI is normalised here; a null result opens the book at its default page.
            openFixedLayout((AbstractFixedLayoutContainer)container, UriUtils.normalizeUri(initialPageUri));
        } else {
            // Any other Container subtype is rejected, after clear() has already closed the
            // previous book.
            throw new ClassCastException();
        }
    }

    /**
     * Copies each highlight's id and ranges into a Marker, splitting the packed ARGB int into
     * channels: 0x80FF0000 becomes argb(128, 255, 0, 0).
     */
    @NonNull
    private ArrayList<Marker> toMarkers(@NonNull final List<TextHighlight> highlights) {
        final ArrayList<Marker> markers = new ArrayList<>(highlights.size());
        for (final TextHighlight highlight : highlights) {
            final Marker marker = new Marker(highlight.id, highlight.ranges, ContentColor.argb(Color.alpha(highlight.color), Color.red(highlight.color), Color.green(highlight.color), Color.blue(highlight.color)));
            markers.add(marker);
        }
        return markers;
    }

    /**
     * Unlike the reflowable path, a failing getBook() reports analysis failure and creates no
     * engine. On success the page range and sheet layout are set on the Book before the BookView
     * receives it; analysis then ends when BookView reaches READY.
     */
    private void openFixedLayout(@NonNull final AbstractFixedLayoutContainer container, @Nullable final Uri initialPageUri) {
        analysisListenerNotifier.startAnalysis(true);
        final Book book;
        try {
            book = container.getBook();
        } catch (CgvError cgvError) {
            analysisListenerNotifier.endAnalysis(false);
            return;
        }
        // The configured volume is passed only when it is strictly between 0 and
        // book.getPageCount(); otherwise book.getPageCount() itself is passed. With
        // book.getPageCount() returning 5, a setting of 3 passes 3, while 0 or 7 passes 5.
        final int requestedVolume = configuration.getVolume();
        if (0 < requestedVolume && requestedVolume < book.getPageCount()) {
            book.setRange(0, requestedVolume);
        } else {
            book.setRange(0, book.getPageCount());
        }
        applySheetLayout(book);

        if (initialPageUri != null) {
            // The decoded URI string is passed to BookView as the location to start at.
            createBookView().setContentAtLocation(book, UriUtils.decodeUriString(initialPageUri));
        } else {
            createBookView().setContent(book);
        }
    }

    /**
     * ブックビューを更新します。
     */
    public void refresh() {
        // true reports the resulting analysis start as a reanalysis.
        updateViews(true);
    }

    /**
     * Reapplies indicators, MarsView style and BookView settings; each helper returns early when
     * its engine is missing. Only a BookView is asked to refresh its pages here, and tracking of
     * that analysis ends at its READY stage.
     */
    private void updateViews(boolean needsReanalyze) {
        updateScrollIndicators();
        applyContentStyle();
        applyBookViewSettings();

        if (bookView != null) {
            analysisListenerNotifier.startAnalysis(needsReanalyze);
            bookView.refreshPages();
        }
    }

    /**
     * ファイルを解析中 (設定の適用中) かどうかを取得します。
     */
    public boolean isAnalyzing() {
        return analysisListenerNotifier.isAnalyzing();
    }

    /**
     * コンテンツをパースしてキャッシュを取得します。
     *
     * @see #setPendingCacheData(String)
     */
    @Nullable
    public String getCacheData() {
        // Before MarsView reports any cache, the data given to setPendingCacheData() is returned,
        // so a value set before open() can be read back.
        return cacheDataFromMars != null ? cacheDataFromMars : pendingCacheData;
    }

    /**
     * コンテンツのパースを省略するためにキャッシュを設定します。
     *
     * <p>このメソッドはコンテンツを開く前に呼び出してください。</p>
     */
    public void setPendingCacheData(@NonNull String pendingCacheData) {
        // Must happen before open(), since only createMarsView() applies it.
        this.pendingCacheData = pendingCacheData;
    }

    /**
     * Called from createMarsView(). Data that passes the version check and decodes is pushed to
     * MarsView; in every case it becomes cacheDataFromMars, and the pending slot is emptied so one
     * MarsView only consumes it.
     */
    private void applyPendingCacheData() {
        if (marsView == null || pendingCacheData == null) {
            return;
        }

        if (CacheDecoder.isValidVersion(pendingCacheData)) {
            final PageCountCache[] caches = CacheDecoder.decode(pendingCacheData);
            if (caches != null) {
                marsView.setPageCounts(caches);
            }
        }

        cacheDataFromMars = pendingCacheData;
        pendingCacheData = null;
    }

    /**
     * エラーを受け取るリスナを取得します。
     *
     * @return エラーを受け取るリスナ
     */
    @Nullable
    public ViewerErrorListener getViewerErrorListener() {
        return viewerErrorListener;
    }

    /**
     * エラーを受け取るリスナを設定します。
     *
     * @param errorListener エラーを受け取るリスナ
     */
    public void setViewerErrorListener(@Nullable final ViewerErrorListener errorListener) {
        viewerErrorListener = errorListener;
    }

    /**
     * コンテンツの解析処理に関わるイベントを受け取るリスナを取得します。
     *
     * @return コンテンツの解析処理に関わるイベントを受け取るリスナ
     */
    @Nullable
    public AnalysisListener getAnalysisListener() {
        return analysisListener;
    }

    /**
     * コンテンツの解析処理に関わるイベントを受け取るリスナを設定します。
     *
     * @param listener コンテンツの解析処理に関わるイベントを受け取るリスナ
     */
    public void setAnalysisListener(@Nullable AnalysisListener listener) {
        analysisListener = listener;
    }

    /**
     * 現在表示しているページ番号を1から数えて取得します。
     *
     * @return 現在表示しているページ番号を昇順に格納した配列。取得できない場合は null
     */
    @Nullable
    public int[] getCurrentPageNumbers() {
        // MarsView takes precedence. A BookView returns null while analysis runs. Indexes become
        // sorted 1-based numbers: [5, 4] gives [5, 6].
        if (marsView != null) {
            final List<Integer> pageIndexes = marsView.getCurrentPageIndexes();
            return pageIndexes != null ? toPageNumbers(pageIndexes) : null;
        } else if (bookView != null) {
            if (isAnalyzing()) {
                return null;
            }
            final List<Integer> pageIndexes = bookView.getCurrentPageIndexes();
            return pageIndexes != null ? toPageNumbers(pageIndexes) : null;
        } else {
            return null;
        }
    }

    /**
     * 表示中のコンテンツのページ数を取得します。
     *
     * @return コンテンツのページ数。解析中は -1
     */
    public int getTotalPageCount() {
        // getPageCount() is called twice per engine; a count of 0 or less counts as unknown and
        // yields -1, which goToPage() treats as not ready.
        if (marsView != null && marsView.getPageCount() > 0) {
            return marsView.getPageCount();
        } else if (bookView != null && bookView.getPageCount() > 0) {
            return bookView.getPageCount();
        } else {
            return -1;
        }
    }

    /**
     * 広告を除いた表示中のコンテンツのページ数を取得します。
     *
     * @return コンテンツのページ数。解析中、または広告を除いたページ数が0の場合は -1。
     */
    public int getPageCountWithoutAdvertisement() {
        // Blank pages are excluded only when ads are managed for a BookView; otherwise this equals
        // getTotalPageCount().
        if (bookView != null && advertisementManager != null) {
            final int pageCount = bookView.getPageCountWithoutBlankPage();
            return pageCount > 0 ? pageCount : -1;
        } else {
            return getTotalPageCount();
        }
    }

    /**
     * 次ページに移動します。
     *
     * @param callback リクエストの完了を通知するリスナー。不要な場合は {@code null}。
     * @return リクエストを受け入れた場合は {@code true}。既にそれ以上次ページが無い場合などで何も動かない場合は {@code false}。
     */
    public boolean moveToNextPage(@Nullable final ResultCallback<Void> callback) {
        // The callback is wrapped so it receives null when the engine runs the completion
        // Runnable; the return value is the engine's own answer on whether it accepted the move.
        if (marsView != null) {
            return marsView.moveToNextPage(toRunnable(callback));
        } else if (bookView != null) {
            return bookView.scrollNext(toRunnable(callback));
        } else {
            return false;
        }
    }

    /**
     * 前ページに移動します。
     *
     * @param callback リクエストの完了を通知するリスナー。不要な場合は {@code null}。
     * @return リクエストを受け入れた場合は {@code true}。既にそれ以上前ページが無い場合などで何も動かない場合は {@code false}。
     */
    public boolean moveToPreviousPage(@Nullable final ResultCallback<Void> callback) {
        if (marsView != null) {
            return marsView.moveToPreviousPage(toRunnable(callback));
        } else if (bookView != null) {
            return bookView.scrollPrevious(toRunnable(callback));
        } else {
            return false;
        }
    }

    /**
     * A null callback gives a null Runnable, so the engine gets no completion action at all.
     */
    @Nullable
    private Runnable toRunnable(@Nullable final ResultCallback<Void> callback) {
        if (callback == null) {
            return null;
        }

        return new Runnable() {
            @Override
            public void run() {
                callback.onResult(null);
            }
        };
    }

    /**
     * 指定されたページ番号のページに移動します。
     *
     * @param pageNumber 1から数えたページ番号。
     * @param callback リクエストの完了を通知するリスナー。不要な場合は {@code null}。
     */
    public void goToPage(@IntRange int pageNumber, @Nullable final ResultCallback<Boolean> callback) {
        // Numbers are checked against the total first: with 10 pages, 0, 11 or any call while the
        // total is -1 reports false at once. Valid numbers become 0-based indexes, so page 3 is
        // index 2.
        final int pageCount = getTotalPageCount();
        if (pageCount == -1 || pageNumber < 1 || pageNumber > pageCount) {
            notifyCallback(callback, false);
            return;
        }

        if (marsView != null) {
            marsView.goToPageIndex(pageNumber - 1);
        } else if (bookView != null) {
            // BookView changes page synchronously, so success is reported right away.
            bookView.setCurrentPageIndex(pageNumber - 1);
            notifyCallback(callback, true);
        }
    }

    /**
     * 表示中のコンテンツのブックマーク位置を表す URI を得ます。
     *
     * @param callback 取得したブックマークの URI を受け取るリスナー
     * @see #goToUri(Uri, ResultCallback)
     */
    public void getBookmark(@NonNull final ResultCallback<Uri> callback) {
        // MarsView delivers its bookmark asynchronously and a null string becomes a null Uri; a
        // BookView bookmark is the location string of its current page index.
        if (marsView != null) {
            marsView.getBookmark(new BookmarkReceiver<String>() {
                @Override
                public void onReceive(@Nullable String bookmark) {
                    if (bookmark == null) {
                        callback.onResult(null);
                    } else {
                        callback.onResult(Uri.parse(bookmark));
                    }
                }
            });
        } else if (bookView != null) {
            final int currentPageIndex = bookView.getCurrentPageIndex();
            final String location = bookView.getLocationAt(currentPageIndex);
            if (location == null) {
                callback.onResult(null);
            } else {
                callback.onResult(Uri.parse(location));
            }
        } else {
            callback.onResult(null);
        }
    }

    /**
     * タップイベントに関わるイベントを受け取るリスナーを取得します。
     *
     * @return タップイベントに関わるイベントを受け取るリスナー
     */
    @Nullable
    public TapEventListener getTapEventListener() {
        return tapEventListener;
    }

    /**
     * タップイベントに関わるイベントを受け取るリスナーを設定します。
     *
     * @param listener タップイベントに関わるイベントを受け取るリスナー
     */
    public void setTapEventListener(@Nullable final TapEventListener listener) {
        tapEventListener = listener;
    }

    /**
     * 音声再生のタイミングを取得します。
     * @return 音声再生のタイミング
     * @see #setAudioPlayingType(MediaPlayingType)
     */
    @NonNull
    public MediaPlayingType getAudioPlayingType() {
        return audioPlayingType;
    }

    /**
     * 音声再生のタイミングを設定します。
     * @param type 音声再生のタイミング
     * @see #getAudioPlayingType()
     */
    public void setAudioPlayingType(@NonNull MediaPlayingType type) {
        // Only a real change rebuilds and resends the policy.
        if (type != audioPlayingType) {
            audioPlayingType = type;
            applyMediaPlaybackPolicy();
        }
    }

    /**
     * 動画再生のタイミングを取得します。
     * @return 動画再生のタイミング
     * @see #setVideoPlayingType(MediaPlayingType)
     */
    @NonNull
    public MediaPlayingType getVideoPlayingType() {
        return videoPlayingType;
    }

    /**
     * 動画再生のタイミングを設定します。
     * @param type 動画再生のタイミング
     * @see #getVideoPlayingType()
     */
    public void setVideoPlayingType(@NonNull MediaPlayingType type) {
        if (type != videoPlayingType) {
            videoPlayingType = type;
            applyMediaPlaybackPolicy();
        }
    }

    /**
     * ページ遷移アニメーションの種類を取得します。
     * @return ページ遷移アニメーションの種類
     * @see #setPageAnimationType(PageAnimationType)
     */
    @NonNull
    public PageAnimationType getPageAnimationType() {
        return pageAnimationType;
    }

    /**
     * ページ遷移アニメーションを設定します。
     *
     * @param pageAnimationType ページ遷移アニメーションの種類
     * @see #getPageAnimationType()
     */
    public void setPageAnimationType(@NonNull final PageAnimationType pageAnimationType) {
        this.pageAnimationType = pageAnimationType;
        applyPageAnimation();
    }

    /**
     * MarsView has no SCROLL mapping, so SCROLL falls back to SLIDE there; BookView has no curl,
     * so CURL falls back to SLIDE there. With no engine nothing happens and
     * createMarsView()/createBookView() call this again.
     */
    private void applyPageAnimation() {
        if (marsView != null) {
            switch (pageAnimationType) {
                case CURL:
                    marsView.setPageTransitionAnimation(MarsView.PageTransitionAnimation.CURL);
                    break;
                case SLIDE:
                default:
                    marsView.setPageTransitionAnimation(MarsView.PageTransitionAnimation.SLIDE);
                    break;
            }
        } else if (bookView != null) {
            switch (pageAnimationType) {
                case SCROLL:
                    bookView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SCROLL);
                    break;
                case SLIDE:
                case CURL:
                default:
                    bookView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SLIDE);
                    break;
            }
        }
    }

    /**
     * 指定した URI の位置までページ遷移をします。
     *
     * @param uri 表示したい位置の URI
     * @param callback リクエストの結果を受け取るリスナー。不要な場合は {@code null}。
     */
    public void goToUri(
            @NonNull final Uri uri,
            @Nullable final ResultCallback<Boolean> callback) {
        // With MarsView the URI becomes a PageReference whose type picks the navigation call; an
        // unparsable URI or unknown type reports false. With BookView the page is looked up
        // locally and set at once.
        if (marsView != null) {
            PageReference reference;
            try {
                reference = PageReference.create(uri);
            } catch (ViewerError viewerError) {
                notifyCallback(callback, false);
                return;
            }
            switch (reference.getType()) {
                case CFI:
                    this.marsView.goToCfi(reference.getTarget());
                    break;
                case ACS_POSITION:
                    this.marsView.goToAcsPosition(reference.getTarget());
                    break;
                case CHAR_INDEX:
                    // Character-index references carry both a start and an end index.
                    this.marsView.goToCharIndex(reference.getCharIndexStart(), reference.getCharIndexEnd());
                    break;
                case URI:
                    this.marsView.goToUri(reference.getTarget());
                    break;
                default:
                    notifyCallback(callback, false);
            }
        } else if (bookView != null) {
            // getPageIndexForUri() returns -1 when no form of the URI matches.
            final int pageIndex = getPageIndexForUri(uri);
            if (pageIndex >= 0) {
                bookView.setCurrentPageIndex(pageIndex);
                notifyCallback(callback, true);
            } else {
                notifyCallback(callback, false);
            }
        } else {
            notifyCallback(callback, false);
        }
    }


    /**
     * URI で指定された位置のページ番号を1から数えて取得します。
     *
     * @param location URI
     * @param callback ページ番号を受け取るリスナー。取得できない場合は -1 を通知します。
     */
    public void getPageNumberOf(@NonNull final Uri location, @NonNull final ResultCallback<Integer> callback) {
        // MarsView lookups are asynchronous: pageNumberConverter answers later from
        // onViewportChanged(). BookView lookups answer immediately with index + 1, so index 4
        // gives page 5; anything else gives -1.
        if (marsView != null) {
            pageNumberConverter.requestPageNumber(location, callback);
            return;
        }

        if (bookView != null) {
            int resolvedIndex = getPageIndexForUri(location);
            if (resolvedIndex >= 0) {
                callback.onResult(resolvedIndex + 1);
                return;
            }
        }

        callback.onResult(-1);
    }

    /**
     * 直前の選択範囲に対応する URI を取得します。
     *
     * <p>取得できるのは URI の {@code #} 以下の CFI 文字列です。</p>
     *
     * @return 選択範囲を表す URI。取得できない場合は {@code null}。
     */
    @Nullable
    public Uri getSelectionRange() {
        // Only a string CfiParser accepts is returned, prefixed with "#" as a fragment-only URI;
        // with a BookView or no engine the result is null.
        final String selectionRange = marsView != null ? marsView.getCfiFromPreviousSelection() : null;
        if ((selectionRange != null) && CfiParser.isValid(selectionRange)) {
            return Uri.parse("#" + selectionRange);
        } else {
            return null;
        }
    }

    /**
     * スクロールアニメーション時間を取得します。
     *
     * @return {@link #setSlideAnimationDuration(int)} で設定されたスクロールのアニメーションに使用される、ミリ秒単位のアニメーション時間
     */
    public int getSlideAnimationDuration() {
        return slideAnimationDuration;
    }

    /**
     * スクロールアニメーションに使用される時間(ミリ秒)を設定します。
     *
     * @param duration ミリ秒単位のアニメーション時間
     */
    public void setSlideAnimationDuration(@IntRange int duration) {
        // Stored even with no engine so the next engine created starts with it.
        slideAnimationDuration = duration;
        if (marsView != null) {
            marsView.setSlideAnimationDuration(duration);
        } else if (bookView != null) {
            bookView.setSlideAnimationDuration(duration);
        }
    }

    /**
     * フリック操作によるページ切り替えの有効・無効を設定します。
     *
     * @param enabled 有効にする場合は true、無効にする場合は false
     */
    public void setFlickSwitchingEnabled(final boolean enabled) {
        flickSwitchingEnabled = enabled;
    }

    /**
     * コンテンツの送り方向を取得します。
     *
     * @param callback ページ送り方向を受け取るコールバック。取得できない場合は {@code null} を通知します。
     */
    public void getPageProgressionDirection(@NonNull final ResultCallback<PageProgressionDirection> callback) {
        // When marsView.isVerticalScroll() is true, TOP_TO_BOTTOM is reported no matter what the progression is.
        if (marsView != null) {
            // TOP_TO_BOTTOM is reported here without waiting, even before the progression is
            // known.
            if (marsView.isVerticalScroll()) {
                callback.onResult(PageProgressionDirection.TOP_TO_BOTTOM);
                return;
            }
            // A progression that is neither left-to-right nor right-to-left, such as one not yet
            // known, is waited for with the one-shot listener below.
            final PageProgression pageProgression = marsView.getPageProgression();
            if (pageProgression == PageProgression.LEFT_TO_RIGHT) {
                callback.onResult(PageProgressionDirection.LEFT_TO_RIGHT);
                return;
            } else if (pageProgression == PageProgression.RIGHT_TO_LEFT) {
                callback.onResult(PageProgressionDirection.RIGHT_TO_LEFT);
                return;
            }
            // 送り方向が確定するまで待ってから通知する
            marsView.addViewerStateListener(new SimpleViewerStateListener() {
                @Override
                public void onReady() {
                    // If the viewer becomes ready before a direction was seen, the wait ends with
                    // null.
                    if (marsView != null) {
                        marsView.removeViewerStateListener(this);
                    }
                    callback.onResult(null);
                }
                @Override
                public void onScrollStarted() {
                    if (marsView.isVerticalScroll()) {
                        callback.onResult(PageProgressionDirection.TOP_TO_BOTTOM);
                        return;
                    }
                    final PageProgression pageProgression = marsView.getPageProgression();
                    // While the progression is still null, the listener stays registered and waits
                    // for the next onScrollStarted().
                    if (pageProgression != null) {
                        marsView.removeViewerStateListener(this);
                        if (pageProgression == PageProgression.LEFT_TO_RIGHT) {
                            callback.onResult(PageProgressionDirection.LEFT_TO_RIGHT);
                        } else {
                            callback.onResult(PageProgressionDirection.RIGHT_TO_LEFT);
                        }
                    }
                }
            });
        } else if (bookView != null) {
            // BookView knows its direction synchronously; each of its three values maps to the
            // same-named constant.
            switch (bookView.getProgressionDirection()) {
                case LEFT_TO_RIGHT:
                    callback.onResult(PageProgressionDirection.LEFT_TO_RIGHT);
                    break;
                case RIGHT_TO_LEFT:
                    callback.onResult(PageProgressionDirection.RIGHT_TO_LEFT);
                    break;
                case TOP_TO_BOTTOM:
                    callback.onResult(PageProgressionDirection.TOP_TO_BOTTOM);
                    break;
            }
        } else {
            callback.onResult(null);
        }
    }

    /**
     * ページ変更に関するイベントを受け取るリスナーを取得します。
     *
     * @return ページ変更に関するイベントを受け取るリスナー
     */
    @Nullable
    public PageChangeListener getPageChangeListener() {
        return pageChangeListener;
    }

    /**
     * ページ変更に関するイベントを受け取るリスナーを設定します。
     *
     * @param listener ページ変更に関するイベントを受け取るリスナー
     */
    public void setPageChangeListener(@Nullable final PageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * スクロールに関するイベントを受け取るリスナーを取得します。
     *
     * @return スクロールに関するイベントを受け取るリスナー
     */
    @Nullable
    public ScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * スクロールに関するイベントを受け取るリスナーを設定します。
     *
     * @param listener スクロールに関するイベントを受け取るリスナー
     */
    public void setScrollListener(@Nullable final ScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * 本の終端に関するイベントを受け取るリスナーを取得します。
     *
     * @return 本の終端に関するイベントを受け取るリスナー
     */
    @NonNull
    public EndOfBookListener getEndOfBookListener() {
        return endOfBookListener;
    }

    /**
     * 本の終端に関するイベントを受け取るリスナーを設定します。
     *
     * @param listener 本の終端に関するイベントを受け取るリスナー
     */
    public void setEndOfBookListener(@Nullable final EndOfBookListener listener) {
        endOfBookListener = listener;
    }

    /**
     * コンテンツの描画イベントを受け取るリスナーを取得します。
     *
     * @return コンテンツの描画イベントを受け取るリスナー
     */
    @Nullable
    public DrawListener getDrawListener() {
        return drawListener;
    }

    /**
     * コンテンツの描画イベントを受け取るリスナーを設定します。
     *
     * @param listener コンテンツの描画イベントを受け取るリスナー
     */
    public void setDrawListener(@Nullable final DrawListener listener) {
        drawListener = listener;
    }

    /**
     * 動画などのカスタムレイアウトのイベントを受け取るリスナーを取得します。
     *
     * @return 動画などのカスタムレイアウトのイベントを受け取るリスナー
     */
    @Nullable
    public CustomViewListener getCustomViewListener() {
        return customViewListener;
    }

    /**
     * 動画などのカスタムレイアウトのイベントを受け取るリスナーを設定します。
     *
     * @param listener 動画などのカスタムレイアウトのイベントを受け取るリスナー
     */
    public void setCustomViewListener(@Nullable final CustomViewListener listener) {
        // Also forwarded to an existing proxy, which otherwise keeps the listener it got in
        // open().
        customViewListener = listener;
        if (videoViewProxy != null) {
            videoViewProxy.setListener(listener);
        }
    }

    /**
     * 動画プレイヤーのロード中オーバーレイViewを取得します。
     * @return ロード中オーバーレイ
     */
    @Nullable
    public View getVideoLoadingProgressView() {
        return videoLoadingProgressView;
    }

    /**
     * 動画プレイヤーのロード中オーバーレイViewを設定します。
     */
    public void setVideoLoadingProgressView(@Nullable final View videoLoadingProgressView) {
        this.videoLoadingProgressView = videoLoadingProgressView;
    }

    /**
     * 動画のデフォルトのポスター画像を提供するオブジェクトを取得します。
     *
     * @return 動画ポスター画像を提供するオブジェクト
     */
    @Nullable
    public VideoPosterProvider getDefaultVideoPosterProvider() {
        return defaultVideoPosterProvider;
    }

    /**
     * 動画のデフォルトのポスター画像を提供するオブジェクトを設定します。
     *
     * @param provider ポスター画像提供オブジェクト
     */
    public void setDefaultVideoPosterProvider(@Nullable VideoPosterProvider provider) {
        this.defaultVideoPosterProvider = provider;
    }

    /**
     * 指定した点を中心に表示倍率を設定します。
     *
     * @param scale 表示倍率
     * @param focus 拡大縮小の中心点。{@code null} の場合は View の中心
     */
    public void setScale(@FloatRange float scale, @Nullable PointF focus) {
        // Without a focus the view centre is used: a 1080 by 1920 view zooms around (540, 960).
        final float x = focus != null ? focus.x : getWidth() / 2.0F;
        final float y = focus != null ? focus.y : getHeight() / 2.0F;
        if (marsView != null) {
            marsView.zoomTo(x, y, scale);
        } else if (bookView != null) {
            bookView.zoomTo(x, y, scale, false);
        }
    }

    /**
     * View の中心を基準に表示倍率を設定します。
     *
     * @param scale 表示倍率
     */
    public void setScale(@FloatRange float scale) {
        setScale(scale, null);
    }

    /**
     * 現在の表示倍率を取得します。
     *
     * @return 表示倍率。コンテンツが開かれていない場合は 1.0
     */
    public float getScale() {
        // Returns 1.0 when no book is open.
        if (marsView != null) {
            return marsView.getZoomScale();
        }
        if (bookView != null) {
            return bookView.getZoomScale();
        }
        return 1.0F;
    }

    /**
     * Scale を維持するかどうかを取得します。
     */
    public boolean getKeepScale() {
        return keepScale;
    }

    /**
     * Scale を維持するかどうかを設定します。
     */
    public void setKeepScale(boolean keepScale) {
        // Stored for engines created later as well as pushed to the current one.
        this.keepScale = keepScale;
        if (marsView != null) {
            marsView.setKeepScale(keepScale);
        } else if (bookView != null) {
            bookView.setKeepScale(keepScale);
        }
    }

    /**
     * 最大ズーム倍率を取得します。
     */
    public float getMaxClampedScale() {
        return maxClampedScale;
    }

    /**
     * 最大ズーム倍率を設定します。
     */
    public void setMaxClampedScale(@FloatRange float scale) {
        // Stored so createMarsView()/createBookView() apply it to the next engine; the default is
        // 4.
        maxClampedScale = scale;
        if (marsView != null) {
            marsView.setMaxScale(scale);
        } else if (bookView != null) {
            bookView.setMaxScale(scale);
        }
    }

    /**
     * 拡大表示中かどうかを取得します。
     */
    public boolean isZoomed() {
        if (marsView != null) {
            return marsView.isZoomed();
        }
        if (bookView != null) {
            return bookView.isZoomed();
        }
        return false;
    }

    /**
     * 独自定義した画面スケールに関するイベントリスナーを取得します。
     *
     * @return 独自定義した画面スケールに関するイベントリスナー
     */
    @Nullable
    public ScaleListener getScaleListener() {
        return scaleListener;
    }

    /**
     * 独自定義した画面スケールに関するイベントリスナーを設定します。
     *
     * @param listener 独自定義した画面スケールに関するイベントリスナー
     */
    public void setScaleListener(@Nullable final ScaleListener listener) {
        scaleListener = listener;
    }

    /**
     * テキスト選択中かどうかを取得します。
     */
    public boolean isSelecting() {
        // Only MarsView supports text selection, so this is false with a BookView or no engine.
        if (marsView == null) {
            return false;
        }
        return marsView.isSelecting();
    }

    /**
     * 指定した位置からテキスト選択を開始します。選択中の場合は何もしません。
     */
    public void startSelection(float x, float y) {
        // Ignored while a selection is active and when there is no MarsView.
        if (isSelecting()) {
            return;
        }
        final PointF point = new PointF(x, y);
        if (marsView != null) {
            marsView.startSelection(point.x, point.y);
        }
    }

    /**
     * テキスト選択を解除します。
     */
    public void cancelSelection() {
        if (marsView != null && isSelecting()) {
            marsView.cancelSelection();
        }
    }

    /**
     * 選択範囲が変更されたイベントを受け取るリスナーを取得します。
     *
     * @return 選択範囲が変更されたイベントを受け取るリスナー
     */
    @Nullable
    public SelectionListener getSelectionListener() {
        return selectionListener;
    }

    /**
     * 選択範囲が変更されたイベントを受け取るリスナーを設定します。
     *
     * @param listener 選択範囲が変更されたイベントを受け取るリスナー
     */
    public void setSelectionListener(@Nullable final SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * 選択範囲に対応するテキストを取得します。
     *
     * @param location {@code #} で始まる、選択範囲を表す URI
     * @param callback 取得したテキストを受け取るリスナー。取得できない場合は {@code null} を通知します。
     */
    public void getTextFromCfi(
            @NonNull final Uri location,
            @NonNull final ResultCallback<String> callback) {
        // Only fragment URIs are accepted: for "#epubcfi(...)" the part after '#' is parsed and
        // re-formatted by CfiParser before MarsView looks up its text. Anything else, or no
        // MarsView, reports null.
        if (!location.toString().startsWith("#")) {
            callback.onResult(null);
            return;
        }

        final String fragment = location.toString().substring(1);

        if (marsView != null) {
            marsView.requestText(CfiParser.format(CfiParser.parse(fragment)), new MarsView.TextReceiveListener() {
                @Override
                public void receive(@NonNull String text) {
                    callback.onResult(text);
                }
                @Override
                public void reset() {
                    // A reset from MarsView ends the request with null instead of text.
                    callback.onResult(null);
                }
            });
            return;
        }
        callback.onResult(null);
    }

    /**
     * ハイライトの範囲選択の開始位置を設定しているオブジェクトを返します。
     *
     * @return ハイライトの範囲選択の開始位置を設定しているオブジェクト
     * @see #setStartSelectionHandle(SelectionHandle)
     */
    @Nullable
    public SelectionHandle getStartSelectionHandle() {
        return startSelectionHandle;
    }

    /**
     * ハイライトの範囲選択の開始位置を設定します。
     *
     * @param startSelectionHandle ハイライトの範囲選択の開始位置を設定しているオブジェクト。デフォルトの動作を望む場合、nullを設定してください。
     */
    public void setStartSelectionHandle(@Nullable final SelectionHandle startSelectionHandle) {
        // null installs a default handle drawn by selectionHandleView, so the field is never null
        // afterwards.
        if (startSelectionHandle == null) {
            this.startSelectionHandle = new DefaultSelectionHandle(selectionHandleView, DefaultSelectionHandle.Type.START);
        } else {
            this.startSelectionHandle = startSelectionHandle;
        }
    }

    /**
     * ハイライトの範囲選択の終了位置を設定しているオブジェクトを返します。
     *
     * @return ハイライトの範囲選択の終了位置を設定しているオブジェクト
     * @see #setEndSelectionHandle(SelectionHandle)
     */
    @Nullable
    public SelectionHandle getEndSelectionHandle() {
        return endSelectionHandle;
    }

    /**
     * ハイライトの範囲選択の終了位置を設定します。
     *
     * @param endSelectionHandle ハイライトの範囲選択の終了位置を設定しているオブジェクト。デフォルトの動作を望む場合、nullを設定してください。
     */
    public void setEndSelectionHandle(@Nullable final SelectionHandle endSelectionHandle) {
        if (endSelectionHandle == null) {
            this.endSelectionHandle = new DefaultSelectionHandle(selectionHandleView, DefaultSelectionHandle.Type.END);
        } else {
            this.endSelectionHandle = endSelectionHandle;
        }
    }

    /**
     * Creates the reflowable engine, inserts it at child index 0 beneath the overlays, and wires
     * every adapter before the caller opens content. Stored settings are replayed, then
     * highlights, animation, indicators, style, external-player script and pending cache, all of
     * which need marsView already assigned.
     */
    @NonNull
    private MarsView createMarsView() {
        marsView = new MarsView(getContext());

        marsView.setInitParams(new MarsInitParams.Builder()
                .setStandardFont(configuration.getLeftHeader())
                .setSerifFont(configuration.getRightHeader())
                .setSansSerifFont(configuration.getFooter())
                .build());

        addView(marsView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        marsView.setMaxScale(maxClampedScale);

        marsView.setSlideAnimationDuration(slideAnimationDuration);
        // Single tap, double tap and long press on MarsView reach GestureListenerImpl through this
        // detector.
        marsView.setGestureDetector(new GestureDetector(getContext().getApplicationContext(), new GestureListenerImpl()));
        marsView.setOnRequestMovingBlockListener(new OnRequestMovingBlockListenerImpl());
        marsView.setOnAnalysisListener(analysisListenerImpl);
        marsView.addViewerErrorListener(viewerErrorListenerImpl);
        marsView.setOnDrawListener(new OnDrawListenerImpl());
        marsView.setSelectionEventListener(new SelectionEventListenerImpl());
        marsView.setOnPageChangedListener(pageChangedListenerImpl);
        marsView.setTouchEventWithSelectingListener(new TouchEventWithSelectingListenerImpl());
        marsView.setDefaultVideoPosterProvider(new DefaultVideoPosterProviderImpl());
        marsView.setKeepScale(keepScale);
        marsView.setPageScrollableStateListener(new PageScrollableStateListenerImpl());
        marsView.setPinchGestureListener(new OnScaleListenerImpl());
        // Page rectangle changes and scale changes go to the scroll and scale listeners through
        // this adapter.
        marsView.setPageManipulationCompleteListener(new OnMarsPageManipulationCompleteListenerImpl());

        applyMediaPlaybackPolicy();

        marsView.setPageCountsCacheChangeListener(pageCountsCacheListenerImpl);
        marsView.setOpfErrorHandler(opfErrorHandlerImpl);
        marsView.setNavErrorHandler(navErrorHandlerImpl);

        // Search-start results and page-number replies use listeners that stay registered for the
        // engine's life, unlike the one-shot search focus listeners.
        marsView.addViewerStateListener(searchStateListener);

        // ページ番号取得
        marsView.addViewerStateListener(pageNumberConverter);

        final ArrayList<TextHighlight> textHighlights = textHighlightSet.getHighlights();
        // Highlights kept from an earlier book or restored by setTextHighlightData() appear as
        // markers as soon as the engine exists.
        if (!textHighlights.isEmpty()) {
            marsView.setMarkers(toMarkers(textHighlights));
        }

        applyPageAnimation();

        updateScrollIndicators();

        applyContentStyle();

        // 外部プレーヤー用の JavaScript を埋め込む
        injectPlayerScript();

        applyPendingCacheData();

        return marsView;
    }

    /**
     * Creates the fixed-layout engine at child index 0 and replays zoom limit, scale keeping and
     * animation duration. Ads become blank pages only if an ad manager exists at creation time.
     */
    @NonNull
    private BookView createBookView() {
        bookView = new BookView(getContext());
        addView(bookView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bookView.setMaxScale(maxClampedScale);
        bookView.setKeepScale(keepScale);
        bookView.setSlideAnimationDuration(slideAnimationDuration);
        bookView.setTapEventListener(new TapEventListenerImpl());
        bookView.setOnDrawListener(new OnDrawListenerImpl());
        bookView.setOnPageChangedListener(pageChangedListenerImpl);
        bookView.setOnAccessScrollListener(new OnAccessScrollListenerImpl());
        bookView.setOnErrorListener(errorListenerImpl);
        bookView.setPinchGestureListener(new OnScaleListenerImpl());
        bookView.setPageManipulationCompleteListener(new OnCgvPageManipulationCompleteListenerImpl());

        if (advertisementManager != null) {
            bookView.setBlankPageData(toBlankPageData(advertisementManager.getDeployments()));
        }
        // Drawing-area changes drive ad layout over visible blank pages.
        bookView.setOnDrawingAreaChangedListener(new OnDrawingAreaChangedListenerImpl());

        // Stage changes start and end analysis tracking and trigger the page-change report at
        // READY.
        bookView.setViewerStageChangeListener(viewerStageChangeListenerImpl);
        applyPageAnimation();
        updateScrollIndicators();

        applyBookViewSettings();

        return bookView;
    }

    /**
     * Returns early without MarsView, and createMarsView() calls it again. Only bit 0 of each
     * group follows the settings: PAUSE_ON_FILE_CHANGE clears it, PAUSE_ON_PAGE_CHANGE sets it;
     * the other four bits are always true.
     */
    private void applyMediaPlaybackPolicy() {
        if (marsView == null) {
            return;
        }
        mediaPlaybackPolicy.trackBit0 = (audioPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE);
        mediaPlaybackPolicy.trackBit1 = true;
        mediaPlaybackPolicy.trackBit2 =  true;
        mediaPlaybackPolicy.sourceBit0 = (videoPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE);
        mediaPlaybackPolicy.sourceBit1 =  true;
        mediaPlaybackPolicy.sourceBit2 =  true;

        marsView.setMediaPlaybackPolicy(mediaPlaybackPolicy);
    }

    /**
     * drawableEnd feeds the secondary indicator and drawableStart the primary one.
     */
    private void updateScrollIndicators() {
        scrollIndicatorView.setSecondaryDrawable(configuration.getDrawableEnd());
        scrollIndicatorView.setPrimaryDrawable(configuration.getDrawableStart());
    }

    /**
     * Returns at once when there is no MarsView. Colours left at Color.TRANSPARENT (0) map to
     * ContentColor.empty instead of being converted. The font size setting is scaled by 16/100,
     * rounded, and kept at least 1: 100 gives 16, 150 gives 24, and 3 gives 1.
     */
    private void applyContentStyle() {
        if (marsView == null) {
            return;
        }
        MarsView.ContentViewStyle style = marsView.getContentViewStyle();
        ContentColor bgColor = ContentColor.empty;
        if (configuration.getBgColor() != Color.TRANSPARENT) {
            final int color = configuration.getBgColor();
            bgColor = ContentColor.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        }
        // Configuration's bgColor carries the body text colour and its shadow colour the page
        // background (EpubPreferences fills them so).
        style.setTextColor(bgColor);

        // 選択時の色
        ContentColor selectionColor;
        // Selection colour follows the same rule: 0 means unset and maps to ContentColor.empty.
        if (configuration.getSelectionColor() != 0) {
            final int color = configuration.getSelectionColor();
            selectionColor = ContentColor.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        } else {
            selectionColor = ContentColor.empty;
        }
        style.setSelectionColor(selectionColor);

        ContentColor shadowColor = ContentColor.empty;
        if (configuration.getShadowColor() != Color.TRANSPARENT) {
            final int color = configuration.getShadowColor();
            shadowColor = ContentColor.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        }
        // The shadow colour serves as both the background colour and the link colour.
        style.setBackgroundColor(shadowColor);
        style.setLinkColor(shadowColor);

        // 文字色
        style.setPageForegroundColor(configuration.getTextColor());
        // 背景色
        style.setPageBackgroundColor(configuration.getBackgroundColor());
        // 文字サイズ
        style.setFontSize(Math.max(Math.round(configuration.getFontSize() * 16 / 100f), 1));
        // 行間
        style.setLineHeight(configuration.getLineHeight());
        // マージン
        style.setMarginTop(configuration.getMargins().top);
        style.setMarginRight(configuration.getMargins().right);
        style.setMarginBottom(configuration.getMargins().bottom);
        style.setMarginLeft(configuration.getMargins().left);

        // 見開き表示
        switch (configuration.getLandscapeSpread()) {
            // SINGLE and SINGLE_SCROLLABLE turn spreads off; every other mode shows a two-page
            // spread only while the view is wider than tall.
            case SINGLE_SCROLLABLE:
                style.setSpreadEnabled(false);
                break;
            case SINGLE:
                style.setSpreadEnabled(false);
                break;
            default:
                style.setSpreadEnabled(isLandscape());
                break;
        }

        style.setGutterWidth(configuration.getGutterWidth());
        style.setSearchHighlightColor(configuration.getSearchHighlightColor());
        style.setSearchFocusColor(configuration.getSearchTextColor());

        style.setSelectionHandleColor(configuration.getMarkerTextColor());
        style.setMarkerColor(configuration.getMarkerColor());
        style.setHighlightColor(configuration.getHighlightColor());

        // Fixed CSS keeps images within the viewport and sets wrapping, line height and border
        // widths; the configured progress format string is appended unchanged after it.
        style.setUserStyleSheet("img, svg { max-width: 100vw !important; max-height: 100vh !important; }"
                + "body { margin: 0; }"
                + "html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }"
                + "pre { white-space: pre-wrap; word-break: break-all; }"
                + "rt { user-select:none; }"
                + "* { border-width: initial; outline-width: initial; }"
                + "fieldset, input, iframe { border-width: 2px; }"
                + "textarea, input[type=\"color\" i], select, hr { border-width: 1px; }"
                + "input[type=\"range\" i] { border-width: initial; }"
                + configuration.getProgressFormat());

        switch (configuration.getFontFace()) {
            case SANS_SERIF:
                style.setFontFamily(FontFamily.SANS_SERIF);
                break;
            case SERIF:
                style.setFontFamily(FontFamily.SERIF);
                break;
            default:
                style.setFontFamily(FontFamily.DEFAULT);
                break;
        }
        style.setPageNumberEnabled(configuration.isShowPageNumbers());
        // Progress display depends on page numbers: with page numbers off, progress is off too.
        if (configuration.isShowPageNumbers()) {
            style.setProgressEnabled(configuration.isShowProgress());
        } else {
            style.setProgressEnabled(false);
        }
        // ファイル名が空の場合は leftHeader を使う
        final String fileName = configuration.getFileName();
        // getFileName() must not return null here, since isEmpty() is called on it directly.
        if (fileName.isEmpty()) {
            style.setHeaderText(configuration.getLeftHeader());
        } else {
            style.setHeaderText(fileName);
        }

        style.setWordSpacing(getWordSpacing());

        // Vertical scrolling is on only for the VERTICAL axis.
        marsView.setVerticalScroll(configuration.getAxis() == Axis.VERTICAL);

        marsView.setScreenOrientation(isLandscape() ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT);

        // Modes not listed fall back to SHOW_IF_BOTH_REFLOWABLE, like DEPEND_ON_CONTENT.
        switch (configuration.getGutterDisplayMode()) {
            case VISIBLE:
                marsView.setGutterMode(GutterMode.SHOW);
                break;
            case DEPEND_ON_CONTENT:
                marsView.setGutterMode(GutterMode.SHOW_IF_BOTH_REFLOWABLE);
                break;
            case INVISIBLE:
                marsView.setGutterMode(GutterMode.NONE);
                break;
            default:
                marsView.setGutterMode(GutterMode.SHOW_IF_BOTH_REFLOWABLE);
                break;
        }

        // None of the style changes above reach the engine until this call.
        marsView.applyContentViewStyle();
    }

    /* 外部プレーヤーの JavaScript ソースを読み込みます。 */
    @NonNull
    private String readExternalPlayerScript(@NonNull StringBuilder source) {
        // Appends each line of the bundled external-player script asset to the given builder, each
        // followed by '\n', and returns the whole builder, so the caller's preamble stays in
        // front. IO failures are rethrown unchecked; the reader is closed in finally.
        BufferedReader reader = null;
        try {
            final InputStream is = getContext().getAssets().open("publus_reader/external_player.js");
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                source.append(line);
                source.append('\n');
            }
            return source.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Called from createMarsView(), so marsView is set. Builds a preamble declaring a namespace
     * object and the list of media kinds using the external player, e.g. both enabled gives
     * ['audio', 'video'], then appends the asset script and hands the result to MarsView with the
     * listener for its messages.
     */
    private void injectPlayerScript() {
        final boolean audioIsExternal = usesExternalPlayer(configuration.getAudioPlayerType());
        final boolean videoIsExternal = usesExternalPlayer(configuration.getVideoPlayerType());

        // NOTE: 外部プレーヤーを使うメディアが無い場合は何もしない
        if (!audioIsExternal && !videoIsExternal) return;

        // JavaScript 側の初期化文を組み立てます。
        StringBuilder sb = new StringBuilder();
        // 名前空間となるオブジェクトの定義。
        sb.append("var _PUBLUS_READER = {};\n");
        // 外部プレーヤーを使うメディアの種類の情報。
        sb.append("_PUBLUS_READER.mediaTypes = [");
        // Tracks whether a comma is needed before 'video'.
        boolean firstItem = true;
        if (audioIsExternal) {
            sb.append("'audio'");
            firstItem = false;
        }
        if (videoIsExternal) {
            if (!firstItem) {
                sb.append(", ");
            }
            sb.append("'video'");
        }
        sb.append("];").append(System.getProperty("line.separator"));
        // 外部プレーヤーを操作するスクリプトの読み込み
        final String script = readExternalPlayerScript(sb);
        // 外部プレーヤーを操作するための JavaScript から通知を受け取るリスナーの登録
        marsView.setJavaScriptMessageListener(jsMessageListenerImpl);
        marsView.setInjectingJavaScript(script);

    }

    /**
     * EXTERNAL_ALWAYS always uses the external player; DEPEND_ON_CONTENTS does so only when the
     * opened EPUB declared one. && binds tighter than ||, so the flag applies only to
     * DEPEND_ON_CONTENTS.
     */
    private boolean usesExternalPlayer(@NonNull final Configuration.MediaPlayerType playerType) {
        return playerType == Configuration.MediaPlayerType.EXTERNAL_ALWAYS ||
                playerType == Configuration.MediaPlayerType.DEPEND_ON_CONTENTS &&
                        useExternalPlayer;
    }

    /**
     * Returns early without a BookView; otherwise pushes sheet layout, spread mode, scroll axis,
     * gaps, colours, gutter and error images.
     */
    private void applyBookViewSettings() {
        if (bookView == null) {
            return;
        }
        applySheetLayout(bookView.getBook());

        // SINGLE fits one page centred; SINGLE_SCROLLABLE shows one page fitted to width in
        // landscape and centred in portrait; other modes show spreads in landscape only.
        switch (configuration.getLandscapeSpread()) {
            case SINGLE:
                bookView.setSpreadModeAndScaleType(false, BookView.ScaleType.FIT_CENTER);
                break;
            case SINGLE_SCROLLABLE:
                bookView.setSpreadModeAndScaleType(false,
                        isLandscape() ?
                                BookView.ScaleType.FIT_WIDTH :
                                BookView.ScaleType.FIT_CENTER);
                break;
            default:
                bookView.setSpreadModeAndScaleType(isLandscape(), BookView.ScaleType.FIT_CENTER);
                break;
        }
        bookView.setVerticalScroll(configuration.getAxis() == Axis.VERTICAL);
        bookView.setPageGap(configuration.getGutterWidth());
        // The highlight colour becomes the view background and the shadow colour the page layout
        // area background.
        bookView.setBackgroundColor(configuration.getHighlightColor());
        bookView.setPageLayoutAreaBackgroundColor(configuration.getShadowColor());
        // The gutter shows at full scale only for VISIBLE; every other mode gives scale 0.
        final float gutterScale = configuration.getGutterDisplayMode() ==
                Configuration.GutterDisplayMode.VISIBLE ? 1.0f : 0.0f;
        bookView.setGutterScale(gutterScale);

        // An error image turns on load-error replacement, so failing pages later show image index
        // 0; with none, load errors are left as they are.
        final Bitmap errorImage = configuration.getBitmap();
        if (errorImage != null) {
            bookView.setErrorImages(new Bitmap[]{errorImage});
            errorListenerImpl.setLoadErrorEnabled(true);
        } else {
            bookView.setErrorImages(null);
            errorListenerImpl.setLoadErrorEnabled(false);
        }
    }

    /**
     * 設定されたページ配置を {@link Book} に適用します。
     *
     * @param book 適用先の Book
     */
    private void applySheetLayout(@Nullable final Book book) {
        // A null book is ignored; DEFAULT passes null so the book uses no forced layout.
        if (book != null) {
            switch (configuration.getPageLayout()) {
                case DEFAULT:
                    book.setDefaultLayout(null);
                    break;
                case LEFT:
                    book.setDefaultLayout(SheetLayout.LEFT);
                    break;
                case RIGHT:
                    book.setDefaultLayout(SheetLayout.RIGHT);
                    break;
                case CENTER:
                    book.setDefaultLayout(SheetLayout.CENTER);
                    break;
            }
        }
    }

    /**
     * Called at BookView's READY stage. Reports reached-beginning for index 0 and reached-end for
     * the last index: with 10 pages, index 9 sets reachedEnd. Returns without reporting if the
     * page indexes are not available.
     */
    private void notifyPageChange() {
        if (bookView == null) {
            return;
        }
        final int currentPageIndex = bookView.getCurrentPageIndex();
        final List<Integer> currentPageIndexes = bookView.getCurrentPageIndexes();
        if (currentPageIndexes == null) {
            return;
        }
        pageChangedListenerImpl.onPageChanged(
                currentPageIndex,
                currentPageIndexes,
                currentPageIndex == 0,
                currentPageIndex == bookView.getPageCount() - 1);
    }

    /**
     * Destroys the engine before detaching it and clearing the field.
     */
    private void destroyMarsView() {
        if (marsView != null) {
            marsView.destroy();
            removeView(marsView);
            marsView = null;
        }
    }

    /**
     * Pauses and resets the engine before detaching it and clearing the field.
     */
    private void destroyBookView() {
        if (bookView != null) {
            bookView.onPause();
            bookView.reset();
            removeView(bookView);
            bookView = null;
        }
    }

    /**
     * Package-visible for the numbered callback classes. Adds 1 to each index and sorts ascending:
     * [7, 6] becomes [7, 8].
     */
    @NonNull
    int[] toPageNumbers(@NonNull final List<Integer> pageIndexes) {
        final int[] pageNumbers = new int[pageIndexes.size()];
        for (int i = 0, num = pageIndexes.size(); i < num; ++i) {
            pageNumbers[i] = pageIndexes.get(i) + 1;
        }
        Arrays.sort(pageNumbers);
        return pageNumbers;
    }

    /**
     * Tries three forms in order: a character-index URI whose start index must lie below the
     * non-blank page count (5 of 10 pages gives 5, 10 gives -1); then the normalised, decoded URI
     * as a CFI; then as a location. Returns -1 if nothing matches or there is no BookView.
     */
    private int getPageIndexForUri(@NonNull final Uri uri) {
        if (bookView != null) {
            final MarsView.CharIndexContainer charIndexContainer = UriUtils.parseCharIndex(uri.toString());
            if (charIndexContainer != null) {
                final int startIndex = charIndexContainer.getStartIndex();
                if (startIndex < 0 || bookView.getPageCountWithoutBlankPage() <= startIndex) {
                    return -1;
                }
                return startIndex;
            }

            final Uri location = UriUtils.normalizeUri(uri);
            if (location != null) {
                final String locationString = UriUtils.decodeUriString(location);

                final int pageIndex = bookView.getPageIndexByCfi(locationString);

                // NOTE: 見つからなければ別の方法で探す。
                return pageIndex == -1 ? bookView.getPageIndexByLocation(locationString) : pageIndex;
            }
        }
        return -1;
    }

    /**
     * Square views count as portrait.
     */
    private boolean isLandscape() {
        return getWidth() > getHeight();
    }

    /**
     * A negative value falls back to half of margins.top; otherwise the value is capped at 0.9
     * times margins.top. With margins.top at 20: -1 gives 10, 5 gives 5, and 30 gives 18.
     */
    private float getWordSpacing() {
        final float minWsp = 0f;
        final float maxWsp = 0.9F;

        float reqWsp = configuration.getLastPageIndex();
        final float lineWidth = configuration.getMargins().top * maxWsp;
        if (reqWsp < minWsp) {
            return configuration.getMargins().top * 0.5F;
        } else {
            return Math.min(reqWsp, lineWidth);
        }
    }

    /**
     * Compares loopers so any call from a background thread fails with IllegalStateException.
     */
    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("BookPageView must be invoked from the main thread.");
        }
    }

    /**
     * ファイルを開く際に使用する復号化鍵を指定します。
     * 当メソッドによる設定はコンテンツを開いた後では反映されません。
     *
     * @param scrambleKey ファイルを開く際に使用する復号化鍵
     */
    public void setFileScrambleKey(int scrambleKey) {
        fileScrambleKey = scrambleKey;
    }

    /**
     * 現在有効な、ファイルを開く際に使用する復号化鍵を返します。
     *
     * @return ファイルを開く際に使用する復号化鍵
     */
    public int getFileScrambleKey() {
        return fileScrambleKey;
    }

    /**
     * ファイル鍵やTOC鍵に関するイベントを受け取るリスナーを設定します。
     * @param listener ファイル鍵やTOC鍵に関するイベントを受け取るリスナー
     */
    public void setFileScrambleListener(@Nullable final FileScrambleListener listener) {
        fileScrambleListener = listener;
    }

    /**
     * ファイル鍵やTOC鍵に関するイベントを受け取るリスナーを取得します。
     * @return ファイル鍵やTOC鍵に関するイベントを受け取るリスナー
     */
    @Nullable
    public FileScrambleListener getFileScrambleListener() { return fileScrambleListener; }

    /**
     * Children handle the event first. Every event with two or more pointers replaces the saved
     * copy, recycling the old one, so pinch callbacks can read finger positions.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = super.dispatchTouchEvent(ev);
        if (ev.getPointerCount() >= 2) {
            if (lastMultiTouchEvent != null) {
                lastMultiTouchEvent.recycle();
                lastMultiTouchEvent = null;
            }
            lastMultiTouchEvent = MotionEvent.obtain(ev);
        }
        // A MOVE no child consumed is dispatched again as a DOWN; the original result is still
        // returned.
        if (!ret && ev.getAction() == MotionEvent.ACTION_MOVE) {
            // 処理されなかった MOVE イベントを DOWN イベントとして送り直す
            MotionEvent downEvent = MotionEvent.obtain(ev);
            downEvent.setAction(MotionEvent.ACTION_DOWN);
            super.dispatchTouchEvent(downEvent);
        }
        return ret;
    }

    /**
     * 広告設定の取得
     *
     * @return 広告設定
     */
    @NonNull
    public AdvertisementDeployment[] getAdvertisementDeployments() {
        // Empty, never null, when no ad manager exists.
        if (advertisementManager == null) {
            return new AdvertisementDeployment[0];
        }
        return advertisementManager.getDeployments();
    }

    /**
     * 広告設定のView構築のプロバイダを設定する.
     *
     * @param provider 広告設定のView構築のプロバイダ
     */
    public void setAdvertisementViewProvider(@Nullable final AdvertisementViewProvider provider) {
        advertisementViewProvider = provider;
    }

    /**
     * 広告設定のView構築のプロバイダを取得
     *
     * @return 広告設定のView構築のプロバイダ
     */
    @Nullable
    public AdvertisementViewProvider getAdvertisementViewProvider() {
        return advertisementViewProvider;
    }

    /*
     * デプロイ設定からBlank設定の変換
     *
     * @param deployments デプロイ設定
     * @return Blank設定
     */
    private BlankPageData[] toBlankPageData(final AdvertisementDeployment[] deployments) {
        // null deployments give null. Each deployment becomes a blank page named "advertisement-"
        // plus its slug, with sortOrder - 1 as the second argument: sortOrder 3 gives 2.
        if (deployments == null) {
            return null;
        }
        final BlankPageData[] blankPageData = new BlankPageData[deployments.length];
        for (int i = 0; i < deployments.length; ++i) {
            blankPageData[i] = new BlankPageData("advertisement-" + deployments[i].slug,
                                                 deployments[i].sortOrder - 1);
        }
        return blankPageData;
    }

    /**
     * 指定したデータをもとにテキストハイライトを設定します。
     * 不正なデータの場合は何もしません。
     *
     * @param jsonString テキストハイライト状態を表した文字列
     * @see #getTextHighlightData()
     * @see #setTextHighlights(TextHighlight[], ResultCallback)
     */
    public void setTextHighlightData(@NonNull String jsonString) {
        // Invalid JSON leaves the current set untouched. An open MarsView does not get new markers
        // here; each MarsView created later gets them from this set.
        try {
            textHighlightSet = new TextHighlightSet(new JSONArray(jsonString));

            // Marsロード後に、Markerを復帰するようにする。
        } catch (org.json.JSONException ignore) {
        }
    }

    /**
     * 保存しておく必要のあるテキストハイライトデータを取得します。
     * テキストハイライトの構造は変更されることがあります。
     * テキストハイライトの構造を直接解析すべきではありません。
     *
     * @return 現在のテキストハイライト状態を表した文字列
     * @see #setTextHighlightData(String)
     */
    @NonNull
    public String getTextHighlightData() {
        return textHighlightSet.toString();
    }

    /**
     * テキストハイライトを追加します。
     *
     * @param highlights 追加するテキストハイライトの情報
     * @param callback   完了を受け取るリスナー
     * @see #setTextHighlightData(String)
     */
    public void setTextHighlights(@NonNull final TextHighlight[] highlights, @Nullable final ResultCallback<Boolean> callback) {
        // Without a MarsView, reports false and stores nothing.
        if (marsView == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // Texts are fetched per highlight and stored by index; only after the last answer are all
        // highlights added, each with its text, or "" when the lookup failed. The callback gets
        // true only if no lookup failed. With an empty array no lookup runs, so the callback is
        // not called.
        final String[] texts = new String[highlights.length];
        final int[] completed = new int[1];
        final boolean[] hasNull = {false};
        for (int i = 0; i < highlights.length; i++) {
            final int index = i;
            getTextFromCfi(Uri.parse("#" + highlights[i].ranges), new ResultCallback<String>() {
                @Override
                public void onResult(@Nullable String s) {
                    if (s != null) {
                        texts[index] = s;
                    } else {
                        texts[index] = "";
                        hasNull[0] = true;
                    }
                    if (++completed[0] == highlights.length) {
                        for (int j = 0; j < highlights.length; j++) {
                            textHighlightSet.add(highlights[j], texts[j]);
                        }
                        if (callback != null) {
                            callback.onResult(!hasNull[0]);
                        }
                    }
                }
            });
        }
        // Markers go to MarsView at once, before any text arrives, and only these highlights are
        // passed.
        final ArrayList<Marker> markers = toMarkers(Arrays.asList(highlights));
        marsView.setMarkers(markers);
    }

    /**
     * テキストハイライトを削除します。
     *
     * @param ids      削除するテキストハイライトの id
     * @param callback 完了を受け取るリスナー
     */
    public void removeTextHighlights(@NonNull final String[] ids, @Nullable final ResultCallback<Boolean> callback) {
        // NOTE: エラーはなく何も無しの状態と同じなので true
        if (marsView == null) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        // A null id is skipped and makes the result false, but the other ids are still removed
        // from both the set and MarsView.
        boolean result = true;
        for (final String id : ids) {
            if (id == null) {
                result = false;
            } else {
                textHighlightSet.removeById(id);
                marsView.removeMarker(id);
            }
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Cancels any running search and answers all pending search callbacks with ERROR before
     * starting. The case-sensitive flag is the inverse of IGNORE_CASE. The result comes through
     * searchStateListener on the next onScrollEnded.
     */
    public void search(@NonNull final String text, int contextLength, @NonNull final Set<SearchOption> options, @NonNull final ResultCallback<SearchResult> callback) {
        if (marsView != null) {
            marsView.cancelSearch();
            clearSearchFocus();
            setStartSearchCallback(callback);

            marsView.startSearch(text, !options.contains(SearchOption.IGNORE_CASE), options.contains(SearchOption.WRAP));
        } else {
            callback.onResult(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    /**
     * Each call registers its own one-shot focus listener, so several calls in a row each get one
     * answer.
     */
    public void searchPrevious(@NonNull final ResultCallback<SearchResult> callback) {
        if (marsView != null) {
            addSearchFocusListener(callback);
            marsView.searchPrevious();
        } else {
            callback.onResult(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    public void searchNext(@NonNull final ResultCallback<SearchResult> callback) {
        if (marsView != null) {
            addSearchFocusListener(callback);
            marsView.searchNext();
        } else {
            callback.onResult(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    /**
     * Pending start and focus callbacks are answered with ERROR.
     */
    public void cancelSearch() {
        if (marsView != null) {
            marsView.cancelSearch();
            clearSearchFocus();
        }
    }

    /**
     * Fails the pending start callback first, then copies and empties the list before cancelling,
     * so a callback that starts a new search does not disturb the loop.
     */
    private void clearSearchFocus() {
        searchStateListener.setPendingCallback(null);
        final ArrayList<SearchFocusChangeListener> listeners = new ArrayList<SearchFocusChangeListener>(searchFocusListeners);
        searchFocusListeners.clear();
        for (final SearchFocusChangeListener listener : listeners) {
            listener.cancel();
        }
    }

    private void setStartSearchCallback(@NonNull final ResultCallback<SearchResult> callback) {
        if (marsView == null) {
            return;
        }
        searchStateListener.setPendingCallback(callback);
    }

    /**
     * Registered both here, so clearSearchFocus() can cancel it, and with MarsView, so it hears
     * the search events.
     */
    private void addSearchFocusListener(@NonNull final ResultCallback<SearchResult> callback) {
        if (marsView == null) {
            return;
        }
        final SearchFocusChangeListener listener = new SearchFocusChangeListener(callback);
        searchFocusListeners.add(listener);
        marsView.addViewerStateListener(listener);
    }

    private Drawable getDefaultHorizontalScrollIndicator() {
        final Drawable d1 = getResources().getDrawable(R.drawable.viewer_scroll_h_a);
        return new FadeInFadeOutDrawable(d1, 0, 300, 3000, 1000);
    }

    private Drawable getDefaultVerticalScrollIndicator() {
        final Drawable d2 = getResources().getDrawable(R.drawable.viewer_scroll_v_a);
        return new FadeInFadeOutDrawable(d2, 0, 300, 3000, 1000);
    }

    /**
     * 外部プレーヤーのイベントを受け取るリスナーを設定します。
     *
     * @param listener 外部プレーヤーのイベントを受け取るリスナー
     */
    public void setExternalMediaPlayerListener(@Nullable final ExternalMediaPlayerListener listener) {
        this.externalMediaPlayerListener = listener;
    }

    /**
     * 外部プレーヤーのイベントを受け取るリスナーを取得します。
     *
     * @return 外部プレーヤーのイベントを受け取るリスナー
     */
    @Nullable
    public ExternalMediaPlayerListener getExternalMediaPlayerListener() {
        return externalMediaPlayerListener;
    }

    /**
     * リンク領域に View を設置するプロバイダを設定します。
     *
     * @param provider リンク領域に View を設置するプロバイダ
     */
    public void setLinkAreaHighlightViewProvider(@Nullable final LinkAreaHighlightViewProvider provider) {

    }

    /**
     * リンク領域に View を設置するプロバイダを取得します。
     *
     * @return リンク領域に View を設置するプロバイダ
     */
    @Nullable
    public LinkAreaHighlightViewProvider getLinkAreaHighlightViewProvider() {
        return null;
    }

    /**
     * コンテンツからのメッセージを受け取るリスナーを設定します。
     *
     * @param listener コンテンツからのメッセージを受け取るリスナー
     */
    public void setMessageListener(@Nullable final ContentMessageListener listener) {
    }

    /**
     * コンテンツからのメッセージを受け取るリスナーを取得します。
     * @return コンテンツからのメッセージを受け取るリスナー
     */
    @Nullable
    public ContentMessageListener getMessageListener() {
        return null;
    }

    /**
     * Null-tolerant helper for the optional callbacks of goToPage() and goToUri().
     */
    private static <T> void notifyCallback(@Nullable final ResultCallback<T> callback, @Nullable T result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    // region /* Listener & Wrapper */

    private class PageNumberConverter extends SimpleViewerStateListener {

        /**
         * Waiting callbacks keyed by request id.
         */
        private final SparseArray<ResultCallback<Integer>> callbacks = new SparseArray<ResultCallback<Integer>>();

        /**
         * Increments per request and restarts at 0 on clearPending().
         */
        private int nextRequestId = 0;

        /**
         * Clones and empties the map before answering -1, so a callback that issues a new request
         * keeps it and is not answered twice.
         */
        private void clearPending() {
            nextRequestId = 0;
            if (callbacks.size() == 0) {
                return;
            }
            final SparseArray<ResultCallback<Integer>> callbacks = this.callbacks.clone();
            this.callbacks.clear();
            for (int i = 0, length = callbacks.size(); i < length; ++i) {
                callbacks.valueAt(i).onResult(-1);
            }
        }

        /**
         * Registers the callback under a fresh id, then asks MarsView for the page index of the
         * reference; an unparsable URI or unsupported type answers -1 at once, removing the id
         * when one was taken.
         */
        private void requestPageNumber(@NonNull final Uri location, @NonNull final ResultCallback<Integer> callback) {
            if (marsView == null) {
                callback.onResult(-1);
                return;
            }
            PageReference reference;
            try {
                reference = PageReference.create(location);
            } catch (ViewerError viewerError) {
                callback.onResult(-1);
                return;
            }

            final int id = nextRequestId++;
            callbacks.put(id, callback);
            switch (reference.getType()) {
                case CFI:
                    marsView.requestPageIndexOfCfi(id, reference.getTarget());
                    break;
                case ACS_POSITION:
                    marsView.requestPageIndexOfAcsPosition(id, reference.getTarget());
                    break;
                case CHAR_INDEX:
                    marsView.requestPageIndexOfCharIndex(id, reference.getCharIndexStart(), reference.getCharIndexEnd());
                    break;
                case URI:
                    marsView.requestPageIndexOfUri(id, reference.getTarget());
                    break;
                default:
                    callbacks.remove(id);
                    callback.onResult(-1);
            }
        }

        /**
         * Matches replies to requests by id; unknown ids are ignored. -1 leaves the request
         * pending, -2 means not found and answers -1, any other index answers index + 1 (index 0
         * gives page 1) and releases the request in MarsView.
         */
        @Override
        public void onViewportChanged(int requestId, int pageIndex) {
            if (marsView == null || pageIndex == -1) {
                return;
            }
            final ResultCallback<Integer> callback = callbacks.get(requestId);
            if (callback == null) {
                return;
            }
            callbacks.remove(requestId);
            // NOTE: -2 はページが見つからなかったことを表す
            if (pageIndex != -2) {
                marsView.releasePageIndexRequest(requestId);
                callback.onResult(pageIndex + 1);
            } else {
                marsView.getNavigationPointEvaluatedPages().remove(Integer.valueOf(requestId));
                callback.onResult(-1);
            }
        }
    }

    /**
     * Reports the result of one searchPrevious() or searchNext(). The end of a search
     * (onScrollEnded) and a moved focus (onZoomChanged) report matches, and a search that ran to
     * the end (onPaginationComplete) reports NOT_FOUND; ViewerCore names these callbacks by
     * position, not by the search events it passes. Each path unregisters before reporting, so a
     * listener answers at most once.
     */
    private class SearchFocusChangeListener extends SimpleViewerStateListener {
        final ResultCallback<SearchResult> resultCallback;

        SearchFocusChangeListener(@NonNull ResultCallback<SearchResult> callback) {
            this.resultCallback = callback;
        }

        @Override
        public void onScrollEnded() {
            notifyResult();
        }

        @Override
        public void onZoomChanged() {
            notifyResult();
        }

        @Override
        public void onPaginationComplete() {
            if (marsView == null) {
                return;
            }
            searchFocusListeners.remove(this);
            marsView.removeViewerStateListener(this);
            resultCallback.onResult(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
        }

        private void notifyResult() {
            if (marsView == null) {
                return;
            }
            searchFocusListeners.remove(this);
            marsView.removeViewerStateListener(this);
            // A negative count is reported as ERROR.
            final int numberOfMatches = marsView.getNumberOfMatches();
            if (0 < numberOfMatches) {
                // The focused page becomes 1-based: index 3 gives 4, and -1 stays -1.
                final int focusedMatchPage = marsView.getFocusedMatchPage() != -1 ?
                        marsView.getFocusedMatchPage() + 1 :
                        -1;
                resultCallback.onResult(new SearchResult(SearchResult.Status.FOUND, focusedMatchPage));
            } else if (numberOfMatches == 0) {
                resultCallback.onResult(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
            } else {
                resultCallback.onResult(new SearchResult(SearchResult.Status.ERROR, -1));
            }
        }

        /**
         * Called from clearSearchFocus(), which has already removed it from searchFocusListeners;
         * unregisters and reports ERROR.
         */
        void cancel() {
            if (marsView == null) {
                return;
            }
            marsView.removeViewerStateListener(this);
            resultCallback.onResult(new SearchResult(SearchResult.Status.ERROR, -1));
        }
    }

    /**
     * Answers the callback of the latest search() once, at the first onScrollEnded while one is
     * pending; the page is -1 because only the match count is known.
     */
    private class SearchStateListener extends SimpleViewerStateListener {

        ResultCallback<SearchResult> pendingCallback;

        @Override
        public void onScrollEnded() {
            if (marsView == null || pendingCallback == null) {
                return;
            }
            final ResultCallback<SearchResult> callback = pendingCallback;
            pendingCallback = null;

            final int numberOfMatches = marsView.getNumberOfMatches();
            if (0 < numberOfMatches) {
                callback.onResult(new SearchResult(SearchResult.Status.FOUND, -1));
            } else if (numberOfMatches == 0) {
                callback.onResult(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
            } else {
                callback.onResult(new SearchResult(SearchResult.Status.ERROR, -1));
            }
        }

        /**
         * A callback still waiting is answered with ERROR before being replaced, so each search
         * callback is answered at most once.
         */
        void setPendingCallback(@Nullable ResultCallback<SearchResult> callback) {
            failPendingCallback();
            this.pendingCallback = callback;
        }

        private void failPendingCallback() {
            if (pendingCallback == null) {
                return;
            }
            final ResultCallback<SearchResult> callback = pendingCallback;
            pendingCallback = null;
            callback.onResult(new SearchResult(SearchResult.Status.ERROR, -1));
        }
    }

    /**
     * Ad layout is posted to the main looper, so it runs after the current BookView callback
     * returns, even on the main thread.
     */
    private class OnDrawingAreaChangedListenerImpl implements BookView.OnDrawingAreaChangedListener {
        @Override
        public void onDrawingAreaChanged(@NonNull final List<BookView.PageStatus> pageStatuses) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateAdvertisements(pageStatuses);
                }
            });
        }

        private void updateAdvertisements(@NonNull List<BookView.PageStatus> pageStatuses) {
            // Does nothing unless a BookView, ad manager and ad view provider all exist when the
            // posted task runs.
            if (bookView == null || advertisementManager == null || advertisementViewProvider == null) {
                return;
            }
            final List<BookView.PageStatus> displayedBlankPageStatuses = new ArrayList<BookView.PageStatus>();
            for (BookView.PageStatus each : pageStatuses) {
                // Only statuses whose isBlankPage() is true are kept. If none remain, all ad
                // views are removed.
                if (each.isBlankPage()) {
                    displayedBlankPageStatuses.add(each);
                }
            }
            if (displayedBlankPageStatuses.size() == 0) {
                advertisementManager.removeAdvertisementViews();
                return;
            }

            advertisementManager.layoutAdvertisements(advertisementViewProvider, displayedBlankPageStatuses);
        }
    }

    /**
     * Each cache update is encoded at once; getCacheData() returns it until clear().
     */
    private class PageCountsCacheChangeListenerImpl implements PageCountsCacheChangeListener {
        @Override
        public void onPageCountsChanged(@NonNull final PageCountCache[] caches) {
            cacheDataFromMars = CacheEncoder.encode(caches);
        }
    }

    private class OpfErrorHandlerImpl implements OpfErrorHandler {
        @Override
        public boolean onItemResourceNotFound() {
            return true;
        }
        @Override
        public boolean onItemMediaTypeNotSpecified() {
            return true;
        }
        @Override
        public boolean onItemrefToNonExistentItem() {
            return true;
        }
        @Override
        public boolean onInvalidMetadataViewportValue() {
            return true;
        }
        @Override
        public boolean onUniqueIdentifierNotSpecified() {
            return true;
        }
        @Override
        public boolean onUniqueIdentifierNotFound() {
            return true;
        }
    }

    private class NavErrorHandlerImpl implements NavErrorHandler {
        @Override
        public boolean onTocNotFound() {
            return true;
        }
        @Override
        public boolean onNamelessItemExists() {
            return true;
        }
        @Override
        public boolean onEmptyItemExists() {
            return true;
        }
        @Override
        public boolean onNoListAfterHeading() {return true;}
        @Override
        public boolean onUnrecognizedChildElement() {return true;}
        @Override
        public boolean onSpanElementWithoutSublistExists() {return true;}
        @Override
        public boolean onAElementWithoutHrefExists() {return true;}
        @Override
        public boolean onUnexpectedXhtmlNamespace() {return true;}
    }

    private class PageScrollableStateListenerImpl implements MarsView.PageScrollableStateListener {
        @Override
        public void onScrollableStateChanged(@NonNull String region, boolean scrollable, boolean horizontal) {
            // Forwards the region and both flags to the indicator overlay.
            scrollIndicatorView.showKey(region, scrollable, horizontal);
        }
    }

    /**
     * Handles dragging of the selection handles. An event is looked at only if it is a DOWN or a
     * handle is being dragged, and only while both handle parameter sets exist; true is returned
     * for events it handles.
     */
    private class TouchEventWithSelectingListenerImpl implements MarsView.TouchEventWithSelectingListener {
        @Override
        public boolean onTouchEvent(@NonNull PointF touchPoint, int touchAction) {
            if (!(startHandleDragging || endHandleDragging || touchAction == MotionEvent.ACTION_DOWN) ||
                startSelectionHandleParameters == null ||
                endSelectionHandleParameters == null) {
                return false;
            }

            switch (touchAction) {
                case MotionEvent.ACTION_DOWN:
                    // Both rectangles are refreshed from the handle parameters before hit testing.
                    selectionRectStart.set(startSelectionHandleParameters.getBounds());
                    selectionRectEnd.set(endSelectionHandleParameters.getBounds());

                    // Both hit tests run; when both hit, the start handle wins because the
                    // branches below check it first.
                    startHandleDragging = startSelectionHandle != null && startSelectionHandle.hitTest(touchPoint, startSelectionHandleParameters);
                    endHandleDragging = endSelectionHandle != null && endSelectionHandle.hitTest(touchPoint, endSelectionHandleParameters);
                    if (startHandleDragging || endHandleDragging) {
                        // The other end is anchored at its rectangle's centre: dragging the start
                        // keeps the end at selectionRectEnd's centre.
                        if (startHandleDragging) {
                            touchStartPoint.set(touchPoint);
                            touchEndPoint.set(
                                    selectionRectEnd.centerX(),
                                    selectionRectEnd.centerY());
                        } else {
                            touchStartPoint.set(
                                    selectionRectStart.centerX(),
                                    selectionRectStart.centerY());
                            touchEndPoint.set(touchPoint);
                        }
                        return true;
                    }
                    // A DOWN that misses both handles is not handled and returns false.
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (startHandleDragging) {
                        marsView.setSelectionPoints(touchPoint, touchEndPoint);
                        touchStartPoint.set(touchPoint);
                    } else {
                        marsView.setSelectionPoints(touchStartPoint, touchPoint);
                        touchEndPoint.set(touchPoint);
                    }
                    return true;

                // Any other action, such as UP or CANCEL, ends dragging and is not handled.
                default:
                    startHandleDragging = endHandleDragging = false;
                    return false;
            }
            return false;
        }
    }

    /**
     * Reads defaultVideoPosterProvider on every call, so a provider set after open() is used. The
     * MIME type comes from the poster path's extension: "poster.png" gives "image/png".
     */
    private class DefaultVideoPosterProviderImpl implements MarsView.DefaultVideoPosterProvider {

        @Nullable
        @Override
        public InputStream getDefaultVideoPosterStream() {
            final VideoPosterProvider provider = defaultVideoPosterProvider;
            if (provider == null) {
                return null;
            }
            return provider.openPoster();
        }

        @Nullable
        @Override
        public String getDefaultVideoPosterMimeType() {
            final VideoPosterProvider provider = defaultVideoPosterProvider;
            if (provider == null) {
                return null;
            }
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(provider.getPosterPath()));
        }
    }

    private class OnAccessScrollListenerImpl implements BookView.OnAccessScrollListener {
        @Override
        public void onAccessScroll(@NonNull String region, boolean hasPreviousPage, boolean hasNextPage) {
            // Forwards the region and both page flags to the indicator overlay.
            scrollIndicatorView.showKey(region, hasPreviousPage, hasNextPage);
        }
    }

    /**
     * Used only with MarsView. Taps are hit-tested by MarsView and converted before reaching
     * tapEventListener; true is returned whenever a MarsView exists, even with no listener set.
     */
    private class GestureListenerImpl extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (marsView == null) {
                return false;
            }

            marsView.hitTest(
                    MarsView.TapEventListener.TapType.SINGLE_TAP,
                    e,
                    new MarsView.TapEventListener() {
                        @Override
                        public void onTap(@NonNull MarsView.TapEventListener.TapEvent event) {
                            if (tapEventListener == null) {
                                return;
                            }
                            // Only events whose type matches the requested tap type are forwarded.
                            if (event.tapType == MarsView.TapEventListener.TapType.SINGLE_TAP) {
                                TapEventListener.TapEvent convertedEvent = convertTapEvent(event);
                                tapEventListener.onTap(convertedEvent);
                            }
                        }
                    }
            );

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (marsView == null) {
                return false;
            }

            marsView.hitTest(
                    MarsView.TapEventListener.TapType.DOUBLE_TAP,
                    e,
                    new MarsView.TapEventListener() {
                        @Override
                        public void onTap(@NonNull MarsView.TapEventListener.TapEvent event) {
                            if (tapEventListener == null) {
                                return;
                            }
                            if (event.tapType == MarsView.TapEventListener.TapType.DOUBLE_TAP) {
                                TapEventListener.TapEvent convertedEvent = convertTapEvent(event);
                                tapEventListener.onDoubleTap(convertedEvent);
                            }
                        }
                    }
            );
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long presses are not hit-tested: they report target NONE at the raw coordinates.
            if (tapEventListener == null) {
                return;
            }
            tapEventListener.onLongPress(new TapEventListener.TapEvent(e.getX(), e.getY(), TapEventListener.TargetType.NONE));
        }

        /**
         * NONE and UNKNOWN both become NONE, but only NONE keeps the pressed flag; MARKER becomes
         * HIGHLIGHT. Uri and marker id are copied only for targets other than NONE. An unlisted
         * value throws IllegalArgumentException.
         */
        @NonNull
        private TapEventListener.TapEvent convertTapEvent(@NonNull MarsView.TapEventListener.TapEvent event) {
            final float x = event.x;
            final float y = event.y;
            final TapEventListener.TargetType targetType;
            Uri uri = null;
            boolean pressed = false;
            String markerId = null;
            switch (event.targetType) {
                case NONE:
                    targetType = TapEventListener.TargetType.NONE;
                    pressed = event.pressed;
                    break;
                case UNKNOWN:
                    targetType = TapEventListener.TargetType.NONE;
                    break;
                case INTERNAL_LINK:
                    targetType = TapEventListener.TargetType.INTERNAL_LINK;
                    break;
                case EXTERNAL_LINK:
                    targetType = TapEventListener.TargetType.EXTERNAL_LINK;
                    break;
                case IMAGE:
                    targetType = TapEventListener.TargetType.IMAGE;
                    break;
                case VIDEO:
                    targetType = TapEventListener.TargetType.VIDEO;
                    break;
                case MARKER:
                    targetType = TapEventListener.TargetType.HIGHLIGHT;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            if (targetType != TapEventListener.TargetType.NONE) {
                uri = event.uri;
                markerId = event.markerId;
            }
            return new TapEventListener.TapEvent(
                    x,
                    y,
                    targetType,
                    pressed,
                    uri,
                    markerId
            );
        }
    }

    /**
     * Parses JSON messages from the injected script and forwards play, pause and time changes;
     * unknown types and malformed JSON are dropped, and nothing is parsed while no
     * externalMediaPlayerListener is set.
     */
    private class JavaScriptMessageListenerImpl implements MarsView.JavaScriptMessageListener {

        @Override
        public void onMessage(int contentId, @NonNull String message) {
            handleMessage(contentId, message);
        }

        private void handleMessage(int contentId, @NonNull final String message) {

            if (externalMediaPlayerListener == null) {
                return;
            }

            try {
                final JSONObject command = new JSONObject(message);
                String type = command.getString("type");
                // Player ids join the content id and the script's playId: content 3 with playId
                // "a" gives "3-a".
                String playerId = contentId + "-" + command.getString("playId");

                switch (type) {
                    case "play":
                        String src = command.getString("src");
                        externalMediaPlayerListener.onPlayStarted(playerId, Uri.parse(Uri.parse(src).getPath().replaceFirst("/", "")));
                        break;
                    case "pause":
                        src = command.getString("src");
                        externalMediaPlayerListener.onPlayStopped(playerId, Uri.parse(Uri.parse(src).getPath().replaceFirst("/", "")));
                        break;
                    case "setCurrentTime":
                        float time = (float) command.getDouble("time");
                        externalMediaPlayerListener.onPositionChanged(playerId, time);
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                // Do nothing.
            }
        }
    }

    /**
     * Converts MarsView page statuses to sorted PageArea arrays; nothing is built while the
     * relevant listener is null.
     */
    private class OnMarsPageManipulationCompleteListenerImpl implements MarsView.PageManipulationCompleteListener {
        @Override
        public void onPageStatusesChanged(@NonNull List<MarsView.PageStatus> pageStatuses) {
            if (scrollListener == null) {
                return;
            }
            PageArea[] pageAreas = toPageAreas(pageStatuses);
            scrollListener.onScroll(pageAreas);
        }

        @Override
        public void onScaleChanged(@NonNull List<MarsView.PageStatus> pageStatuses) {
            if (scaleListener == null) {
                return;
            }
            PageArea[] pageAreas = toPageAreas(pageStatuses);
            scaleListener.onScaleChanged(pageAreas);
        }

        @NonNull
        private PageArea[] toPageAreas(@NonNull List<MarsView.PageStatus> pageStatuses) {
            // Page numbers are getPageIndex() + 1. The array is sorted by page number before
            // it is delivered.
            PageArea[] pageAreas = new PageArea[pageStatuses.size()];
            for (int i = 0; i < pageStatuses.size(); i++) {
                // Each rectangle is copied into a new RectF for the PageArea.
                pageAreas[i] = new PageArea(pageStatuses.get(i).getPageIndex() + 1, new RectF(pageStatuses.get(i).getRect()));
            }
            Arrays.sort(pageAreas, pageAreaComparator);
            return pageAreas;
        }
    }

    /**
     * Raw Comparator that casts both arguments to PageArea and orders by the page-number
     * difference: pages 3 and 5 give -2.
     */
    private static class PageAreaComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return compareAreas((PageArea)first, (PageArea)second);
        }
        public int compareAreas(PageArea first, PageArea second) {
            return first.getPageNumber() - second.getPageNumber();
        }
    }

    /**
     * Shared by both engines. Start and end events carry the finger positions of the last
     * multi-touch event dispatchTouchEvent saved, and are skipped if none was saved; intermediate
     * events carry null points.
     */
    private class OnScaleListenerImpl implements BookView.PinchGestureListener, MarsView.PinchGestureListener {
        @Override
        public void onPinchStart(float scale) {
            if (scaleListener == null || lastMultiTouchEvent == null) {
                return;
            }
            scaleListener.onPinchStart(new ScaleListener.PinchEvent(scale, getPinchPoints(lastMultiTouchEvent)));
        }
        @Override
        public void onPinching(float scale) {
            if (scaleListener == null) {
                return;
            }
            scaleListener.onPinch(new ScaleListener.PinchEvent(scale, null));
        }
        @Override
        public void onPinchEnd(float scale) {
            if (scaleListener == null || lastMultiTouchEvent == null) {
                return;
            }
            scaleListener.onPinchEnd(new ScaleListener.PinchEvent(scale, getPinchPoints(lastMultiTouchEvent)));
        }
        @NonNull
        private PointF[] getPinchPoints(@NonNull MotionEvent event) {
            // One point per pointer of the saved event.
            PointF[] pinchPoints = new PointF[event.getPointerCount()];
            for (int i = 0; i < event.getPointerCount(); i++) {
                pinchPoints[i] = new PointF(event.getX(i), event.getY(i));
            }
            return pinchPoints;
        }
    }

    private class OnCgvPageManipulationCompleteListenerImpl implements BookView.PageManipulationCompleteListener {
        @Override
        public void onPageStatusesChanged(@NonNull List<BookView.PageStatus> pageStatuses) {
            if (scrollListener == null) {
                return;
            }
            PageArea[] pageAreas = toPageAreas(pageStatuses);
            scrollListener.onScroll(pageAreas);
        }
        @Override
        public void onScaleChanged(@NonNull List<BookView.PageStatus> pageStatuses) {
            if (scaleListener == null) {
                return;
            }
            PageArea[] pageAreas = toPageAreas(pageStatuses);
            scaleListener.onScaleChanged(pageAreas);
        }
        private PageArea[] toPageAreas(List<BookView.PageStatus> pageStatuses) {
            // Page numbers are getPageIndex() + 1, sorted the same way as the MarsView variant.
            PageArea[] pageAreas = new PageArea[pageStatuses.size()];
            for (int i = 0; i < pageStatuses.size(); i++) {
                // BookView supplies the displayed area, copied into a new RectF.
                pageAreas[i] = new PageArea(pageStatuses.get(i).getPageIndex() + 1, new RectF(pageStatuses.get(i).getDisplayedArea()));
            }
            Arrays.sort(pageAreas, pageAreaComparator);
            return pageAreas;
        }
    }

    /**
     * Replaces a page that failed to load with error image 0 only while applyBookViewSettings()
     * has an error image set; other error types are ignored.
     */
    private class OnErrorListenerImpl implements BookView.OnErrorListener {

        private boolean loadErrorEnabled;

        @Override
        public void onError(@NonNull CgvError error, int targetPageIndex) {
            if (bookView == null) {
                return;
            }
            if (error instanceof LoadError) {
                if (loadErrorEnabled) {
                    bookView.setErrorImageAt(targetPageIndex, 0);
                }
            }
        }

        void setLoadErrorEnabled(boolean enabled) {
            this.loadErrorEnabled = enabled;
        }
    }

    private class SelectionEventListenerImpl implements MarsView.SelectionEventListener {
        @Override
        public void onSelectionStarted() {
            if (selectionListener != null) {
                selectionListener.onSelectionStart();
            }
        }
        @Override
        public void onSelectionBoundsChanged(@NonNull MarsView.SelectionBoundsParams selectionBoundsParams) {
            // reversed decides which of the two rectangles becomes the start handle.
            if (selectionBoundsParams.reversed) {
                // reversed decides which rectangle is treated as the start: when set, startRect
                // stays the start, otherwise the two are swapped.
                selectionRectStart.set(selectionBoundsParams.startRect);
                selectionRectEnd.set(selectionBoundsParams.endRect);
            } else {
                selectionRectStart.set(selectionBoundsParams.endRect);
                selectionRectEnd.set(selectionBoundsParams.startRect);
            }

            // Equal start and end rectangles hide the handles; otherwise both handles are placed.
            // onSelectionEnd fires in both cases.
            if (!selectionBoundsParams.startRect.equals(selectionBoundsParams.endRect)) {
                startSelectionHandleParameters =
                        new SelectionHandleParameters(selectionRectStart);
                endSelectionHandleParameters =
                        new SelectionHandleParameters(selectionRectEnd);
                selectionHandleView.setHandles(
                        startSelectionHandle, startSelectionHandleParameters,
                        endSelectionHandle, endSelectionHandleParameters);
            } else {
                selectionHandleView.clearHandles();
            }

            if (selectionListener != null) {
                selectionListener.onSelectionEnd();
            }
        }
        @Override
        public void onSelectionFinished(@NonNull String text) {
            if (selectionListener != null) {
                // Only text CfiParser accepts is passed on, otherwise null; the handles and their
                // parameters are then cleared so dragging stops.
                selectionListener.onTextSelected(CfiParser.isValid(text) ? text : null);
            }
            selectionHandleView.clearHandles();
            startSelectionHandleParameters = null;
            endSelectionHandleParameters = null;
        }
    }

    /**
     * One adapter type serves both engines' draw start and end events.
     */
    private class OnDrawListenerImpl implements BookView.OnDrawListener, MarsView.OnDrawListener {
        @Override
        public void onDrawStarted() {
            if (drawListener != null) {
                drawListener.onDrawStart();
            }
        }
        @Override
        public void onDrawEnded() {
            if (drawListener != null) {
                drawListener.onDrawEnd();
            }
        }
    }

    private class ViewerErrorListenerImpl implements jp.welvimex.android.mars.core.ViewerErrorListener {
        @Override
        public void onError(@NonNull jp.welvimex.android.mars.core.ViewerError error) {
            if (viewerErrorListener == null) {
                return;
            }
            // Wraps the engine error in this package's ViewerError, mapping its type with
            // fromCoreError and keeping the original.
            viewerErrorListener.onViewerError(new ViewerError(ViewerError.ErrorType.fromCoreError(error), error));
        }
    }

    /**
     * コンテンツの解析 (設定の適用) の開始と終了を通知します。
     */
    private class OnAnalysisListenerNotifier {

        /**
         * Makes each start and end report once: repeated starts, or ends without a start, are
         * ignored.
         */
        private boolean analyzing = false;

        private void reset() {
            analyzing = false;
        }

        private void startAnalysis(final boolean isAnalyze) {

            if (!analyzing) {
                analyzing = true;
                AnalysisListener listener = analysisListener;
                if (listener != null) {
                    listener.onAnalysisStatusChanged(isAnalyze);
                }
            }
        }

        /**
         * After notifying the listener, runs the queued runnables; the set is copied and emptied
         * first, so work queued while they run waits for the next end.
         */
        private void endAnalysis(boolean success) {
            if (analyzing) {
                analyzing = false;
                AnalysisListener listener = analysisListener;
                if (listener != null) {
                    listener.onAnalysisFinished(success);
                }
                if (pendingRunnables.isEmpty()) {
                    return;
                }
                final ArrayList<Runnable> runnables = new ArrayList<Runnable>(pendingRunnables);
                pendingRunnables.clear();
                for (final Runnable r : runnables) {
                    r.run();
                }
            }
        }

        private boolean isAnalyzing() {
            return analyzing;
        }
    }

    private class ViewerStageChangeListenerImpl implements BookView.ViewerStageChangeListener {
        @Override
        public void onStageChanged(@NonNull BookView.ViewerStage stage) {
            // LAYOUT starts tracking as not a reanalysis; READY ends it successfully and then
            // reports the current page.
            if (bookView == null) {
                return;
            }
            switch (stage) {
                case LAYOUT:
                    analysisListenerNotifier.startAnalysis(false);
                    break;
                case READY:
                    analysisListenerNotifier.endAnalysis(true);
                    notifyPageChange();
                    break;
            }
        }
    }

    private class OnAnalysisListenerImpl implements MarsView.OnAnalysisListener {
        @Override
        public void onAnalysisStatusChanged(boolean isAnalyze) {
            analysisListenerNotifier.startAnalysis(isAnalyze);
        }

        @Override
        public void onAnalysisFinished(boolean success) {
            // clear() does not reset the analyzing flag, so the failed end below still reaches the
            // listener after the book is closed.
            if (!success) {
                // NOTE: 解析に失敗したら本を閉じる
                clear();
            }
            analysisListenerNotifier.endAnalysis(success);
        }
    }

    /**
     * Shared by both engines; remembers the last page index, page numbers and change time to fill
     * each event with the previous page and elapsed milliseconds.
     */
    private class OnPageChangedListenerImpl implements BookView.OnPageChangedListener, MarsView.OnPageChangedListener {

        private int currentPage;
        private int[] currentPageIndexes;
        private long lastChangeTime;

        private OnPageChangedListenerImpl() {
            reset();
        }

        @Override
        public void onPageChanged(int pageIndex, int spread, int pageCount, boolean reachedBeginning, boolean reachedEnd) {
            // This five-argument form has no duplicate check and leaves currentPageIndexes as it
            // was; a pageIndex of -1 reports -1 as the new page.
            final long now = System.currentTimeMillis();
            if (pageChangeListener != null) {
                final PageChangeListener.PageChangeEvent e = new PageChangeListener.PageChangeEvent(getCurrentPageNumber(), pageIndex != -1 ? pageIndex + 1 : -1, getElapsedSince(now), reachedBeginning, reachedEnd, false);
                pageChangeListener.onPageChanged(e);
            }
            currentPage = pageIndex;
            lastChangeTime = now;
        }

        @Override
        public void onPageChanged(int pageIndex, @NonNull List<Integer> pageIndexes, boolean reachedBeginning, boolean reachedEnd) {
            final int[] pageNumbers = toPageNumbers(pageIndexes);
            // Skips repeats with the same index and the same sorted numbers. Elapsed time is now
            // minus the last change: changes at 1000 and 4500 ms give 3500.
            if ((currentPage == pageIndex) && Arrays.equals(currentPageIndexes, pageNumbers)) {
                return;
            }
            final long now = System.currentTimeMillis();
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged(new PageChangeListener.PageChangeEvent(getCurrentPageNumber(), pageIndex + 1, getElapsedSince(now), reachedBeginning, reachedEnd, false));
            }
            currentPage = pageIndex;
            currentPageIndexes = pageNumbers;
            lastChangeTime = now;
        }

        @Override
        public void onEndEdgeReached(@NonNull BookView.ProgressionDirection progressionDirection, boolean reached) {
            // The end edge goes to onEndOfBookStateChanged and the begin edge to
            // onEndOfBookVisibilityChanged.
            if (endOfBookListener != null) {
                endOfBookListener.onEndOfBookStateChanged(reached);
            }
        }

        @Override
        public void onBeginEdgeReached(@NonNull BookView.ProgressionDirection progressionDirection, boolean reached) {
            if (endOfBookListener != null) {
                endOfBookListener.onEndOfBookVisibilityChanged(reached);
            }
        }

        /**
         * -1 means no previous page and no previous change, so the next event reports -1 for both.
         */
        void reset() {
            currentPage = -1;
            currentPageIndexes = null;
            lastChangeTime = -1L;
        }

        int getCurrentPageNumber() {
            return currentPage != -1 ? currentPage + 1 : -1;
        }

        int getElapsedSince(final long now) {
            // The difference is cast to int milliseconds.
            return lastChangeTime != -1L ? (int) (now - lastChangeTime) : -1;
        }
    }

    /**
     * Block moves use the same two listener methods as the edge callbacks: next block goes to
     * onEndOfBookStateChanged, previous block to onEndOfBookVisibilityChanged.
     */
    private class OnRequestMovingBlockListenerImpl implements MarsView.OnRequestMovingBlockListener {
        @Override
        public void onRequestMovingToNextBlock(boolean inNextBlock) {
            if (endOfBookListener != null) {
                endOfBookListener.onEndOfBookStateChanged(inNextBlock);
            }
        }
        @Override
        public void onRequestMovingToPreviousBlock(boolean inPrevBlock) {
            if (endOfBookListener != null) {
                endOfBookListener.onEndOfBookVisibilityChanged(inPrevBlock);
            }
        }
    }

    /**
     * BookView tap adapter; single and double taps are hit-tested by toTapEvent, long presses
     * report NONE.
     */
    private class TapEventListenerImpl implements BookView.TapEventListener {

        @Override
        public void onSingleTap(@NonNull MotionEvent event) {
            if (tapEventListener != null) {
                TapEventListener.TapEvent tapEvent = toTapEvent(event.getX(), event.getY());
                tapEventListener.onTap(tapEvent);
            }
        }

        @Override
        public void onLongPress2(@NonNull MotionEvent event) {
            if (tapEventListener != null) {
                TapEventListener.TapEvent tapEvent = new TapEventListener.TapEvent(
                        event.getX(),
                        event.getY(),
                        TapEventListener.TargetType.NONE);
                tapEventListener.onLongPress(tapEvent);
            }
        }

        @Override
        public void onDoubleTap2(@NonNull MotionEvent event) {
            if (tapEventListener != null) {
                TapEventListener.TapEvent tapEvent = toTapEvent(event.getX(), event.getY());
                tapEventListener.onDoubleTap(tapEvent);
            }
        }

        @NonNull
        private TapEventListener.TapEvent toTapEvent(float x, float y) {
            // An internal link wins over an external URI; a hit with neither gives NONE. With no
            // hit, a page whose error image index is -1 reports IMAGE with its page key as the
            // Uri.
            TapEventListener.TargetType targetType = TapEventListener.TargetType.NONE;
            Uri uri = null;
            final ClickableMap.HitTestResult hitTestResult =
                    bookView != null ? bookView.hitTest(x, y) : null;
            if (hitTestResult != null) {
                if (hitTestResult.getInternalLink() != null) {
                    targetType = TapEventListener.TargetType.INTERNAL_LINK;
                    uri = Uri.parse(hitTestResult.getInternalLink());
                } else if (hitTestResult.getExternalUri() != null) {
                    targetType = TapEventListener.TargetType.EXTERNAL_LINK;
                    uri = hitTestResult.getExternalUri();
                }
            } else {
                final BookView.PageStatus pageStatus = bookView != null ? bookView.getPageStatusAt(x,y) : null;
                if (pageStatus != null && pageStatus.getErrorImageIndex() == -1) {
                    targetType = TapEventListener.TargetType.IMAGE;
                    uri = Uri.parse(pageStatus.getKey());
                }
            }
            return new TapEventListener.TapEvent(x, y, targetType, false, uri, null);
        }
    }

    // endregion /* Listener & Wrapper */
}
