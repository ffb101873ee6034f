// Renderer stand-in: a plain replacement, under Robolectric, for the native Chromium renderer behind
// ViewerCore (its native methods). It renders nothing. It takes the command buffer in and decodes
// it, reads the book's spine through the FileProvider (one page per spine item), and answers from
// Java with what the Java side waits for: state snapshots, the page progression, reading positions,
// page numbers, text, search results, selections and page counts, posted to the main looper the way
// the renderer's callbacks arrive. Registered in src/test/resources/robolectric.properties.
package jp.welvimex.android.mars.core;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DoNotInstrument
@Implements(className = "jp.welvimex.android.mars.core.ViewerCore", isInAndroidSdk = false)
public class ShadowViewerCore {
    private static ShadowViewerCore latest;

    @RealObject
    private Object core;

    /** Every command taken in, in order: the op code, then its decoded payload. */
    public final List<List<Object>> commands = new ArrayList<>();
    public final List<String> pageTexts = new ArrayList<>();
    private final List<String> hrefs = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<int[]> matches = new ArrayList<>();
    private boolean destroyed;
    private boolean ltr = true;
    private int width;
    private int height;
    private int page;
    private int requestedPage;
    private int focus = -1;
    private boolean wrap;
    private boolean opened;
    private int fontFamily;
    private int[] padding = new int[4];

    @Resetter
    public static void reset() {
        latest = null;
    }

    /** The renderer of the view created last. */
    public static ShadowViewerCore latest() {
        return latest;
    }

    /** The commands with the given op code. */
    public List<List<Object>> commands(int op) {
        List<List<Object>> found = new ArrayList<>();
        for (List<Object> command : commands) {
            if ((Integer) command.get(0) == op) {
                found.add(command);
            }
        }
        return found;
    }

    public int getPage() {
        return page;
    }

    // region command buffer: a heap buffer, because the JVM's direct buffers have no array()

    @Implementation
    protected ByteBuffer allocateCommandBuffer() {
        LinkedList<ByteBuffer> pool = ReflectionHelpers.getField(core, "commandBufferPool");
        ByteBuffer current = ReflectionHelpers.getField(core, "commandBuffer");
        return !pool.isEmpty() ? pool.pop() : ByteBuffer.allocate(current == null ? 1024 : current.capacity());
    }

    @Implementation
    protected void growCommandBuffer(int orgPosition) {
        ByteBuffer current = ReflectionHelpers.getField(core, "commandBuffer");
        ByteBuffer grown = ByteBuffer.allocate(current.capacity() * 2);
        grown.put(current.array(), current.arrayOffset(), orgPosition);
        ReflectionHelpers.setField(core, "commandBuffer", grown);
        ((LinkedList<?>) ReflectionHelpers.getField(core, "commandBufferPool")).clear();
    }

    // endregion

    // region natives

    @Implementation
    protected byte[] nativeCreateContext(float density) {
        // Every context gets the same one-byte handle rather than a native one. The call only
        // records this instance as latest, which is how tests reach the renderer of the view
        // created last.
        latest = this;
        return new byte[] {1};
    }

    @Implementation
    protected void nativeDestroyContext(byte[] context) {
        // Nothing is freed: the flag only makes postCall drop every callback still queued.
        destroyed = true;
    }

    @Implementation
    protected void nativeResizeDisplay(byte[] context, int width, int height) {
        this.width = width;
        this.height = height;
        // Pagination needs the page size, so the counts follow the first (and every) resize.
        if (opened && width > 0 && height > 0) {
            sendPageCounts();
        }
    }

    @Implementation
    protected long nativeGetSizeByScaling(byte[] context, int index, float scale) {
        // The index is ignored: every index gets the last resize scaled, with height in the high
        // 32 bits and width in the low 32 bits. For example, 800 by 600 at scale 0.5 gives (300 <<
        // 32) | 400.
        return ((long) (int) (height * scale) << 32) | ((int) (width * scale) & 0xFFFFFFFFL);
    }

