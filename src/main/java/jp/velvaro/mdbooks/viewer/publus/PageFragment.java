/*
 * Shows a book from a ContentReader in a paged BookPageView and forwards the view's events to a
 * TextViewer.Listener. open() must run first: it prepares the container and stores the start
 * locator and cache data, and onCreateView then builds the view, applies those pending values and
 * any stored highlights, and opens the container. Tap, page, draw, analysis and selection events
 * reach the listener through inner listener classes, often after an asynchronous ResultCallback
 * from the view. The view counts pages from 1, while this class exposes page indexes from 0, so
 * each crossing adds or subtracts one.
 */
package jp.velvaro.mdbooks.viewer.publus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talbeza.bookreader.AnalysisListener;
import com.talbeza.bookreader.Axis;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.Configuration;
import com.talbeza.bookreader.DrawListener;
import com.talbeza.bookreader.PageChangeListener;
import com.talbeza.bookreader.ResultCallback;
import com.talbeza.bookreader.SearchResult;
import com.talbeza.bookreader.SelectionListener;
import com.talbeza.bookreader.TapEventListener;
import com.talbeza.bookreader.TextHighlight;
import com.talbeza.bookreader.container.EpubNavigationItem;
import com.talbeza.bookreader.container.EpubNavigationList;
import com.talbeza.bookreader.container.EpubPublicationContainer;
import com.talbeza.bookreader.container.NavigationItem;
import com.talbeza.bookreader.container.PageProgressionDirection;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.TextViewer;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFragment;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

public class PageFragment extends PageViewerFragment implements TextViewer {

  /**
   * Alpha 128 of 255 makes each highlight created by highlightSelection half transparent.
   */
  private static final int highlightColor = Color.argb(128, 0xff, 0xcc, 0);

  /**
   * Created in onAttach; open's failure report and the analysis callbacks are posted through it,
   * so onAttach must run before them.
   */
  private Handler handler;
  private BookPageView pageView;
  /**
   * Set only by a successful open; onCreateView returns no view while it is null, and
   * onDestroyView closes it.
   */
  private EpubPublicationContainer container;
  /**
   * Consumed once by onCreateView, which clears it after reading its page id.
   */
  private PageLocator pendingLocator;
  private String pendingCacheData;
  /**
   * Stays false until the first draw's direction callback, which separates the first SUCCEEDED
   * report from later redraw reports.
   */
  private boolean pageReady;
  /**
   * Null until the first draw's callback delivers it; isLeftToRight then returns false.
   */
  private PageProgressionDirection progressionDirection;
  /**
   * Bookmark URI of the shown page, replaced on each page change; getCurrentLocator and the
   * internal-link history read it.
   */
  private Uri currentPageUri;
  private ProgressBar progressBar;
  private String selectedText;
  private boolean searching;
  /**
   * Last highlight sent to the view; the callback in highlightSelection reads this field when the
   * view reports success.
   */
  private TextHighlight pendingHighlight;
  /**
   * Only read in onCreateView, where it is serialized into the view and cleared, so highlights set
   * after that wait for the next view creation.
   */
  private List<? extends Highlight> pendingHighlights;
  private TextViewer.Listener listener;
  /**
   * Cache for getPageLocators; null until first built.
   */
  private ArrayList<PageLocator> pageLocators;

  /**
   * Used as a stack: links offer the page they leave at the tail and goBack polls the tail, so the
   * most recently left page comes back first.
   */
  private Deque<String> history = new ArrayDeque<>();

  /**
   * Shared callback for single-page moves whose result is not needed.
   */
  private ResultCallback<Void> noOpVoidCallback = new ResultCallback<Void>() {
    @Override
    public void onResult(@Nullable Void result) {
      // no-op
    }
  };

  /**
   * Shared callback for URI and locator navigation; the success flag is ignored.
   */
  private ResultCallback<Boolean> navigationCallback = new ResultCallback<Boolean>() {
    @Override
    public void onResult(@Nullable Boolean result) {
      // no-op
    }
  };

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A Handler made with no arguments uses the looper of the calling thread, the main thread for
    // onAttach, so posted runnables reach the listener there.
    handler = new Handler();
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The superclass result is discarded; this method builds its own layout.
    super.onCreateView(inflater, container, savedInstanceState);

    // No view is created when open never succeeded.
    if (this.container == null) {
      return null;
    }

