/*
 * Positions three spread slots in view coordinates through the viewer core (slot 0 the previous
 * spread, slot 1 the current one, slot 2 the next) and turns drags, flings and zooms into moves of
 * those bounds. No scroll position is stored: getScrollX and getScrollY derive it from slot 1's
 * bounds, with 0 meaning aligned to the start and negative meaning scrolled into the content,
 * inside [getMinScroll, 0]. OverScroller animates in those derived coordinates and computeScroll
 * replays each step through scrollBy, which may begin an edge page turn and drags the neighbours
 * along. setViewSize marks layout pending; applyLayout, reached through adjustEdges, lays out slot
 * 1 then both neighbours once loading ends and notifies the listener after flushing the viewer
 * core.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.mars.core.epub.PageSpread;
import jp.welvimex.android.mars.core.util.Size;

class MarsScroller {
    private final ViewerCore viewerCore;
    private final MarsView.ContentViewStyle style;
    private final OverScroller overScroller;
    /**
     * When null, notifySpreadChanged and layoutPrimarySpread still run but skip the callbacks.
     */
    @Nullable
    private ScrollerSpreadStateListener spreadStateListener;
    private boolean vertical = false;
    private boolean zoomEnabled = false;
    private MarsView.PageTransitionAnimation transitionAnimation = MarsView.PageTransitionAnimation.SLIDE;
    private int viewWidth;
    private int viewHeight;
    private SpreadFitType spreadFitType = SpreadFitType.CENTER;
    /**
     * Set by setViewSize and cleared only at the end of applyLayout, which returns early while
     * loading, so a pending layout survives until content is ready.
     */
    private boolean layoutPending;
    /**
     * Starts null; until set, neither orientation check in resolveFitType can match.
     */
    private ScreenOrientation screenOrientation;

    MarsScroller(@NonNull Context context,
                 @NonNull ViewerCore viewerCore,
                 @NonNull MarsView.ContentViewStyle style) {
        this.viewerCore = viewerCore;
        this.style = style;
        overScroller = new OverScroller(context, new AccelerateDecelerateInterpolator());
        // Zeroes all slots so getScrollX and getScrollY return 0 until a layout runs; the listener
        // is not yet set, so this notification reaches only the viewer core.
        resetPages();
    }

    void setSpreadStateListener(@Nullable ScrollerSpreadStateListener listener) {
        this.spreadStateListener = listener;
    }

    void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        layoutPending = true;
    }

    /**
     * The step is previous minus current, and scrollBy moves slot 1 by its negation, so the
     * derived scroll follows the scroller: currX going from -100 to -110 gives xOffset 10, the
     * spread moves by -10 and getScrollX reads -110. Returns true while the animation runs so the
     * caller keeps requesting frames.
     */
    boolean computeScroll() {
        int previousX = overScroller.getCurrX();
        int previousY = overScroller.getCurrY();
        if (overScroller.computeScrollOffset()) {
            int xOffset = previousX - overScroller.getCurrX();
            int yOffset = previousY - overScroller.getCurrY();
            scrollBy(xOffset, yOffset);
            notifySpreadChanged();
            return true;
        }
        return false;
    }

    /**
     * Offsets are applied negated to slot bounds: a positive xOffset moves the spreads left by
     * that many pixels and lowers getScrollX by the same amount.
     */
    void scrollBy(int xOffset, int yOffset) {
        if (xOffset == 0 && yOffset == 0) {
            return;
        }
        // Detect edge turn-page.
        if (isVertical()) {
            if ((!viewerCore.isRightToLeft() && yOffset < 0) || (viewerCore.isRightToLeft() && yOffset > 0)) {
                if (isEdgeTurnBackward(xOffset, yOffset)) viewerCore.beginPageTurnForward();
            } else if ((!viewerCore.isRightToLeft() && yOffset > 0) || (viewerCore.isRightToLeft() && yOffset < 0)) {
                if (isEdgeTurnForward(xOffset, yOffset)) viewerCore.beginPageTurnBackward();
            }
        } else {
            if (xOffset > 0) {
                if (isEdgeTurnForward(xOffset, yOffset)) viewerCore.beginPageTurnBackward();
            } else if (xOffset < 0) {
                if (isEdgeTurnBackward(xOffset, yOffset)) viewerCore.beginPageTurnForward();
            }
        }

        // Check for overflow.
        int beforeOverflow = getOverflow();
        viewerCore.offsetSpreadRect(1, -xOffset, -yOffset);
        // Only the step that takes slot 1 from in range into overflow re-lays out the neighbours
        // from slot 1's new position; a step inside the range or already in overflow moves them
        // along instead.
        if (beforeOverflow == 0 && getOverflow() != 0) {
            layoutSpreads();
        } else if (!isCurlIdle()) {
            if (isVertical()) {
                xOffset = 0;
            } else {
                yOffset = 0;
            }
            if (getPreviousPageWidth() != 0) {
                viewerCore.offsetSpreadRect(0, -xOffset, -yOffset);
            }
            if (getNextPageWidth() != 0) {
                viewerCore.offsetSpreadRect(2, -xOffset, -yOffset);
            }
        }
    }

    void startAnimatedScroll(int destX, int destY, int duration) {
        int oldX = getScrollX();
        int oldY = getScrollY();
        // Starts from the derived scroll, so destX and destY are in the same coordinates as
        // getScrollX and getScrollY.
        overScroller.startScroll(oldX, oldY, destX - oldX, destY - oldY, duration);
    }

    void fling(float velocityX, float velocityY) {
        int startX = getScrollX();
        int startY = getScrollY();
        // The scroll range is [viewWidth - contentWidth, 0] on each axis: a 1000 px view over 1500
        // px of content flings within [-500, 0].
        overScroller.fling(
                startX,
                startY,
                (int) velocityX,
                (int) velocityY,
                getMinScrollX(),
                0,
                getMinScrollY(),
                0
        );
    }

    /**
     * Keeps slot 1's top-left corner fixed and resizes it from its fitted size, then re-lays out
     * the neighbours; the neighbours read the new fit scale from slot 1's bounds.
     */
    void zoomBy(float scaleBy) {
        SpreadFitType fitType = getPrimaryFitType();
        Size pageSize = getPageSize(getPageScale() * scaleBy);
        int left = getPageX();
        int top = getPageY();
        int right = (int) (left + getSpreadWidth(fitType, pageSize) * scaleBy);
        int bottom = (int) (top + getSpreadHeight(fitType, pageSize) * scaleBy);
        viewerCore.setSpreadBounds(1, left, top, right, bottom);
        layoutSpreads();
    }

    /**
     * Current zoom relative to the fitted size, taking the larger axis: slot 1 at 2000 px wide
     * under CENTER fit in a 1000 px view gives 2.0. Returns 1 while loading so callers never
     * divide by an unset size.
     */
    float getFitScale() {
        if (isLoading()) {
            return 1;
        }
        SpreadFitType fitType = getPrimaryFitType();
        Size pageSize = getPageSize(getPageScale());
        float scaleToWidth = ((float) getPageWidth() / getSpreadWidth(fitType, pageSize));
        float scaleToHeight = ((float) getPageHeight() / getSpreadHeight(fitType, pageSize));
        return Math.max(scaleToWidth, scaleToHeight);
    }

    void notifySpreadChanged() {
        // The viewer core applies the pending bounds and commands before the listener is told.
        viewerCore.flushLayout();
        viewerCore.flushCommands();
        if (spreadStateListener != null) {
            spreadStateListener.onSpreadChanged();
        }
    }

    boolean isFinished() {
        return overScroller.isFinished();
    }

    void abortAnimation() {
        overScroller.abortAnimation();
    }

    int getViewWidth() {
        return viewWidth;
    }

    int getViewHeight() {
        return viewHeight;
    }

    boolean isLayoutPending() {
        return layoutPending;
    }

    void applyLayout() {
        // Leaves layoutPending set, so a later adjustEdges retries once loading ends.
        if (isLoading()) {
            return;
        }
        // Slot 1 goes first because both neighbours are positioned from its bounds and from the
        // fit scale read from them.
        layoutPrimarySpread();
        layoutSpreads();
        notifySpreadChanged();
        layoutPending = false;
    }

    void layoutSpreads() {
        layoutPreviousSpread();
        layoutNextSpread();
    }

    /**
     * Without a pending layout, only neighbours whose width is still 0 are laid out, and the
     * listener is notified once if either was.
     */
    void adjustEdges() {
        if (layoutPending) {
            applyLayout();
        } else {
            boolean invalidate = false;
            if (getPreviousPageWidth() == 0) {
                layoutPreviousSpread();
                invalidate = true;
            }
            if (getNextPageWidth() == 0) {
                layoutNextSpread();
                invalidate = true;
            }
            if (invalidate) {
                notifySpreadChanged();
            }
        }
    }

    /**
     * Never below the view size, so getMinScrollX and getMinScrollY are never positive.
     */
    int getContentWidth() {
        return Math.max(getPageWidth(), viewWidth);
    }

    int getContentHeight() {
        return Math.max(getPageHeight(), viewHeight);
    }

    /**
     * Reuses the fresh PointF from getCenterOffset and returns scroll minus (point minus centring
     * offset): scrollX -100, x 300, offset.x 50 gives -350.
     */
    @NonNull
    PointF computeScrollToPoint(float x, float y) {
        PointF offset = getCenterOffset();
        offset.set(getScrollX() - (x - offset.x), getScrollY() - (y - offset.y));
        return offset;
    }

    /**
     * Margins that centre the fitted spread at the current fit scale, 0 on an axis it fills: a
     * 1000 px view with an 800 px scaled width gives x 100.
     */
    @NonNull
    PointF getCenterOffset() {
        float scale = getFitScale();
        SpreadFitType fitType = getPrimaryFitType();
        Size pageSize = getPageSize(1.0f);
        int scaledWidth = (int) (getSpreadWidth(fitType, pageSize) * scale);
        int scaledHeight = (int) (getSpreadHeight(fitType, pageSize) * scale);
        float x = (scaledWidth < viewWidth) ? ((viewWidth - scaledWidth) / 2f) : 0;
        float y = (scaledHeight < viewHeight) ? ((viewHeight - scaledHeight) / 2f) : 0;
        return new PointF(x, y);
    }

    /**
     * A page narrower than the view counts its centring margin as scroll 0: an 800 px page at left
     * 100 in a 1000 px view gives 0, a 1500 px page at left -200 gives -200, and width 0 gives 0.
     */
    int getScrollX() {
        int width = getPageWidth();
        if (width == 0) {
            return 0;
        } else {
            final int marginX = (Math.max(width, viewWidth) - width) / 2;
            return getPageX() - marginX;
        }
    }

    int getScrollY() {
        int height = getPageHeight();
        if (height == 0) {
            return 0;
        } else {
            final int marginY = (Math.max(height, viewHeight) - height) / 2;
            return getPageY() - marginY;
        }
    }

    int getOverflow() {
        return isVertical()
                ? getVerticalOverflow()
                : getHorizontalOverflow();
    }

    /**
     * Positive when past the start, negative when past the end, 0 within [getMinScrollX, 0]: with
     * minimum -500, scroll -520 gives -20.
     */
    int getHorizontalOverflow() {
        final int scrollX = getScrollX();
        if (scrollX > 0) {
            return scrollX;
        } else {
            final int minScrollX = getMinScrollX();
            if (scrollX < minScrollX) {
                return scrollX - minScrollX;
            } else {
                return 0;
            }
        }
    }

    int getVerticalOverflow() {
        final int scrollY = getScrollY();
        if (scrollY > 0) {
            return scrollY;
        } else {
            final int minScrollY = getMinScrollY();
            if (scrollY < minScrollY) {
                return scrollY - minScrollY;
            } else {
                return 0;
            }
        }
    }

    int getMinScrollX() {
        return viewWidth - getContentWidth();
    }

    int getMinScrollY() {
        return viewHeight - getContentHeight();
    }

    /**
     * Always false while curl-idle. Otherwise a positive offset qualifies if the content is not at
     * its start or a spread lies on that side, and a negative offset likewise toward the end.
     */
    boolean shouldGoToNextSpread(float xOffset, float yOffset) {
        if (isCurlIdle()) {
            return false;
        }
        if (isVertical()) {
            int top = getScrollY();
            return (yOffset > 0 && (top < 0 || canScrollUpward())) || (yOffset < 0 && (top > getMinScrollY() || canScrollDownward()));
        } else {
            int left = getScrollX();
            return (xOffset > 0 && (left < 0 || canScrollLeft())) || (xOffset < 0 && (left > getMinScrollX() || canScrollRight()));
        }
    }

    /**
     * False while curl-idle or while slot 1 overflows on the main axis. Cross-axis motion then
     * returns true; main-axis motion returns true only if there is room to scroll in its
     * direction.
     */
    boolean shouldGoToPreviousSpread(float xOffset, float yOffset) {
        if (isCurlIdle()) {
            return false;
        }
        int left = getScrollX();
        int minScrollX = getMinScrollX();
        int top = getScrollY();
        int minScrollY = getMinScrollY();
        if (isVertical()) {
            if (top > 0 || top < minScrollY) {
                return false;
            }
        } else {
            if (left > 0 || left < minScrollX) {
                return false;
            }
        }
        if (!isMainAxisMotion(xOffset, yOffset)) {
            return true;
        } else if (isVertical()) {
            return yOffset > 0 ? top < 0 : top > minScrollY;
        } else {
            return xOffset > 0 ? left < 0 : left > minScrollX;
        }

    }

    /**
     * Uses strict comparison, so an exact diagonal such as (10, 10) is never main-axis motion.
     */
    boolean isMainAxisMotion(float xOffset, float yOffset) {
        return isVertical()
                ? (Math.abs(xOffset) < Math.abs(yOffset))
                : (Math.abs(xOffset) > Math.abs(yOffset));
    }

    /**
     * Applies only when no neighbour lies on that side and shrinks the delta so the scroll (scroll
     * minus delta) stops at the edge: deltaX -50 at scrollX -20 returns -20, landing on 0.
     */
    float clampHorizontalScroll(float deltaX) {
        if (deltaX < 0 && !canScrollLeft()) {
            float scrollX = getScrollX();
            if (scrollX - deltaX > 0) {
                return scrollX;
            }
        } else if (deltaX > 0 && !canScrollRight()) {
            final int scrollX = getScrollX();
            final int maxX = getMinScrollX();
            if (scrollX - deltaX < maxX) {
                return scrollX - maxX;
            }
        }
        return deltaX;
    }

    float clampVerticalScroll(float deltaY) {
        if (deltaY < 0 && !canScrollUpward()) {
            float scrollY = getScrollY();
            if (scrollY - deltaY > 0) {
                return scrollY;
            }
        } else if (deltaY > 0 && !canScrollDownward()) {
            final int scrollY = getScrollY();
            final int maxY = getMinScrollY();
            if (scrollY - deltaY < maxY) {
                return scrollY - maxY;
            }
        }
        return deltaY;
    }

    /**
     * Same edge clamp without the neighbour check: left 0, minimum -500, deltaX 600 gives 500,
     * landing exactly on -500.
     */
    float snapHorizontalScroll(float deltaX) {
        int left = getScrollX();
        if (left - deltaX > 0) {
            return left;
        }
        int right = getMinScrollX();
        if (left - deltaX < right) {
            return left - right;
        }
        return deltaX;
    }

    float snapVerticalScroll(float deltaY) {
        int top = getScrollY();
        if (top - deltaY > 0) {
            return top;
        }
        int bottom = getMinScrollY();
        if (top - deltaY < bottom) {
            return top - bottom;
        }
        return deltaY;
    }

    boolean isVertical() {
        return vertical;
    }

    void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    void setTransitionAnimation(@NonNull MarsView.PageTransitionAnimation animation) {
        transitionAnimation = animation;
    }

    @NonNull
    MarsView.PageTransitionAnimation getTransitionAnimation() {
        return transitionAnimation;
    }

    /**
     * True only for horizontal curl mode with content loaded, unzoomed (fit scale exactly 1.0), no
     * larger than the view on either axis and not overflowing; scrollBy and the neighbour layouts
     * then keep the neighbours pinned.
     */
    boolean isCurlIdle() {
        return transitionAnimation == MarsView.PageTransitionAnimation.CURL
                && !isVertical()
                && !isLoading()
                && getFitScale() == 1.0f
                && getMinScrollX() >= 0
                && getMinScrollY() >= 0
                && getOverflow() == 0;
    }

    /**
     * Right-to-left reading swaps which neighbour slot lies above the current spread.
     */
    boolean canScrollUpward() {
        if (!isVertical()) {
            return false;
        }
        if (viewerCore.isRightToLeft()) {
            return viewerCore.hasSpreadInSlot2();
        } else {
            return viewerCore.hasSpreadInSlot0();
        }
    }

    boolean canScrollDownward() {
        if (!isVertical()) {
            return false;
        }
        if (viewerCore.isRightToLeft()) {
            return viewerCore.hasSpreadInSlot0();
        } else {
            return viewerCore.hasSpreadInSlot2();
        }
    }

    boolean canScrollLeft() {
        if (isVertical()) {
            return false;
        }
        return viewerCore.hasSpreadInSlot0();
    }

    boolean canScrollRight() {
        if (isVertical()) {
            return false;
        }
        return viewerCore.hasSpreadInSlot2();
    }

    void setScreenOrientation(@NonNull ScreenOrientation screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    void setSpreadFitType(@NonNull SpreadFitType fitType) {
        this.spreadFitType = fitType;
    }

    /**
     * Uses the fitted size at scale 1.0, so current zoom does not affect the answer.
     */
    boolean isHeightOverflowing() {
        SpreadFitType fitType = getPrimaryFitType();
        Size pageSize = getPageSize(1.0f);
        int fitHeight = getSpreadHeight(fitType, pageSize);
        return fitHeight > viewHeight;
    }

    boolean isWidthOverflowing() {
        SpreadFitType fitType = getPrimaryFitType();
        Size pageSize = getPageSize(1.0f);
        int fitWidth = getSpreadWidth(fitType, pageSize);
        return fitWidth > viewWidth;
    }

    /**
     * Holds up to two entries; a page is dropped when getPageRect returns null.
     */
    @NonNull
    List<MarsView.PageStatus> getPageStatuses() {
        List<MarsView.PageStatus> statuses = new ArrayList<>();
        RectF firstPageRect = getPageRect(viewerCore.getFirstPageSpread());
        if (firstPageRect != null) {
            MarsView.PageStatus firstPageStatus = new MarsView.PageStatus(
                    viewerCore.getFirstPageIndex(),
                    viewWidth,
                    viewHeight,
                    firstPageRect
            );
            statuses.add(firstPageStatus);
        }
        RectF secondPageRect = getPageRect(viewerCore.getSecondPageSpread());
        if (secondPageRect != null) {
            MarsView.PageStatus secondPageStatus = new MarsView.PageStatus(
                    viewerCore.getSecondPageIndex(),
                    viewWidth,
                    viewHeight,
                    secondPageRect
            );
            statuses.add(secondPageStatus);
        }
        return statuses;
    }

    @Nullable
    private RectF getPageRect(@NonNull PageSpread spread) {
        if (isLoading()) {
            return null;
        }
        final Rect spreadRect = viewerCore.getSpreadRect(1);
        // Under CENTER fit the margins centre the scaled page inside slot 1; other fit types use
        // no margins.
        Size pageSize = getPageSize(getFitScale() * getPageScale());
        final float pageWidth = getPageWidth();
        final float pageHeight = getPageHeight();
        float marginX = 0;
        float marginY = 0;
        if (getPrimaryFitType() == SpreadFitType.CENTER) {
            marginX = pageWidth > pageSize.width ? ((pageWidth - pageSize.width) / 2f) : 0;
            marginY = pageHeight > pageSize.height ? ((pageHeight - pageSize.height) / 2f) : 0;
        }
        float x, y, width, height;
        // RectF takes left, top, right and bottom, so width and height here are edge coordinates.
        // Left and right pages split slot 1 at its centre: a 0 to 1000 rect with no margins gives
        // 0 to 500 and 500 to 1000.
        switch (spread) {
            case PAGE_SPREAD_CENTER:
                x = spreadRect.left + marginX;
                y = spreadRect.top + marginY;
                width = spreadRect.right - marginX;
                height = spreadRect.bottom - marginY;
                break;
            case PAGE_SPREAD_LEFT:
                x = spreadRect.left + marginX;
                y = spreadRect.top + marginY;
                width = spreadRect.centerX();
                height = spreadRect.bottom - marginY;
                break;
            case PAGE_SPREAD_RIGHT:
                x = spreadRect.centerX();
                y = spreadRect.top + marginY;
                width = spreadRect.right - marginX;
                height = spreadRect.bottom - marginY;
                break;
            case PAGE_SPREAD_ANY:
                return null;
            default:
                throw new IllegalArgumentException();
        }
        // Kept only if it starts inside the view and ends past its top-left corner.
        if (x < viewWidth && y < viewHeight && width > 0 && height > 0) {
            return new RectF(x, y, width, height);
        } else {
            return null;
        }
    }

    private void layoutPrimarySpread() {
        final SpreadFitType fitType = getPrimaryFitType();
        final Size page = getPageSize(1.0f);
        final int pageWidth = getSpreadWidth(fitType, page);
        final int pageHeight = getSpreadHeight(fitType, page);
        // Lays slot 1 out at its fitted size with its top at 0; right-to-left aligns its right
        // edge to the view's, so a 1400 px spread in a 1000 px view starts at -400.
        int left = viewerCore.isRightToLeft() ? (viewWidth - pageWidth) : 0;
        int top = 0;
        int right = left + pageWidth;
        int bottom = top + pageHeight;
        viewerCore.setSpreadBounds(1, left, top, right, bottom);
        if (spreadStateListener != null) spreadStateListener.onPrimarySpreadLaidOut();
    }

    private void layoutPreviousSpread() {
        if (isLoading()) {
            return;
        }
        // The neighbour takes its own fit size at the current fit scale. When zoom is on and the
        // scale exceeds 1, its size is multiplied by the scale again and anchored at slot 1's
        // corner; otherwise it lines up with the current scroll on the main axis.
        final float scale = getFitScale();
        final SpreadFitType fitType = getPreviousFitType();
        final Size page = getPreviousPageSize(getPreviousPageScale() * scale);
        int pageWidth = getSpreadWidth(fitType, page);
        int pageHeight = getSpreadHeight(fitType, page);
        int left;
        int top;
        if (zoomEnabled && scale > 1) {
            pageWidth *= scale;
            pageHeight *= scale;
            left = getPageX();
            top = getPageY();
        } else {
            if (isVertical()) {
                left = viewerCore.isRightToLeft()
                        ? (viewWidth - pageWidth)
                        : 0;
                top = getScrollY();
            } else {
                left = getScrollX();
                top = 0;
            }
        }
        // Keeps the neighbour's far cross-axis edge from ending short of the view's.
        if (isVertical()) {
            left = Math.max(left, viewWidth - pageWidth);
        } else {
            top = Math.max(top, viewHeight - pageHeight);
        }
        if (isVertical()) {
            top = viewerCore.isRightToLeft()
                    ? (top + getPageHeight() + style.getMarginTopSetting())
                    : (top - pageHeight - style.getMarginTopSetting());
        } else {
            // Placed one spread plus the margin setting before slot 1: scroll 0 with a 1000 px
            // neighbour and a 20 px margin gives left -1020. While curl-idle it is pinned with its
            // right edge at the view's right edge instead.
            if (isCurlIdle()) {
                left = viewWidth - pageWidth;
            } else {
                left -= pageWidth + style.getMarginTopSetting();
            }
        }
        viewerCore.setSpreadBounds(
                0,
                left,
                top,
                left + pageWidth,
                top + pageHeight
        );
    }

    private void layoutNextSpread() {
        if (isLoading()) {
            return;
        }
        final float scale = getFitScale();
        final SpreadFitType fitType = getNextFitType();
        final Size page = getNextPageSize(getNextPageScale() * scale);
        int pageWidth = getSpreadWidth(fitType, page);
        int pageHeight = getSpreadHeight(fitType, page);
        int left;
        int top;
        if (zoomEnabled && scale > 1) {
            pageWidth *= scale;
            pageHeight *= scale;
            left = getPageX();
            top = getPageY();
        } else {
            if (isVertical()) {
                left = viewerCore.isRightToLeft()
                        ? (viewWidth - pageWidth)
                        : 0;
                top = getScrollY();
            } else {
                left = getScrollX();
                top = 0;
            }
        }
        // Keeps the neighbour's far cross-axis edge from ending short of the view's.
        if (isVertical()) {
            left = Math.max(left, viewWidth - pageWidth);
        } else {
            top = Math.max(top, viewHeight - pageHeight);
        }
        if (isVertical()) {
            top = viewerCore.isRightToLeft()
                    ? (top - style.getMarginTopSetting() - pageHeight)
                    : (top + getPageHeight() + style.getMarginTopSetting());
        } else {
            // Placed after slot 1's width plus the margin: scroll 0, a 1000 px slot 1 and a 20 px
            // margin give left 1020. While curl-idle it is pinned at left 0 instead.
            if (isCurlIdle()) {
                left = 0;
            } else {
                left += getPageWidth() + style.getMarginTopSetting();
            }
        }
        viewerCore.setSpreadBounds(
                2,
                left,
                top,
                left + pageWidth,
                top + pageHeight
        );
    }

    /**
     * Horizontally, true when the step carries the content's trailing edge plus half the margin
     * from the view's middle or right of it to left of it: 1000 px view and content, marginHalf
     * 10, left -505 and xOffset 10 give 505 before and 495 after, so it fires.
     */
    private boolean isEdgeTurnForward(int xOffset, int yOffset) {
        final int marginHalf = style.getMarginTopSetting() / 2;
        if (isVertical()) {
            final int horizontalMiddle = viewHeight / 2;
            final int top = getScrollY();
            final int oldTop = top - yOffset;
            final int contentHeight = getContentHeight();
            return viewerCore.isRightToLeft()
                    ? ((top - marginHalf < horizontalMiddle) && (oldTop - marginHalf >= horizontalMiddle))
                    : ((top + contentHeight + marginHalf >= horizontalMiddle) && (oldTop + contentHeight + marginHalf < horizontalMiddle));
        } else {
            final int verticalMiddle = viewWidth / 2;
            final int left = getScrollX();
            final int contentWidth = getContentWidth();
            return (left + contentWidth + marginHalf >= verticalMiddle) && (left - xOffset + contentWidth + marginHalf < verticalMiddle);
        }
    }

    /**
     * Horizontally, true when the step carries the leading edge minus half the margin from left of
     * the view's middle to the middle or right of it: left 505, xOffset -10, marginHalf 10 gives
     * 495 before and 505 after.
     */
    private boolean isEdgeTurnBackward(int xOffset, int yOffset) {
        final int marginHalf = style.getMarginTopSetting() / 2;
        if (isVertical()) {
            final int horizontalMiddle = viewHeight / 2;
            final int top = getScrollY();
            final int oldTop = top - yOffset;
            final int contentHeight = getContentHeight();
            return viewerCore.isRightToLeft()
                    ? ((top + contentHeight + marginHalf >= horizontalMiddle) && (oldTop + contentHeight + marginHalf < horizontalMiddle))
                    : ((top - marginHalf < horizontalMiddle) && (oldTop - marginHalf >= horizontalMiddle));
        } else {
            final int verticalMiddle = viewWidth / 2;
            final int left = getScrollX();
            return (left - marginHalf < verticalMiddle) && (left - xOffset - marginHalf >= verticalMiddle);
        }
    }

    /**
     * HEIGHT fit scales the page to the view height and never returns less than the view width: a
     * 600x400 page in a 1000x800 view scales by 2 to 1200. WIDTH and CENTER use the view width.
     */
    private int getSpreadWidth(@NonNull SpreadFitType fitType, @NonNull Size pageSize) {
        if (fitType == SpreadFitType.HEIGHT) {
            float scale = (float) viewHeight / (float) pageSize.height;
            return (int) Math.max(pageSize.width * scale, viewWidth);
        } else if (fitType == SpreadFitType.WIDTH) {
            return viewWidth;
        } else {
            return viewWidth;
        }
    }

    /**
     * WIDTH fit scales the page to the view width and never returns less than the view height;
     * HEIGHT and CENTER use the view height.
     */
    private int getSpreadHeight(@NonNull SpreadFitType fitType, @NonNull Size pageSize) {
        if (fitType == SpreadFitType.HEIGHT) {
            return viewHeight;
        } else if (fitType == SpreadFitType.WIDTH) {
            float scale = (float) viewWidth / (float) pageSize.width;
            return (int) Math.max(pageSize.height * scale, viewHeight);
        } else {
            return viewHeight;
        }
    }

    private int getPageWidth() {
        return viewerCore.getSpreadWidth(1);
    }

    private int getPageHeight() {
        return viewerCore.getSpreadHeight(1);
    }

    private int getPreviousPageWidth() {
        return viewerCore.getSpreadWidth(0);
    }

    private int getNextPageWidth() {
        return viewerCore.getSpreadWidth(2);
    }

    private int getPageX() {
        return viewerCore.getSpreadLeft(1);
    }

    private int getPageY() {
        return viewerCore.getSpreadTop(1);
    }

    private float getPageScale() {
        return viewerCore.getSpreadScale(1);
    }

    private float getPreviousPageScale() {
        return viewerCore.getSpreadScale(0);
    }

    private float getNextPageScale() {
        return viewerCore.getSpreadScale(2);
    }

    @NonNull
    private Size getPageSize(float scale) {
        return viewerCore.getScaledSize(1, scale, viewWidth, viewHeight);
    }

    @NonNull
    private Size getPreviousPageSize(float scale) {
        return viewerCore.getScaledSize(0, scale, viewWidth, viewHeight);
    }

    @NonNull
    private Size getNextPageSize(float scale) {
        return viewerCore.getScaledSize(2, scale, viewWidth, viewHeight);
    }

    /**
     * Each slot resolves its own fit type from its own size hints and size at scale 1.0, so
     * neighbours may fit differently from slot 1.
     */
    private SpreadFitType getPrimaryFitType() {
        return resolveFitType(1, getPageSize(1.0f));
    }

    private SpreadFitType getPreviousFitType() {
        return resolveFitType(0, getPreviousPageSize(1.0f));
    }

    private SpreadFitType getNextFitType() {
        return resolveFitType(2, getNextPageSize(1.0f));
    }

    // Picks how the spread fits the view from its size hints and the page/view aspect ratios.
    private SpreadFitType resolveFitType(int index, @NonNull Size size) {
        // The checks run in order and the first match wins; any hint value not listed falls
        // through to CENTER.
        final int specWidth = viewerCore.getSpreadContentWidth(index);
        final int specHeight = viewerCore.getSpreadContentHeight(index);
        final float pageScale = (float) size.width / (float) size.height;
        final float viewScale = (float) viewWidth / (float) viewHeight;
        // widthOver means the page is narrower in aspect than the view, and heightOver means it is
        // wider, so both are false at equal aspect: a 600x800 page in a 1000x800 view sets
        // widthOver.
        final boolean widthOver = pageScale < viewScale;
        final float pageRatio = (float) size.height / (float) size.width;
        final float viewRatio = (float) viewHeight / (float) viewWidth;
        final boolean heightOver = pageRatio < viewRatio;
        if (specHeight == 1) {
            return spreadFitType;
        }
        if (screenOrientation == ScreenOrientation.PORTRAIT
                && specWidth == 2) {
            return spreadFitType;
        }
        if (screenOrientation == ScreenOrientation.LANDSCAPE
                && specWidth == 3) {
            return spreadFitType;
        }
        if (specHeight == 2) {
            return widthOver ? spreadFitType : SpreadFitType.HEIGHT;
        } else if (specHeight == 3) {
            return SpreadFitType.WIDTH;
        } else if (specHeight == 4) {
            if (widthOver) {
                return SpreadFitType.WIDTH;
            } else if (heightOver) {
                return SpreadFitType.HEIGHT;
            }
        }
        return SpreadFitType.CENTER;
    }

    private void resetPages() {
        // All three slots get zero bounds, so every width reads 0 until the next layout.
        viewerCore.setSpreadBounds(0, 0, 0, 0, 0);
        viewerCore.setSpreadBounds(1, 0, 0, 0, 0);
        viewerCore.setSpreadBounds(2, 0, 0, 0, 0);
        notifySpreadChanged();
    }

    private boolean isLoading() {
        // Both BLANK and LOADING count as loading; layouts then return early and getFitScale
        // reports 1.
        return viewerCore.getProcessingStage() == ViewerProcessingStage.BLANK ||
                viewerCore.getProcessingStage() == ViewerProcessingStage.LOADING;
    }
}
