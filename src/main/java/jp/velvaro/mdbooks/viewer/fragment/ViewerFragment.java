/*
 * Hosts a book reader screen that reads a book and an optional config from its arguments and
 * builds a page viewer fragment asynchronously through a factory, or reuses one found by tag after
 * recreation. Overlay controls around the viewer include two seek bars, a draggable vertical
 * toolbar, and bookmark, spread, search, back and text buttons. Events from the page viewer arrive
 * through an inner listener that updates the seek bars, page label, bookmark state, floating
 * toolbar and reading timer. The system UI flags on the window decor view decide whether the
 * overlays show, and guides and navigation are pushed onto the child back stack. Storage keeps the
 * last page, cache data, bookmarks and highlights, and outward events go through a proxy that
 * prefers an explicit listener over the host activity.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.TextViewer;
import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.model.StorageProxy;
import jp.velvaro.mdbooks.viewer.preference.TextPreferencesActivity;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdbooks.viewer.widget.ColoredStateListDrawable;
import jp.velvaro.mdviewer.ui.ToggleImageButton;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public class ViewerFragment extends Fragment implements Viewer {
	/**
	 * Argument key for the Serializable Book read in onActivityCreated, refreshTimeConsumer and
	 * NavigationHandler.
	 */
	private static final String ARG_BOOK = "book";
	/**
	 * Argument key for the Serializable ViewerConfig, which may be stored as null.
	 */
	private static final String ARG_CONFIG = "config";

	/**
	 * Extra key that onActivityResult reads from the navigation result intent to get the chosen
	 * PageLocator.
	 */
	private static final String EXTRA_PAGE_LOCATOR = "pageLocator";

	/**
	 * Tag under which the page viewer is added, so onActivityCreated can find and reuse it after
	 * recreation.
	 */
	private static final String TAG_FRAGMENT_PAGE = "page";

	/**
	 * Request codes that onActivityResult uses to tell navigation results from text preference
	 * results.
	 */
	private static final int REQUEST_CODE_NAVIGATION = 0;
	private static final int REQUEST_CODE_TEXT_PREFERENCES = 1;

	/**
	 * Private preferences file that holds the vertical toolbar offset.
	 */
	private static final String PREFERENCE_NAME = "MDBViewer";

	/**
	 * Key for the horizontal translation of the vertical toolbar, written when a drag ends and
	 * read in onCreateView.
	 */
	private static final String VERTICAL_TOOLBAR_OFFSET = "VerticalToolbarOffset";

	/**
	 * Back stack name given to every guide transaction, so toggleGuide can pop any guide
	 * inclusively.
	 */
	private static final String GUIDE = "Guide";
	/**
	 * These names are compared with GuideFragment.getName() to tell whether the guide already on
	 * screen is the one toggleGuide would choose.
	 */
	private static final String GUIDE_UNIVERSAL_FLICK = "UniversalFlick";
	private static final String GUIDE_VERTICAL_TOOLBAR = "VerticalToolbar";
	private static final String GUIDE_SPREAD_MODE = "SpreadMode";

	/**
	 * Message code that CommitHandler acts on; any other message is ignored.
	 */
	static final int MSG_COMMIT_PAGEVIEW = 1;

	/**
	 * Source of the window decor view for system UI flags; setDecorViewResolver can replace it.
	 */
	private DecorViewResolver decorViewResolver = new WindowDecorViewResolver();
	/**
	 * Runs the delayed hide-UI runnable; onPause, NavigationHandler and SeekHandler drop its
	 * pending work.
	 */
	private Handler uiHandler;
	/**
	 * Defers committing the page viewer while the fragment is paused; see
	 * PageViewerFactoryListener.onResult.
	 */
	private CommitHandler handler;

	private SharedPreferences preferences;
	private View header;
	private View footer;
	private SeekBar seekBar;
	private TextView page;
	private Toolbar floatingToolbar;
	private ToggleImageButton spreadButton;
	private ToggleImageButton bookmarkButton;
	private ImageButton backButton;
	private ImageButton textButton;

	private ImageButton searchLeftButton;

	private ImageButton searchRightButton;
	private View verticalToolbar;
	private SeekBar verticalSeekBar;
	private TextView verticalPage;
	private View timeHeader;
	private ImageView timeIcon;
	private TextView timeLabel;
	private TimeConsumer timeConsumer;
	/**
	 * Last time icon applied, so onTimeConsumed rebuilds the drawable only when the running state
	 * flips; it starts at 0.
	 */
	@DrawableRes private int timeIconRes;
	private Toolbar toolbar;
	private ContentReader reader;
	private PageViewerFragment pageViewer;
	private TextViewer textViewer;
	private Storage storage;
	/**
	 * Set only by SpreadHandler in portrait; once set, toggleGuide prefers the spread mode guide.
	 */
	private boolean spreadButtonPressed;
	private Book book;
	private ViewerConfig viewerConfig;
	private PageViewerFactory pageViewerFactory;
	/**
	 * Set in onParseFinished; until then the guides, the timer, saving the last page and showing
	 * overlays are all held back.
	 */
	private boolean parsed;
	/**
	 * toggleGuide hands out each of these instances once and then clears the field, so a guide is
	 * offered again only after onCreateView builds new ones.
	 */
	private GuideFragment universalFlickGuide;
	private GuideFragment verticalToolbarGuide;
	private GuideFragment spreadModeGuide;

	/**
	 * Maps a page index to the bookmark locators on that page; refreshBookmarks rebuilds it and
	 * BookmarkHandler edits it.
	 */
	private LongSparseArray<ArrayList<PageLocator>> bookmarkMap = new LongSparseArray<>();

	/**
	 * Every outward event goes through this proxy, which picks the explicit listener first and the
	 * host activity second.
	 */
	private ViewerListenerProxy listener = new ViewerListenerProxy();

	/**
	 * Both values are put into the arguments as Serializable so they survive recreation; a null
	 * config is replaced by a default in onCreateView.
	 */
	@Keep
	public static ViewerFragment newInstance(
			@NonNull Book book,
			@Nullable ViewerConfig config
	) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_BOOK, book);
		args.putSerializable(ARG_CONFIG, config);
		ViewerFragment fragment = new ViewerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host activity that implements ViewerListener becomes the fallback listener; onDetach
		// clears it again.
		if (context instanceof ViewerListener) {
			listener.activityListener = (ViewerListener)context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener.activityListener = null;
	}

	@Nullable
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			final ViewGroup container,
			Bundle savedInstanceState
	) {
		// Wraps the activity in the viewer theme, so the inflated layout, the preferences context
		// and the guides all use that theme whatever the host's theme is.
		Context theme = new ContextThemeWrapper(getActivity(), R.style.MDBViewerTheme);
		inflater = inflater.cloneInContext(theme);

		final Bundle arguments = getArguments();
		viewerConfig = (ViewerConfig)arguments.getSerializable(ARG_CONFIG);
		// With no config in the arguments, a default built config is used, so viewerConfig is
		// never null after this point.
		if (viewerConfig == null) {
			viewerConfig = new ViewerConfig.Builder().build();
		}

		// Created in onCreateView, so it posts to the thread that runs the fragment lifecycle.
		uiHandler = new Handler();
		handler = new CommitHandler(this);
		preferences = theme.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		View view = inflater.inflate(R.layout.mdb_viewer, container, false);

		header = view.findViewById(R.id.overlay_header);
		footer = view.findViewById(R.id.overlay_footer);

		verticalToolbar = view.findViewById(R.id.overlay_vertical_toolbar);
		// Restores the sideways offset saved by VerticalToolbarHandler; 0 when nothing is saved
		// yet.
		verticalToolbar.setTranslationX(preferences.getInt(VERTICAL_TOOLBAR_OFFSET, 0));

		toolbar = (Toolbar)view.findViewById(R.id.overlay_header_toolbar);
		Drawable d = getResources().getDrawable(R.drawable.mdb_viewer_ic_action_back);
		// Tints the back icon with the close color before it becomes the navigation icon.
		DrawableCompat.setTint(DrawableCompat.wrap(d), getResources().getColor(R.color.mdb_viewer_toolbar_close));
		toolbar.setNavigationIcon(d);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a text search is active, the navigation button ends the search and
				// restores the bookmark button as onCreateView set it up; otherwise it closes, and
				// the proxy finishes the activity when no listener exists.
				if (pageViewer instanceof TextViewer && textViewer.isSearching()) {
					searchRightButton.setVisibility(View.GONE);
					searchLeftButton.setVisibility(View.GONE);
					bookmarkButton.setVisibility(
							viewerConfig.getBookmarkButtonMode() != ViewerConfig.BookmarkButtonMode.HIDE
									? View.VISIBLE : View.GONE
					);
					textViewer.finishSearch();
				} else {
					listener.onClose();
				}
			}
		});

		// The bookmark selector drawable is wrapped so its color follows a color state list, which
		// the checked state of the toggle button drives.
		ColoredStateListDrawable csld = new ColoredStateListDrawable(getResources().getDrawable(R.drawable.mdb_viewer_ic_action_bookmark_selector));
		csld.setColorStateList(getResources().getColorStateList(R.color.mdb_viewer_bookmark_selector));
		bookmarkButton = (ToggleImageButton)view.findViewById(R.id.overlay_bookmark);
		bookmarkButton.setImageDrawable(csld);
		bookmarkButton.setOnClickListener(new BookmarkHandler());
		bookmarkButton.setVisibility(
				viewerConfig.getBookmarkButtonMode() != ViewerConfig.BookmarkButtonMode.HIDE
						? View.VISIBLE : View.GONE
		);

		spreadButton = (ToggleImageButton)view.findViewById(R.id.overlay_spread);
		spreadButton.setOnClickListener(new SpreadHandler());

		backButton = (ImageButton) view.findViewById(R.id.overlay_back);
		backButton.setOnClickListener(new BackHandler());

		textButton = (ImageButton) view.findViewById(R.id.overlay_text);
		textButton.setOnClickListener(new TextHandler());

		// One listener serves both search buttons and tells them apart by view id.
		SearchButtonOnClickListener handler = new SearchButtonOnClickListener();
		int searchButtonColor = getResources().getColor(R.color.mdb_viewer_toolbar_accent);
		searchLeftButton = (ImageButton) view.findViewById(R.id.overlay_search_left);
		// Both arrow icons get the accent color through SRC_ATOP, which keeps the icon shape and
		// replaces its color.
		searchLeftButton.getDrawable().setColorFilter(searchButtonColor, PorterDuff.Mode.SRC_ATOP);
		searchLeftButton.setOnClickListener(handler);
		searchRightButton = (ImageButton) view.findViewById(R.id.overlay_search_right);
		searchRightButton.getDrawable().setColorFilter(searchButtonColor, PorterDuff.Mode.SRC_ATOP);
		searchRightButton.setOnClickListener(handler);

		Drawable thumb = getResources().getDrawable(R.drawable.mdb_viewer_slider_thumb);
		DrawableCompat.setTint(DrawableCompat.wrap(thumb), getResources().getColor(R.color.mdb_viewer_toolbar_accent));
		Drawable slider = getResources().getDrawable(R.drawable.mdb_viewer_slider_background);
		DrawableCompat.setTint(DrawableCompat.wrap(slider), getResources().getColor(R.color.mdb_viewer_toolbar_slider));
		seekBar = (SeekBar)view.findViewById(R.id.overlay_seekbar);
		// Both seek bars stay disabled until onParseFinished, so no page jump can happen before
		// the viewer has a range.
		seekBar.setEnabled(false);
		seekBar.setOnSeekBarChangeListener(new SeekHandler(false));
		seekBar.setThumb(thumb);
		seekBar.setProgressDrawable(slider);

		page = (TextView)view.findViewById(R.id.overlay_page);

		// 縦バーの実装
		Toolbar vbar = (Toolbar)view.findViewById(R.id.overlay_vertical_toolbar);
		// vbar is the same view as verticalToolbar, found by the same id; its touch handler drags
		// it sideways and saves the offset.
		vbar.setOnTouchListener(new VerticalToolbarHandler());

		Drawable vslide = getResources().getDrawable(R.drawable.mdb_viewer_slider_background);
		DrawableCompat.setTint(DrawableCompat.wrap(vslide), getResources().getColor(R.color.mdb_viewer_toolbar_slider));
		verticalSeekBar = (SeekBar)view.findViewById(R.id.overlay_vertical_seekbar);
		verticalSeekBar.setEnabled(false);
		verticalSeekBar.setOnSeekBarChangeListener(new SeekHandler(true));
		// The vertical bar gets a new drawable from the thumb's constant state, because one
		// Drawable instance cannot serve two views with separate bounds and state.
		verticalSeekBar.setThumb(thumb.getConstantState().newDrawable());
		verticalSeekBar.setProgressDrawable(vslide);

		verticalPage = (TextView)view.findViewById(R.id.overlay_vertical_page);

		floatingToolbar = (Toolbar)view.findViewById(R.id.floating_toolbar);
		floatingToolbar.setOnTouchListener(new FloatingToolbarHandler());

		// The index button opens the navigation fragment on the child back stack.
		view.findViewById(R.id.overlay_index).setOnClickListener(new NavigationHandler());

		timeHeader = view.findViewById(R.id.overlay_time);
		timeIcon = (ImageView)view.findViewById(R.id.overlay_time_icon);
		timeLabel = (TextView)view.findViewById(R.id.overlay_time_label);

		// All three guides are built up front with the themed context; toggleGuide decides which
		// of them, if any, is shown.
		universalFlickGuide = GuideFragment.newInstance(theme, GUIDE_UNIVERSAL_FLICK, R.layout.mdb_viewer_guide_universal_flick);
		verticalToolbarGuide = GuideFragment.newInstance(theme, GUIDE_VERTICAL_TOOLBAR, R.layout.mdb_viewer_guide_vertical_toolbar);
		spreadModeGuide = GuideFragment.newInstance(theme, GUIDE_SPREAD_MODE, R.layout.mdb_viewer_guide_spread_mode);

		setHasOptionsMenu(true);
		// The root view must be focusable and focused to receive key events.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back first pops a child entry such as a guide or navigation; with an empty child
				// stack the key is left to the host.
				if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
				FragmentManager fm = getChildFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
					return true;
				} else {
					return false;
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle arguments = getArguments();
		// The book always comes from the arguments, so it is the same one after recreation.
		book = (Book)arguments.getSerializable(ARG_BOOK);

		this.storage = book.createStorage();

		try {
			// If the reader cannot be created, the error is reported and setup stops; pageViewer
			// stays null, so isReady is false and the count getters return 0.
			reader = book.createContentReader();
		} catch (IOException e) {
			listener.onError(e);
			return;
		}
		// A page viewer found by tag is reused, and the factory is skipped. It is opened again
		// with the stored last page and cache data.
		pageViewer = (PageViewerFragment)getChildFragmentManager().findFragmentByTag(TAG_FRAGMENT_PAGE);
		// First start: the factory opens the reader in the background and reports back through
		// PageViewerFactoryListener.
		if (pageViewer == null) {
			pageViewerFactory = new PageViewerFactory();
			pageViewerFactory.open(reader, new PageViewerFactoryListener());
		} else {
			// Does the same text viewer setup as PageViewerFactoryListener.onResult, because a
			// reused viewer never passes through the factory.
			if (pageViewer instanceof TextViewer) {
				textViewer = (TextViewer)pageViewer;
				this.textViewer.setHighlights(storage.getHighlights());
				spreadButton.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
				textButton.setVisibility(View.VISIBLE);
			}
			pageViewer.setListener(new PageViewListener());
			PageLocator initialPage = storage.getLastPage();
			String cacheData = storage.getCacheData();
			pageViewer.open(getActivity(), reader, initialPage, cacheData);
			// Sets up the timer display; the timer itself starts only after parsing, because
			// startTimeConsume checks parsed.
			refreshTimeConsumer();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Kept registered from onStart to onStop, which pairs with the unregister call in onStop.
		StorageProxy.register(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// フルスクリーン時に SystemUI が抜いたり入れたりするときに UI を初期状態に戻すための設定。
		// View#SYSTEM_UI_FLAG_FULLSCREEN を View#setSystemUiVisibility() していないと効果なし。
			View view = decorViewResolver.getDecorView();
			if (view != null) {
				// Keeps the overlays in step with the status bar while the fragment is resumed;
				// onPause removes the listener.
				view.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener());
			}

		// Lets queued page viewer commits run now that fragment transactions are allowed again;
		// handler.pause() in onPause stops them.
		handler.resume();
		toggleGuide();

		// Subscribes onTimeConsumed to timer events until onPause unregisters it.
		TimeConsumer.getEventBus().register(this);
		startTimeConsume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// From here on, a factory result that arrives is queued on the handler instead of being
		// committed.
		handler.pause();

		View view = decorViewResolver.getDecorView();
		if (view != null) {
			view.setOnSystemUiVisibilityChangeListener(null);
		}

		uiHandler.removeCallbacksAndMessages(null); // 未実行のメッセージを削除

		// The last page is saved only after parsing, so getCurrentLocator is never read from a
		// viewer that is still parsing.
		if (viewerConfig.isUseLastPage() && pageViewer != null && parsed) {
			storage.setLastPage(pageViewer.getCurrentLocator());
		}

		// The timer is stopped before the bus unregistration, so a final event can still reach
		// onTimeConsumed.
		stopTimeConsume();
		TimeConsumer.getEventBus().unregister(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		StorageProxy.unregister(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (pageViewer != null) {
			// The cache data saved here is passed back to open the next time a page viewer
			// is opened.
			String cacheData = pageViewer.getCacheData();
			storage.setCacheData(cacheData);
		}
		// A factory still open here never delivered a committed viewer, so it is closed to release
		// its work.
		if (pageViewerFactory != null) {
			pageViewerFactory.close();
			pageViewerFactory = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The reader outlives view recreation and is closed only when the fragment is destroyed; a
		// failure to close is only printed.
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			reader = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a rotation the vertical toolbar and system UI are hidden, and the guide is chosen
		// again because the choice depends on orientation.
		if (isReady()) {
			setVerticalToolbarVisibility(false);
			setUiVisible(false);
			toggleGuide();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_NAVIGATION) {
			PageLocator pageLocator = (PageLocator)data.getSerializableExtra(EXTRA_PAGE_LOCATOR);
			// A locator with an index or id jumps to that page, and one with only text starts a
			// text search; the navigation fragment is then popped either way.
			if (pageLocator.getPageIndex() != null || pageLocator.getPageId() != null) {
				pageViewer.showLocator(pageLocator, false);
			} else if (pageLocator.getText() != null) {
				search(pageLocator.getText());
			}
			getChildFragmentManager().popBackStack();
		}

		// Text preferences are applied again whatever the result code is.
		if (requestCode == REQUEST_CODE_TEXT_PREFERENCES) {
			textViewer.applyPreferences();
		}
	}

	@Override
	public boolean isReady() {
		return pageViewer != null && pageViewer.isReady();
	}

	@Override
	public long getTotalPageCount() {
		// Returns the viewer's resolved page count, the same value that sets the seek bar range in
		// onRangeChanged; getPageCount returns the viewer's total instead. Both return 0 before a
		// viewer exists.
		if (pageViewer == null) return 0;
		return pageViewer.getResolvedPageCount();
	}

	@Override
	public long getPageCount() {
		if (pageViewer == null) return 0;
		return pageViewer.getTotalPageCount();
	}

	@Override
	public void setPageIndex(long index) {
		if (pageViewer == null) return;
		pageViewer.setPageIndex(index, true);
	}

	@Override
	public long getPageIndex() {
		if (pageViewer == null) return 0;
		return pageViewer.getPageIndex();
	}


	//

	private void toggleGuide() {
		// A guide is considered only while resumed, after parsing, and for a page viewer that is
		// not a text viewer.
		if (!isResumed()) return;
		if (!parsed) return;
		// テキストビューアならガイドを表示しない
		if (pageViewer == null || textViewer != null) return;

		GuideFragment existing = (GuideFragment)getChildFragmentManager().findFragmentById(R.id.guide);
		GuideFragment existing2 = (GuideFragment)getChildFragmentManager().findFragmentById(R.id.inset_guide);
		GuideFragment guide = null;
		// In landscape no guide is chosen, so any guide that is showing gets popped below.
		if (!isPortrait()) {
		} else if (spreadButtonPressed) {
			guide = existing != null && existing.getName().equals(GUIDE_SPREAD_MODE)
				? existing
				: spreadModeGuide;
			spreadModeGuide = null;
		} else if (verticalToolbar.getVisibility() == View.VISIBLE) {
			guide = existing2 != null && existing2.getName().equals(GUIDE_VERTICAL_TOOLBAR)
				? existing2
				: verticalToolbarGuide;
			verticalToolbarGuide = null;
		} else {
			guide = existing != null && existing.getName().equals(GUIDE_UNIVERSAL_FLICK)
				? existing
				: universalFlickGuide;
			universalFlickGuide = null;
		}

		// If either container holds a guide whose name differs from the choice, or nothing was
		// chosen, the whole GUIDE entry is popped. A new guide is added only when neither
		// container holds one.
		if (existing != null) {
			if (guide != null && guide.getName().equals(existing.getName())) {
				//同一フラグメントが表示中
			} else {
				getChildFragmentManager().popBackStack(GUIDE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} else if (existing2 != null) {
			if (guide != null && guide.getName().equals(existing2.getName())) {
				//同一フラグメントが表示中
			} else {
				getChildFragmentManager().popBackStack(GUIDE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} else if (guide != null) {
			FragmentTransaction t = getChildFragmentManager().beginTransaction();
			// The vertical toolbar guide goes into the inset container, and the other guides go
			// into the main guide container.
			if (guide.getName().equals(GUIDE_VERTICAL_TOOLBAR)) {
				t.add(R.id.inset_guide, guide);
			} else {
				t.add(R.id.guide, guide);
			}
			// The GUIDE back stack name lets toggleGuide pop it, and the back key handler pops it
			// as a child entry.
			t.addToBackStack(GUIDE).setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).commit();
		}
	}

	@Override
	public void setUiVisible(boolean visible) {
		if (!isAdded()) {
			// Fragment が attach されていなければ何もしない
			return;
		}

		FragmentManager fm = getChildFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			// 子フラグメントが表示中なら何もしない
			return;
		}

		// The flags are applied to the decor view, and the system UI listener then shows or hides
		// the overlays to match.
		int flags = getUIVisibility(visible);
		View view = decorViewResolver.getDecorView();
		if (view != null) {
			view.setSystemUiVisibility(flags);
		}
	}

	/**
	 *
	 * @param visible - UI を表示にする場合 true
	 */
	private int getUIVisibility(boolean visible) {
		// The base flags keep the layout full-screen in both states, so toggling bars does not
		// resize the content. For example, hiding on KitKat or later gives LAYOUT_STABLE,
		// LAYOUT_HIDE_NAVIGATION, LAYOUT_FULLSCREEN, LOW_PROFILE, FULLSCREEN, IMMERSIVE_STICKY and
		// HIDE_NAVIGATION.
		int flags;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		} else {
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		if (!visible) {
			flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
		}
		return flags;
	}

	@Override
	public boolean isUiVisible() {
		View view = decorViewResolver.getDecorView();
		if (view == null) return false;
		return isUiVisible(view.getSystemUiVisibility());
	}

	private boolean isUiVisible(int flags) {
		// Only the FULLSCREEN bit counts, which is the bit getUIVisibility adds when hiding.
		return (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
	}

	/**
	 * Called from the system UI listener, so header, footer and vertical toolbar follow the status
	 * bar together.
	 */
	private void setUiVisibility(boolean visible) {
		setHeaderVisibility(visible);
		setFooterVisibility(visible);
		setVerticalToolbarVisibility(visible);
	}

	private void setHeaderVisibility(boolean visible) {
		setVisibility(header, visible);
	}

	private void setFooterVisibility(boolean visible) {
		setVisibility(footer, visible);
	}

	/**
	 * The vertical toolbar is shown only in portrait, outside page-spread mode and never
	 * for the text viewer.
	 */
	private void setVerticalToolbarVisibility(boolean visible) {
		visible = visible
				&& pageViewer != null && !pageViewer.isPageSpread()
				&& textViewer == null // テキストビューアは非対応
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// When any of the required conditions fails, the toolbar is hidden even if visible was
		// requested.
		setVisibility(verticalToolbar, visible);
	}

	private void setVisibility(final View view, final boolean visible) {
		// Only VISIBLE counts as shown, so INVISIBLE or GONE views fade in when asked to be
		// visible, and nothing happens when the state already matches.
		if ((view.getVisibility() == View.VISIBLE) == visible) return;
		// The view is made visible before the fade, so both fade-in and fade-out can be seen.
		view.setVisibility(View.VISIBLE);

		// Alpha moves from 0 to 1 when showing and from 1 to 0 when hiding, over 200 ms; at the
		// end a hidden view is set to GONE.
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", visible ? 0 : 1, visible ? 1 : 0).setDuration(200);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
				// The guide choice depends on this toolbar's visibility, so it is checked again
				// only once the fade has finished.
				if (view == verticalToolbar) {
					toggleGuide();
				}
			}
		});
		animator.start();
	}

	private void updatePageText(int index) {
		// Pages are shown 1-based and the seek bar max is count - 1. For example, index 4 with max
		// 119 shows "5/120", and the narrow vertical bar puts the total on a second line.
		page.setText(String.format("%d/%d", index + 1, seekBar.getMax() + 1));
		verticalPage.setText(String.format("%d\n/%d", index + 1, verticalSeekBar.getMax() + 1));
	}

	private void updateBookmarkButton() {
		// Bookmark state is tracked only in ENABLE mode; in other modes the button is hidden or
		// disabled.
		if (this.viewerConfig.getBookmarkButtonMode() != ViewerConfig.BookmarkButtonMode.ENABLE) return;
		long pageNumber = getPageIndex();

		// The button is checked when any locator is stored under the current page index.
		ArrayList<PageLocator> locations = bookmarkMap.get(pageNumber);
		boolean checked = locations != null;
		bookmarkButton.setChecked(checked);
	}

	private void search(String query) {
		// Searching swaps the bookmark button for the two step buttons; the navigation button's
		// handler reverses this.
		this.textViewer.startSearch(query);

		bookmarkButton.setVisibility(View.GONE);
		searchRightButton.setVisibility(View.VISIBLE);
		searchLeftButton.setVisibility(View.VISIBLE);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBookmarkRemove(StorageProxy.BookmarkRemoveEvent event) {
		// A fresh storage is created from the book before the bookmark map is rebuilt from it.
		this.storage = book.createStorage();
		refreshBookmarks();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onHighlightRemove(StorageProxy.HighlightRemoveEvent event) {
		// Removes the highlight with the id carried by the event from the text viewer.
		this.textViewer.removeHighlight(event.highlightId);
	}

	/*
	* タイムコンシューマ
	* */
	public void refreshTimeConsumer(){
		// The book is read again from the arguments. A null consumer hides the time header;
		// otherwise the timer is started if parsing is done and the label is painted at once
		// through onTimeConsumed.
		Bundle arguments = getArguments();
		Book book = (Book)arguments.getSerializable(ARG_BOOK);
		this.timeConsumer = book.createTimeConsumer();
		if (timeConsumer == null) {
			timeHeader.setVisibility(View.GONE);
		} else {
			timeHeader.setVisibility(View.VISIBLE);
			startTimeConsume();
			onTimeConsumed(this.timeConsumer);
		}
	}

	private void startTimeConsume() {
		// Timing starts only after parsing has finished. It is restarted on every page change.
		if (!parsed || this.timeConsumer == null) return;
		this.timeConsumer.start();
	}

	private void stopTimeConsume() {
		if (this.timeConsumer == null) return;
		this.timeConsumer.stop();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTimeConsumed(TimeConsumer timeConsumer) {
		// Events are ignored until a consumer has been set, even though the event carries one.
		if (this.timeConsumer == null) return;

		boolean isRunning = timeConsumer.isRunning();
		int elapsedTime = timeConsumer.getElapsed();

		// Elapsed is split into minutes and seconds: 125 shows "02:05", and 6000 shows "100:00"
		// because %02d only sets a minimum width.
		int min = elapsedTime / 60;
		int sec = elapsedTime % 60;

		timeLabel.setText(String.format("%02d:%02d",min,sec));
		timeLabel.setTextColor(getResources().getColor(
				isRunning ? R.color.mdb_viewer_time_start : R.color.mdb_viewer_time_pause
		));

		int timeIconRes = isRunning ? R.drawable.mdb_viewer_ic_time_start : R.drawable.mdb_viewer_ic_time_pause;
		// The icon is rebuilt only when the running state changes.
		if (this.timeIconRes == timeIconRes) return;

		this.timeIconRes = timeIconRes;
		Drawable d = getResources().getDrawable(timeIconRes);
		// mutate() keeps the tint from spreading to other users of the same drawable resource.
		d = DrawableCompat.wrap(d).mutate();
		DrawableCompat.setTint(d, getResources().getColor(R.color.mdb_viewer_accent));
		timeIcon.setImageDrawable(d);
	}

	//

	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}


	// Listener

	public void setDecorViewResolver(DecorViewResolver decorViewResolver) {
		// Replaces where the decor view comes from; setUiVisible, isUiVisible and the system UI
		// listener all use it.
		this.decorViewResolver = decorViewResolver;
	}

	@Override
	public ViewerListener getListener() {
		// Returns only the explicit listener, never the activity fallback.
		return listener.explicitListener;
	}

	@Override
	public void setListener(ViewerListener viewerListener) {
		listener.explicitListener = viewerListener;
	}


	/**
	 * Runs after the page viewer transaction is committed. It opens at the stored last page when
	 * the config asks for that, and otherwise at a locator whose id, text and index are all null.
	 */
	void setupPageViewer() {
		PageLocator location;
		if (viewerConfig.isUseLastPage()) {
			location = storage.getLastPage();
		} else {
			location = new PageLocator() {
				@Override
				public String getPageId() {
					return null;
				}

				@Override
				public String getText() {
					return null;
				}

				@Override
				public Long getPageIndex() {
					return null;
				}
			};
		}
		String cacheData = storage.getCacheData();
		pageViewer.open(getActivity(), reader, location, cacheData);
	}

	void refreshBookmarks() {
		// Outside ENABLE mode, or when storage returns no bookmarks, the map is replaced by an
		// empty one.
		boolean execute = viewerConfig.getBookmarkButtonMode() == ViewerConfig.BookmarkButtonMode.ENABLE;
		if (!execute) {
			bookmarkMap = new LongSparseArray<>(0);
			return;
		}
		final List<? extends PageLocator> bookmarks = storage.getBookmarks();
		if (bookmarks == null) {
			bookmarkMap = new LongSparseArray<>(0);
			return;
		}

		// map and bookmarkMap start out as the same new instance.
		LongSparseArray<ArrayList<PageLocator>> map = bookmarkMap = new LongSparseArray<>(bookmarks.size());

		// Page viewers give the page index directly. For example, bookmarks a, b and c with
		// indexes 3, 3 and 7 give {3: [a, b], 7: [c]}.
		if (textViewer == null) {
			for (PageLocator x: bookmarks) {
				ArrayList<PageLocator> locations = bookmarkMap.get(x.getPageIndex());
				if (locations == null) {
					locations = new ArrayList<>(1);
				}
				locations.add(x);
				bookmarkMap.put(x.getPageIndex(), locations);
			}
			ViewerFragment.this.updateBookmarkButton();
		} else {
			// For text, page indexes are found by callback, so the captured map is filled entry by
			// entry and the button is refreshed after each one; callbacks from an earlier refresh
			// write into the map they captured.
			final LongSparseArray<ArrayList<PageLocator>> x = map;
			// Refreshes the button against the map while it is still empty, before any index
			// callback arrives.
			ViewerFragment.this.updateBookmarkButton();
			for (PageLocator y: bookmarks) {
				this.textViewer.findPageIndex(y, new TextViewer.GetPageIndexCallback() {
					@Override
					public void onPageIndexFound(@NonNull PageLocator location, long pageIndex) {
						ArrayList<PageLocator> locations = x.get(pageIndex);
						if (locations == null) {
							locations = new ArrayList<>(1);
						}
						locations.add(location);
						x.put(pageIndex, locations);
						ViewerFragment.this.updateBookmarkButton();
					}
				});
			}
		}
	}


	/**
	 * Receives the factory's viewer or its error, and either commits the viewer now or defers the
	 * commit.
	 */
	private class PageViewerFactoryListener implements PageViewerFactory.Listener {
		@Override
		public void onResult(PageViewerFragment pageViewer, Exception e) {
			if (e != null) {
				listener.onError(e);
				return;
			}
			ViewerFragment.this.pageViewer = pageViewer;
			// A text viewer gets its stored highlights, loses the spread button, and shows the
			// back and text buttons.
			if (pageViewer instanceof TextViewer) {
				textViewer = (TextViewer)pageViewer;
				textViewer.setHighlights(storage.getHighlights());
				spreadButton.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
				textButton.setVisibility(View.VISIBLE);
			}
			if (!pageViewer.isPagingSupported()) {
				spreadButton.setVisibility(View.GONE);
			}
			// Applies the config exactly as stored in the arguments, not the default-filled
			// viewerConfig.
			pageViewer.applyConfig((ViewerConfig)getArguments().getSerializable(ARG_CONFIG));

			pageViewer.setListener(new PageViewListener());

			// While paused, the commit is posted to CommitHandler, which repeats the steps in the
			// else branch once it resumes.
			if (handler.isPaused()) {
				handler.sendEmptyMessage(MSG_COMMIT_PAGEVIEW);
			} else {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				// Added under the tag so onActivityCreated can reuse this viewer after recreation.
				t.add(R.id.mdb_page_viewer, pageViewer, TAG_FRAGMENT_PAGE);
				t.commit();
				refreshTimeConsumer();
				setupPageViewer();

				// The factory is closed once its viewer has been committed and opened.
				ViewerFragment.this.pageViewerFactory.close();
				ViewerFragment.this.pageViewerFactory = null;
			}
		}
	}

	private class PageViewListener implements TextViewer.Listener {
		@Override
		public void onParseFinished(PageViewer.ParseResult result, Exception e) {
			// parsed is set even when parsing fails, and the loading view is hidden either way; on
			// failure the error is forwarded and no controls are enabled.
			parsed = true;
			View loading = getView() != null ? getView().findViewById(R.id.progress) : null;
			if (loading != null) {
				loading.setVisibility(View.GONE);
			}
			if (result != PageViewer.ParseResult.SUCCEEDED) {
				listener.onError(e);
				return;
			}
			// The button becomes clickable only in ENABLE mode.
			ViewerFragment.this.bookmarkButton.setEnabled(viewerConfig.getBookmarkButtonMode() == ViewerConfig.BookmarkButtonMode.ENABLE);
			refreshBookmarks();

			// When pageViewer.isLeftToRight() is false, the bar is mirrored, so progress grows from
			// right to left.
			seekBar.setScaleX(pageViewer.isLeftToRight() ? 1 : -1);
			seekBar.setEnabled(true);
			verticalSeekBar.setEnabled(true);

			// Hides the system UI once content is ready, then checks for a guide and starts the
			// timer.
			setUiVisible(false);
			toggleGuide();
			startTimeConsume();
		}

		@Override
		public void onPageRedrawn() {
			// The bookmark map is rebuilt after each redraw.
			ViewerFragment.this.refreshBookmarks();
		}


		@Override
		public void onPageSpreadChanged(boolean pageSpread) {
			ViewerFragment.this.spreadButton.setChecked(pageSpread);
			setUiVisible(false);
		}

		/**
		 * The seek bars run from 0 to resolvedCount - 1. For example, resolvedCount = 120 gives max
		 * 119, which updatePageText shows as a total of 120.
		 */
		@Override
		public void onRangeChanged(long resolvedCount, long totalCount) {
			// Progress is taken from the viewer and cast to int, so both bars and the label agree
			// after the range changes.
			int progress = (int)pageViewer.getPageIndex();
			seekBar.setMax((int)resolvedCount - 1);
			seekBar.setProgress(progress);
			verticalSeekBar.setMax((int)resolvedCount - 1);
			verticalSeekBar.setProgress(progress);
			updatePageText(progress);
		}

		@Override
		public void onPageIndexChanged(long pageIndex) {
			// A bar the user is holding is left alone so a viewer update does not fight the drag;
			// the label still follows the viewer.
			if (!seekBar.isPressed()) {
				seekBar.setProgress((int) pageIndex);
			}
			if (!verticalSeekBar.isPressed()) {
				verticalSeekBar.setProgress((int) pageIndex);
			}
			updatePageText((int) pageIndex);
			updateBookmarkButton();
			hideFloatingToolbar();

			// Each page change restarts the timer.
			startTimeConsume();
		}

		@Override
		public void onPagesChanged(int[] pages) {
			listener.onPageViewportChange(pages);
		}

		@Override
		public void onTap(float x, float y) {
			// Without paging, every tap toggles the UI, because edge taps have no pages to turn.
			if (!pageViewer.isPagingSupported()) {
				setUiVisible(!isUiVisible());
				return;
			}

			if (getView() == null) {
				return;
			}

			hideFloatingToolbar();

			// Taps within 64dp of either edge turn the page. With width 1080 and density 3,
			// centerX is 540 and the limit is 540 - 192 = 348, so a tap at x = 900 (|900 - 540| =
			// 360) turns the page and x = 700 toggles the UI. The direction flips when
			// isLeftToRight() is true.
			final float dp = getResources().getDisplayMetrics().density;
			final float centerX = getView().getWidth() / 2;
			// 画面端から 64dp 以内のタップでページ送り
			if (Math.abs(x - centerX) > centerX - 64 * dp) {
				final boolean rightSide = centerX < x;
				// delta is -1 when exactly one of rightSide and isLeftToRight() is true, and +1
				// otherwise. A right-edge tap gives -1 when the book is not left-to-right and +1
				// when it is.
				final int delta = rightSide ^ pageViewer.isLeftToRight() ? -1 : +1;
				pageViewer.turnPage(delta);
			} else {
				setUiVisible(!isUiVisible());
			}
		}

		@Override
		public void onDragStarted() {
			setUiVisible(false);
			hideFloatingToolbar();
		}

		@Override
		public void onReachEnd() {
			listener.onReachEnd();
		}

		@Override
		public void onReady() {
			listener.onReady();
		}

		@Override
		public void onTextSelected() {
			showFloatingToolbar(new SelectTextHandler(), R.menu.mdb_viewer_select);
		}

		@Override
		public void onSelectionStarted() {
			hideFloatingToolbar();
		}

		@Override
		public void onHighlightAdded(Highlight highlight) {
			storage.addHighlight(highlight);
		}

		@Override
		public void onHighlightRemoved(String highlightId) {
			storage.removeHighlight(highlightId);
			hideFloatingToolbar();
		}

		@Override
		public void onHighlightTapped(String id) {
			showFloatingToolbar(new HighlightTextHandler(id), R.menu.mdb_viewer_highlight);
		}

		/**
		 * Clears the old menu and swaps the listener before inflating, so items from the select
		 * and highlight menus never pile up.
		 */
		private void showFloatingToolbar(Toolbar.OnMenuItemClickListener listener, int menuId) {
			floatingToolbar.getMenu().clear();
			floatingToolbar.setOnMenuItemClickListener(listener);
			floatingToolbar.inflateMenu(menuId);
			floatingToolbar.setVisibility(View.VISIBLE);
		}

		private void hideFloatingToolbar() {
			floatingToolbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the id of the tapped highlight for its delete action.
	 */
	private class HighlightTextHandler implements Toolbar.OnMenuItemClickListener {
		private String highlightId;

		HighlightTextHandler(String highlighId) {
			this.highlightId = highlighId;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == R.id.delete) {
				textViewer.removeHighlight(highlightId);
			}
			// Returns false for every item, after acting on delete.
			return false;
		}
	}

	/**
	 * Copy needs an attached activity for the clipboard; copy and web search cancel the selection
	 * afterwards, and highlight hands the selection to the viewer.
	 */
	private class SelectTextHandler implements Toolbar.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int id = item.getItemId();
			if (id == R.id.copy) {
				String text = textViewer.getSelectedText();
				Activity activity = getActivity();
				if (activity == null) return false;
				ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
				textViewer.cancelSelection();
			} else if (id == R.id.web_search) {
				String text = textViewer.getSelectedText();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_WEB_SEARCH);
				// The selected text becomes the SearchManager.QUERY extra of a web search intent.
				intent.putExtra(SearchManager.QUERY, text);
				startActivity(intent);
				textViewer.cancelSelection();
			} else if (id == R.id.highlight) {
				textViewer.highlightSelection();
			}
			return false;
		}
	}

	/**
	 * Static, with a weak reference, so a queued commit message does not keep a destroyed fragment
	 * alive; it repeats the unpaused branch of onResult.
	 */
	private static class CommitHandler extends PauseHandler {
		private final WeakReference<ViewerFragment> fragmentRef;

		private CommitHandler(ViewerFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected void processMessage(Message msg) {
			final ViewerFragment fragment = fragmentRef.get();
			// Any other message, or a fragment already collected, is ignored.
			if (msg.what != MSG_COMMIT_PAGEVIEW || fragment == null) return;
			FragmentTransaction t = fragment.getChildFragmentManager().beginTransaction();
			t.add(R.id.mdb_page_viewer, fragment.pageViewer, TAG_FRAGMENT_PAGE);
			t.commit();
			fragment.refreshTimeConsumer();
			fragment.setupPageViewer();

			fragment.pageViewerFactory.close();
			fragment.pageViewerFactory = null;
		}
	}

	private class OnSystemUiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			boolean visible = isUiVisible(visibility);
			// The overlays follow the system UI but stay hidden until parsing has finished.
			ViewerFragment.this.setUiVisibility(visible && parsed);
		}
	}

	private class NavigationHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			uiHandler.removeCallbacksAndMessages(null); // 仕掛かり中のメッセージをすべて破棄
			Book book = (Book)getArguments().getSerializable(ARG_BOOK);
			assert book != null;
			// The navigation content gets whether bookmarks are enabled, whether a text viewer is
			// active, and the viewer's page locators.
			Fragment contentOfNavigation = NavigationFragmentBuilder.create(book, ViewerFragment.this.viewerConfig.getBookmarkButtonMode() == ViewerConfig.BookmarkButtonMode.ENABLE, textViewer != null, pageViewer.getPageLocators());
			// Carries REQUEST_CODE_NAVIGATION, the code that onActivityResult checks for a
			// navigation result.
			contentOfNavigation.setTargetFragment(null, REQUEST_CODE_NAVIGATION);
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction t = fm.beginTransaction();
			t.setCustomAnimations(R.anim.mdb_viewer_fadein, R.anim.mdb_viewer_fadeout, R.anim.mdb_viewer_fadein, R.anim.mdb_viewer_fadeout);
			t.add(R.id.inset_frame, contentOfNavigation);
			// While this entry is on the back stack, setUiVisible does nothing, and the back key
			// or onActivityResult pops it.
			t.addToBackStack((String)null);
			t.commit();
		}
	}

	/**
	 * Drags the floating toolbar with one pointer. Event coordinates are relative to the moving
	 * view, so after each move the finger again sits at lastX and lastY, and those never need
	 * updating.
	 */
	private class FloatingToolbarHandler implements View.OnTouchListener {
		private int pointerId;
		private float lastX;
		private float lastY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				pointerId = event.getPointerId(0);
				lastX = event.getX();
				lastY = event.getY();
				return true;
			} else if (action == MotionEvent.ACTION_MOVE) {
				int index = event.findPointerIndex(pointerId);
				// A pointer that is no longer in the event cancels the move.
				if (index < 0) return false;
				float x = event.getX(index) - lastX;
				float y = event.getY(index) - lastY;
				v.setX(v.getX() + x);
				v.setY(v.getY() + y);
				return true;
			}
			return false;
		}
	}

	/**
	 * Vertical finger movement is subtracted from translationX, so the vertical toolbar slides
	 * sideways; the view's height is used as its width along the footer.
	 */
	private class VerticalToolbarHandler implements View.OnTouchListener {
		int lastY;
		int pointerId;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					pointerId = event.getPointerId(0);
					lastY = (int) event.getY();
					return true;
				}
				case MotionEvent.ACTION_MOVE: {
					int index = event.findPointerIndex(pointerId);
					if (index < 0) return false;
					int y = (int) event.getY(index) - lastY;
					v.setTranslationX(v.getTranslationX() - y);
					// Returns false on move, so the event is not marked as consumed.
					return false;
				}
				case MotionEvent.ACTION_UP: {
					int footerWidth = ViewerFragment.this.footer.getWidth();
					int vbarWidth = v.getHeight();
					int tx = (int)v.getTranslationX();
					// 移動可能範囲内として、はみ出るときはフレーム端に移動
					if (tx < vbarWidth - footerWidth / 2) {
						tx = (vbarWidth - footerWidth) / 2;
					} else if (footerWidth / 2 - vbarWidth < tx) {
						tx = (footerWidth - vbarWidth) / 2;
					}
					v.setTranslationX(tx);
					ViewerFragment.this.preferences.edit().putInt(VERTICAL_TOOLBAR_OFFSET, tx).apply();
					return true;
				}
			}
			// Other touch actions are consumed without any effect.
			return true;
		}
	}

	private class BookmarkHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// This key matches updateBookmarkButton, which reads the same
			// pageViewer.getPageIndex() via getPageIndex. Removal deletes every locator stored for
			// the page; adding stores only the current locator.
			long pageIndex = ViewerFragment.this.pageViewer.getPageIndex();

			ArrayList<PageLocator> locations = bookmarkMap.get(pageIndex);
			boolean removeMark = locations != null;
			int message;
			if (removeMark) {
				for (PageLocator location: locations) {
					storage.removeBookmark(location);
				}
				bookmarkMap.remove(pageIndex);
				message = R.string.mdb_viewer_bookmark_remove;
			} else {
				PageLocator location = pageViewer.getCurrentLocator();
				storage.addBookmark(location);
				locations = new ArrayList<>(1);
				locations.add(location);
				bookmarkMap.put(pageIndex, locations);
				message = R.string.mdb_viewer_bookmark_add;
			}
			// The button shows the new state, and a toast confirms the add or the removal.
			bookmarkButton.setChecked(!removeMark);
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}

	}


	private class SpreadHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Toggles spread mode; in portrait it also marks the spread button as pressed so
			// toggleGuide switches to the spread guide.
			boolean pageSpread = pageViewer.isPageSpread();
			pageViewer.setPageSpread(!pageSpread);
			if (isPortrait()) {
				spreadButtonPressed = true;
				toggleGuide();
			}
		}
	}

	private class SeekHandler implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Passed to animateToPage to tell the viewer which bar moved.
		 */
		boolean fromVertical;

		SeekHandler(boolean fromVertical) {
			this.fromVertical = fromVertical;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags move pages. The header hides, and so does the other control: the
			// footer for the vertical bar, or the vertical toolbar for the horizontal one.
			if (fromUser) {
				pageViewer.animateToPage(progress, fromVertical);
				setHeaderVisibility(false);
				if (seekBar == verticalSeekBar) {
					setFooterVisibility(false);
				} else {
					setVerticalToolbarVisibility(false);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			uiHandler.removeCallbacksAndMessages(null); // Remove dispatched hide UI action
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			uiHandler.removeCallbacksAndMessages(null); // Remove dispatched hide UI action
			// The system UI hides 1000 ms after release; a new drag, navigation or onPause drops
			// the pending runnable.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setUiVisible(false);
				}
			}, 1000);
		}
	}

	/**
	 * Opens text preferences; onActivityResult applies them to the text viewer on return.
	 */
	private class TextHandler implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ViewerFragment.this.getActivity(), TextPreferencesActivity.class);
				startActivityForResult(intent, REQUEST_CODE_TEXT_PREFERENCES);
			}
	}

	private class BackHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			textViewer.goBack();
		}
	}

	/**
	 * The left arrow calls stepSearch(true) and the right arrow calls stepSearch(false).
	 */
	private class SearchButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.overlay_search_left) {
				textViewer.stepSearch(true);
			} else if (v.getId() == R.id.overlay_search_right) {
				textViewer.stepSearch(false);
			}
		}
	}

	/**
	 * Returns null when detached or when there is no window; every caller checks for null.
	 */
	private class WindowDecorViewResolver implements DecorViewResolver {
		@Nullable
		@Override
		public View getDecorView() {
			FragmentActivity activity = ViewerFragment.this.getActivity();
			Window window = activity != null ? activity.getWindow() : null;
			return window != null ? window.getDecorView() : null;
		}
	}


	/**
	 * Forwards each event to the resolved listener and drops it when none exists, except onClose.
	 */
	private class ViewerListenerProxy implements ViewerListener {
		ViewerListener explicitListener;
		ViewerListener activityListener;

		/**
		 *
		 * @return 最後に明示的に設定された listener、次にホストactivityで実装されたもの、それ以外なら null
		 */
		@Nullable
		ViewerListener resolveListener() {
			return explicitListener != null
					? explicitListener
					: activityListener != null
						? activityListener
						: null;
		}

		@Override
		public void onReachEnd() {
			ViewerListener listener = resolveListener();
			if (listener == null) return;
			listener.onReachEnd();
		}

		@Override
		public void onError(Exception e) {
			ViewerListener listener = resolveListener();
			if (listener == null) return;
			listener.onError(e);
		}

		@Override
		public void onPageViewportChange(int[] pageIndexes) {
			ViewerListener listener = resolveListener();
			if (listener == null) return;
			listener.onPageViewportChange(pageIndexes);
		}

		@Override
		public void onReady() {
			ViewerListener listener = resolveListener();
			if (listener == null) return;
			listener.onReady();
		}

		@Override
		public void onClose() {
			ViewerListener listener = resolveListener();
			// With no listener, closing finishes the host activity if the fragment is still
			// attached.
			if (listener == null) {
				FragmentActivity activity = ViewerFragment.this.getActivity();
				if (activity != null) {
					activity.finish();
				}
				return;
			}
			listener.onClose();
		}
	}
}