    @Implementation
    protected byte[] nativeCreateCompositor(byte[] context, boolean lightweight) {
        // This method and the two factories below hand back fixed one-byte handles and ignore
        // their other arguments.
        return new byte[] {2};
    }

    @Implementation
    protected byte[] nativeCreateVertexArray(byte[] context, int capacity) {
        return new byte[] {3};
    }

    @Implementation
    protected byte[] nativeCreateIndexArray(byte[] context, int capacity) {
        return new byte[] {4};
    }

    @Implementation
    protected void nativeShowPage(byte[] context, int pageIndex) {
        moveTo(pageIndex);
    }

    @Implementation
    protected void nativeOpenContainerViaApi(byte[] context, FileProvider files, int scrambleKey,
                                             int rootFileIndex, int progression, int nonLinearMode) {
        try {
            // The scramble key and non-linear mode are ignored, and files are read as plain text.
            // If the container, root file or spine cannot be read, message 2 with 1000 is posted
            // and the book stays closed.
            ltr = readBook(files, rootFileIndex, progression == 0);
        } catch (IOException e) {
            post(message(2, 1000));
            return;
        }
        opened = true;
        page = Math.max(0, Math.min(requestedPage, hrefs.size() - 1));
        post(message(1));
        sendState(1);
        sendState(2);
        post(message(6, ltr));
        sendPosition();
        if (width > 0 && height > 0) {
            sendPageCounts();
        }
    }

    @Implementation
    protected void nativeLoadBytecode(byte[] context, byte[] buffer, int offset, int length) {
        ByteBuffer in = ByteBuffer.wrap(buffer, offset, length);
        while (in.hasRemaining()) {
            List<Object> command = new ArrayList<>();
            command.add((int) in.get());
            decode(in, command);
            commands.add(command);
            // Every command is recorded for tests, but act answers only some op codes; the others
            // have no effect beyond the record.
            act(command);
        }
    }

    // endregion

    private void decode(ByteBuffer in, List<Object> c) {
        int op = (Integer) c.get(0);
        switch (op) {
            case 1: case 43: c.add((int) in.get()); c.add(op == 1 ? (Object) in.getInt() : (Object) in.getFloat()); break;
            case 4: c.add((int) in.get()); c.add(in.getInt()); c.add(in.getInt()); break;
            case 5: for (int i = 0; i < 16; i++) c.add(in.getFloat()); break;
            case 8: case 9: case 10: case 11: case 12: case 13:
                c.add(in.getInt());
                int pointers = in.getInt();
                for (int i = 0; i < pointers; i++) {
                    c.add(in.getInt()); c.add(in.getFloat()); c.add(in.getFloat()); c.add(in.getFloat());
                }
                break;
            case 14: case 15: c.add(in.getInt()); c.add(in.getFloat()); c.add(in.getFloat()); c.add(in.getFloat()); break;
            case 18: c.add((int) in.get()); for (int i = 0; i < 4; i++) c.add(in.getInt()); break;
            case 23: c.add((int) in.get()); c.add(string(in)); break;
            case 25: {
                int sub = in.get();
                c.add(sub);
                if (sub == 0 || sub == 4) c.add(in.getInt());
                c.add(sub == 4 ? (Object) in.getInt() : string(in));
                c.add(in.get() == 1);
                break;
            }
            case 26: {
                int sub = in.get();
                c.add(sub);
                if (sub == 4) { c.add(in.getInt()); c.add(in.getInt()); } else c.add(string(in));
                break;
            }
            case 27: {
                int sub = in.get();
                c.add(sub);
                c.add(in.getInt());
                if (sub == 0 || sub == 4) c.add(in.getInt());
                c.add(sub == 4 ? (Object) in.getInt() : string(in));
                break;
            }
            case 28: case 45: case 46: case 47: case 48: case 49: case 50: case 52: c.add(in.getInt()); break;
            case 29: c.add(in.get() == 1); c.add(in.get() == 1); c.add(string(in)); break;
            case 33: case 34: case 53: case 62: c.add(in.get() == 1); c.add(in.getInt()); break;
            case 35: c.add(in.getFloat()); c.add(in.getFloat()); break;
            case 36: for (int i = 0; i < 4; i++) c.add(in.getFloat()); break;
            case 39: c.add(in.getInt()); c.add(string(in)); break;
            case 41: case 55: case 58: c.add(string(in)); break;
            case 44: for (int i = 0; i < 4; i++) c.add(in.getInt()); break;
            case 54: {
                int n = in.getInt();
                for (int i = 0; i < n; i++) { c.add(string(in)); c.add(string(in)); in.get(); c.add(in.getInt()); }
                break;
            }
            case 56: for (int i = 0; i < 2; i++) { c.add(in.get() == 1); c.add(in.getFloat()); c.add(string(in)); c.add(in.getInt()); } break;
            case 57: c.add((int) in.get()); c.add((int) in.get()); break;
            case 60: {
                int n = in.getInt();
                for (int i = 0; i < n; i++) {
                    int[] ints = new int[7];
                    ints[0] = in.getInt(); ints[1] = in.getInt(); ints[2] = in.getInt(); ints[3] = in.getInt();
                    in.get();
                    ints[4] = in.getInt(); ints[5] = in.getInt(); ints[6] = in.getInt();
                    in.getFloat(); in.get();
                    for (int m = 0; m < 4; m++) in.getInt();
                    string(in);
                    int indexes = in.getInt();
                    for (int m = 0; m < indexes; m++) in.getInt();
                    c.add(ints[5]);
                }
                break;
            }
            default:
                // 2, 3, 6, 7, 19, 21, 22, 30, 31, 32, 37, 51, 61 carry nothing.
                break;
        }
    }

