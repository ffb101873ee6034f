/*
 * Builds a package model for the reader from one JSON object, read in full from a stream as UTF-8.
 * Every top-level key except the package path is treated as a per-file entry. Each entry's
 * bookmark, link, fixed-layout and linear data are collected into a Meta record keyed by that
 * name. The package path key is then read for the navigation path, the ordered contents list and
 * the page progression direction. Each content entry becomes an item stored by its index, plus an
 * item ref in reading order that carries a SpreadLayoutSpec decoded from the matching Meta's
 * integer codes. Lookups walk an item's fallback chain, guarded against cycles, to the first item
 * whose media type is supported.
 */
package com.talbeza.bookreader.container;

import android.support.annotation.NonNull;

import com.talbeza.bookreader.container.SpreadLayoutSpec.AccessOrientation;
import com.talbeza.bookreader.container.SpreadLayoutSpec.AccessScroll;
import com.talbeza.bookreader.container.SpreadLayoutSpec.DeviceOrientation;
import com.talbeza.bookreader.container.SpreadLayoutSpec.PageSide;
import com.talbeza.bookreader.container.SpreadLayoutSpec.PageSpread;
import com.talbeza.bookreader.container.SpreadLayoutSpec.RenditionLayout;
import com.talbeza.bookreader.container.SpreadLayoutSpec.RenditionSpread;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * JSON から読みだした OPF Package Document を保持するクラスです。
 */
public class OpfPackageDocumentJson implements OpfPackageDocumentBase {
    // ID->href Map
    private final Map<String, String> idToHref = new HashMap<>();
    // ID->Item Map
    private final Map<String, OpfItemJson> itemsById = new HashMap<>();

	/**
	 * Metadata parsed from one top-level JSON entry. fileLinkInfo and fixedLayout are null when
	 * their section is absent, the two bookmark lists are empty instead, and linear defaults to
	 * true.
	 */
	private class Meta{
		public BookmarkPositionToPage bookmarkPositions;
		public FileLinkInfo fileLinkInfo;
		public IdToPage idToPage;
		public PageToBookmark pageToBookmark;
		public FixedLayoutSpec fixedLayout;
		public boolean linear;

		Meta(BookmarkPositionToPage bookmarkPositions,
			FileLinkInfo fileLinkInfo, IdToPage idToPage, PageToBookmark pageToBookmark,
			FixedLayoutSpec fixedLayout, boolean linear){
			this.bookmarkPositions = bookmarkPositions;
			this.fileLinkInfo = fileLinkInfo;
			this.idToPage = idToPage;
			this.pageToBookmark = pageToBookmark;
			this.fixedLayout = fixedLayout;
			this.linear = linear;
		}
	}
	/**
	 * Per-file metadata keyed by the exact top-level JSON key. It must be filled before
	 * parseContents runs, because each content entry looks up its Meta here by its file value.
	 */
	private final Map<String, Meta> metaByName = new HashMap<>();
	
    /**
     * Item refs in the order of the contents array. An entry whose index repeats still adds a ref,
     * even though itemsById keeps only the last item for that id.
     */
    private final List<OpfItemRef> itemRefs = new ArrayList<OpfItemRef>();
    private final Map<String, List<String> > listsByKey = new HashMap<>();
	
	private String[] prefixes = {};
	private String[] suffixes = {};
	private String[] keywords = {};
	
	private String lastItemId = null;
    private String currentName = null;
    private OpfItemRef currentItemRef = null;
    private OpfItemJson currentItem = null;
	
	/**
	 * Built from rich-navigation-path with an empty id and media type; stays null when the package
	 * entry has no such string.
	 */
	private OpfItemJson navigationItem = null;	//ナビゲーションファイルのデータ
	private String packagePath = null;			//パッケージドキュメントパス
	private PageProgressionDirection pageProgression = null;	//ページ進行方向

    //Display Options 関連
	private DeviceOrientation deviceOrientation = DeviceOrientation.UNDEFINED;
	private RenditionLayout renditionLayout = RenditionLayout.UNDEFINED;
    private RenditionSpread renditionSpread = RenditionSpread.UNDEFINED;
    private AccessScroll accessScroll = AccessScroll.UNDEFINED;
    private AccessOrientation accessOrientation = AccessOrientation.UNDEFINED;

	private DeviceOrientation defaultDeviceOrientation = DeviceOrientation.UNDEFINED;
	/**
	 * Never reassigned in this class, so every SpreadLayoutSpec built here carries AUTO.
	 */
	private PageSpread pageSpread = PageSpread.AUTO;
    private boolean _linear = false;
    private boolean _DIFPdfStrategy = false;
	private String navigationId = null;
	
