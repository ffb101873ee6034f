/*
 * Connects a Java viewer API to a native engine through two channels. Outgoing calls encode
 * commands into a direct byte buffer, and flushCommands hands the whole batch to native in one
 * call. Native answers either with a byte stream of messages or through the @UsedByNative methods.
 * onHandleMessages dispatches each message by its id to a handler that notifies one of the
 * listener sets, while the @UsedByNative methods refresh cached flags, page indexes, spread
 * metrics and search counters. A caller constructs the core, attaches a surface, queues commands
 * and flushes them; drawing starts once message 4 supplies a graphics context and ends with
 * destroy.
 */
package jp.welvimex.android.mars.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.mars.core.epub.PageProgression;
import jp.welvimex.android.mars.core.epub.PageSpread;
import jp.welvimex.android.mars.core.selection.PointToPointSelection;
import jp.welvimex.android.mars.core.selection.Range;
import jp.welvimex.android.mars.core.selection.SelectionBounds;
import jp.welvimex.android.mars.core.selection.SelectionHandleDirection;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;
import jp.welvimex.android.mars.core.util.MarsLog;
import jp.welvimex.android.mars.core.util.Size;

/**
 * Holds one native context handle and the Java-side copies of state that native pushes back. Most
 * writer methods share one framing loop: remember the buffer position, write the whole command,
 * and on BufferOverflowException grow the buffer and write again from that position, so each
 * command lands in the batch complete or not at all. Nothing written here reaches native until
 * flushCommands runs.
 */