    private void act(List<Object> c) {
        switch ((Integer) c.get(0)) {
            case 1: if ((Integer) c.get(1) == 5) fontFamily = (Integer) c.get(2); break;
            case 44: for (int i = 0; i < 4; i++) padding[i] = (Integer) c.get(i + 1); break;
            case 21: moveTo(ltr ? page - 1 : page + 1); break;
            case 22: moveTo(ltr ? page + 1 : page - 1); break;
            case 25: {
                int sub = (Integer) c.get(1);
                int target = sub == 0 || sub == 4 ? (Integer) c.get(2) : pageOf(sub, (String) c.get(2));
                if (!opened) requestedPage = Math.max(target, 0); else if (target >= 0) moveTo(target);
                break;
            }
            case 27: {
                int sub = (Integer) c.get(1);
                int target = sub == 0 || sub == 4 ? (Integer) c.get(3) : pageOf(sub, (String) c.get(3));
                post(message(14, (Integer) c.get(2), target >= 0 && target < hrefs.size() ? target : -2));
                break;
            }
            case 29: search((Boolean) c.get(1), (Boolean) c.get(2), (String) c.get(3)); break;
            case 30: matches.clear(); focus = -1; break;
            case 31: case 32: focusMatch((Integer) c.get(0) == 31 ? 1 : -1); break;
            case 36: select(new PointF((Float) c.get(1), (Float) c.get(2))); break;
            case 37: postCall("onSelectionBoundsChanged", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false); break;
            case 39: {
                String text = textOf((String) c.get(2));
                post(text != null ? message(16, (Integer) c.get(1), (byte) 1, text) : message(16, (Integer) c.get(1), (byte) 0));
                break;
            }
            case 61: sendPosition(); break;
            case 13: post(message(12)); break;
            default: break;
        }
    }

    // region the book