	/**
	 * 指定した InputStream の内容を読み込んで OPF Package Document の内容を保持する OpfPackageDocument オブジェクトです。
	 * @param in 読み込み対象の InputStream
	 * @param fallbackPackagePath パッケージドキュメントのパス
	 */
	public OpfPackageDocumentJson(InputStream in, String fallbackPackagePath) {
		// A null stream throws at once, before any reading or parsing starts.
		if (in == null) {
			throw new NullPointerException();
		}
		
	    // Parse failures are swallowed. An IOException or JSONException leaves the object with
	    // whatever maps and lists were filled before the failure, so callers see an empty or
	    // partial document rather than an error.
	    try {
			// The whole stream is read into memory and decoded as UTF-8 before any JSON parsing.
			String text = new String(ByteStreams.readAllBytes(in), "UTF-8");

			// The top level must be a JSON object. Its keys are the per-file entries plus one
			// entry named by fallbackPackagePath.
			JSONObject root = new JSONObject(text);
			JSONArray keys = root.names();
			int n = keys.length();
			for (int i=0; i<n; i++) {
				String name = keys.getString(i);
				// The package path key is matched case-insensitively and skipped here, since it
				// holds the contents list rather than per-file metadata. fallbackPackagePath must
				// therefore be non-null.
				if (fallbackPackagePath.compareToIgnoreCase(name) == 0) {
					continue;
				}
				// Each parse helper below catches its own JSONException. A missing section yields
				// a default or null for that field without dropping the rest of the entry.
				JSONObject item = optJsonObject(root, name);
				BookmarkPositionToPage bookmarkPositions = parseBookmarkPositionToPage(item);
				FileLinkInfo fileLinkInfo = parseFileLinkInfo(item, name);
				IdToPage idToPage = parseIdToPage(item);
				PageToBookmark pageToBookmark = parsePageToBookmark(item);
				FixedLayoutSpec fixedLayoutSpec = parseFixedLayoutSpec(item);
				boolean linear = parseLinear(item);
				metaByName.put(name,
					new Meta(bookmarkPositions, fileLinkInfo,
					idToPage, pageToBookmark, fixedLayoutSpec, linear));
            }

			// Runs after the metadata loop so each content entry can pick up its Meta.
			// parseContents looks the key up exactly as given, unlike the case-insensitive skip
			// above.
			parseContents(root, fallbackPackagePath);
			parsePageProgression(root, fallbackPackagePath);
    	} catch (IOException e) {
	    } catch (JSONException e) {
	    } finally {
			// Closing in finally releases the stream both on success and after a swallowed parse
			// failure; a failure to close is ignored.
			if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
			}
        }
	}

    /**
     * SAX handler base that gathers the character data of each element named elementName while
     * insideTarget is set, then hands the trimmed text to onTextComplete.
     */
    private static abstract class SimpleCharactorsHandler extends DefaultHandler {
        private boolean insideTarget;
        private String elementName;
        private StringBuffer textBuffer;

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) {
            // A buffer is only opened when none is active, so a nested element of the same name
            // keeps appending to the outer buffer.
            if (insideTarget && localName.equals(elementName)) {
                if (textBuffer == null) {
                    textBuffer = new StringBuffer(); // open text
                }
            }
        }

        @Override
        public void characters(char ch[], int start, int length) {
            if (textBuffer != null) { // inside text
                textBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            // The regex strips only leading and trailing spaces, tabs, CR and LF; for example a
            // newline, two spaces, Title, a space and a tab become just Title. Clearing the buffer
            // stops later characters from being collected until the next matching start tag.
            if (localName.equals(elementName) && textBuffer != null) { // close text
                onTextComplete(textBuffer.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", ""));
                textBuffer = null;
            }
        }

        protected abstract void onTextComplete(final String text);
    }

    /**
	 * このインスタンスの Page Progression を返します。
	 * @return ltr/rtl が指定されている場合は PageProgressionDirection 型の値、
	 * 	それ以外の場合は null
	 */
	public PageProgressionDirection getPageProgression() {
		return pageProgression;
	}

	/**
	 * 指定した OPF item ref のアイテムをこの OPF Package Document から検索して返します。
	 * 目的のアイテムがサポート外の型で、かつ fallback item を持つ場合は fallback item を辿って検索を行います。
	 * @param ref 目的のアイテム (もしくはその fallback item) を参照する item ref を指定します。
	 * @return 目的のアイテムが存在する場合はそのメタデータを保持する OpfItem, 存在しない場合は null
	 */
    public OpfItemJson findItemByRef(final OpfPackageDocumentBase.OpfItemRef ref) {
        // The ref's href is used as the item id key. This matches parseContents, which builds
        // every ref with its id as href.
        return findSupportedItem(ref.getHref());
    }

    /**
     * Returns the first item with a supported media type along the fallback chain that starts at
     * the item whose id is ref. Returns null if the id is unknown or no item in the chain
     * qualifies. Items from parseContents have an empty fallback id, and ids are decimal index
     * strings, so the chain stops after the first item; a png entry, for example, has an empty
     * media type and yields null.
     */
    public OpfItemJson findSupportedItem(final String ref) {
        FallbackChainIterator iter = new FallbackChainIterator(ref);
        while(iter.hasNext()) {
            OpfItemJson item = iter.advance();
            if(isSupportedType(item.getMediaType())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns null when no list is stored under name.
     */
    public List<String> getValueList(String name) {
		return listsByKey.get(name);
	}

	@Override
	public RenditionSpread getRenditionSpread() {
		return renditionSpread;
	}

	/**
	 * Reads BookmarkPositionToPage as an array of [page, bookmarkId, positionId] triples. The
	 * catch sits outside the loop, so the first malformed triple ends parsing while earlier
	 * triples are kept; a missing array gives an empty list.
	 */
	private BookmarkPositionToPage parseBookmarkPositionToPage(JSONObject json) {
		BookmarkPositionToPage items = new BookmarkPositionToPage();
		try{
			JSONArray array = json.getJSONArray("BookmarkPositionToPage");
			int n = array.length();
			for(int i = 0; i < n; ++i){
				JSONArray item = array.getJSONArray(i);
				int page = item.getInt(0);
				int bookmarkId = item.getInt(1);
				int positionId = item.getInt(2);

				items.add(new BookmarkPositionToPageItem(page, bookmarkId, positionId));
			}
		}catch(JSONException exception){
		}

		return items;
	}

	private IdToPage parseIdToPage(JSONObject json) {
		IdToPage page = null;
		try{
			json.getJSONObject("IdToPage");
		} catch (JSONException exception) {
		}

		return page;
	}

	/**
	 * An entry that is an array but too short or mistyped is added as null by
	 * parsePageToBookmarkItem. A non-array entry stops the loop, keeping earlier entries.
	 */
	private PageToBookmark parsePageToBookmark(JSONObject json) {
		PageToBookmark items = new PageToBookmark();
		try {
			JSONArray array = json.getJSONArray("PageToBookmark");
			int n = array.length();
			for(int i = 0; i < n; ++i){
				JSONArray item = array.getJSONArray(i);
				items.add(parsePageToBookmarkItem(item));
			}
		} catch (JSONException exception) {
		}

		return items;
	}

	/**
	 * Expects [pageIndex, bookmarkId, title]; returns null if any of the three is missing or of
	 * the wrong type.
	 */
	private PageToBookmarkItem parsePageToBookmarkItem(JSONArray array) {
		PageToBookmarkItem item = null;
		try{
			int page = array.getInt(0);
			int bookmarkid = array.getInt(1);
			String title = array.getString(2);
			item = new PageToBookmarkItem(page, bookmarkid, title);
		}catch(JSONException exception){
		}

		return item;
	}

	/**
	 * Returns null when the FixedLayoutSpec object is absent, which later makes
	 * buildSpreadLayoutSpec return null for that file. Individual codes that are missing become 0
	 * through optInt.
	 */
	private FixedLayoutSpec parseFixedLayoutSpec(JSONObject json) {
		FixedLayoutSpec spec = null;
		try {
			JSONObject obj = json.getJSONObject("FixedLayoutSpec");

			int pageside = optInt(obj, "PageSide");
			int layout = optInt(obj, "RenditionLayout");
			int deviceOrientation = optInt(obj, "DeviceOrientation");
            int renditionSpread = optInt(obj, "RenditionSpread");
            int accessOrientation = optInt(obj, "AccessOrientation");
            int accessScroll = optInt(obj, "AccessScroll");

			spec = new FixedLayoutSpec(pageside, layout,
                    deviceOrientation, renditionSpread, accessOrientation, accessScroll);
		} catch (JSONException exception) {
		}

		return spec;
	}

	/**
	 * Linear defaults to true. Only an integer 0 gives false, so 1 or 5 give true, and a missing
	 * or non-numeric value keeps true.
	 */
	private boolean parseLinear(JSONObject json) {
		boolean linear = true;
		try {
			linear = json.getInt("Linear") == 0 ? false : true;
		} catch (JSONException exception) {
		}

		return linear;
	}

	/**
	 * Returns null when there is no FileLinkInfo object. A missing PageCount becomes 0 and a
	 * missing PageLinkInfoList an empty list. The entry name is passed down so link hrefs can be
	 * resolved against it.
	 */
	private FileLinkInfo parseFileLinkInfo(JSONObject json, String name) {
		FileLinkInfo info = null;
		try{
			JSONObject obj = json.getJSONObject("FileLinkInfo");
			int page = optInt(obj, "PageCount");
			PageLinkInfoList list  = parsePageLinkInfoList(obj, name);
			info = new FileLinkInfo(page, list);
		}catch (JSONException exception) {
		}

		return info;
	}

	/**
	 * Lenient getters used throughout. A missing key or a value of the wrong type yields null here
	 * and 0 in optInt and optDouble, so callers cannot tell an absent value from zero.
	 */
	private String optString(JSONObject json, String name){
		String value = null;
		try {
			value = json.getString(name);
		} catch (JSONException e) {
		}
		return value;
	}
				
	private int optInt(JSONObject json, String name){
		int value = 0;
		try {
			value = json.getInt(name);
		} catch (JSONException e) {
		}
		return value;
	}

	private double optDouble(JSONObject json, String name){
		double value = 0;
		try {
			value = json.getDouble(name);
		} catch (JSONException e) {
		}
		return value;
	}

	// 変換コンテンツデータ（canvasjson）のナビゲーション取り込み用
	private void parseContents(JSONObject root, String name) {
		// Reads the package entry named by name. If it or its contents array is missing, nothing
		// is added; a JSONException partway through the array, such as a non-object element, keeps
		// the items already added and drops the rest.
		try {
			JSONObject folder = root.getJSONObject(name);

			// The navigation path is optional and caught separately, so its absence does not stop
			// the contents from being read.
			try {
				String richPath = folder.getString("rich-navigation-path");
				
				navigationItem = new OpfItemJson("", "", richPath, "", null,  null);
            } catch (JSONException e) {
            }
				
			JSONArray contents = folder.getJSONArray("contents");
			for (int i=0, n = contents.length(); i < n; i++) {
				JSONObject item = contents.getJSONObject(i);
				String file = optString(item, "file");
				int idx = optInt(item, "index");
				String path = optString(item, "original-file-path");
				String type = optString(item, "type");
				String fallbackType = optString(item, "fallback-type");

				// The index becomes the item id, and a missing index becomes "0". Two entries with
				// the same index share an id, so the later item replaces the earlier one in
				// itemsById.
				String id = Integer.toString(idx);
				// original-file-path wins over file when present, but file is still the key used
				// for the Meta lookup below.
				String href = path == null ? file : path;
				String mediaType = "";
				// Type names match case-insensitively: jpeg or bmp map to the comic type and pdf
				// to the packed-JSON PDF type, both accepted by isSupportedType. Any other type,
				// or none, leaves an empty media type that is not supported. For example index 3,
				// file p3 and type JPEG give id "3", href p3 and media type application/comic.
				if ("jpeg".equalsIgnoreCase(type) || 
					"bmp".equalsIgnoreCase(type)) {
					mediaType = "application/comic";
				} else if("pdf".equalsIgnoreCase(type)) {
					mediaType = "x-application/x-packedjson+pdf";
				}
				// An entry with no matching top-level key gets no FileLinkInfo, a linear ref and
				// no SpreadLayoutSpec.
				Meta meta = metaByName.get(file);
				FileLinkInfo fileLinkInfo = meta != null ? meta.fileLinkInfo : null;
				OpfItemJson oip = new OpfItemJson(id, mediaType,
					href, "", fileLinkInfo, fallbackType);
				itemsById.put(id, oip);
				boolean linear = true;
				SpreadLayoutSpec spreadLayoutSpec = null;
				if(meta != null){
					spreadLayoutSpec = createDefaultSpreadLayoutSpec(oip, meta);
					linear = meta.linear;
				}
                // The id is passed as both item id and href; findItemByRef depends on this to find
                // the item again.
                OpfItemRef orp = new OpfItemRef(id, id, linear, spreadLayoutSpec);
				itemRefs.add(orp);
			}
        } catch (JSONException e) {
        }
	}

	/**
	 * Only the exact lowercase strings ltr and rtl are recognised. Any other value, or a missing
	 * key or package entry, leaves pageProgression null.
	 */
	private void parsePageProgression(JSONObject root, String name) {
		try {
			JSONObject folder = root.getJSONObject(name);
			String temp = folder.getString("page-progression-direction");						

			if(temp.equals("ltr")){
				pageProgression = PageProgressionDirection.LEFT_TO_RIGHT;
			} else if(temp.equals("rtl")){
				pageProgression = PageProgressionDirection.RIGHT_TO_LEFT;
			}
		}catch (JSONException exception) {
		}
	}

	/**
	 * Returns null when the named object is missing. Otherwise it passes X, Y, X+Width and
	 * Y+Height to Rectangle, counting each missing field as 0; for example X=10, Y=20, Width=100
	 * and Height=50 give 10, 20, 110, 70.
	 */
	private Rectangle parseRectangle(JSONObject json, String name) {
		Rectangle rect = null;
		try{
			JSONObject item = json.getJSONObject(name);

			int height = optInt(item,  "Height");
			int width = optInt(item, "Width");
			int x = optInt(item, "X");
			int y = optInt(item, "Y");

			rect = new Rectangle(x, y, x + width, y + height);
		} catch (JSONException exception) {
		}

		return rect;
	}

	/**
	 * Builds a two-argument Rectangle from Width and Height alone, with missing fields as 0;
	 * returns null when the named object is missing.
	 */
	private Rectangle parseSize(JSONObject json, String name){
		Rectangle size= null;
		try{
			JSONObject item = json.getJSONObject(name);

			int height = optInt(item, "Height");
			int width = optInt(item, "Width");

			size = new Rectangle(width, height);
		}catch(JSONException exception){
		}

		return size;
	}
	
	/**
	 * Returns null when the entry has no Page object, and parsePageLinkInfoList adds that null to
	 * its list as it is. Every other field is optional: the rectangles and size may be null, links
	 * default to an empty array, and the number and shrink default to 0.
	 */
	private PageLinkInfoItem parsePageLinkInfoItem(JSONObject json, String name) {
		PageLinkInfoItem item = null;
		try {
			JSONObject page = json.getJSONObject("Page");
			// content area
			Rectangle contentArea = parseRectangle(page, "ContentArea");
			// link
			ListItem[] links = parseLinkList(page, name);
			// number
			int pageNumber = optInt(page, "No");
			// rect
			Rectangle rect = parseRectangle(page, "Rect");
			// Shrink
			double shrink = optDouble(page, "Shrink"); 
			// Size
			Rectangle size = parseSize(page, "Size");
			
			item = new PageLinkInfoItem(contentArea, links, pageNumber, rect, shrink, size);
		} catch (JSONException exception) {
		}
		
		return item;
	}

	/**
	 * Returns null when the entry has no Link object, has no Href string, or has an Href that is
	 * not a valid URI; parseLinkList drops these nulls.
	 */
	private ListItem parseLinkItem(JSONObject json, String name) {
		ListItem item = null;
		try{
			JSONObject object = json.getJSONObject("Link");
			
			String link = optString(object, "Href");
			if (link == null) {
				return null;
			}
			Rectangle rect = parseRectangle(object, "Rect");

            // The entry name is used as a path-only base URI, so a relative Href resolves against
            // that name's directory. For example, with name img/p1.json, ../text/c2.xhtml resolves
            // to text/c2.xhtml after normalization.
            URI base = new URI(null, null, name, null, null);
            URI target = new URI(link);
            URI uri = base.resolve(target).normalize();
			item = new ListItem(uri, rect);
		}catch (JSONException | URISyntaxException exception) {
		}

		return item;
	}
	
	/**
	 * Keeps links in array order and never returns null. A missing LinkList gives an empty array,
	 * and a non-object element stops the loop with earlier links kept.
	 */
	private ListItem[] parseLinkList(JSONObject json, String name) {
		ArrayList<ListItem> items = new ArrayList<>();
		try {
			JSONArray array = json.getJSONArray("LinkList");
			for (int i=0, n=array.length(); i<n; i++) {
                JSONObject item = array.getJSONObject(i);
				ListItem link = parseLinkItem(item, name);
				if (link != null) {
					items.add(link);
				}
            }
		} catch (JSONException exception) {
		}

		return items.toArray(new ListItem[0]);
	}

	/**
	 * Each element's item, possibly null, is added in order; a missing array gives an empty list.
	 */
	private PageLinkInfoList parsePageLinkInfoList(JSONObject json, String name) {
		PageLinkInfoList array = new PageLinkInfoList();
		try{
			JSONArray items = json.getJSONArray("PageLinkInfoList");
			for (int i=0, n=items.length(); i<n; i++) {
                JSONObject item = items.getJSONObject(i);
				array.add(parsePageLinkInfoItem(item, name));
			}
		}catch (JSONException exception) {
		}

		return array;
	}
	
	/**
	 * Returns null when name is absent or its value is not an object.
	 */
	private JSONObject optJsonObject(JSONObject json, String name) {
		JSONObject obj = null;
		try{
			obj = json.getJSONObject(name);
		}catch(JSONException exception){
		}
		return obj;
	}

    /**
     * Maps code 2 to BOTH, 1 to PORTRAIT, 0 to LANDSCAPE and anything else to UNDEFINED. Since
     * optInt turns a missing DeviceOrientation into 0, an absent code reads as LANDSCAPE. Callers
     * must already have checked that fixedLayout is not null.
     */
    private DeviceOrientation parseDeviceOrientation(Meta meta) {
		DeviceOrientation deviceOrientation = DeviceOrientation.UNDEFINED;

		switch(meta.fixedLayout.deviceOrientation){
			case 2://Orientation.BOTH:
				deviceOrientation = DeviceOrientation.BOTH;
				break;
			case 1://Orientation.PORTRAIT:
				deviceOrientation = DeviceOrientation.PORTRAIT;
				break;
			case 0://Orientation.LANDSCAPE:
				deviceOrientation = DeviceOrientation.LANDSCAPE;
				break;
			case 3://Orientation.UNDEFINED:
				deviceOrientation = DeviceOrientation.UNDEFINED;
				break;
		}
		
		return deviceOrientation;
	}

    /**
     * Codes 2, 1 and 0 map to PREPAGINATED, REFLOWABLE and UNDEFINED, and only other codes fall
     * back to the default. A missing code, read as 0, therefore gives UNDEFINED rather than
     * PREPAGINATED.
     */
    private RenditionLayout parseRenditionLayout(Meta meta, RenditionLayout defaultRenditionLayout) {
		RenditionLayout renditionLayout = defaultRenditionLayout;

		switch(meta.fixedLayout.renditionLayout) {
			case 2://Layout.PRE_PAGINATED:
				renditionLayout = RenditionLayout.PREPAGINATED;
				break;
			case 1://Layout.REFLOWABLE:
				renditionLayout = RenditionLayout.REFLOWABLE;
				break;
			case 0://Layout.UNDEFINED:
				renditionLayout = RenditionLayout.UNDEFINED;
				break;
		}

		// Also stores the result in the renditionLayout field, which buildSpreadLayoutSpec passes
		// as the spec's last argument. The field thus holds the layout of the most recently built
		// spec.
		this.renditionLayout = renditionLayout;
		return renditionLayout;	
    }

    /**
     * Codes 5 to 1 map to AUTO, BOTH, LANDSCAPE, PORTRAIT and NONE. A missing code (0) and any
     * other value keep the default, which createDefaultSpreadLayoutSpec sets to AUTO.
     */
    private SpreadLayoutSpec.RenditionSpread parseRenditionSpread(Meta meta, SpreadLayoutSpec.RenditionSpread defaultVal) {
        RenditionSpread renditionSpread = defaultVal;
        switch(meta.fixedLayout.renditionSpread) {
            case 5: // auto
                renditionSpread = SpreadLayoutSpec.RenditionSpread.AUTO;
                break;
            case 4: // both
                renditionSpread = SpreadLayoutSpec.RenditionSpread.BOTH;
                break;
            case 3: // landscape
                renditionSpread = SpreadLayoutSpec.RenditionSpread.LANDSCAPE;
                break;
            case 2: // portrait
                renditionSpread = SpreadLayoutSpec.RenditionSpread.PORTRAIT;
                break;
            case 1: // none
                renditionSpread = SpreadLayoutSpec.RenditionSpread.NONE;
                break;
        }
        return renditionSpread;
    }


    /**
     * Codes 4 to 1 map to BOTH, VERTICAL, HORIZONTAL and NONE; 0 or any other value keeps the
     * default.
     */
    private SpreadLayoutSpec.AccessScroll parseAccessScroll(Meta meta, SpreadLayoutSpec.AccessScroll defaultVal) {
        SpreadLayoutSpec.AccessScroll accessScroll = defaultVal;
        switch(meta.fixedLayout.accessScroll) {
            case 4: // both
                accessScroll = SpreadLayoutSpec.AccessScroll.BOTH;
                break;
            case 3: // vertical
                accessScroll = SpreadLayoutSpec.AccessScroll.VERTICAL;
                break;
            case 2: // horizontal
                accessScroll = SpreadLayoutSpec.AccessScroll.HORIZONTAL;
                break;
            case 1: // none
                accessScroll = SpreadLayoutSpec.AccessScroll.NONE;
                break;
        }
        return accessScroll;
    }

    /**
     * Codes 3, 2 and 1 map to PORTRAIT, LANDSCAPE and BOTH, and 0 or any other value keeps the
     * default. The numbering differs from parseDeviceOrientation, where 2 is BOTH and 0 is
     * LANDSCAPE.
     */
    private SpreadLayoutSpec.AccessOrientation parseAccessOrientation(Meta meta, SpreadLayoutSpec.AccessOrientation defaultVal) {
        SpreadLayoutSpec.AccessOrientation accessOrientation = defaultVal;
        switch(meta.fixedLayout.accessOrientation) {
            case 3: // portrait
                accessOrientation = SpreadLayoutSpec.AccessOrientation.PORTRAIT;
                break;
            case 2: // landscape
                accessOrientation = SpreadLayoutSpec.AccessOrientation.LANDSCAPE;
                break;
            case 1: // both
                accessOrientation = SpreadLayoutSpec.AccessOrientation.BOTH;
                break;
        }
        return accessOrientation;
    }

	// fixedLayout の指定から SpreadLayoutSpec を作成する
	private SpreadLayoutSpec createDefaultSpreadLayoutSpec(OpfItemJson oip, Meta meta) {
		// defaults: PREPAGINATED, RenditionSpread.AUTO, AccessScroll.NONE, AccessOrientation.BOTH
		return buildSpreadLayoutSpec(meta, RenditionLayout.PREPAGINATED, RenditionSpread.AUTO, AccessScroll.NONE, AccessOrientation.BOTH, null);
	}

    /**
     * Returns null when the file had no FixedLayoutSpec, so its ref carries no layout spec.
     * Otherwise it decodes each integer code in turn. The rendition layout call must come before
     * the constructor, because it updates the renditionLayout field passed as the last argument.
     */
    private SpreadLayoutSpec buildSpreadLayoutSpec(Meta meta,
                                                   RenditionLayout defaultRenditionLayout,
                                                   RenditionSpread defaultRenditionSpread,
                                                   AccessScroll defaultAccessScroll,
                                                   AccessOrientation defaultAccessOrientation,
												   ViewportProperties viewportProperties){

		if (meta.fixedLayout == null) {
			return null;
		}

		PageSide pageSide = PageSide.DEFAULT;
		// Page side codes 3, 2 and 1 select CENTER, RIGHT and LEFT; 0, a missing code or an
		// unknown code stays DEFAULT.
		switch(meta.fixedLayout.pageSide){
			case 3://PageSide.CENTER:
				pageSide = PageSide.CENTER;
				break;
			case 2://PageSide.RIGHT:
				pageSide = PageSide.RIGHT;
				break;
			case 1://PageSide.LEFT:
				pageSide = PageSide.LEFT;
				break;
			case 0://PageSide.DEFAULT:
				pageSide = PageSide.DEFAULT;
				break;
		}

		DeviceOrientation deviceOrientation = parseDeviceOrientation(meta);
		RenditionLayout layout = parseRenditionLayout(meta, defaultRenditionLayout);

        RenditionSpread renditionSpread = parseRenditionSpread(meta, defaultRenditionSpread);
        AccessScroll accessScroll = parseAccessScroll(meta, defaultAccessScroll);
        AccessOrientation accessOrientation = parseAccessOrientation(meta, defaultAccessOrientation);

		return new SpreadLayoutSpec(pageSpread, pageSide, deviceOrientation,
                viewportProperties, layout, renditionSpread, accessScroll, accessOrientation, renditionLayout);
	}
		
	/**
	 * サポートされている型のアイテム (もしくはその fallback item) を参照する item ref のリストを返します。
	 * 
	 * @return 表示可能な item ref のリスト、存在しない場合は空のリスト
	 */
	public List<OpfItemRef> getRenderableItemRefs(){
		// Builds a new list on each call, keeping the contents order. It drops refs whose item
		// chain has no supported media type, such as entries whose type was not jpeg, bmp or pdf.
		List<OpfItemRef> ret = new ArrayList<OpfItemRef>();
		for (OpfItemRef ir : itemRefs) {
			final OpfItemJson item = findItemByRef(ir);
			if (item == null) {
				continue;
			}
			ret.add(ir);
		}
		return ret;
	}

    /**
     * Exposes the whole chain, supported or not, starting with the item whose id is ref; the
     * iterator is empty if that id is unknown.
     */
    public Iterator<OpfItemJson> iterateFallbackChain(final String ref) {
        return new FallbackChainIterator(ref);
    }

    /**
     * Comparisons are exact and case-sensitive. mediaType must be non-null, which holds for items
     * made by parseContents because it always sets a string.
     */
    private boolean isSupportedType(final String mediaType) {
        return mediaType.equals("application/xhtml+xml")
                || mediaType.equals("application/x-dtbook+xml")
                || mediaType.equals("text/x-oeb1-document")
                || mediaType.equals("application/comic")
                || isPackedJsonPdfType(mediaType)
                || mediaType.equals("application/advertisement")
                || isImageType(mediaType);
    }
    /**
     * 指定された MIME type が画像リソースのものかどうかを返します。
     *
     * @param mediaType MIME type of item referred to by OPFfile
     * @return true if mediaType is that of image.
     */
    private boolean isImageType(final String mediaType) {
        return mediaType.equals("image/jpeg")
                || mediaType.equals("image/png")
                || mediaType.equals("image/gif")
                || mediaType.equals("image/svg+xml");
    }

    private boolean isPackedJsonPdfType(final String mediaType) {
        return mediaType.equals("x-application/x-packedjson+pdf");
    }

    /*
     * OpfPackageDocument のインスタンスから fallback item family を辿るイテレータです。
     */
    private class FallbackChainIterator implements Iterator<OpfItemJson> {
        /**
         * Ids already reached, seeded with the starting id; used to stop the walk when a fallback
         * id repeats.
         */
        private final Set<String> visitedIds = new HashSet<String>();
        private OpfItemJson nextItem;
        private boolean cycleDetected;

        /**
         * The first item is looked up eagerly, so hasNext is true only when the starting id
         * exists.
         */
        private FallbackChainIterator(final String ref) {
            visitedIds.add(ref);
            cycleDetected = false;
            nextItem = itemsById.get(ref);
        }

        @Override
        public boolean hasNext() {
            return nextItem != null;
        }

        @Override
        public OpfItemJson next() {
            return advance();
        }

        /**
         * Returns the prepared item and prepares the next one from its fallback id. Once the chain
         * has ended it returns null rather than throwing. For a chain A to B to A it yields A,
         * then B, then stops because A was already visited.
         */
        public OpfItemJson advance() {
            final OpfItemJson current = nextItem;
            if (current == null) {
                return null;
            }

            final String nextId = current.fallbackId;
            // Cycle detection (infinite-loop protection)
            cycleDetected = visitedIds.contains(nextId);
            // A null fallback id, or one already visited, ends the chain. An id with no item also
            // ends it, since nextItem then becomes null.
            if (nextId != null && !cycleDetected) {
                nextItem = itemsById.get(nextId);
                visitedIds.add(nextId);
            } else {
                nextItem = null;
            }

            return current;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

	/**
	 * Filled from a [page, bookmarkId, positionId] triple, in that order, into pageNumber, order
	 * and spineIndex.
	 */
	public static class BookmarkPositionToPageItem{
		private final int pageNumber;
		private final int order;
		private final int spineIndex;

		public BookmarkPositionToPageItem(int pageNumber, int order, int spineIndex){
			this.pageNumber = pageNumber;
			this.order = order;
			this.spineIndex = spineIndex;
		}
	}

	/**
	 * Bookmark positions in JSON order; empty when the section was absent.
	 */
	public static class BookmarkPositionToPage{
		private final ArrayList<BookmarkPositionToPageItem> items = new ArrayList<>();

		public void add(BookmarkPositionToPageItem item){
			items.add(item);
		}
	}

	/**
	 * Filled from a [pageIndex, bookmarkId, title] triple.
	 */
	public static class PageToBookmarkItem{
		private final int pageIndex;
		private final int bookmarkId;
		private final String title;

		public PageToBookmarkItem(int index, int book, String title){
			this.pageIndex = index;
			this.bookmarkId = book;
			this.title = title;
		}
	}

	/**
	 * May contain null entries for arrays that were too short or mistyped.
	 */
	public static class PageToBookmark{
		private final ArrayList<PageToBookmarkItem> items = new ArrayList<>();

		public void add(PageToBookmarkItem item){
			items.add(item);
		}
	}

	public static class IdToPage{
	}

    public static class LinkInfo {

    }

	/**
	 * Link data for one file; pageCount is 0 when PageCount was missing.
	 */
	public static class FileLinkInfo{
		private final int pageCount;
		private final PageLinkInfoList pageLinkInfoList;

		public FileLinkInfo(int pageCount, PageLinkInfoList list){
			this.pageCount = pageCount;
			this.pageLinkInfoList = list;
		}

		public PageLinkInfoList getPageLinkInfoList() {
			return pageLinkInfoList;
		}
	}

	/**
	 * getItems returns the list itself, and entries may be null where a page entry lacked a Page
	 * object.
	 */
	public static class PageLinkInfoList {
		public final ArrayList<PageLinkInfoItem> items = new ArrayList<>();

		public void add(PageLinkInfoItem item){
			items.add(item);
		}

		public ArrayList<PageLinkInfoItem> getItems() {
			return items;
		}
	}

	/**
	 * Link layout for one page. links is never null when built by parsePageLinkInfoItem, which
	 * matches the NonNull getter.
	 */
	public static class PageLinkInfoItem{
		private final Rectangle contentArea;
		private final ListItem[] links;
		private final int pageNumber;
		private final Rectangle rect;
		private final double shrink;
		private final Rectangle size;

		public PageLinkInfoItem(Rectangle contentArea, ListItem[] links, int pageNumberber,
			Rectangle rect, double shrink, Rectangle size){
			this.contentArea = contentArea;
			this.links = links;
			this.pageNumber = pageNumberber;
			this.rect = rect;
			this.shrink = shrink;
			this.size = size;
		}

        @NonNull
        public ListItem[] getLinks() {
            return links;
        }

		public Rectangle getSize() {
			return size;
		}
	}

	/**
	 * A link target resolved against the owning file's name, plus its hotspot rectangle, which may
	 * be null when the Link had no Rect.
	 */
	public static class ListItem {
		private final URI uri;
        private final Rectangle rect;

        public ListItem(URI uri, Rectangle rect) {
			this.uri = uri;
            this.rect = rect;
        }

        public Rectangle getRect() {
		    return rect;
        }

        public URI getUri() {
			return uri;
        }
	}

	public static class LinkListItem {

	}

	public static class PageLinkInfo {
		private final ArrayList<ImageRef> images = new ArrayList<>();
		private final ArrayList<LinkListItem> links = new ArrayList<>();				
	}
	
	public static class ImageRef{
		
	}

	public static class ImageRefs {
		private final ArrayList<ImageRef> images = new ArrayList<>();
	}

	/**
	 * For items from parseContents, the id is the decimal content index and the fallback id is an
	 * empty string. The media type is empty unless the type was jpeg, bmp or pdf.
	 */
	public static class OpfItemJson implements OpfPackageDocumentBase.OpfItem {
        private final String itemId;
        private final String mediaType;
        private final String href;
        /**
         * Read directly by FallbackChainIterator to find the next item in the chain.
         */
        private final String fallbackId;
		private final String fallbackType;
        private FileLinkInfo fileLinkInfo;
		
		public OpfItemJson (String itemId, String mediaType, String href, String fallbackId,
							FileLinkInfo linkInfo, String fallbackType) {
			this.itemId = itemId;
			this.mediaType = mediaType;
			this.href = href;
			this.fallbackId = fallbackId;

			this.fileLinkInfo = linkInfo;
			this.fallbackType = fallbackType;
		}

        /*
         * Getters
         */
        /**
         * この OPF Item の id 値を返します。Spine や他 Item の fallback 指定から参照される id の一意な識別子です。
         */
        public String getItemId() {
            return itemId;
        }

        /**
         * この OPF Item の MIME type 値を返します。この値は Item 内のコンテンツの判別やアプリケーションが
         * サポートするべきコンテンツのフィルタリングに用いられます。
         */
        public String getMediaType() {
            return mediaType;
        }

        /**
         * この OPF Item の href 値を返します。この値は Item 内コンテンツの配置パスを表しています。
         */
        public String getHref() {
            return href;
        }

		public FileLinkInfo getFileLinkInfo(){
			return fileLinkInfo;
		}


		public String getFallbackType() {
			return fallbackType;
		}
	}

	/**
	 * Refs built here use the item id as href as well. linear is true unless the file's Meta set
	 * Linear to 0.
	 */
	public static class OpfItemRef implements OpfPackageDocumentBase.OpfItemRef {
		private final String itemId;
		private final String href;
		private final boolean linear;
		private final SpreadLayoutSpec spreadLayoutSpec;
		
		public OpfItemRef(String itemId, String href, boolean linear, SpreadLayoutSpec spreadLayoutSpec){
			this.itemId = itemId;
			this.href = href;
			this.linear = linear;
			this.spreadLayoutSpec = spreadLayoutSpec;
		}

		public String getItemId() {
			return itemId;
		}

        @Override
		public String getHref() {
			return href;
		}

		public boolean isLinear() {
			return linear;
		}

		public SpreadLayoutSpec getSpreadLayoutSpec() {
			return spreadLayoutSpec;
		}
	}
	
	/**
	 * Raw integer codes from a FixedLayoutSpec object, each 0 when missing; the parse methods
	 * above turn them into SpreadLayoutSpec enums.
	 */
	public static class FixedLayoutSpec{
		private final int pageSide;
		private final int renditionLayout;
		private final int deviceOrientation;
        private final int renditionSpread;
        private final int accessOrientation;
        private final int accessScroll;

		public FixedLayoutSpec(int pageSide, int layout, int orientation, int renditionSpread, int accessOrientation, int accessScroll){
			this.pageSide = pageSide;
			this.renditionLayout = layout;
			this.deviceOrientation = orientation;
            this.renditionSpread = renditionSpread;
            this.accessOrientation = accessOrientation;
            this.accessScroll = accessScroll;
		}
	}
}