class ViewerCore {
    /**
     * One charset serves both directions: writeString encodes outgoing text with it and readString
     * decodes incoming text.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Each listener set is backed by a ConcurrentHashMap, so adding or removing a listener from
     * another thread while a dispatch loop iterates does not throw
     * ConcurrentModificationException; the loop may or may not see the change. Adding the same
     * listener twice keeps a single entry, so it is notified once.
     */
    private final Set<ViewerStateListener> stateListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerStateListener, Boolean>());
    private final Set<ViewerVsyncRequestListener> vsyncRequestListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerVsyncRequestListener, Boolean>());
    private final Set<ViewerFeedbackListener> feedbackListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerFeedbackListener, Boolean>());
    private final Set<ViewerBlockingTaskListener> blockingTaskListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerBlockingTaskListener, Boolean>());
    private final Set<ViewerSpreadStateListener> spreadStateListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerSpreadStateListener, Boolean>());
    /**
     * A single slot rather than a set: each call to setPageCountsCacheChangeListener replaces it,
     * and null turns off the notification from message 19 while the records are still parsed.
     */
    private PageCountsCacheChangeListener pageCountsCacheChangeListener;
    private final Set<ViewerErrorListener> errorListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerErrorListener, Boolean>());

    /**
     * Indexed by the message id byte that onHandleMessages reads; registerAllHandlers fills every
     * slot from 0 to 19 exactly once.
     */
    private final MessageHandler[] messageHandlers = new MessageHandler[20];

    /**
     * Maps a request id to the spine item index that message 14 reports, holding -1 while the
     * answer is pending. addTextMarker and the requestPageIndexOf* methods add entries, and only
     * releasePageIndexRequest removes them. The lint suppression keeps a HashMap with boxed keys.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, Integer> requestedPageIndexes = new HashMap<>();

    /**
     * Receivers waiting for a native answer, keyed by ids from AutoIncrementIdMap; each entry is
     * removed at the moment its answer is delivered, in onGenerateBitmap and message 16.
     */
    private final AutoIncrementIdMap<BitmapReceiver> bitmapReceivers =
            new AutoIncrementIdMap<>();
    private final AutoIncrementIdMap<TextReceiver> textReceivers =
            new AutoIncrementIdMap<>();

    /**
     * These wrappers are registered with native in the constructor and stay fixed; they read
     * opfErrorHandler and navErrorHandler on every callback, so the user handlers can be replaced
     * or cleared at any time.
     */
    private final InternalOpfErrorHandler internalOpfErrorHandler = new InternalOpfErrorHandler();
    private OpfErrorHandler opfErrorHandler;

    private final InternalNavErrorHandler internalNavErrorHandler = new InternalNavErrorHandler();
    private NavErrorHandler navErrorHandler;

    /**
     * Both pools reuse buffers across batches. onHandleMessages takes and returns response
     * buffers. The command pool holds emptied buffers of the current capacity and is cleared
     * whenever the command buffer grows, so a smaller buffer is never handed out after a grow.
     */
    private final LinkedList<ViewerResponseBuffer> responseBufferPool = new LinkedList<>();
    private final LinkedList<ByteBuffer> commandBufferPool = new LinkedList<>();

    /**
     * Three spread slots, indexed 0 to 2 throughout; every accessor taking an index checks this
     * range and throws IllegalArgumentException otherwise. onUpdateStates fills spreadMetrics,
     * while spreadRects only change through setSpreadBounds on the Java side.
     */
    private final SpreadMetrics[] spreadMetrics = new SpreadMetrics[3];
    private final Rect[] spreadRects = new Rect[3];
    /**
     * Each flag is recomputed from one bit of bitFlags on every onUpdateStates call; the bit
     * positions are listed on that method.
     */
    private boolean isReady;
    private boolean isBusy;
    private boolean isPageTurning;
    private boolean isInteractive;
    private boolean isLayoutDirty;
    private boolean hasFlag9;
    private boolean hasFlag10;
    private boolean hasFlag11;
    private boolean hasFlag12;
    private boolean hasFlag13;
    private boolean hasSpreadInSlot0;
    private boolean hasSpreadInSlot2;
    /**
     * Counts and page indexes are overwritten on every onUpdateStates call; the defaults of 0 and
     * -1 only hold until the first snapshot.
     */
    private int spineCount;
    private int spineIndexCount;
    private int spineItemCount = 0;
    private int currentSpineIndex = -1;
    private int firstPageIndex = -1;
    private int secondPageIndex = -1;
    private int thirdPageIndex = -1;
    private int fourthPageIndex = -1;
    private int fifthPageIndex = -1;
    private int sixthPageIndex = -1;
    private PageSpread firstPageSpread = PageSpread.PAGE_SPREAD_ANY;
    private PageSpread secondPageSpread = PageSpread.PAGE_SPREAD_ANY;
    /**
     * -1 means no search result is known. clearSearch resets all three counters, and the onSearch*
     * callbacks fill them in.
     */
    private int searchMatchCount = -1;
    private int searchFocusIndex = -1;

    /**
     * Stays null until message 6 arrives; only that handler assigns it, and nothing sets it back
     * to null.
     */
    @Nullable
    private PageProgression pageProgression;

    private int searchFocusSubIndex = -1;
    /**
     * Declared after commandBufferPool because allocateCommandBuffer reads the pool, and field
     * initializers run in textual order; with commandBuffer still null at this point the first
     * buffer gets 1024 bytes.
     */
    private ByteBuffer commandBuffer = allocateCommandBuffer();
    /**
     * Opaque handle from nativeCreateContext, passed to every native call; null means the core is
     * destroyed, which is what ensureNotDestroyed and isDestroyed test.
     */
    private byte[] nativeContext;
    /**
     * Scratch space for readString, reused across messages and replaced by a larger array when a
     * string does not fit.
     */
    private byte[] stringBuffer = new byte[64];
    private int displayWidth = 0;
    private int displayHeight = 0;
    private float displayDensity;
    /**
     * Set by message 4 and cleared by detachDisplay; only the instance stored here passes
     * GraphicsContextImpl.ensureCurrent, so older contexts stop working once replaced.
     */
    private GraphicsContextImpl graphicsContext = null;
    private Renderer renderer = null;
    /**
     * processingStageId keeps the raw id behind processingStage so onUpdateStates looks the enum
     * up only when the id changes.
     */
    private ViewerProcessingStage processingStage;
    private int processingStageId;

    ViewerCore(@NonNull Context context) {
        // Mars.initialize runs before the native context is created and before anything else in
        // the constructor.
        Mars.initialize(context);

        processingStage = ViewerProcessingStage.BLANK;
        processingStageId = -1;

        // Each slot gets its own SpreadMetrics and Rect because later code changes them in place
        // through update and set; shared instances would make the slots mirror each other.
        for (int i = 0; i < 3; i++) {
            spreadMetrics[i] = new SpreadMetrics();
            spreadRects[i] = new Rect(0, 0, 0, 0);
        }

        displayDensity = context.getResources().getDisplayMetrics().density;

        // The context is built with the screen density; a null handle aborts construction, so
        // every constructed ViewerCore starts with a live context.
        nativeContext = nativeCreateContext(displayDensity);
        if (nativeContext == null) {
            throw new RuntimeException("Failed to create native context.");
        }

        // Handlers are registered right after the context exists and before the error handlers are
        // attached, so every message id from 0 to 19 has a handler before native can send a batch.
        registerAllHandlers();
        nativeSetOpfErrorHandler(nativeContext, internalOpfErrorHandler);
        nativeSetNavErrorHandler(nativeContext, internalNavErrorHandler);
    }

    /**
     * Binds the Surface to the native context; when both a renderer and a graphics context already
     * exist, the renderer draws into that context immediately instead of waiting for the next
     * message 4.
     */
    void attachSurface(@NonNull Surface surface) {
        ensureNotDestroyed();
        nativeAttachDisplay(nativeContext, surface);

        if (renderer != null && graphicsContext != null) {
            renderer.draw(graphicsContext);
        }
    }

    /**
     * The size is stored locally and passed straight to native; no command is queued, so this
     * needs no flushCommands.
     */
    void resizeDisplay(int width, int height) {
        ensureNotDestroyed();

        this.displayWidth = width;
        this.displayHeight = height;
        nativeResizeDisplay(nativeContext, width, height);
    }

    /**
     * Does nothing once the core is destroyed, and unlike most methods it does not throw then.
     * Clearing graphicsContext makes every later call on the old GraphicsContextImpl fail
     * ensureCurrent until message 4 supplies a new context.
     */
    void detachDisplay() {
        if (nativeContext != null) {
            if (renderer != null && graphicsContext != null) {
                renderer.reset();
            }

            nativeDetachDisplay(nativeContext);
            graphicsContext = null;
        }
    }

    /**
     * A second call throws IllegalStateException. Afterwards isDestroyed returns true,
     * flushCommands, requestRelayout and sendGraphicsContextReady return without doing anything,
     * and methods guarded by ensureNotDestroyed throw.
     */
    void destroy() {
        ensureNotDestroyed();

        nativeDestroyContext(nativeContext);
        nativeContext = null;
        stringBuffer = null;
        commandBuffer = null;
        commandBufferPool.clear();
        feedbackListeners.clear();
        vsyncRequestListeners.clear();
        stateListeners.clear();
        blockingTaskListeners.clear();
        spreadStateListeners.clear();
    }

    boolean isDestroyed() {
        return nativeContext == null;
    }

    private void ensureNotDestroyed() {
        if (nativeContext == null) {
            throw new IllegalStateException("Already destroyed.");
        }
    }

    /**
     * Compares the calling thread's Looper with the main Looper; a thread with no Looper gets null
     * from myLooper and fails as well.
     */
    private void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread.");
        }
    }

    /**
     * The current buffer is swapped for a fresh one before the native call, so the buffer handed
     * to native is no longer the one later writers append to. Only the bytes from the start up to
     * position are sent: after a lone setFontSize the batch is 6 bytes, opcode 1, sub-id 3 and a
     * 4-byte int.
     */
    void flushCommands() {
        if (nativeContext == null) return;

        ByteBuffer buffer = commandBuffer;
        commandBuffer = allocateCommandBuffer();
        nativeLoadBytecode(nativeContext, buffer.array(), buffer.arrayOffset(), buffer.position());
        buffer.clear();

        // The sent buffer goes back to the pool only when its capacity equals that of the new
        // current buffer, which keeps all pooled buffers the same size.
        if (buffer.capacity() == commandBuffer.capacity()) {
            commandBufferPool.push(buffer);
        }
    }

    /**
     * Each registration writes a different slot of messageHandlers, so the order of these calls
     * does not change the result.
     */
    private void registerAllHandlers() {
        registerEndOfBatchHandler();
        registerStateChangeHandler();
        registerErrorHandler();
        registerVsyncHandler();
        registerGraphicsContextHandler();
        registerRendererReleaseHandler();
        registerPageProgressionHandler();
        registerReadingPositionHandler();
        registerDelayedFeedbackHandler();
        registerFeedbackFlagHandler();
        registerFeedbackStringHandler();
        registerFeedbackUrlHandler();
        registerFeedbackTextHandler();
        registerFeedbackCompleteHandler();
        registerPageIndexHandler();
        registerNoopHandler();
        registerTextReceiverHandler();
        registerFeedbackMessageHandler();
        registerFeedbackIdHandler();
        registerPageCountHandler();
    }

    /**
     * Passes the parameters straight to native without the context handle and without a destroy
     * check.
     */
    void setChromiumParams(@NonNull MarsInitParams initParams) {
        nativeSetChromiumParams(initParams);
    }

    /**
     * Queues six command-23 records, one per FontAssignment value, and then sends them together in
     * one batch.
     */
    void applyFontAssignments(@NonNull MarsInitParams initParams) {
        setFontAssignment(FontAssignment.STANDARD, initParams.getStandardFont());
        setFontAssignment(FontAssignment.SANS_SERIF, initParams.getSansSerifFont());
        setFontAssignment(FontAssignment.SERIF, initParams.getSerifFont());
        setFontAssignment(FontAssignment.CURSIVE, initParams.getCursiveFont());
        setFontAssignment(FontAssignment.FANTASY, initParams.getFantasyFont());
        setFontAssignment(FontAssignment.FIXED, initParams.getFixedFont());

        flushCommands();
    }

    /**
     * Returning false stops the read loop in onHandleMessages, so any bytes placed after message 0
     * in a batch are never read.
     */
    private void registerEndOfBatchHandler() {
        messageHandlers[0] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) {
                return false;
            }
        };
    }

    /**
     * Message 1 has no payload. Both error flags are cleared before listeners get onReady, so OPF
     * or nav errors flagged after this point are reported later by message 6.
     */
    private void registerStateChangeHandler() {
        messageHandlers[1] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) {
                internalOpfErrorHandler.resetError();
                internalNavErrorHandler.resetError();
                for (final ViewerStateListener stateListener : stateListeners) {
                    stateListener.onReady();
                }
                return true;
            }
        };
    }

    /**
     * Payload is a single 4-byte code mapped through ViewerError.ErrorCodeType.fromCode; each
     * listener receives its own ViewerError instance.
     */
    private void registerErrorHandler() {
        messageHandlers[2] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                final int code = dataInput.readInt();
                for (final ViewerErrorListener errorListener : errorListeners) {
                    errorListener.onError(new ViewerError(ViewerError.ErrorCodeType.fromCode(code)));
                }
                return true;
            }
        };
    }

    /**
     * Message 3 has no payload and touches no state; it only notifies the vsync listeners.
     */
    private void registerVsyncHandler() {
        messageHandlers[3] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) {
                for (final ViewerVsyncRequestListener vsyncRequestListener : vsyncRequestListeners) {
                    vsyncRequestListener.onVsyncRequested();
                }
                return true;
            }
        };
    }

    /**
     * Each message 4 replaces the graphics context, so the previous GraphicsContextImpl stops
     * passing ensureCurrent. With a renderer present it draws into the new context and command 3
     * is queued; without one, setRenderer does both once a renderer is set.
     */
    private void registerGraphicsContextHandler() {
        messageHandlers[4] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                graphicsContext = new GraphicsContextImpl();
                if (renderer != null) {
                    renderer.draw(graphicsContext);
                    sendGraphicsContextReady();
                }
                return true;
            }
        };
    }

    /**
     * Disposes the renderer only while a graphics context exists; the context field itself is left
     * as it is.
     */
    private void registerRendererReleaseHandler() {
        messageHandlers[5] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                if (renderer != null && graphicsContext != null) {
                    renderer.dispose();
                }
                return true;
            }
        };
    }

    /**
     * Payload is one boolean, true meaning LEFT_TO_RIGHT. Pending OPF and nav errors are reported,
     * each at most once, before listeners get onScrollStarted.
     */
    private void registerPageProgressionHandler() {
        messageHandlers[6] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                pageProgression = dataInput.readBoolean() ? PageProgression.LEFT_TO_RIGHT : PageProgression.RIGHT_TO_LEFT;
                internalOpfErrorHandler.notifyOpfErrorIfNeeded();
                internalNavErrorHandler.notifyNavErrorIfNeeded();
                for (final ViewerStateListener stateListener : stateListeners) {
                    stateListener.onScrollStarted();
                }
                return true;
            }
        };
    }

    /**
     * Payload is two ints followed by three length-prefixed strings. The read order must match
     * what native writes, or every later message in the same batch is misread.
     */
    private void registerReadingPositionHandler() {
        messageHandlers[13] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                final int spineIndex = dataInput.readInt();
                final int pageInItem = dataInput.readInt();
                final String selector = readString(dataInput);
                final String epubcfi = readString(dataInput);
                String acsPosition = readString(dataInput);

                MarsLog.logNoop("Reading position updated. spineIndex=%d pageInItem=%d " +
                                "selector=%s epubcfi=%s acs-position=%s",
                        spineIndex, pageInItem, selector, epubcfi, acsPosition);

                // The container carries the spine index together with the selector, so a listener
                // receives both as one value.
                final MarsView.CssSelectorContainer selectorContainer =
                        new MarsView.CssSelectorContainer(spineIndex, selector);

                for (final ViewerStateListener stateListener : stateListeners) {
                    stateListener.onSelectionCreated(
                            spineIndex, pageInItem, acsPosition, epubcfi, selectorContainer);
                }
                return true;
            }
        };
    }

    /**
     * Payload is a layer id and a visibility boolean. new Handler() binds to the Looper of the
     * thread running onHandleMessages, which must have one or the constructor throws; the
     * listeners then run about 5 ms later on that Looper instead of inside the dispatch loop.
     */
    private void registerDelayedFeedbackHandler() {
        messageHandlers[7] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                final int layerId = dataInput.readInt();
                final boolean isVisible = dataInput.readBoolean();
                Handler handler = new Handler();
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                for (final ViewerFeedbackListener feedbackListener : feedbackListeners) {
                                    feedbackListener.onToggled(layerId, isVisible);
                                }
                            }
                        },
                        5L);
                return true;
            }
        };
    }

    /**
     * Payload is an int code and a boolean, both passed to the listeners unchanged.
     */
    private void registerFeedbackFlagHandler() {
        messageHandlers[8] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                final int code = dataInput.readInt();
                final boolean flag = dataInput.readBoolean();
                for (final ViewerFeedbackListener feedbackListener : feedbackListeners) {
                    feedbackListener.onFlagChanged(code, flag);
                }
                return true;
            }
        };
    }

    /**
     * Messages 9, 10, 11 and 17 share one shape: a single length-prefixed string forwarded to one
     * listener method each (onNoteTapped, onImageTapped, onLinkTapped and onMediaPlayed).
     */
    private void registerFeedbackTextHandler() {
        messageHandlers[9] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                final String text = readString(dataInput);
                for (final ViewerFeedbackListener feedbackListener : feedbackListeners) {
                    feedbackListener.onNoteTapped(text);
                }
                return true;
            }
        };
    }

    private void registerFeedbackStringHandler() {
        messageHandlers[10] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                final String key = readString(dataInput);
                for (final ViewerFeedbackListener feedbackListener : feedbackListeners) {
                    feedbackListener.onImageTapped(key);
                }
                return true;
            }
        };
    }

    private void registerFeedbackUrlHandler() {
        messageHandlers[11] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                final String url = readString(dataInput);
                for (final ViewerFeedbackListener feedbackListener : feedbackListeners) {
                    feedbackListener.onLinkTapped(url);
                }
                return true;
            }
        };
    }

    /**
     * Message 12 has no payload and only tells listeners onCleared.
     */
    private void registerFeedbackCompleteHandler() {
        messageHandlers[12] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) {
                for (final ViewerFeedbackListener feedbackListener : feedbackListeners) {
                    feedbackListener.onCleared();
                }
                return true;
            }
        };
    }

    /**
     * Message 14 carries a request id and a spine item index. The id must have been registered by
     * a requestPageIndexOf* call; otherwise this throws and the rest of the batch is abandoned.
     */
    private void registerPageIndexHandler() {
        // Replaces the -1 placeholder with the reported index; a later message 14 for the same id
        // overwrites the value again.
        messageHandlers[14] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                final int requestId = dataInput.readInt();
                final int spineItemIndex = dataInput.readInt();
                if (!requestedPageIndexes.containsKey(requestId)) {
                    throw new IllegalStateException();
                }
                requestedPageIndexes.put(requestId, spineItemIndex);
                for (final ViewerStateListener stateListener : stateListeners) {
                    stateListener.onViewportChanged(requestId, spineItemIndex);
                }
                return true;
            }
        };
    }

    /**
     * Message 15 carries no payload and only keeps the read loop going.
     */
    private void registerNoopHandler() {
        messageHandlers[15] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                return true;
            }
        };
    }

    /**
     * The receiver is taken out of the map before it is called, so each text request id is
     * answered once. The flag byte must be exactly 1 for text to be read; any other value calls
     * reset and reads no string.
     */
    private void registerTextReceiverHandler() {
        messageHandlers[16] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                int requestId = dataInput.readInt();
                TextReceiver textReceiver = textReceivers.remove(requestId);
                boolean hasText = (dataInput.readByte() == 1);
                if (hasText) {
                    textReceiver.receive(readString(dataInput));
                } else {
                    textReceiver.reset();
                }
                return true;
            }
        };
    }

    private void registerFeedbackMessageHandler() {
        messageHandlers[17] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                String key = readString(dataInput);
                for (final ViewerFeedbackListener feedbackListener : feedbackListeners) {
                    feedbackListener.onMediaPlayed(key);
                }
                return true;
            }
        };
    }

    /**
     * Payload is a spine item index int followed by a marker id string.
     */
    private void registerFeedbackIdHandler() {
        messageHandlers[18] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                int spineItemIndex = dataInput.readInt();
                String markerId = readString(dataInput);
                for (final ViewerFeedbackListener feedbackListener : feedbackListeners) {
                    feedbackListener.onAnnotation(spineItemIndex, markerId);
                }
                return true;
            }
        };
    }

    /**
     * Fields are read in a fixed order. The enum fields arrive as single bytes used as ordinals,
     * and an ordinal outside an enum throws ArrayIndexOutOfBoundsException, which abandons the
     * rest of the batch. setPageCounts writes the same enums as 4-byte ints, so the two directions
     * use different record layouts.
     */
    private void registerPageCountHandler() {
        messageHandlers[19] = new MessageHandler() {
            @Override
            public boolean handleMessage(DataInput dataInput) throws IOException {
                // A count of 0 yields an empty array, and that empty array is still delivered to
                // the listener.
                int length = dataInput.readInt();
                PageCountCache[] counts = new PageCountCache[length];
                for (int i = 0; i < length; i++) {
                    PageCountCache cache = new PageCountCache();
                    cache.setPageWidth(dataInput.readInt());
                    cache.setPageHeight(dataInput.readInt());
                    cache.setSpacing(dataInput.readInt());
                    cache.setOrientation(ScreenOrientation.values()[dataInput.readByte()]);
                    cache.setTwoPageSpread(dataInput.readByte() == 1);
                    cache.setSynthesisType(SynthesisType.values()[dataInput.readByte()]);
                    cache.setPageCount(dataInput.readInt());
                    cache.setFontFamily(FontFamily.values()[dataInput.readByte()]);
                    cache.setScaleFactor(dataInput.readFloat());
                    cache.setVertical(dataInput.readByte() == 1);
                    cache.setLeftMargin(dataInput.readInt());
                    cache.setRightMargin(dataInput.readInt());
                    cache.setTopMargin(dataInput.readInt());
                    cache.setBottomMargin(dataInput.readInt());
                    // The label uses readString's 2-byte length; the page index list follows as an
                    // int count and that many ints.
                    cache.setLabel(readString(dataInput));
                    int pageIndexesLength = dataInput.readInt();
                    int[] pageIndexes = new int[pageIndexesLength];
                    for (int j = 0; j < pageIndexesLength; ++j) {
                        pageIndexes[j] = dataInput.readInt();
                    }
                    cache.setPageIndexes(pageIndexes);
                    counts[i] = cache;
                }
                // The records are parsed even when no listener is set, because skipping them would
                // leave the stream out of step for the next message.
                if (pageCountsCacheChangeListener != null) {
                    pageCountsCacheChangeListener.onPageCountsChanged(counts);
                }
                return true;
            }
        };
    }

    void addStateListener(@NonNull ViewerStateListener stateListener) {
        stateListeners.add(stateListener);
    }

    void removeStateListener(@NonNull ViewerStateListener viewerStateListener) {
        stateListeners.remove(viewerStateListener);
    }

    void addVsyncRequestListener(@NonNull ViewerVsyncRequestListener vsyncRequestListener) {
        vsyncRequestListeners.add(vsyncRequestListener);
    }

    void addFeedbackListener(@NonNull ViewerFeedbackListener feedbackListener) {
        feedbackListeners.add(feedbackListener);
    }

    void addBlockingTaskListener(@NonNull ViewerBlockingTaskListener blockingTaskListener) {
        blockingTaskListeners.add(blockingTaskListener);
    }

    void addSpreadStateListener(@NonNull ViewerSpreadStateListener spreadStateListener) {
        spreadStateListeners.add(spreadStateListener);
    }

    void setPageCountsCacheChangeListener(
            @Nullable PageCountsCacheChangeListener pageCountsCacheChangeListener) {
        this.pageCountsCacheChangeListener = pageCountsCacheChangeListener;
    }

    void addErrorListener(@NonNull ViewerErrorListener errorListener) {
        this.errorListeners.add(errorListener);
    }

    /**
     * Passes the arguments straight to native; no command is queued, so nothing needs flushing.
     * scrambleKey, progression and nonLinearSpineItemMode go through unchanged.
     */
    void openContainer(
            @NonNull FileProvider fileProvider,
            int scrambleKey,
            @IntRange int rootFileIndex,
            int progression,
            int nonLinearSpineItemMode) {
        ensureNotDestroyed();
        nativeOpenContainerViaApi(
                nativeContext,
                fileProvider,
                scrambleKey,
                rootFileIndex,
                progression,
                nonLinearSpineItemMode);
    }

    /**
     * Equivalent to selecting index 0 with an empty selector.
     */
    void requestPositionDefault(boolean isReloadNeeded) {
        requestPositionBySelector(0, "", isReloadNeeded);
    }

    /**
     * Writes command 25 with sub-id 0: the index int, the selector string and a final reload byte.
     * With selector "p" the record is 12 bytes: 1 + 1 + 4 + (4 + 1) + 1.
     */
    void requestPositionBySelector(
            int index,
            @NonNull String selector,
            boolean isReloadNeeded) {
        ensureNotDestroyed();

        // The start position is saved so that, if a put overflows partway, growCommandBuffer
        // copies only the bytes before this command and the loop rewrites the command from its
        // first byte. Example: capacity 1024 with 1010 bytes used and a 40-byte command; the first
        // try overflows, the new 2048-byte buffer keeps the 1010 bytes, and the second try fits.
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 0);
                commandBuffer.putInt(index);
                writeString(commandBuffer, selector);
                commandBuffer.put(isReloadNeeded ? (byte) 1 : 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 25 sub-id 1: the CFI string, then the reload byte last, as in every command-25
     * record.
     */
    void requestPositionByEpubCfi(
            @NonNull String epubcfi,
            boolean isReloadNeeded) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 1);
                writeString(commandBuffer, epubcfi);
                commandBuffer.put(isReloadNeeded ? (byte) 1 : 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 25 sub-id 2 with the URI string and the reload byte.
     */
    void requestPositionByUri(
            @NonNull String uri,
            boolean isReloadNeeded) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 2);
                writeString(commandBuffer, uri);
                commandBuffer.put(isReloadNeeded ? (byte) 1 : 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 25 sub-id 3 with the position string and the reload byte.
     */
    void requestPositionByAcsPosition(
            @NonNull String acsPosition,
            boolean isReloadNeeded) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 3);
                writeString(commandBuffer, acsPosition);
                commandBuffer.put(isReloadNeeded ? (byte) 1 : 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 25 sub-id 4 carries two ints and no string, so the record is always 11 bytes.
     */
    void requestPositionByCharIndex(
            int index,
            int offset,
            boolean isReloadNeeded) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(index);
                commandBuffer.putInt(offset);
                commandBuffer.put(isReloadNeeded ? (byte) 1 : 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Calls native directly instead of queueing a command, so it takes effect without
     * flushCommands and reaches native before any commands still waiting in the buffer.
     */
    void showPage(int pageIndex) {
        ensureNotDestroyed();
        nativeShowPage(nativeContext, pageIndex);
    }

    /**
     * Slots shift toward the back. Slot 1 is copied into 2 before slot 0 overwrites 1, and then
     * slot 0 is zeroed; with rects A, B, C the result is empty, A, B. Each step queues its own
     * command 18, so three of them come before command 21 in the batch.
     */
    void beginPageTurnForward() {
        ensureNotDestroyed();
        setSpreadRect(2, spreadRects[1]);
        setSpreadRect(1, spreadRects[0]);
        setSpreadBounds(0, 0, 0, 0, 0);

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 21);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Mirror of the forward turn: slots shift toward the front, so A, B, C become B, C, empty,
     * again with three command-18 records ahead of command 22.
     */
    void beginPageTurnBackward() {
        ensureNotDestroyed();
        setSpreadRect(0, spreadRects[1]);
        setSpreadRect(1, spreadRects[2]);
        setSpreadBounds(2, 0, 0, 0, 0);

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 22);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Tests commandBuffer instead of calling ensureNotDestroyed, so after destroy this returns
     * quietly rather than throwing.
     */
    void requestRelayout() {
        if (commandBuffer == null) return;

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 2);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Opcode 1 followed by a sub-id byte and a 4-byte int is the shape shared by setWritingMode
     * (0), setSpreadPaged (2), setFontSize (3), setFontScale (4), setFontFamily (5), setTextAlign
     * (7) and writeCommandWithInt.
     */
    void setWritingMode(int writingMode) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 0);
                commandBuffer.putInt(writingMode);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * true goes out as the int 1 and false as 0.
     */
    void setSpreadPaged(boolean enabled) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 2);
                commandBuffer.putInt(enabled ? 1 : 0);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Zero is accepted; only negative sizes throw, and they throw before anything is written.
     */
    void setFontSize(int fontSize) {
        ensureNotDestroyed();
        if (fontSize < 0) {
            throw new IllegalArgumentException();
        }

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 3);
                commandBuffer.putInt(fontSize);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * The scale must be at least 1; 0 and negatives throw before anything is written.
     */
    void setFontScale(int fontScale) {
        ensureNotDestroyed();
        if (fontScale <= 0) {
            throw new IllegalArgumentException();
        }

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(fontScale);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Sends the enum ordinal, so reordering the FontFamily constants changes the value native
     * receives.
     */
    void setFontFamily(@NonNull FontFamily fontFamily) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 5);
                commandBuffer.putInt(fontFamily.ordinal());
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 43 sub-id 0 followed by a float; any float value, including negatives, is written as
     * given.
     */
    void setLetterSpacing(float letterSpacing) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 43);
                commandBuffer.put((byte) 0);
                commandBuffer.putFloat(letterSpacing);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Writes top, right, bottom and left in that order, 17 bytes in all; a single negative side
     * rejects the whole call before anything is written.
     */
    void setPadding(int top, int right, int bottom, int left) {
        ensureNotDestroyed();
        if (top < 0 || right < 0 || bottom < 0 || left < 0) {
            throw new IllegalArgumentException();
        }

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 44);
                commandBuffer.putInt(top);
                commandBuffer.putInt(right);
                commandBuffer.putInt(bottom);
                commandBuffer.putInt(left);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Opcode 1 with sub-id 7 and the alignment int, passed without a range check.
     */
    void setTextAlign(int textAlign) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 7);
                commandBuffer.putInt(textAlign);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    void setTextColor(@NonNull ContentColor contentColor) {
        writeColorCommand((byte) 33, contentColor);
    }

    void setBackgroundColor(@NonNull ContentColor contentColor) {
        writeColorCommand((byte) 53, contentColor);
    }

    void setLinkColor(@NonNull ContentColor contentColor) {
        writeColorCommand((byte) 34, contentColor);
    }

    void setHighlightColor(@ColorInt int numArgb) {
        writeColorCommandArgb((byte) 52, numArgb);
    }

    void setSelectionColor(@NonNull ContentColor contentColor) {
        writeColorCommand((byte) 62, contentColor);
    }

    /**
     * Layout: command byte, presence byte (1 when contentColor.hasColor()), then the 4-byte value
     * from toInt. The color int is written even when the flag is 0, so each record is always 6
     * bytes.
     */
    private void writeColorCommand(byte command, @NonNull ContentColor contentColor) {
        ensureNotDestroyed();

        byte nullableByte = (byte) (contentColor.hasColor() ? 1 : 0);
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put(command);
                commandBuffer.put(nullableByte);
                commandBuffer.putInt(contentColor.toInt());
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    void setSearchHighlightColor(@ColorInt int numArgb) {
        writeColorCommandArgb((byte) 45, numArgb);
    }

    void setSearchFocusColor(@ColorInt int numArgb) {
        writeColorCommandArgb((byte) 46, numArgb);
    }

    void setMarkerColor(@ColorInt int numArgb) {
        writeColorCommandArgb((byte) 47, numArgb);
    }

    void setSelectionHandleColor(@ColorInt int numArgb) {
        writeColorCommandArgb((byte) 48, numArgb);
    }

    void setPageBackgroundColor(@ColorInt int numArgb) {
        writeColorCommandArgb((byte) 49, numArgb);
    }

    void setPageForegroundColor(@ColorInt int numArgb) {
        writeColorCommandArgb((byte) 50, numArgb);
    }

    /**
     * Each record is 5 bytes: the command byte and the reordered color. The alpha is shifted with
     * >>> so it does not sign-extend over the other channels; 0x80FF0000 becomes 0xFF000080.
     */
    private void writeColorCommandArgb(byte command, @ColorInt int numArgb) {
        ensureNotDestroyed();

        // Reorders ARGB into RGBA.
        int argb = (((numArgb >> 16) & 0xFF) << 24) |
                (((numArgb >> 8) & 0xFF) << 16) |
                ((numArgb & 0xFF) << 8) |
                (numArgb >>> 24);

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put(command);
                commandBuffer.putInt(argb);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 51 has no payload.
     */
    void clearMarks() {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 51);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * null and "" both encode as a zero length, so native cannot tell them apart.
     */
    void setUserStyleSheet(@Nullable String userStyleSheet) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 55);
                writeString(commandBuffer, userStyleSheet);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Two header records follow command 56, first then second, each as an enabled byte, a float
     * size, a string and a color int.
     */
    void setPageHeader(@NonNull PageHeaderSettings headers) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 56);
                commandBuffer.put(headers.firstEnabled ? (byte) 1 : 0);
                commandBuffer.putFloat(headers.firstSize);
                writeString(commandBuffer, headers.firstText);
                commandBuffer.putInt(headers.firstColor);
                commandBuffer.put(headers.secondEnabled ? (byte) 1 : 0);
                commandBuffer.putFloat(headers.secondSize);
                writeString(commandBuffer, headers.secondText);
                commandBuffer.putInt(headers.secondColor);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Each true field sets one bit: bit0 gives 1, bit1 gives 2 and bit2 gives 4. Example:
     * sourceBit0 and sourceBit2 with only trackBit1 give source 5 and track 2. The bytes are
     * computed before the loop, so a retry after overflow does not recompute them.
     */
    void setMediaPlaybackPolicy(@NonNull MediaPlaybackPolicy mediaPlaybackPolicy) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        byte nativeSource = 0;
        byte nativeTrack = 0;
        if (mediaPlaybackPolicy.sourceBit0) {
            nativeSource |= 1;
        }
        if (mediaPlaybackPolicy.sourceBit1) {
            nativeSource |= 2;
        }
        if (mediaPlaybackPolicy.sourceBit2) {
            nativeSource |= 4;
        }
        if (mediaPlaybackPolicy.trackBit0) {
            nativeTrack |= 1;
        }
        if (mediaPlaybackPolicy.trackBit1) {
            nativeTrack |= 2;
        }
        if (mediaPlaybackPolicy.trackBit2) {
            nativeTrack |= 4;
        }
        while (true) {
            try {
                commandBuffer.put((byte) 57);
                commandBuffer.put(nativeSource);
                commandBuffer.put(nativeTrack);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * null and "" both encode as a zero length.
     */
    void setLanguage(@Nullable String language) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 58);
                writeString(commandBuffer, language);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * The ordinal is masked to its low 8 bits so it fits the sub-id byte.
     */
    private void setFontAssignment(@NonNull FontAssignment fontAssignment, @NonNull String fontName) {
        ensureNotDestroyed();

        byte nativeFontAssignment = (byte) (fontAssignment.ordinal() & 0xFF);
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 23);
                commandBuffer.put(nativeFontAssignment);
                writeString(commandBuffer, fontName);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 26 groups font settings by sub-id: 1 custom font path, 2 family name, 3 fallback
     * family, 4 override with two ints.
     */
    void setFontFamilyName(@NonNull String familyName) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 2);
                writeString(commandBuffer, familyName);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * An empty path throws IllegalArgumentException before anything is queued.
     */
    void setCustomFontPath(@NonNull String customFontPath) {
        ensureNotDestroyed();
        if (customFontPath.isEmpty()) {
            throw new IllegalArgumentException();
        }

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 1);
                writeString(commandBuffer, customFontPath);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * An empty name throws IllegalArgumentException before anything is queued.
     */
    void setFallbackFontFamily(@NonNull String fallbackFontFamily) {
        ensureNotDestroyed();
        if (fallbackFontFamily.isEmpty()) {
            throw new IllegalArgumentException();
        }

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 3);
                writeString(commandBuffer, fallbackFontFamily);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * fontReplace and fontSize go out as two ints without any range check.
     */
    void setFontOverride(int fontReplace, int fontSize) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(fontReplace);
                commandBuffer.putInt(fontSize);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * The two flag bytes come before the text here, whereas the command-25 records put their flag
     * after the string.
     */
    void findText(@NonNull String text, boolean caseSensitive, boolean wrap) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 29);
                commandBuffer.put(caseSensitive ? (byte) 1 : 0);
                commandBuffer.put(wrap ? (byte) 1 : 0);
                writeString(commandBuffer, text);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * The cached counters go back to -1 at once, without waiting for native to report anything.
     */
    void clearSearch() {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 30);
                searchMatchCount = -1;
                searchFocusIndex = -1;
                searchFocusSubIndex = -1;
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 31 has no payload; the new focus arrives later through onSearchMatchFocusUpdated.
     */
    void searchNext() {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 31);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    void searchPrevious() {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 32);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 35 with two floats, x then y.
     */
    void setScrollOffset(float offsetX, float offsetY) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 35);
                commandBuffer.putFloat(offsetX);
                commandBuffer.putFloat(offsetY);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Start point then end point, each as x then y, 17 bytes in all.
     */
    void setSelectionPoints(@NonNull PointF ptStart, @NonNull PointF ptEnd) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 36);
                commandBuffer.putFloat(ptStart.x);
                commandBuffer.putFloat(ptStart.y);
                commandBuffer.putFloat(ptEnd.x);
                commandBuffer.putFloat(ptEnd.y);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    void clearSelection() {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 37);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Every marker is checked before any byte is written, so a marker without a color throws with
     * the buffer unchanged. Each record is name, value, a constant presence byte of 1 and the
     * color int.
     */
    void setMarkers(@NonNull ArrayList<Marker> markers) {
        ensureNotDestroyed();

        for (Marker marker : markers) {
            if (!marker.getContentColor().hasColor()) {
                throw new IllegalArgumentException("The color of the marker is not specified.");
            }
        }

        // The whole list is one command, so an overflow anywhere in it rewrites every marker from
        // the start.
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 54);
                commandBuffer.putInt(markers.size());
                for (Marker marker : markers) {
                    writeString(commandBuffer, marker.getName());
                    writeString(commandBuffer, marker.getValue());
                    commandBuffer.put((byte) 1);
                    commandBuffer.putInt(marker.getContentColor().toInt());
                }
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 41 followed by the text as a length-prefixed string.
     */
    void setViewerClientText(@NonNull String text) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 41);
                writeString(commandBuffer, text);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 7 has no payload.
     */
    void requestStop() {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 7);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * These getters return values cached by onUpdateStates and the message handlers; none of them
     * calls native.
     */
    @NonNull
    ViewerProcessingStage getProcessingStage() {
        ensureNotDestroyed();

        return processingStage;
    }

    boolean isReadyState() {
        ensureNotDestroyed();

        return isReady;
    }

    /**
     * Returns false while pageProgression is still null, that is, before message 6 has arrived.
     */
    boolean isRightToLeft() {
        ensureNotDestroyed();

        return pageProgression == PageProgression.RIGHT_TO_LEFT;
    }

    /**
     * Has no destroy check, so it still answers after destroy.
     */
    @Nullable
    PageProgression getPageProgression() {
        return pageProgression;
    }

    boolean isPageTurningState() {
        ensureNotDestroyed();

        return isPageTurning;
    }

    boolean isInteractiveState() {
        ensureNotDestroyed();

        return isInteractive;
    }

    boolean hasSpreadInSlot0() {
        ensureNotDestroyed();

        return hasSpreadInSlot0;
    }

    boolean hasSpreadInSlot2() {
        ensureNotDestroyed();

        return hasSpreadInSlot2;
    }

    int getSpineCount() {
        ensureNotDestroyed();

        return spineCount;
    }

    int getSpineIndexCount() {
        ensureNotDestroyed();

        return spineIndexCount;
    }

    /**
     * A negative count reads as 0: -3 gives 0 and 7 gives 7.
     */
    int getSpineItemCount() {
        ensureNotDestroyed();

        return (spineItemCount > 0) ? spineItemCount : 0;
    }

    /**
     * Any negative index reads as -1: -5 gives -1.
     */
    int getCurrentSpineIndex() {
        ensureNotDestroyed();

        return (currentSpineIndex >= 0) ? currentSpineIndex : -1;
    }

    int getFirstPageIndex() {
        ensureNotDestroyed();

        return firstPageIndex;
    }

    int getSecondPageIndex() {
        ensureNotDestroyed();

        return secondPageIndex;
    }

    int getThirdPageIndex() {
        ensureNotDestroyed();

        return thirdPageIndex;
    }

    int getFourthPageIndex() {
        ensureNotDestroyed();

        return fourthPageIndex;
    }

    int getFifthPageIndex() {
        ensureNotDestroyed();

        return fifthPageIndex;
    }

    int getSixthPageIndex() {
        ensureNotDestroyed();

        return sixthPageIndex;
    }

    @NonNull
    PageSpread getFirstPageSpread() {
        ensureNotDestroyed();

        return firstPageSpread;
    }

    @NonNull
    PageSpread getSecondPageSpread() {
        ensureNotDestroyed();

        return secondPageSpread;
    }

    /**
     * No destroy check; the density is fixed at construction.
     */
    float getDisplayDensity() {
        return displayDensity;
    }

    /**
     * True when the current spine index equals the first or second page index: current 4 with
     * pages 3 and 4 gives true, and a current index of -1 always gives false.
     */
    boolean isCurrentSpineSelected() {
        ensureNotDestroyed();

        int currentSpineIndex = getCurrentSpineIndex();
        return
                currentSpineIndex >= 0 &&
                        (currentSpineIndex == getFirstPageIndex() || currentSpineIndex == getSecondPageIndex());
    }

    int getSearchMatchCount() {
        ensureNotDestroyed();

        return searchMatchCount;
    }

    int getSearchFocusIndex() {
        ensureNotDestroyed();

        return searchFocusIndex;
    }

    int getSearchFocusSubIndex() {
        ensureNotDestroyed();

        return searchFocusSubIndex;
    }

    /**
     * The metric getters return what SpreadMetrics holds for the slot as of the last
     * onUpdateStates call.
     */
    float getSpreadScale(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        return spreadMetrics[index].getFittingScaleFactor();
    }

    /**
     * Rect getters read the Java-side rects set by setSpreadBounds, not values from native; a rect
     * (10, 0, 110, 50) gives left 10, width 100 and height 50.
     */
    int getSpreadLeft(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        return spreadRects[index].left;
    }

    int getSpreadTop(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        return spreadRects[index].top;
    }

    int getSpreadWidth(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        return spreadRects[index].width();
    }

    int getSpreadHeight(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        return spreadRects[index].height();
    }

    /**
     * Returns getAcsScroll of the slot's metrics as it stands.
     */
    int getSpreadContentWidth(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        return spreadMetrics[index].getAcsScroll();
    }

    int getSpreadContentHeight(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        return spreadMetrics[index].getAcsOrientation();
    }

    boolean isSpreadVisible(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        return spreadMetrics[index].isVisible();
    }

    boolean isSpreadLoaded(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        return spreadMetrics[index].isSpreadEnabled();
    }

    /**
     * The native result packs the width in the low 32 bits and the height in the high 32 bits, so
     * 0x0000020000000100 gives 256 × 512. A zero result falls back to fallbackWidth and
     * fallbackHeight scaled by scaleFactor: 800 and 600 at 1.5 give 1200 × 900. Size takes no zero
     * side, so the fallback is at least 1 × 1 (a view that is not measured yet).
     */
    @NonNull
    Size getScaledSize(int index, float scaleFactor, int fallbackWidth, int fallbackHeight) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        long scaledSize = nativeGetSizeByScaling(nativeContext, index, scaleFactor);

        return (scaledSize != 0)
                ? new Size((int) scaledSize, (int) (scaledSize >> 32))
                : new Size(
                Math.max((int) ((float) fallbackWidth * scaleFactor), 1),
                Math.max((int) ((float) fallbackHeight * scaleFactor), 1));
    }

    /**
     * Only down, move and up, including pointer down and up, are forwarded, as commands 8, 10 and
     * 12; cancel and every other action return without writing anything. writeTouchPointers runs
     * inside the try because its puts can overflow too, and the retry then rewrites the command
     * byte as well.
     */
    void sendTouchEvent(@NonNull MotionEvent motionEvent) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                byte command;
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        command = 8;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        command = 10;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        command = 12;
                        break;
                    default:
                        return;
                }
                commandBuffer.put(command);
                writeTouchPointers(motionEvent);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Same layout and rules as sendTouchEvent, with commands 9, 11 and 13.
     */
    void sendPointerEvent(@NonNull MotionEvent motionEvent) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                byte command;
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        command = 9;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        command = 11;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        command = 13;
                        break;
                    default:
                        return;
                }
                commandBuffer.put(command);
                writeTouchPointers(motionEvent);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 14 sends the slot as a 4-byte int and, unlike setSpreadBounds, does not check its
     * range.
     */
    void setSpreadOffset(int index, float x, float y, float z) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 14);
                commandBuffer.putInt(index);
                commandBuffer.putFloat(x);
                commandBuffer.putFloat(y);
                commandBuffer.putFloat(z);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 15 uses the same layout as setSpreadOffset.
     */
    void setSpreadScale(int index, float x, float y, float z) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 15);
                commandBuffer.putInt(index);
                commandBuffer.putFloat(x);
                commandBuffer.putFloat(y);
                commandBuffer.putFloat(z);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Copies values out of rect, so passing one of spreadRects itself works: its fields are read
     * before the target slot is overwritten.
     */
    void setSpreadRect(int index, @NonNull Rect rect) {
        setSpreadBounds(index, rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * The Java-side rect is updated before the command is queued, so getSpreadRect shows the new
     * bounds at once, before any flush. Command 18 sends the slot as a single byte.
     */
    void setSpreadBounds(int index, int left, int top, int right, int bottom) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        spreadRects[index].set(left, top, right, bottom);

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 18);
                commandBuffer.put((byte) index);
                commandBuffer.putInt(left);
                commandBuffer.putInt(top);
                commandBuffer.putInt(right);
                commandBuffer.putInt(bottom);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored rect.
     */
    @NonNull
    Rect getSpreadRect(int index) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        return new Rect(spreadRects[index]);
    }

    /**
     * Example: (0, 0, 100, 200) offset by 10 and -5 gives (10, -5, 110, 195), and the result is
     * queued as command 18.
     */
    void offsetSpreadRect(int index, int dx, int dy) {
        ensureNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        setSpreadBounds(
                index,
                spreadRects[index].left + dx,
                spreadRects[index].top + dy,
                spreadRects[index].right + dx,
                spreadRects[index].bottom + dy);
    }

    /**
     * Command 19 has no payload.
     */
    void flushLayout() {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 19);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Main thread only; the native compositor is created in CompositorImpl's constructor.
     */
    @NonNull
    Compositor createCompositor(boolean lightweight) {
        ensureMainThread();

        return new CompositorImpl(lightweight);
    }

    /**
     * Goes straight to native without a destroy check.
     */
    void detachSpreadFromCompositor(int index) {
        ensureMainThread();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }

        nativeDetachSpreadFromCompositor(nativeContext, index);
    }

    /**
     * When a graphics context exists, the old renderer is reset before the swap,
     * and the new one draws and queues command 3. Without a context only the field changes, and
     * drawing waits for message 4.
     */
    void setRenderer(@Nullable Renderer renderer) {
        ensureMainThread();

        // This local only means that a graphics context exists; it shadows the field of the same
        // name.
        boolean isReady = graphicsContext != null;
        if (this.renderer != null && isReady) {
            this.renderer.reset();
        }
        this.renderer = renderer;

        if (this.renderer != null && isReady) {
            this.renderer.draw(graphicsContext);
            sendGraphicsContextReady();
        }
    }

    /**
     * Returns quietly after destroy. Command 3 is only queued and leaves with the next flush.
     */
    void sendGraphicsContextReady() {
        if (commandBuffer == null) return;

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 3);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * The receiver is registered before the command is written, so its id is already in the map
     * when message 16 answers; the answer can only come after flushCommands sends the request.
     */
    void requestText(@NonNull String query, @NonNull TextReceiver textReceiver) {
        int requestId = textReceivers.add(textReceiver);
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 39);
                commandBuffer.putInt(requestId);
                writeString(commandBuffer, query);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Registers requestId in requestedPageIndexes with -1 until message 14 reports its spine item
     * index. The put sits inside the try, so a retry after overflow simply repeats it.
     */
    void addTextMarker(
            int requestId,
            int key,
            @NonNull String name) {
        // Command 27 sub-id 0 carries the request id, the key and the name.
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) 0);
                commandBuffer.putInt(requestId);
                commandBuffer.putInt(key);
                writeString(commandBuffer, name);
                requestedPageIndexes.put(requestId, -1);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 27 sub-id 1 with the request id and the CFI string.
     */
    void requestPageIndexOfCfi(int requestId, @NonNull String cfi) {
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) 1);
                commandBuffer.putInt(requestId);
                writeString(commandBuffer, cfi);
                requestedPageIndexes.put(requestId, -1);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 27 sub-id 3 with the request id and the position string.
     */
    void requestPageIndexOfAcsPosition(int requestId, @NonNull String acsPosition) {
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) 3);
                commandBuffer.putInt(requestId);
                writeString(commandBuffer, acsPosition);
                requestedPageIndexes.put(requestId, -1);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 27 sub-id 4 with three ints and no string.
     */
    void requestPageIndexOfCharIndex(int requestId, int spineIndex, int offset) {
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(requestId);
                commandBuffer.putInt(spineIndex);
                commandBuffer.putInt(offset);
                requestedPageIndexes.put(requestId, -1);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Command 27 sub-id 2 with the request id and the URI string.
     */
    void requestPageIndexOfUri(int requestId, @NonNull String uri) {
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) 2);
                commandBuffer.putInt(requestId);
                writeString(commandBuffer, uri);
                requestedPageIndexes.put(requestId, -1);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Throws for an id not added by a requestPageIndexOf* call, or one already released. The entry
     * is dropped before the command is queued.
     */
    void releasePageIndexRequest(int requestId) {
        // Command 28 carries only the request id.
        if (!requestedPageIndexes.containsKey(requestId)) {
            throw new IllegalStateException();
        }
        requestedPageIndexes.remove(requestId);

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 28);
                commandBuffer.putInt(requestId);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Returns the live map, so later updates from message 14 and removals by
     * releasePageIndexRequest show up in it.
     */
    @NonNull
    HashMap<Integer, Integer> getRequestedPageIndexes() {
        return requestedPageIndexes;
    }

    /**
     * Reads a 2-byte unsigned length (0 to 65535) and that many UTF-8 bytes. When the scratch
     * buffer is too small it is replaced by one twice the needed length: a 100-byte string with
     * the initial 64-byte buffer gives a 200-byte buffer. The String decodes the bytes into its
     * own storage, so reusing the buffer afterwards leaves it unchanged.
     */
    @NonNull
    private String readString(@NonNull DataInput dataInput) throws IOException {
        int length = dataInput.readUnsignedShort();
        if (stringBuffer.length < length) {
            stringBuffer = new byte[length * 2];
        }
        dataInput.readFully(stringBuffer, 0, length);
        return new String(stringBuffer, 0, length, UTF8_CHARSET);
    }

    /**
     * Writes a 4-byte length and then the UTF-8 bytes; "abc" takes 7 bytes and null writes just a
     * zero length. Outgoing lengths are 4 bytes, while readString reads incoming lengths as 2.
     */
    private static void writeString(@NonNull ByteBuffer buffer, @Nullable String value) {
        if (value == null) {
            buffer.putInt(0);
        } else {
            byte[] bytes = value.getBytes(UTF8_CHARSET);
            buffer.putInt(bytes.length);
            buffer.put(bytes);
        }
    }

    /**
     * Per event: action index, pointer count, then 16 bytes per pointer (id, x, y, size); two
     * pointers take 8 + 32 = 40 bytes after the command byte. It writes to commandBuffer directly,
     * so the caller's try must enclose it.
     */
    private void writeTouchPointers(@NonNull MotionEvent motionEvent) {
        int pointerCount = motionEvent.getPointerCount();
        commandBuffer.putInt(motionEvent.getActionIndex());
        commandBuffer.putInt(pointerCount);
        for (int i = 0; i < pointerCount; i++) {
            commandBuffer.putInt(motionEvent.getPointerId(i));
            commandBuffer.putFloat(motionEvent.getX(i));
            commandBuffer.putFloat(motionEvent.getY(i));
            commandBuffer.putFloat(motionEvent.getSize(i));
        }
    }

    /**
     * Passes the client straight to native, without a destroy check.
     */
    void setViewerClient(@NonNull ViewerClient viewerClient) {
        nativeSetViewerClient(nativeContext, viewerClient);
    }

    void setOpfErrorHandler(@Nullable OpfErrorHandler opfErrorHandler) {
        this.opfErrorHandler = opfErrorHandler;
    }

    void setNavErrorHandler(@Nullable NavErrorHandler navErrorHandler) {
        this.navErrorHandler = navErrorHandler;
    }

    /**
     * Pops a pooled buffer when one exists; otherwise allocates a direct buffer the size of the
     * current one, or 1024 bytes when commandBuffer is still null. Direct buffers start
     * big-endian, the byte order DataInput also uses for replies.
     */
    @NonNull
    private ByteBuffer allocateCommandBuffer() {
        if (!commandBufferPool.isEmpty()) {
            return commandBufferPool.pop();
        } else {
            return ByteBuffer.allocateDirect(commandBuffer == null ? 1024 : commandBuffer.capacity());
        }
    }

    /**
     * Doubles the capacity and copies only the bytes before orgPosition, leaving the new position
     * at orgPosition so the caller's retry appends right after the last complete command. The pool
     * is emptied because its buffers have the old capacity. A command larger than the doubled size
     * overflows again and doubles again: 1024, 2048, 4096 for a 3000-byte string.
     */
    private void growCommandBuffer(int orgPosition) {
        ByteBuffer newBuffer = ByteBuffer.allocateDirect(commandBuffer.capacity() * 2);
        newBuffer.put(commandBuffer.array(), commandBuffer.arrayOffset(), orgPosition);
        commandBuffer = newBuffer;
        commandBufferPool.clear();
    }

    /**
     * Called by native with one batch: a sequence of messages, each a one-byte id followed by its
     * payload.
     */
    @UsedByNative
    private void onHandleMessages(@NonNull byte[] bytes) {
        // Takes a pooled response buffer if one is free, otherwise creates a new one.
        ViewerResponseBuffer responseBuffer = null;
        if (responseBufferPool.isEmpty()) {
            responseBuffer = new ViewerResponseBuffer();
        } else {
            responseBuffer = responseBufferPool.pop();
        }
        responseBuffer.write(bytes);
        DataInput dataInput = responseBuffer.getDataStream();

        // The loop holds the ViewerCore monitor for the whole batch, so handlers from two batches
        // never interleave.
        try {
            synchronized (this) {
                // Message 0 ends the stream; every other handler returns true.
                byte messageId;
                while (true) {
                    messageId = dataInput.readByte();
                    boolean continueReading = messageHandlers[messageId].handleMessage(dataInput);
                    if (!continueReading) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException becomes an unchecked RuntimeException with no cause attached, and the
            // response buffer is then not returned to the pool.
            throw new RuntimeException();
        }
        // Reset before pooling, so the next batch starts from an empty buffer.
        responseBuffer.reset();
        responseBufferPool.push(responseBuffer);
    }

    /**
     * Command 60 with the record count, then the records written by writePageCounts; the whole
     * list is one command, so an overflow rewrites it from the start.
     */
    void setPageCounts(@NonNull PageCountCache[] counts) {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 60);
                commandBuffer.putInt(counts.length);
                writePageCounts(commandBuffer, counts);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Per record: width, height, spacing, orientation, two-page byte, synthesis type, page count,
     * font family, scale float, vertical byte, four margins, label, then an index count and the
     * indexes. A record with label "a" and one page index takes 63 bytes: 44 for eleven ints, 4
     * for the float, 2 flag bytes, 5 for the label and 8 for the list.
     */
    private static void writePageCounts(
            @NonNull ByteBuffer buffer,
            @NonNull PageCountCache[] counts) {
        for (PageCountCache count : counts) {
            buffer.putInt(count.getPageWidth());
            buffer.putInt(count.getPageHeight());
            buffer.putInt(count.getSpacing());
            buffer.putInt(count.getOrientation().ordinal());
            buffer.put(count.isTwoPageSpread() ? (byte) 1 : 0);
            buffer.putInt(count.getSynthesisType().ordinal());
            buffer.putInt(count.getPageCount());
            buffer.putInt(count.getFontFamily().ordinal());
            buffer.putFloat(count.getScaleFactor());
            buffer.put(count.isVertical() ? (byte) 1 : 0);
            buffer.putInt(count.getLeftMargin());
            buffer.putInt(count.getRightMargin());
            buffer.putInt(count.getTopMargin());
            buffer.putInt(count.getBottomMargin());
            writeString(buffer, count.getLabel());
            buffer.putInt(count.getPageIndexes().length);
            for (int pageIndex : count.getPageIndexes()) {
                buffer.putInt(pageIndex);
            }
        }
    }

    /**
     * Command 61 has no payload.
     */
    void requestSaveState() {
        ensureNotDestroyed();

        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 61);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Called by the native side with a full state snapshot. Bits read: 0 ready, 1 busy, 6 page
     * turning, 7 interactive, 8 layout dirty, 9–13 the hasFlag fields, and 14 and 15 a spread in
     * slot 0 and in slot 2. Bits 2–5 and those above 15 are ignored. Example: bitFlags 0x41 sets only isReady and isPageTurning.
     */
    @UsedByNative
    private void onUpdateStates(
            byte processingStageId,
            int bitFlags,
            int spineCount,
            int spineIndexCount,
            int spineItemCount,
            int currentSpineIndex,
            int firstPageIndex,
            int secondPageIndex,
            int firstPageSpread,
            int secondPageSpread,
            int thirdPageIndex,
            int fourthPageIndex,
            int fifthPageIndex,
            int sixthPageIndex,
            float fittingScaleFactor0,
            float currentReflowableScaleFactor0,
            float currentScaleFactor0,
            int width0,
            int height0,
            int spreadFlags0,
            float fittingScaleFactor1,
            float currentReflowableScaleFactor1,
            float currentScaleFactor1,
            int width1,
            int height1,
            int spreadFlags1,
            float fittingScaleFactor2,
            float currentReflowableScaleFactor2,
            float currentScaleFactor2,
            int width2,
            int height2,
            int spreadFlags2) {
        // The enum lookup runs only when the id differs from the cached one.
        if (this.processingStageId != processingStageId) {
            this.processingStageId = processingStageId;
            processingStage = ViewerProcessingStage.values()[processingStageId];
        }
        isReady = (bitFlags & 1) != 0;
        isBusy = (bitFlags & 2) != 0;
        isPageTurning = (bitFlags & 64) != 0;
        isInteractive = (bitFlags & 128) != 0;
        isLayoutDirty = (bitFlags & 256) != 0;
        hasFlag9 = (bitFlags & 512) != 0;
        hasFlag10 = (bitFlags & 1024) != 0;
        hasFlag11 = (bitFlags & 2048) != 0;
        hasFlag12 = (bitFlags & 4096) != 0;
        hasFlag13 = (bitFlags & 8192) != 0;
        hasSpreadInSlot0 = (bitFlags & 16384) != 0;
        hasSpreadInSlot2 = (bitFlags & 32768) != 0;
        this.spineCount = spineCount;
        this.spineIndexCount = spineIndexCount;
        this.spineItemCount = spineItemCount;
        this.currentSpineIndex = currentSpineIndex;
        this.firstPageIndex = firstPageIndex;
        this.secondPageIndex = secondPageIndex;
        this.thirdPageIndex = thirdPageIndex;
        this.fourthPageIndex = fourthPageIndex;
        this.fifthPageIndex = fifthPageIndex;
        this.sixthPageIndex = sixthPageIndex;
        // Both page spread ints are ordinals into PageSpread; a value outside it throws
        // ArrayIndexOutOfBoundsException.
        this.firstPageSpread = PageSpread.values()[firstPageSpread];
        this.secondPageSpread = PageSpread.values()[secondPageSpread];

        // Must be computed before the update calls below, which overwrite the flags it compares
        // against.
        boolean haveSpreadFlagsChanged =
                (spreadMetrics[0].getFlags() != spreadFlags0) ||
                        (spreadMetrics[1].getFlags() != spreadFlags1) ||
                        (spreadMetrics[2].getFlags() != spreadFlags2);
        spreadMetrics[0].update(
                fittingScaleFactor0,
                currentReflowableScaleFactor0,
                currentScaleFactor0,
                width0,
                height0,
                spreadFlags0);
        spreadMetrics[1].update(
                fittingScaleFactor1,
                currentReflowableScaleFactor1,
                currentScaleFactor1,
                width1,
                height1,
                spreadFlags1);
        spreadMetrics[2].update(
                fittingScaleFactor2,
                currentReflowableScaleFactor2,
                currentScaleFactor2,
                width2,
                height2,
                spreadFlags2);
        // Every snapshot calls onClosed on each listener. onDestroyed follows only when one of the
        // three spreadFlags values changed.
        for (final ViewerStateListener stateListener : stateListeners) {
            stateListener.onClosed();
            if (haveSpreadFlagsChanged) {
                stateListener.onDestroyed();
            }
        }
    }

    /**
     * Both task callbacks only fan out to the blocking task listeners and change no state.
     */
    @UsedByNative
    private void onFinishBlockingTask() {
        for (final ViewerBlockingTaskListener blockingTaskListener : blockingTaskListeners) {
            blockingTaskListener.onFinishBlockingTask();
        }
    }

    @UsedByNative
    private void onFinishNonBlockingTask() {
        for (final ViewerBlockingTaskListener blockingTaskListener : blockingTaskListeners) {
            blockingTaskListener.onFinishNonBlockingTask();
        }
    }

    /**
     * Both spread callbacks only fan out to the spread state listeners and change no state.
     */
    @UsedByNative
    private void onLoadAdjacentSpread() {
        for (final ViewerSpreadStateListener spreadStateListener : spreadStateListeners) {
            spreadStateListener.onLoadAdjacentSpread();
        }
    }

    @UsedByNative
    private void onFinishResizeImmediately() {
        for (final ViewerSpreadStateListener spreadStateListener : spreadStateListeners) {
            spreadStateListener.onFinishResizeImmediately();
        }
    }

    /**
     * The focus pair is stored before listeners are notified, so a listener calling
     * getSearchFocusIndex reads the new value; listeners receive onZoomChanged.
     */
    @UsedByNative
    private void onSearchMatchFocusUpdated(int index, int subIndex) {
        searchFocusIndex = index;
        searchFocusSubIndex = subIndex;
        for (final ViewerStateListener stateListener : stateListeners) {
            stateListener.onZoomChanged();
        }
    }

    /**
     * Stores the count before notifying listeners through onRenderComplete.
     */
    @UsedByNative
    private void onSearchMatchCountUpdated(int count) {
        searchMatchCount = count;
        for (final ViewerStateListener stateListener : stateListeners) {
            stateListener.onRenderComplete();
        }
    }

    /**
     * Stores the final count before notifying listeners through onScrollEnded.
     */
    @UsedByNative
    private void onSearchFinished(int count) {
        searchMatchCount = count;
        for (final ViewerStateListener stateListener : stateListeners) {
            stateListener.onScrollEnded();
        }
    }

    /**
     * Changes no state and only notifies listeners through onPaginationComplete.
     */
    @UsedByNative
    private void onSearchReachedToEnd() {
        for (final ViewerStateListener stateListener : stateListeners) {
            stateListener.onPaginationComplete();
        }
    }

    /**
     * Each request id is consumed once: its receiver is removed and then handed the object cast to
     * Bitmap.
     */
    @UsedByNative
    private void onGenerateBitmap(int requestId, @NonNull Object bitmap) {
        final BitmapReceiver bitmapReceiver = bitmapReceivers.remove(requestId);
        bitmapReceiver.onBitmapCreated((Bitmap) bitmap);
    }

    /**
     * kind is compared with SelectionBounds.Kind ordinals, and INVALID and COLLAPSED ignore every
     * other argument. Otherwise the direction ints are ordinals into SelectionHandleDirection, and
     * the two indexes and rects become the start and end of a Range that carries isReversing.
     */
    @UsedByNative
    private void onSelectionBoundsChanged(
            @NonNull String selectionKey,
            int kind,
            int index0,
            int left0,
            int top0,
            int right0,
            int bottom0,
            int index1,
            int left1,
            int top1,
            int right1,
            int bottom1,
            int direction0,
            int direction1,
            boolean isReversing) {
        // Every branch assigns exactly one SelectionBounds, and the same instance is passed to all
        // listeners.
        final SelectionBounds selectionBounds;
        if (kind == SelectionBounds.Kind.INVALID.ordinal()) {
            selectionBounds = SelectionBounds.getInvalid();
        } else if (kind == SelectionBounds.Kind.COLLAPSED.ordinal()) {
            selectionBounds = SelectionBounds.getCollapsed();
        } else {
            Rect rect0 = new Rect(left0, top0, right0, bottom0);
            Rect rect1 = new Rect(left1, top1, right1, bottom1);
            SelectionHandleDirection nativeDirection0 = SelectionHandleDirection.values()[direction0];
            SelectionHandleDirection nativeDirection1 = SelectionHandleDirection.values()[direction1];
            PointToPointSelection start = new PointToPointSelection(index0, rect0, nativeDirection0);
            PointToPointSelection end = new PointToPointSelection(index1, rect1, nativeDirection1);
            selectionBounds = SelectionBounds.ofRange(new Range(start, end, isReversing));
        }

        for (final ViewerFeedbackListener feedbackListener : feedbackListeners) {
            feedbackListener.onTextSelected(selectionKey, selectionBounds);
        }
    }

    /**
     * Writes opcode 1, the sub-id and an int; it has no destroy check of its own, and its
     * GraphicsContextImpl callers run ensureCurrent first.
     */
    private void writeCommandWithInt(byte command, int value) {
        int orgPosition = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put(command);
                commandBuffer.putInt(value);
                return;
            } catch (BufferOverflowException e) {
                growCommandBuffer(orgPosition);
            }
        }
    }

    /**
     * Every native call takes the byte-array context handle; compositors and vertex and index
     * arrays get their own handles from the matching create calls.
     */
    private native byte[] nativeCreateContext(float density);

    private native void nativeDestroyContext(byte[] nativeContext);

    private native void nativeAttachDisplay(byte[] nativeContext, Surface surface);

    private native void nativeResizeDisplay(byte[] nativeContext, int width, int height);

    private native void nativeDetachDisplay(byte[] nativeContext);

    private native void nativeLoadBytecode(
            byte[] nativeContext, byte[] buffer, int offset, int length);

    private native void nativeShowPage(byte[] nativeContext, int pageIndex);

    private native void nativeSetViewerClient(byte[] nativeContext, ViewerClient viewerClient);

    private native void nativeSetOpfErrorHandler(
            @NonNull byte[] nativeContext, OpfErrorHandler opfErrorHandler);

    private native void nativeSetNavErrorHandler(
            @NonNull byte[] nativeContext, NavErrorHandler navErrorHandler);

    private native long nativeGetSizeByScaling(byte[] nativeContext, int index, float scaleFactor);

    @NonNull
    private native byte[] nativeCreateCompositor(@NonNull byte[] nativeContext, boolean lightweight);

    private native void nativeAttachSpreadToCompositor(
            @NonNull byte[] nativeContext,
            @NonNull byte[] nativeCompositor,
            int index);

    private native void nativeDetachSpreadFromCompositor(
            @NonNull byte[] nativeContext, int index);

    private native void nativeDestroyCompositor(@NonNull byte[] nativeCompositor);

    private native void nativeBindCompositorAsTexture(
            @NonNull byte[] nativeContext, @NonNull byte[] nativeCompositor);

    private native void nativeSetChromiumParams(@NonNull MarsInitParams initParams);

    private native void nativeOpenContainerViaApi(
            byte[] nativeContext,
            FileProvider fileProvider,
            int scrambleKey,
            int rootFileIndex,
            int progression,
            int nonLinearSpineItemMode);

    @NonNull
    private native byte[] nativeCreateVertexArray(@NonNull byte[] nativeContext, int capacity);

    @NonNull
    private native byte[] nativeCreateIndexArray(@NonNull byte[] nativeContext, int capacity);

    private native void nativeDestroyVertexArray(@NonNull byte[] nativeVertexArray);

    private native void nativeDestroyIndexArray(@NonNull byte[] nativeIndexArray);

    private native void nativeUpdateVertexArray(
            @NonNull byte[] nativeContext,
            @NonNull byte[] nativeVertexArray, @NonNull ByteBuffer data);

    private native void nativeUpdateIndexArray(@NonNull byte[] nativeContext,
                                               @NonNull byte[] nativeIndexArray,
                                               @NonNull ByteBuffer data);

    private native void nativeBindVertexArray(
            @NonNull byte[] nativeContext, @NonNull byte[] nativeVertexArray);

    private native void nativeBindIndexArray(
            @NonNull byte[] nativeContext, @NonNull byte[] nativeIndexArray);

    /**
     * Returns false only to end the batch; a thrown IOException aborts it instead.
     */
    private interface MessageHandler {
        boolean handleMessage(DataInput dataInput) throws IOException;
    }

    /**
     * Forwards each OPF callback to the user's handler. A true answer is passed back to native and
     * sets errorReported, while a false answer or a missing handler returns false and records
     * nothing. Three true answers still yield a single EPUB_BROKEN_OPF when message 6 arrives.
     */
    private class InternalOpfErrorHandler implements OpfErrorHandler {
        boolean errorReported = false;

        @Override
        public boolean onUniqueIdentifierNotSpecified() {
            if (opfErrorHandler != null && opfErrorHandler.onUniqueIdentifierNotSpecified()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onUniqueIdentifierNotFound() {
            if (opfErrorHandler != null && opfErrorHandler.onUniqueIdentifierNotFound()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onItemMediaTypeNotSpecified() {
            if (opfErrorHandler != null && opfErrorHandler.onItemMediaTypeNotSpecified()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onItemResourceNotFound() {
            if (opfErrorHandler != null && opfErrorHandler.onItemResourceNotFound()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onItemrefToNonExistentItem() {
            if (opfErrorHandler != null && opfErrorHandler.onItemrefToNonExistentItem()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onInvalidMetadataViewportValue() {
            if (opfErrorHandler != null && opfErrorHandler.onInvalidMetadataViewportValue()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        /**
         * Called by message 1 and by notifyOpfErrorIfNeeded, so a flagged error is reported at
         * most once.
         */
        private void resetError() {
            errorReported = false;
        }

        /**
         * The flag is cleared before listeners run, so each run of flagged callbacks produces a
         * single notification.
         */
        private void notifyOpfErrorIfNeeded() {
            if (!errorReported) return;
            resetError();
            for (final ViewerErrorListener errorListener : errorListeners) {
                errorListener.onError(new ViewerError(ViewerError.ErrorCodeType.EPUB_BROKEN_OPF));
            }
        }
    }

    /**
     * Uses the same forwarding and flag scheme for nav callbacks, reported as EPUB_BROKEN_NAV.
     */
    private class InternalNavErrorHandler implements NavErrorHandler {
        boolean errorReported = false;

        @Override
        public boolean onUnexpectedXhtmlNamespace() {
            if (navErrorHandler != null && navErrorHandler.onUnexpectedXhtmlNamespace()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTocNotFound() {
            if (navErrorHandler != null && navErrorHandler.onTocNotFound()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onUnrecognizedChildElement() {
            if (navErrorHandler != null && navErrorHandler.onUnrecognizedChildElement()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onEmptyItemExists() {
            if (navErrorHandler != null && navErrorHandler.onEmptyItemExists()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onNamelessItemExists() {
            if (navErrorHandler != null && navErrorHandler.onNamelessItemExists()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onAElementWithoutHrefExists() {
            if (navErrorHandler != null && navErrorHandler.onAElementWithoutHrefExists()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onSpanElementWithoutSublistExists() {
            if (navErrorHandler != null && navErrorHandler.onSpanElementWithoutSublistExists()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean onNoListAfterHeading() {
            if (navErrorHandler != null && navErrorHandler.onNoListAfterHeading()) {
                errorReported = true;
                return true;
            }
            return false;
        }

        private void resetError() {
            errorReported = false;
        }

        private void notifyNavErrorIfNeeded() {
            if (!errorReported) return;
            resetError();
            for (final ViewerErrorListener errorListener : errorListeners) {
                errorListener.onError(new ViewerError(ViewerError.ErrorCodeType.EPUB_BROKEN_NAV));
            }
        }
    }

    /**
     * Ids count up from 0 in the order of add: the first receiver gets 0 and the next 1. add is
     * synchronized, and remove returns the stored receiver and drops the entry.
     */
    private static class AutoIncrementIdMap<T> {
        private final SparseArray<T> receivers = new SparseArray<>();
        private int nextId = 0;

        synchronized int add(@NonNull T receiver) {
            receivers.put(nextId, receiver);
            return nextId++;
        }

        @NonNull
        T remove(int requestId) {
            T receiver = receivers.get(requestId);
            receivers.remove(requestId);
            return receiver;
        }
    }

    /**
     * Created by message 4. Its matrix collects translate and scale calls and is sent along with
     * each draw; beginDraw, translate and scale skip ensureCurrent, while every other method
     * checks it.
     */
    private class GraphicsContextImpl implements GraphicsContext {
        /**
         * A column-major 4×4 matrix as android.opengl.Matrix uses it; indexes 12 to 14 hold the
         * translation.
         */
        @NonNull
        private float[] matrix = new float[16];

        GraphicsContextImpl() {
            beginDraw();
        }

        @Override
        @NonNull
        public IndexArray createIndexArray(int capacity) {
            ensureCurrent();
            return new IndexArrayImpl(capacity);
        }

        @Override
        @NonNull
        public VertexArray createVertexArray(int capacity) {
            ensureCurrent();
            return new VertexArrayImpl(capacity);
        }

        /**
         * Sends the enum ordinal through writeCommandWithInt with sub-id 8.
         */
        @Override
        public void setCullMode(@NonNull CullMode cullMode) {
            ensureCurrent();
            writeCommandWithInt((byte) 8, cullMode.ordinal());
        }

        @Override
        public void resetState() {
            ensureCurrent();

            int orgPosition = commandBuffer.position();
            while (true) {
                try {
                    commandBuffer.put((byte) 6);
                    return;
                } catch (BufferOverflowException e) {
                    growCommandBuffer(orgPosition);
                }
            }
        }

        @Override
        public void setBlendEnabled(boolean enabled) {
            ensureCurrent();
            writeCommandWithInt((byte) 12, enabled ? 1 : 0);
        }

        /**
         * argb goes out unchanged here, unlike writeColorCommandArgb, which reorders the channels.
         */
        @Override
        public void setClearColor(int argb) {
            ensureCurrent();
            writeCommandWithInt((byte) 10, argb);
        }

        @Override
        public void setColor(int argb) {
            ensureCurrent();
            writeCommandWithInt((byte) 11, argb);
        }

        /**
         * Each draw queues the current matrix (command 5, 65 bytes) and then command 4, and
         * flushes at once, so every draw call becomes its own native batch together with anything
         * queued before it.
         */
        @Override
        public void drawPrimitives(@NonNull PrimitiveType primitiveType, int offset, int count) {
            ensureCurrent();
            sendMatrix();

            // orgPosition is taken after sendMatrix, so on overflow only command 4 is rewritten
            // and the matrix already in the buffer is kept.
            int orgPosition = commandBuffer.position();
            while (true) {
                try {
                    commandBuffer.put((byte) 4);
                    commandBuffer.put((byte) primitiveType.ordinal());
                    commandBuffer.putInt(offset);
                    commandBuffer.putInt(count);
                } catch (BufferOverflowException e) {
                    growCommandBuffer(orgPosition);
                    continue;
                }
                flushCommands();
                return;
            }
        }

        /**
         * Resets the matrix to identity; the constructor calls this, so each new context starts
         * untransformed.
         */
        @Override
        public void beginDraw() {
            matrix[0] = 1;
            matrix[1] = 0;
            matrix[2] = 0;
            matrix[3] = 0;
            matrix[4] = 0;
            matrix[5] = 1;
            matrix[6] = 0;
            matrix[7] = 0;
            matrix[8] = 0;
            matrix[9] = 0;
            matrix[10] = 1;
            matrix[11] = 0;
            matrix[12] = 0;
            matrix[13] = 0;
            matrix[14] = 0;
            matrix[15] = 1;
        }

        /**
         * translateM multiplies on the right: after beginDraw, translate(10, 20, 0) puts 10 and 20
         * at indexes 12 and 13, and a following scale(2, 2, 1) scales only the first columns, so a
         * vertex at (1, 1) ends at (12, 22).
         */
        @Override
        public void translate(float x, float y, float z) {
            Matrix.translateM(matrix, 0, x, y, z);
        }

        @Override
        public void scale(float x, float y, float z) {
            Matrix.scaleM(matrix, 0, x, y, z);
        }

        /**
         * Sends all 16 floats as one command, so an overflow rewrites the whole matrix.
         */
        private void sendMatrix() {
            ensureCurrent();

            int orgPosition = commandBuffer.position();
            while (true) {
                try {
                    commandBuffer.put((byte) 5);
                    for (int i = 0; i < 16; i++) {
                        commandBuffer.putFloat(matrix[i]);
                    }
                    return;
                } catch (BufferOverflowException e) {
                    growCommandBuffer(orgPosition);
                }
            }
        }

        /**
         * Throws when the core is destroyed, when the caller is off the main thread, or when
         * message 4 or detachDisplay has replaced this context.
         */
        private void ensureCurrent() {
            ensureNotDestroyed();
            ensureMainThread();

            if (this != graphicsContext) {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Wraps a native compositor handle created on construction; destroy frees it once, and later
     * calls throw from ensureAlive.
     */
    private class CompositorImpl implements Compositor {
        private byte[] nativeHandle;

        CompositorImpl(boolean lightweight) {
            nativeHandle = nativeCreateCompositor(nativeContext, lightweight);
        }

        /**
         * Calling destroy a second time sees a null handle and does nothing.
         */
        @Override
        public void destroy() {
            ensureNotDestroyed();
            ensureMainThread();

            if (nativeHandle != null) {
                nativeDestroyCompositor(nativeHandle);
                nativeHandle = null;
            }
        }

        /**
         * Slots range from 0 to 2, the same as the spread indexes.
         */
        @Override
        public void attachSpread(int slot) {
            ensureAlive();
            if (slot < 0 || 3 <= slot) {
                throw new IllegalArgumentException();
            }

            nativeAttachSpreadToCompositor(nativeContext, nativeHandle, slot);
        }

        @Override
        public void bindAsTexture() {
            ensureAlive();
            nativeBindCompositorAsTexture(nativeContext, nativeHandle);
        }

        private void ensureAlive() {
            ensureNotDestroyed();
            ensureMainThread();

            if (nativeHandle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }
    }

    /**
     * Keeps a CPU copy of capacity vertices, 24 bytes each: position floats at 0, texture
     * coordinates at 12 and color at 20. Setters write into the copy and mark it dirty, and commit
     * uploads it. Example: index 2 writes its position at byte 48, texture coordinates at 60 and
     * color at 68.
     */
    private class VertexArrayImpl implements VertexArray {
        private byte[] nativeHandle;
        private ByteBuffer buffer;
        private boolean dirty;
        private int capacity;
        private int cursor;

        VertexArrayImpl(int capacity) {
            if (capacity < 0) {
                throw new IllegalArgumentException();
            }

            ensureNotDestroyed();
            ensureMainThread();

            nativeHandle = nativeCreateVertexArray(nativeContext, capacity);
            // Native byte order is used so the floats match the platform's layout.
            buffer = ByteBuffer.allocateDirect(capacity * 24).order(ByteOrder.nativeOrder());
            dirty = true;
            this.capacity = capacity;
            // -1 means no vertex is selected, and the setters throw until setIndex is called.
            cursor = -1;
        }

        /**
         * After destroy this returns without freeing the handle, since the native context is gone;
         * otherwise it frees the handle once, and later calls throw from ensureAlive.
         */
        @Override
        public void release() {
            ensureMainThread();

            if (nativeContext == null) {
                return;
            }

            if (nativeHandle != null) {
                nativeDestroyVertexArray(nativeHandle);
                nativeHandle = null;
            }
        }

        /**
         * Valid indexes run from 0 to capacity - 1; the cursor stays on that vertex for the
         * setters that follow.
         */
        @Override
        public void setIndex(int index) {
            ensureAlive();
            if (index < 0 || capacity <= index) {
                throw new IllegalArgumentException();
            }

            cursor = index;
        }

        /**
         * Only dirty is set here; nothing reaches native until commit.
         */
        @Override
        public void setPosition(float x, float y, float z) {
            ensureAlive();
            ensureCursorSet();

            ((Buffer) buffer).position(cursor * 24);
            buffer.putFloat(x)
                    .putFloat(y)
                    .putFloat(z);
            dirty = true;
        }

        @Override
        public void setTexCoord(float u, float v) {
            ensureAlive();
            ensureCursorSet();

            ((Buffer) buffer).position(cursor * 24 + 12);
            buffer.putFloat(u)
                    .putFloat(v);
            dirty = true;
        }

        /**
         * Bytes are stored in R, G, B, A order: 0xFF336699 stores 0x33, 0x66, 0x99, 0xFF.
         */
        @Override
        public void setColor(int argb) {
            ensureAlive();
            ensureCursorSet();

            ((Buffer) buffer).position(cursor * 24 + 12 + 8);
            buffer.put((byte) ((argb >> 16) & 0xFF))
                    .put((byte) ((argb >> 8) & 0xFF))
                    .put((byte) (argb & 0xFF))
                    .put((byte) ((argb >> 24) & 0xFF));
            dirty = true;
        }

        /**
         * dirty starts true, so the first commit uploads even if no setter ran; later commits
         * upload only after a setter changed the copy.
         */
        @Override
        public void commit() {
            ensureAlive();

            if (dirty) {
                nativeUpdateVertexArray(nativeContext, nativeHandle, buffer);
                dirty = false;
            }
        }

        /**
         * Binds the native array as last uploaded; changes reach native only through commit.
         */
        @Override
        public void bind() {
            ensureAlive();
            nativeBindVertexArray(nativeContext, nativeHandle);
        }

        private void ensureAlive() {
            ensureNotDestroyed();
            if (nativeHandle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }

        private void ensureCursorSet() {
            if (cursor < 0) {
                throw new IllegalStateException("setIndex hasn't been called.");
            }
        }
    }

    /**
     * Keeps a CPU copy of 16-bit indexes, two bytes each in native order; set writes at index * 2,
     * so index 3 lands at byte 6.
     */
    private class IndexArrayImpl implements IndexArray {
        private byte[] nativeHandle;
        private ByteBuffer buffer;
        private boolean dirty;
        private int count;

        IndexArrayImpl(int capacity) {
            if (capacity < 0) {
                throw new IllegalArgumentException();
            }

            ensureNotDestroyed();
            ensureMainThread();

            nativeHandle = nativeCreateIndexArray(nativeContext, capacity);
            // Two bytes per index match the 0 to 0xFFFF range that set enforces.
            buffer = ByteBuffer.allocateDirect(capacity * 2).order(ByteOrder.nativeOrder());
            dirty = true;
            // The count is fixed at the capacity, and capacity reports it whether or not any index
            // was set.
            count = capacity;
        }

        @Override
        public void release() {
            ensureMainThread();

            if (nativeContext == null) {
                return;
            }

            if (nativeHandle != null) {
                nativeDestroyIndexArray(nativeHandle);
                nativeHandle = null;
            }
        }

        @Override
        public int capacity() {
            ensureAlive();
            return count;
        }

        /**
         * Index and value checks run before ensureAlive. A value of 65535 is stored as the short
         * -1, which has the same 16 bits.
         */
        @Override
        public void set(int index, int value) {
            if (index < 0 || count <= index) {
                throw new IllegalArgumentException();
            }
            if (value < 0 || 0xFFFF < value) {
                throw new IllegalArgumentException("Index must be 16-bit unsigned integer.");
            }
            ensureAlive();

            // This put uses an absolute offset, so it leaves the buffer position unchanged.
            buffer.putShort(index * 2, (short) value);
            dirty = true;
        }

        /**
         * Uploads only when set changed the buffer since the last upload.
         */
        @Override
        public void commit() {
            ensureAlive();
            ensureMainThread();

            if (dirty) {
                nativeUpdateIndexArray(nativeContext, nativeHandle, buffer);
                dirty = false;
            }
        }

        @Override
        public void bind() {
            ensureAlive();
            ensureMainThread();

            nativeBindIndexArray(nativeContext, nativeHandle);
        }

        private void ensureAlive() {
            ensureNotDestroyed();
            if (nativeHandle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }
    }

    /**
     * Native asks this client for the default video poster's MIME type and stream; either may be
     * null.
     */
    @UsedByNative
    interface ViewerClient {
        @Nullable
        @UsedByNative
        String getDefaultVideoPosterMimeType();

        @Nullable
        @UsedByNative
        InputStream getDefaultVideoPosterStream();
    }
}