    // Progress bar, page view and preferences all use this themed context.
    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MDBViewerTheme);
    progressBar = new ProgressBar(contextThemeWrapper, null, android.R.attr.progressBarStyleLarge);

    pageView = new BookPageView(contextThemeWrapper);
    Configuration configuration = pageView.getConfiguration();
    pageView.setAnalysisListener(new AnalysisListenerImpl());
    pageView.setDrawListener(new DrawListenerImpl());
    pageView.setPageAnimationType(BookPageView.PageAnimationType.SLIDE);

    configuration.setLeftHeader(FontLoader.fontFamilyNames[0]);
    configuration.setFooter(FontLoader.fontFamilyNames[0]);
    configuration.setRightHeader(FontLoader.fontFamilyNames[1]);
    configuration.setFileName(FontLoader.fontFamilyNames[1]);

    configuration.setAxis(Axis.HORIZONTAL);

    EpubPreferences epubPreferences = new EpubPreferences(contextThemeWrapper);
    epubPreferences.applyTo(configuration);

    pageView.setTapEventListener(new TapEventListenerImpl());
    pageView.setPageChangeListener(new PageChangedListener());
    pageView.setSelectionListener(new SelectionListenerImpl());

    // The pending cache data, the highlight data and the opening URI are all applied before the
    // container is handed to the view at the end.
    if (pendingCacheData != null) {
      pageView.setPendingCacheData(pendingCacheData);
    }

    // A locator with page id "text/ch2.xhtml" opens at that parsed URI; a null locator or null
    // page id passes null to open.
    Uri openingUri = pendingLocator == null || pendingLocator.getPageId() == null ? null :
      Uri.parse(pendingLocator.getPageId());
    // Cleared so that a recreated view does not jump back to the start locator.
    pendingLocator = null;
    if (pendingHighlights != null && pendingHighlights.size() > 0) {
      // Each stored Highlight is wrapped in an EpubHighlight, and the whole list goes to the view
      // as one JSON array written by Gson.
      List<EpubHighlight> epubHighlights = new ArrayList<>(pendingHighlights.size());
      for (Highlight pendingHighlight : pendingHighlights) {
        epubHighlights.add(new EpubHighlight(pendingHighlight));
      }

      String json = new Gson().toJson(epubHighlights);
      pageView.setTextHighlightData(json);
    }
    pendingHighlights = null;
    // The view is opened only after the cache data and highlight data above are set.
    pageView.open(this.container, openingUri);
    FrameLayout layout = new FrameLayout(contextThemeWrapper);
    // The page view fills the frame; the progress bar, added second, is drawn above it in the
    // centre.
    layout.addView(pageView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    layout.addView(progressBar, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER));

    return layout;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // A failure to close is only printed.
    try {
      if (this.container != null) {
        this.container.close();
      }

    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void open(Context context, ContentReader reader, PageLocator locator, String cacheData) {
    // Fonts are copied and the reader opened before the container wraps it; if any step throws,
    // the container and pending fields keep their earlier values.
    try {
      FontLoader.copyFonts(context);
      reader.open();
      container = new OCFReaderContainer(reader);
      this.pendingLocator = locator;
      this.pendingCacheData = cacheData;

    } catch (final Exception exception) {

      exception.printStackTrace();

      // Posting delivers the failure after open returns, on the handler's thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          listener.onParseFinished(ParseResult.FAILED, exception);
        }
      });
    }
  }

  @Override
  public String getCacheData() {
    // Returns null until open has set a container.
    return container == null ? null : pageView.getCacheData();
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public boolean isLeftToRight() {
    // False both for other directions and while the direction is still unknown.
    return progressionDirection == PageProgressionDirection.LEFT_TO_RIGHT;
  }

  @Override
  public boolean isPageSpread() {
    return false;
  }

  @Override
  public boolean loadImage(ImageView imageView, PageLocator locator) {
    return false;
  }

  public void notifyListenerReady() {
    if (listener == null) {
      return;
    }

    listener.onReady();
  }

  @Override
  public ArrayList<PageLocator> getPageLocators() {
    // The list is built once and cached. If getPublication() is null, an uncached empty
    // list is returned so a later call tries again. A missing "toc" is cached as empty.
    if (pageLocators != null) {
      return pageLocators;
    }

    if (container.getPublication() == null) {
      return new ArrayList<>();
    }

    EpubNavigationList toc = container.getPublication().getNavigationList("toc");
    if (toc == null) {
      pageLocators = new ArrayList<>();
      return pageLocators;
    }

    EpubNavigationItem[] items = toc.getItems();
    pageLocators = new ArrayList<>(items.length);
    // Items without a URI are skipped, so the list can be shorter than the item array; each page
    // id is the URI string that showLocator parses back.
    for (NavigationItem item : items) {
      Uri uri = item.getUri();
      if (uri == null) {
        continue;
      }

      String pageId = uri.toString();
      PageLocator pageLocator = BasePageLocator.builder()
        .pageId(pageId)
        .text(item.getText())
        .build();
      pageLocators.add(pageLocator);
    }

    return pageLocators;
  }

  @Override
  public long getResolvedPageCount() {
    return getTotalPageCount();
  }

  @Override
  public long getTotalPageCount() {
    return pageView.getTotalPageCount();
  }

  @Override
  public long getPageIndex() {
    // If the view shows pages 5 and 6, the first number 5 gives index 4; a null or empty array
    // gives 0.
    int[] currentPageNumbers = pageView.getCurrentPageNumbers();
    if (currentPageNumbers == null || currentPageNumbers.length == 0) {
      return 0;
    }

    return currentPageNumbers[0] - 1;
  }

  @Override
  public void setPageIndex(final long arg, boolean animated) {
    if (animated) {
      final long diff = arg - getPageIndex();
      if (diff == -1) {
        pageView.moveToPreviousPage(noOpVoidCallback);
        return;

      } else if (diff == 1) {
        pageView.moveToNextPage(noOpVoidCallback);
        return;
      }
    }

    // The index is cast to int and shifted to the view's numbering from 1.
    pageView.goToPage((int) arg + 1, new ResultCallback<Boolean>() {
      @Override
      public void onResult(@Nullable Boolean result) {

      }
    });
  }

  @Override
  public void animateToPage(long offset, boolean useSecondary) {
    // The offset is taken as an absolute page index and useSecondary is not used.
    setPageIndex(offset, true);
  }

  @Override
  public void turnPage(int delta) {
    // The delta is relative to the current page. At page 4, a delta of -1 targets 3 and takes
    // the single-step path.
    long newOffset = getPageIndex() + delta;
    setPageIndex(newOffset, true);
  }

  @Override
  public PageLocator getCurrentLocator() {
    // The page id is preferred; before the first page change it is null and the computed index is
    // used instead.
    BasePageLocator.BasePageLocatorBuilder builder = BasePageLocator.builder();
    if (currentPageUri != null) {
      builder.pageId(currentPageUri.toString());

    } else {
      builder.pageIndex(getPageIndex());
    }

    return builder.build();
  }

  @Override
  public void showLocator(PageLocator locator, boolean animated) {
    if (locator == null) {
      return;
    }

    String pageId = locator.getPageId();
    if (pageId == null) {
      // The index is zero-based like offsets, so it is shifted by one as in setPageIndex.
      long pageIndex = locator.getPageIndex();
      pageView.goToPage((int) pageIndex + 1, navigationCallback);
      return;
    }

    // Only an id that begins with "epubcfi" gets a "#" prefix; an id such as "text/ch1.xhtml" is
    // parsed unchanged.
    String uriString = pageId.indexOf("epubcfi") == 0 ? "#" + pageId : pageId;
    pageView.goToUri(Uri.parse(uriString), navigationCallback);
  }

  @Override
  public void setPageSpread(boolean pageSpread) {

  }

  @Override
  public void setListener(PageViewer.Listener listener) {
    // A listener that is not a TextViewer.Listener makes this cast throw ClassCastException.
    this.listener = (TextViewer.Listener) listener;
  }

  private void reportPageCount() {
    // The total page count is passed as both arguments.
    long pageCount = getTotalPageCount();
    listener.onRangeChanged(pageCount, pageCount);
  }

  @Override
  public void applyPreferences() {
    // Preferences are reread into the live configuration and the view is redrawn to apply them.
    EpubPreferences epubPreferences = new EpubPreferences(getActivity());
    Configuration configuration = pageView.getConfiguration();
    epubPreferences.applyTo(configuration);
    pageView.refresh();
  }

  @Override
  public void finishSearch() {
    // The running search is cancelled, the view redrawn, and the flag cleared.
    pageView.cancelSearch();
    pageView.refresh();
    searching = false;
  }

  @Override
  public boolean isSearching() {
    return searching;
  }

  @Override
  public String getSelectedText() {
    return selectedText;
  }

  @Override
  public void cancelSelection() {
    pageView.cancelSelection();
  }

  @Override
  public void startSearch(final String text) {
    progressBar.setVisibility(View.VISIBLE);
    int[] currentPageNumbers = pageView.getCurrentPageNumbers();
    if (currentPageNumbers == null || currentPageNumbers.length == 0) {
      return;
    }

    // The first visible page number is passed unchanged as the search start.
    int startPageIndex = currentPageNumbers[0];
    // Matching ignores case and wraps around the book.
    Set<BookPageView.SearchOption> searchOptions = new HashSet<>(4);
    searchOptions.add(BookPageView.SearchOption.IGNORE_CASE);
    searchOptions.add(BookPageView.SearchOption.WRAP);
    pageView.search(text, startPageIndex, searchOptions, new ResultCallback<SearchResult>() {
      @Override
      public void onResult(@Nullable SearchResult result) {
        // With no match the progress bar is hidden at once; with a match searchNext runs and hides
        // it from its own callback.
        if (result == null || result.getStatus() != SearchResult.Status.FOUND) {
          progressBar.setVisibility(View.INVISIBLE);
          return;
        }

        pageView.searchNext(new ResultCallback<SearchResult>() {
          @Override
          public void onResult(@Nullable SearchResult result) {
            progressBar.setVisibility(View.INVISIBLE);
          }
        });
      }
    });

    // The flag is set before the result arrives. isSearching reports it and finishSearch clears it.
    searching = true;
  }

  @Override
  public void stepSearch(boolean left) {
    progressBar.setVisibility(View.VISIBLE);
    // The next match is searched when left differs from isLeftToRight(). Either branch hides the
    // progress bar from its callback.
    if (left ^ isLeftToRight()) {
      pageView.searchNext(new ResultCallback<SearchResult>() {
        @Override
        public void onResult(@Nullable SearchResult result) {
          progressBar.setVisibility(View.INVISIBLE);
        }
      });

    } else {
      pageView.searchPrevious(new ResultCallback<SearchResult>() {
        @Override
        public void onResult(@Nullable SearchResult result) {
          progressBar.setVisibility(View.INVISIBLE);
        }
      });
    }
  }

  @Override
  public void removeHighlight(final String highlightId) {
    // The highlight id is sent as a one-element array.
    String[] textsToUnhighlight = new String[] { highlightId };
    pageView.removeTextHighlights(textsToUnhighlight, new ResultCallback<Boolean>() {
      @Override
      public void onResult(@Nullable Boolean result) {
        // The removal is reported only on a true result. A null or false result is ignored.
        if (result == null || !result) {
          return;
        }

        listener.onHighlightRemoved(highlightId);
      }
    });
  }

  @Override
  public void goBack() {
    // Returns the most recently recorded page; with an empty history nothing happens.
    String uri = history.pollLast();
    if (uri == null) {
      return;
    }

    pageView.goToUri(Uri.parse(uri), navigationCallback);
  }

  @Override
  public void setHighlights(List<? extends Highlight> highlights) {
    this.pendingHighlights = highlights;
  }

  @Override
  public void highlightSelection() {
    // Captured now because selectedText can change before the view's callback runs.
    final String selected = selectedText;
    Uri range = pageView.getSelectionRange();
    if (range == null) {
      return;
    }

    // The first character of the range's string form is dropped before it is stored as the
    // highlight's text.
    String text = range.toString().substring(1);
    // Each highlight gets a random UUID as id and the "normal" style.
    pendingHighlight = new TextHighlight(UUID.randomUUID().toString(),
      text, "normal", highlightColor);
    TextHighlight[] highlights = new TextHighlight[] { pendingHighlight };
    pageView.setTextHighlights(highlights, new ResultCallback<Boolean>() {
      @Override
      public void onResult(@Nullable Boolean result) {
        if (result != null && result) {
          // The listener gets the highlight together with the text selected when the call began.
          EpubHighlight highlight = new EpubHighlight(pendingHighlight, selected);
          listener.onHighlightAdded(highlight);
        }

        // The selection is cancelled whether or not the view accepted the highlight.
        pageView.cancelSelection();
      }
    });
  }

  @Override
  public void findPageIndex(@NonNull final PageLocator locator, @NonNull final GetPageIndexCallback getPageIndexCallback) {
    // With no view, no page id, or a null page number from the view, the callback is never called.
    if (pageView == null) {
      return;
    }

    String pageId = locator.getPageId();
    if (pageId == null) {
      return;
    }

    Uri uri = Uri.parse(pageId);
    pageView.getPageNumberOf(uri, new ResultCallback<Integer>() {
      @Override
      public void onResult(@Nullable Integer integer) {
        if (integer == null) {
          return;
        }

        // The view's page number is turned into an index; page 7 is reported as 6.
        getPageIndexCallback.onPageIndexFound(locator, integer - 1);
      }
    });
  }

  private class TapEventListenerImpl implements TapEventListener {

    @Override
    public void onTap(@NonNull TapEvent event) {
      // Every tap cancels the selection, even an external one that is then ignored.
      pageView.cancelSelection();
      if (event.isExternal()) {
        return;
      }

      // Target types other than the three below do nothing.
      switch (event.getTargetType()) {
        case NONE:
          listener.onTap(event.getX(), event.getY());
          break;

        case HIGHLIGHT:
          listener.onHighlightTapped(event.getId());
          break;

        case INTERNAL_LINK:
          Uri uri = event.getUri();
          if (uri == null) {
            break;
          }
          // The current page is recorded before following the link so goBack can return to
          // it.
          if (currentPageUri != null) {
            history.offer(currentPageUri.toString());
          }
          pageView.goToUri(uri, navigationCallback);
          break;
      }
    }

    @Override
    public void onDoubleTap(@NonNull TapEvent event) {
      // Toggles between normal size and double size, zooming around the tapped point.
      if (pageView.getScale() == 1.0f) {
        pageView.setScale(2.0f, new PointF(event.getX(), event.getY()));

      } else {
        pageView.setScale(1.0f);
      }

      pageView.cancelSelection();
    }

    @Override
    public void onLongPress(@NonNull TapEvent event) {
      // Text selection starts only when the page is not zoomed.
      if (!pageView.isZoomed()) {
        pageView.startSelection(event.getX(), event.getY());
      }
    }
  }

  private class PageChangedListener implements PageChangeListener {

    @Override
    public void onPageChanged(@NonNull final PageChangeEvent event) {
      // The bookmark is fetched first, so currentPageUri is already updated when the listener
      // hears of the new page; page 12 is reported as index 11.
      pageView.getBookmark(new ResultCallback<Uri>() {
        @Override
        public void onResult(@Nullable Uri uri) {
          currentPageUri = uri;
          listener.onPageIndexChanged(event.getNewPageNumber() - 1);
          // The end is reported each time a page change includes the last page.
          if (event.getContainsLastPage()) {
            listener.onReachEnd();
          }
        }
      });
    }
  }

  /**
   * The analysis result flag is not read.
   */
  private class AnalysisListenerImpl implements AnalysisListener {
    @Override
    public void onAnalysisFinished(boolean b) {
      // The two posts run in order on the handler. The range is reported before onReady.
      handler.post(new Runnable() {
        @Override
        public void run() {
          reportPageCount();
        }
      });

      handler.post(new Runnable() {
        @Override
        public void run() {
          notifyListenerReady();
        }
      });
    }

    @Override
    public void onAnalysisStatusChanged(boolean b) {

    }
  }

  private class DrawListenerImpl implements DrawListener {
    @Override
    public void onDrawStart() {
      // The progress bar is hidden when a draw starts and shown again in onDrawEnd.
      progressBar.setVisibility(View.INVISIBLE);
      // Only the first draw reads the progression direction and reports SUCCEEDED. Later draws
      // report onPageRedrawn.
      if (pageReady) {
        listener.onPageRedrawn();
        return;
      }

      pageView.getPageProgressionDirection(new ResultCallback<PageProgressionDirection>() {
        @Override
        public void onResult(@Nullable PageProgressionDirection result) {
          // A null result leaves the direction unknown but still marks the page ready and reports
          // success.
          progressionDirection = result;
          pageReady = true;
          listener.onParseFinished(ParseResult.SUCCEEDED, null);
        }
      });
    }

    @Override
    public void onDrawEnd() {
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  private class SelectionListenerImpl implements SelectionListener {
    @Override
    public void onSelectionStart() {
      // With no range the text is cleared and the listener is not told. Only this path calls
      // onSelectionStarted.
      Uri range = pageView.getSelectionRange();
      if (range == null) {
        selectedText = null;
        return;
      }

      pageView.getTextFromCfi(range, new ResultCallback<String>() {
        @Override
        public void onResult(@Nullable String text) {
          selectedText = text;
          listener.onSelectionStarted();
        }
      });
    }

    @Override
    public void onSelectionEnd() {
      // Same lookup as onSelectionStart, but the listener is not told.
      Uri range = pageView.getSelectionRange();
      if (range == null) {
        selectedText = null;
        return;
      }

      pageView.getTextFromCfi(range, new ResultCallback<String>() {
        @Override
        public void onResult(@Nullable String text) {
          selectedText = text;
        }
      });
    }

    @Override
    public void onTextSelected(String text) {
      // The text is not forwarded; the listener reads getSelectedText, which the asynchronous
      // lookups above update.
      listener.onTextSelected();
    }
  }
}