    /** Reads the spine; answers whether pages run left to right (the spine's direction, else the default). */
    private boolean readBook(FileProvider files, int rootFileIndex, boolean ltrByDefault) throws IOException {
        // Attributes are found by regular expressions on double-quoted values. Each spine item
        // becomes one page, whose text is its markup with the head and tags removed and whitespace
        // collapsed.
        Matcher rootFiles = Pattern.compile("full-path=\"([^\"]+)\"").matcher(read(files, "META-INF/container.xml"));
        for (int i = 0; i <= rootFileIndex; i++) {
            if (!rootFiles.find()) throw new IOException("no root file " + rootFileIndex);
        }
        String opfPath = rootFiles.group(1);
        String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
        String opf = read(files, opfPath);
        Matcher itemRefs = Pattern.compile("<itemref\\b[^>]*idref=\"([^\"]+)\"").matcher(opf);
        while (itemRefs.find()) {
            Matcher item = Pattern.compile("<item\\b[^>]*\\bid=\"" + Pattern.quote(itemRefs.group(1)) + "\"[^>]*>").matcher(opf);
            if (!item.find()) continue;
            Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(item.group());
            if (!href.find()) continue;
            hrefs.add(base + href.group(1));
            pageTexts.add(read(files, base + href.group(1)).replaceAll("(?s)<head.*?</head>", " ")
                    .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
        }
        if (hrefs.isEmpty()) throw new IOException("empty spine");
        Matcher direction = Pattern.compile("<spine\\b[^>]*page-progression-direction=\"(\\w+)\"").matcher(opf);
        return direction.find() ? !direction.group(1).equals("rtl") : ltrByDefault;
    }

    private static String read(FileProvider files, String path) throws IOException {
        InputStream in = files.getInputStream(path);
        if (in == null) throw new IOException(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** A CFI names its spine item by its step /6/2(n+1); a URI or ACS position by its path. */
    private int pageOf(int sub, String target) {
        if (sub == 1) {
            // Only the spine step of a CFI is used, so any position inside an item maps to that
            // item's page: /6/4 gives 4 / 2 - 1 = 1.
            Matcher step = Pattern.compile("/6/(\\d+)").matcher(target);
            return step.find() ? Integer.parseInt(step.group(1)) / 2 - 1 : -1;
        }
        String path = target.replaceFirst("#.*$", "");
        for (int i = 0; i < hrefs.size(); i++) {
            if (!path.isEmpty() && (hrefs.get(i).endsWith(path) || path.endsWith(hrefs.get(i)))) return i;
        }
        return -1;
    }

    private static String cfiOf(int page) {
        // Positions always point at an item's start: page 2 gives epubcfi(/6/6!/4/2/1:0).
        return "epubcfi(/6/" + 2 * (page + 1) + "!/4/2/1:0)";
    }

    /** The text of a range CFI epubcfi(/6/n!/4/2/1,:start,:end), from the item's plain text. */
    private String textOf(String cfi) {
        Matcher range = Pattern.compile("/6/(\\d+)!.*,[^,]*:(\\d+),[^,]*:(\\d+)\\)").matcher(cfi);
        if (!range.find()) return null;
        int item = Integer.parseInt(range.group(1)) / 2 - 1;
        if (item < 0 || item >= pageTexts.size()) return null;
        String text = pageTexts.get(item);
        int end = Math.min(Integer.parseInt(range.group(3)), text.length());
        return text.substring(Math.min(Integer.parseInt(range.group(2)), end), end);
    }

    // endregion

    // region answers

    private void moveTo(int target) {
        if (!opened || target < 0 || target >= hrefs.size() || target == page) return;
        page = target;
        sendState(2);
        sendPosition();
    }

    private void select(PointF point) {
        String text = pageTexts.get(page);
        // The tap point only places the bounds; the selection is always the current page's text up
        // to its first space, or all of it if there is none.
        int end = text.indexOf(' ') > 0 ? text.indexOf(' ') : text.length();
        String cfi = "epubcfi(/6/" + 2 * (page + 1) + "!/4/2,/1:0,/1:" + end + ")";
        int x = (int) point.x;
        int y = (int) point.y;
        postCall("onSelectionBoundsChanged", cfi, 2, 0, x, y, x + 10, y + 20, end, x + 40, y, x + 50, y + 20, 0, 1, false);
    }

    private void search(boolean caseSensitive, boolean wrap, String query) {
        this.wrap = wrap;
        matches.clear();
        focus = -1;
        String needle = caseSensitive ? query : query.toLowerCase(Locale.ROOT);
        for (int p = 0; p < pageTexts.size() && !needle.isEmpty(); p++) {
            String text = caseSensitive ? pageTexts.get(p) : pageTexts.get(p).toLowerCase(Locale.ROOT);
            // Overlapping occurrences count too, each stored as its page and running index: aa in
            // aaa gives two matches.
            for (int i = text.indexOf(needle); i >= 0; i = text.indexOf(needle, i + 1)) {
                matches.add(new int[] {p, matches.size()});
            }
        }
        postCall("onSearchMatchCountUpdated", matches.size());
        postCall("onSearchFinished", matches.size());
    }

    private void focusMatch(int step) {
        int next = focus + step;
        if (next < 0 || next >= matches.size()) {
            if (!wrap || matches.isEmpty()) {
                postCall("onSearchReachedToEnd");
                return;
            }
            next = (next + matches.size()) % matches.size();
        }
        focus = next;
        moveTo(matches.get(focus)[0]);
        postCall("onSearchMatchFocusUpdated", matches.get(focus)[0], matches.get(focus)[1]);
    }

    /**
     * One snapshot: stage, flags (ready, interactive, 14 = a page in slot 0, 15 = a page in slot
     * 2), counts, the visible page, and the three slots (visible and loaded where a page is).
     */
    private void sendState(int stage) {
        int count = hrefs.size();
        // Every slot reports scale 1 and the view's size. For example, left to right with 5 pages
        // on page 0, slot 0 is empty and the stage 2 flags are 1 | 128 | 1 << 15 = 32897.
        boolean slot0 = ltr ? page > 0 : page < count - 1;
        boolean slot2 = ltr ? page < count - 1 : page > 0;
        int flags = (stage == 2 ? 1 | 128 : 0) | (stage == 2 && slot0 ? 1 << 14 : 0) | (stage == 2 && slot2 ? 1 << 15 : 0);
        int ready = stage == 2 ? count : 0;
        postCall("onUpdateStates", (byte) stage, flags, ready, ready, ready, page, page, -1, 3, 0, -1, -1, -1, -1,
                1f, 1f, 1f, width, height, slot0 ? 12 : 0,
                1f, 1f, 1f, width, height, 12,
                1f, 1f, 1f, width, height, slot2 ? 12 : 0);
    }

    private void sendPosition() {
        post(message(13, page, 0, "", cfiOf(page), hrefs.get(page)));
    }

    /** Message 19 goes in a batch of its own. */
    private void sendPageCounts() {
        int count = hrefs.size();
        List<Object> entry = new ArrayList<>();
        entry.add(19);
        entry.add(1);
        // Each spine item is one page, so both totals equal the spine length and page i is item i.
        // The orientation byte is 1 when width exceeds height.
        for (Object value : new Object[] {width, height, 0, (byte) (width > height ? 1 : 0), (byte) 0, (byte) 0, count,
                (byte) fontFamily, 1f, (byte) 0, padding[3], padding[1], padding[0], padding[2], "", count}) {
            entry.add(value);
        }
        for (int i = 0; i < count; i++) entry.add(i);
        post(message(entry.toArray()));
    }

    /** A batch of one message: its id, then the values (int, byte, boolean, float or string). */
    private static byte[] message(Object... values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte((Integer) values[0]);
            for (int i = 1; i < values.length; i++) {
                Object v = values[i];
                if (v instanceof Integer) out.writeInt((Integer) v);
                else if (v instanceof Byte) out.writeByte((Byte) v);
                else if (v instanceof Boolean) out.writeBoolean((Boolean) v);
                else if (v instanceof Float) out.writeFloat((Float) v);
                else {
                    byte[] utf8 = ((String) v).getBytes(StandardCharsets.UTF_8);
                    out.writeShort(utf8.length);
                    out.write(utf8);
                }
            }
            out.writeByte(0);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void post(byte[] batch) {
        postCall("onHandleMessages", (Object) batch);
    }

    /** Calls a callback of ViewerCore on the main looper, as the renderer does, unless destroyed. */
    private void postCall(final String name, final Object... args) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                for (Method method : core.getClass().getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                        try {
                            method.setAccessible(true);
                            method.invoke(core, args);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                        return;
                    }
                }
                throw new IllegalStateException(name);
            }
        });
    }

    private static String string(ByteBuffer in) {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // endregion
}
