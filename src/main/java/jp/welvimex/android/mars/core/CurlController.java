/*
 * Drives the page-curl effect by turning touch drags, flings or API calls into a curl point in
 * OpenGL clip coordinates that feeds the curl mesh. During a drag, the inner gesture detector
 * moves the point directly. On release or fling, startCurl sets a start point, an end point and a
 * duration, and each call to animate() interpolates between them. The listener is asked before a
 * curl starts and is told the attach side, each update, and the start and end. EDGE mode curls the
 * whole page from a screen edge; CENTER mode curls over one half, with the half meshes drawn flat.
 * onTouchEvent ignores events until setViewSize gives a nonzero size.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talbeza.bookreader.PhysicalDirection;

class CurlController
{
	/**
	 * Shadow color for the curl mesh in EDGE mode; CENTER mode clears the shadow to 0.
	 */
	private static final int
		BACKGROUND_COLOR = Color.argb(230, 255, 255, 255);

	enum CurlDirection
	{
		/** めくり方向 左から右 */
		LEFT_TO_RIGHT,

		/** めくり方向 右から左 */
		RIGHT_TO_LEFT,
	}

	enum CurlMode
	{
		EDGE,
		CENTER
	}

	/**
	 * Callbacks that ask whether a curl may begin or attach to a side, and that report the start,
	 * the end, the attach mode and each curl update.
	 */
	interface CurlEventListener
	{
		boolean canStart(@NonNull PhysicalDirection direction, @NonNull EventType event);

		void onCurlStarted(@NonNull PhysicalDirection direction);

		void onCurlEnded();

		boolean canAttach(@NonNull PhysicalDirection direction);

		void onAttachModeChanged(@NonNull MarsCompositor.AttachMode mode);

		void onUpdate();
	}

	enum EventType
	{
		/** API */
		API,
		/** スクロール */
		SCROLL,
		/** フリング */
		FLING,
		/** タッチキャンセル */
		TOUCH_CANCEL,
	}

	/** 非めくりのメッシュ */
	private final CurlMesh flatMesh = new CurlMesh(1);

	/** めくりのメッシュ（左側） */
	private final CurlMesh leftMesh = new CurlMesh(1);

	/** めくりのメッシュ（右側） */
	private final CurlMesh rightMesh = new CurlMesh(1);

	/** めくりのメッシュ（現在ページ） */
	private final CurlMesh curlMesh = new CurlMesh(12);

	private final CurlEventListener listener;

	/**
	 * Tracks the current drag; its active flag and direction decide whether a drag curl is in
	 * progress.
	 */
	private final CurlGestureDetector gestureDetector;

	/** めくり方向 */
	private PhysicalDirection animationDirection;

	private int viewWidth, viewHeight;

	/**
	 * Animation start in wall-clock milliseconds; 0 means no animation, which isAnimating checks.
	 */
	private long startTime;

	/**
	 * Animation length in ms after computeDuration scaling; 0 also means no animation.
	 */
	private int duration;

	/**
	 * The last curl point and vector in clip coordinates; startCurl resumes from them when a drag
	 * is continued.
	 */
	private final PointF curlPosition = new PointF();
	private final PointF lastCurlVector = new PointF();
	/**
	 * Endpoints for animate's linear interpolation; tempPosition holds each frame's interpolated
	 * point.
	 */
	private final PointF startPosition = new PointF();
	private final PointF endPosition = new PointF();
	private final PointF tempPosition = new PointF();
	private final PointF curlVector = new PointF();

	/**
	 * めくり方向（初期値は RIGHT_TO_LEFT）。
	 */
	private CurlDirection curlDirection = CurlDirection.RIGHT_TO_LEFT;

	private CurlMode mode;

	private final ViewerCore viewerCore;

	CurlController(@NonNull Context context,
		@NonNull ViewerCore viewerCore,
		@NonNull CurlEventListener listener)
	{
		this.viewerCore = viewerCore;
		this.listener = listener;
		this.gestureDetector = new CurlGestureDetector(context.getApplicationContext());

		leftMesh.setLayout(CurlMesh.Layout.LEFT);
		rightMesh.setLayout(CurlMesh.Layout.RIGHT);
		// Runs after gestureDetector is assigned because setMode calls reset, which resets the
		// detector; mode is still null here, so the EDGE setup always runs.
		setMode(CurlMode.EDGE);
	}

	void setViewSize(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
		flatMesh.setSize(width, height);
		leftMesh.setSize(width, height);
		rightMesh.setSize(width, height);
		curlMesh.setSize(width, height);
	}

	void initGl(@NonNull GraphicsContext context)
	{
		flatMesh.initialize(context);
		leftMesh.initialize(context);
		rightMesh.initialize(context);
		curlMesh.initialize(context);
	}

	void releaseMeshes()
	{
		flatMesh.release();
		leftMesh.release();
		rightMesh.release();
		curlMesh.release();
	}

	boolean onTouchEvent(@NonNull MotionEvent event)
	{
		// Touches are dropped while an animation runs, so a drag cannot interrupt it; false leaves
		// the event unconsumed.
		if (viewWidth < 1 || viewHeight < 1 || isAnimating()) {
			return false;
		}
		gestureDetector.dispatchTouch(event);
		switch (event.getAction()) {
			// On release, the target is the drag direction if the point has passed the center,
			// otherwise the opposite side. Continuing a drag re-confirms the attach side with the
			// listener, while reversing returns from the current point without an attach change.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				PhysicalDirection target = gestureDetector.getTargetDirection();
				if (target != null) {
					startCurl(target, 250,
						target == gestureDetector.getDirection(),
						EventType.TOUCH_CANCEL);
				}
				break;
		}
		return true;
	}

	void setMode(@NonNull CurlMode mode)
	{
		// The early return keeps a repeated call from resetting a running curl.
		if (mode == this.mode) {
			return;
		}
		this.mode = mode;
		if (mode == CurlMode.EDGE) {
			// EDGE uses one centered curl layout; in CENTER mode, requestAttach sets the LEFT or
			// RIGHT layout when a curl starts.
			curlMesh.setLayout(CurlMesh.Layout.CENTER);
			curlMesh.setShadowColor(BACKGROUND_COLOR);
		} else {
			// Centerモード時はシャドウを削除
			curlMesh.setShadowColor(0);
		}
		// Ends any curl in progress, since its geometry was computed for the old mode.
		reset();
	}

	void setCurlDirection(@NonNull CurlDirection dir)
	{
		curlDirection = dir;
	}

	/**
	 * テクスチャを使用してめくりをレンダリング。
	 *
	 * @param current 現在ページのテクスチャ
	 * @param next    次ページのテクスチャ
	 */
	void draw(@NonNull TextureContext current, @NonNull TextureContext next)
	{
		// In CENTER mode the flat mesh shows one page and the half mesh on the reading side shows
		// the other. The curl mesh, with a LEFT or RIGHT layout, draws over them with front and
		// back chosen by that layout.
		if (mode == CurlMode.CENTER) {

			if (viewerCore.isRightToLeft()) {
				flatMesh.drawPage(current);
				drawMesh(rightMesh, next, null);
			} else {
				flatMesh.drawPage(next);
				drawMesh(leftMesh, current, null);
			}

			switch (curlMesh.getLayout()) {
				case LEFT:
					drawMesh(curlMesh, next, current);
					break;

				case RIGHT:
					drawMesh(curlMesh, current, next);
					break;

				default:
					break;
			}
		} else {
			// In EDGE mode, one page is drawn flat underneath and the curl mesh draws the other on
			// top; which page is which depends on the reading direction.
			if (viewerCore.isRightToLeft()) {
				flatMesh.drawPage(current);
				drawMesh(curlMesh, next, null);
			} else {
				flatMesh.drawPage(next);
				drawMesh(curlMesh, current, null);
			}
		}
	}

	private void drawMesh(CurlMesh mesh, TextureContext tex1, TextureContext tex2)
	{
		// Meshes are drawn only while an animation or a drag is active, so an idle view shows just
		// the flat page.
		if (animationDirection != null || gestureDetector.getDirection() != null) {
			mesh.drawPageWithBack(tex1, tex2);
		}
	}

	void reset()
	{
		// Checked before the fields are cleared, so onCurlEnded fires only when a curl was really
		// active.
		if (animationDirection != null || gestureDetector.getDirection() != null) {
			listener.onCurlEnded();
		}
		animationDirection = null;
		startTime = 0L;
		duration = 0;
		curlPosition.set(0, 0);
		lastCurlVector.set(0, 0);
		curlMesh.reset();
		gestureDetector.reset();
	}

	boolean animate()
	{
		// When time has run out but the direction is still set, the animation has just finished,
		// so reset ends it and notifies the listener.
		if (!isAnimating()) {
			if (animationDirection != null) {
				reset();
			}
			return false;
		}
		// Linear in time: with a duration of 250 ms and 100 ms elapsed, progress is 0.4, so a move
		// from x=1 to x=-1 is at x=0.2.
		float progress =
			(float)(System.currentTimeMillis() - startTime) / duration;
		// Clamped so a late frame cannot overshoot the end point.
		if (progress > 1) progress = 1;

		float dx = progress * (endPosition.x - startPosition.x);
		float dy = progress * (endPosition.y - startPosition.y);

		tempPosition.set(
			startPosition.x + dx,
			startPosition.y + dy);

		updateCurl(tempPosition, curlVector);
		return true;
	}

	/**
	 * アニメーション進行度を返す。
	 *
	 * @return 0 ~ 1.0（アニメーションが始まってないときは 0）
	 */
	float getProgress()
	{
		// A live drag takes precedence over an animation's direction.
		PhysicalDirection direction = gestureDetector.getDirection();
		if (direction == null) {
			direction = animationDirection;
		}
		if (direction == null) {
			return 0;
		}
		switch (direction) {
			case LEFT:
				// LEFT curls move x from -1 to 1, so x=-1 gives 0 and x=0 gives 0.5; RIGHT runs
				// the other way, with x=1 giving 0.
				return (curlPosition.x + 1) / 2;
			case RIGHT:
				return -((curlPosition.x - 1) / 2);
			default:
				throw new IllegalStateException("direction=" + direction);
		}
	}

	/** アニメーション中か判定 */
	boolean isAnimating()
	{
		// All four conditions must hold; a computeDuration result of 0 makes this false at once,
		// so the next animate() resets.
		return animationDirection != null
			&& startTime != 0
			&& duration != 0
			&& System.currentTimeMillis() - startTime < duration;
	}

	boolean curlTo(@NonNull PhysicalDirection direction)
	{
		return curlTo(direction, 250);
	}

	boolean curlTo(@NonNull PhysicalDirection direction, @IntRange int duration)
	{
		return startCurl(direction, duration, true, EventType.API);
	}

	private boolean startCurl(@NonNull PhysicalDirection direction,
		@IntRange int duration,
		boolean shouldAttach,
		@NonNull EventType event)
	{
		if (duration < 1) {
			throw new IllegalArgumentException("duration=" + duration);
		}

		// すでにアニメーション中
		if (isAnimating()) {
			return false;
		}

		// A drag already in progress was approved when it began, so canStart is asked only for
		// fresh curls; requestAttach also sets the CENTER layout.
		if (gestureDetector.hasDirection()
			|| requestAttach(direction, event)) {
			animationDirection = direction;
			startTime = System.currentTimeMillis();

			// 開始位置
			if (shouldAttach && direction != gestureDetector.getDirection()) {
				// A fresh curl starts at the edge it comes from, a sixth of the way down (clip y
				// about 0.667); a continued or reversed drag starts from the current curl point.
				startPosition.set(
					toGlX(direction == PhysicalDirection.LEFT ? 0 : viewWidth),
					toGlY(viewHeight / 6f));
			} else {
				startPosition.set(curlPosition.x, curlPosition.y);
			}

			// 終了位置
			if (mode == CurlMode.CENTER) {
				final float x;
				if (getCurlDirection() == CurlDirection.RIGHT_TO_LEFT) {
					x = direction != PhysicalDirection.RIGHT ? 1 : 0;
				} else {
					x = direction == PhysicalDirection.RIGHT ? -1 : 0;
				}
				endPosition.set(x, endPosition.y);
			} else {
				// EDGE ends at the opposite screen edge, at the same height.
				endPosition.set(
					toGlX((direction == PhysicalDirection.LEFT
						? viewWidth : 0)),
					startPosition.y);
			}

			// カール方向
			if (gestureDetector.hasDirection()) {
				// A continued drag keeps its last curl vector; a fresh curl uses a fixed small
				// vertical vector.
				curlVector.set(lastCurlVector.x, lastCurlVector.y);
			} else {
				curlVector.set(0, 0.03f);
			}

			// The requested duration is for a full sweep; computeDuration scales it by the
			// distance still to travel.
			this.duration = computeDuration(startPosition, endPosition, duration);

			// If the listener refuses the side, reset undoes the state set above and the curl does
			// not start.
			if (shouldAttach) {
				if (listener.canAttach(direction)) {
					listener.onAttachModeChanged(
						direction == PhysicalDirection.LEFT
							? MarsCompositor.AttachMode.CURL_LEFT
							: MarsCompositor.AttachMode.CURL_RIGHT);
				} else {
					reset();
					return false;
				}
			}

			// Draws the first frame at once. Resetting the detector afterwards makes later scroll
			// or fling events in the same touch do nothing until the next down.
			animate();
			gestureDetector.reset();

			listener.onCurlStarted(direction);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scales the duration by the x distance to the target edge. In EDGE mode, a move from x=1 to
	 * x=-1 covers 2, which is halved to 1 and gives the full 250 ms, while a start at x=0 gives
	 * 125 ms. CENTER mode does not halve, because a half page spans 1.
	 */
	private int computeDuration(@NonNull PointF start, @NonNull PointF end, int duration)
	{
		final int step;
		final PhysicalDirection direction;
		if (start.x > end.x) {
			direction = PhysicalDirection.LEFT;
		} else {
			direction = PhysicalDirection.RIGHT;
		}
		if (mode == CurlMode.EDGE) {
			// Edgeモード
			step = direction == PhysicalDirection.RIGHT
				? 1 : -1;
		} else {
			// Centerモード
			if (getCurlDirection() == CurlDirection.RIGHT_TO_LEFT) {
				step = direction == PhysicalDirection.RIGHT
					? 1 : 0;
			} else {
				step = direction == PhysicalDirection.RIGHT
					? 0 : -1;
			}
		}
		double distance = step - start.x;
		if (mode == CurlMode.EDGE) {
			distance /= 2;
		}
		return (int)(Math.abs(distance) * duration);
	}

	private void updateCurl(@NonNull PointF position, @NonNull PointF deltaPosition)
	{
		// Stored so that startCurl can resume from the last drag point and vector.
		curlPosition.set(position.x, position.y);
		lastCurlVector.set(deltaPosition.x, deltaPosition.y);
		final double radius = 0.13333333333333333;
		curlMesh.curl(getCurlDirection(), position, deltaPosition, radius);
		listener.onUpdate();
	}

	@NonNull
	private CurlDirection getCurlDirection()
	{
		final CurlDirection result;
		// EDGE uses the configured direction; CENTER derives it from the curl mesh's side and
		// throws if no side layout has been set.
		if (mode == CurlMode.EDGE) {
			result = curlDirection;
		} else {
			switch (curlMesh.getLayout()) {
				case LEFT:
					result = CurlDirection.LEFT_TO_RIGHT;
					break;
				case RIGHT:
					result = CurlDirection.RIGHT_TO_LEFT;
					break;
				default:
					throw new IllegalStateException();
			}
		}
		return result;
	}

	private boolean requestAttach(@NonNull PhysicalDirection direction, @NonNull EventType event)
	{
		// Asks the listener first; only on approval does CENTER mode move the curl mesh to the
		// side being turned.
		if (listener.canStart(direction, event)) {
			if (mode == CurlMode.CENTER) {
				curlMesh.setLayout(
					direction == PhysicalDirection.LEFT
						? CurlMesh.Layout.LEFT
						: CurlMesh.Layout.RIGHT);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * スクリーン座標 (x) をOpenGLのClip座標系に変換。
	 *
	 * @param x スクリーン座標の値
	 * @return OpenGLのClip座標
	 */
	private float toGlX(float x)
	{
		// Maps 0..viewWidth to -1..1; for example, with a width of 1080, 540 gives 0.
		return (-1 + 2 * (x / viewWidth));
	}

	/**
	 * スクリーン座標 (y) をOpenGLのClip座標系に変換。
	 *
	 * @param y スクリーン座標の値
	 * @return OpenGLのClip座標
	 */
	private float toGlY(float y)
	{
		// Flips the axis because screen y grows downward: 0 gives 1 and viewHeight gives -1.
		return (1 - 2 * (y / viewHeight));
	}

	private void clampToBounds(@NonNull PointF point)
	{
		// Limits x to the curl's travel range: the full width in EDGE mode, or in CENTER mode the
		// curl's own half (0..1 for right-to-left, -1..0 otherwise).
		final CurlDirection direction = getCurlDirection();
		final float min, max;
		if (mode == CurlMode.EDGE) {
			min = -1;
			max = 1;
		} else {
			if (direction == CurlDirection.RIGHT_TO_LEFT) {
				min = 0;
				max = 1;
			} else {
				min = -1;
				max = 0;
			}
		}
		if (point.x < min) {
			point.x = min;
		} else if (point.x > max) {
			point.x = max;
		}
		if (point.y < -1) {
			point.y = -1;
		} else if (point.y > 1) {
			point.y = 1;
		}
	}

	/**
	 * Keeps the drag delta inside clip space on both axes.
	 */
	private static void clampToNdc(@NonNull PointF point)
	{
		if (point.x < -1) {
			point.x = -1;
		} else if (point.x > 1) {
			point.x = 1;
		}
		if (point.y < -1) {
			point.y = -1;
		} else if (point.y > 1) {
			point.y = 1;
		}
	}

	/**
	 * Wraps a GestureDetector to turn scrolls into a live curl and flings into an animated one;
	 * onDown sets active, and reset clears it, which also happens when an animation starts.
	 */
	private class CurlGestureDetector
		extends GestureDetector.SimpleOnGestureListener
	{
		private final GestureDetector detector;

		private boolean active;

		/** ジェスチャー開始時のポインタの座標 */
		private final PointF startPoint = new PointF();

		/** ドラッグ時のポインタの座標 */
		private final PointF currentPoint = new PointF();

		/** ジェスチャー開始時に対する移動量 */
		private final PointF deltaPoint = new PointF();

		/** ジェスチャー方向（スクロールで判定） */
		private PhysicalDirection direction;

		private Boolean scrollUp;

		CurlGestureDetector(@NonNull Context context)
		{
			this.detector = new GestureDetector(context, this);
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			// Records the touch in clip coordinates and clears any earlier direction, so the first
			// scroll decides it.
			startPoint.set(toGlX(e.getX()), toGlY(e.getY()));
			deltaPoint.set(0, 0);
			direction = null;
			scrollUp = null;
			active = true;
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1,
			MotionEvent e2, float distanceX, float distanceY)
		{
			if (!active) {
				return true;
			}
			// The first scroll step decides the direction, and a rightward move (negative
			// distanceX) curls LEFT. If the listener refuses, this step does nothing and the next
			// scroll asks again.
			if (scrollUp == null) {
				final PhysicalDirection newDirection;
				if (distanceX < 0) {
					newDirection = PhysicalDirection.LEFT;
				} else {
					newDirection = PhysicalDirection.RIGHT;
				}
				if (requestAttach(newDirection, EventType.SCROLL)) {
					listener.onAttachModeChanged(
						newDirection == PhysicalDirection.LEFT
							? MarsCompositor.AttachMode.CURL_LEFT
							: MarsCompositor.AttachMode.CURL_RIGHT);
					direction = newDirection;
					scrollUp = distanceY < 0;
					// The curl point starts at the edge the curl comes from: x=-1 for LEFT and 1
					// otherwise.
					currentPoint.set(
						toGlX(newDirection != PhysicalDirection.LEFT
							? viewWidth : 0),
						startPoint.y);
				} else {
					return true;
				}
			}
			// Each step moves the point by 4×distance/size in clip units, which is twice the
			// finger's motion; on a 1000 px wide view, a 50 px move to the right shifts x by 0.2.
			currentPoint.offset(
				toGlX(viewWidth / 2f - distanceX * 2),
				toGlY(viewHeight / 2f - distanceY * 2));
			deltaPoint.set(toGlX(e2.getX()) - startPoint.x,
				toGlY(e2.getY()) - startPoint.y);
			clampToBounds(currentPoint);
			clampToNdc(deltaPoint);

			// Fixes the sign of the vertical delta to that of the first step and keeps it away
			// from zero, so the curl cannot flip vertically partway through a drag.
			if (scrollUp && deltaPoint.y > -1e-6f) {
				deltaPoint.y = -1e-6f;
			} else if (!scrollUp && deltaPoint.y < 1e-6f) {
				deltaPoint.y = 1e-6f;
			}

			updateCurl(currentPoint, deltaPoint);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (!active) {
				return true;
			}
			final PhysicalDirection curlDir;
			// A positive (rightward) velocity curls LEFT, as in onScroll; the curl attaches only
			// if no drag direction exists or the fling agrees with it.
			if (velocityX > 0) {
				curlDir = PhysicalDirection.LEFT;
			} else {
				curlDir = PhysicalDirection.RIGHT;
			}
			startCurl(curlDir, 250,
				direction == null || curlDir == direction,
				EventType.FLING);
			return true;
		}

		boolean dispatchTouch(@NonNull MotionEvent event)
		{
			return detector.onTouchEvent(event);
		}

		void reset()
		{
			direction = null;
			scrollUp = null;
			active = false;
		}

		boolean hasDirection()
		{
			return active && direction != null;
		}

		boolean isPastOrigin()
		{
			// True with no drag, or once the point has crossed the center line in the drag's
			// direction.
			return !hasDirection()
				|| direction == PhysicalDirection.LEFT && currentPoint.x > 0
				|| direction == PhysicalDirection.RIGHT && currentPoint.x < 0;
		}

		@Nullable
		PhysicalDirection getTargetDirection()
		{
			if (!hasDirection()) {
				return null;
			}
			if (isPastOrigin()) {
				return direction;
			} else {
				// Not past the center, so the curl animates back the opposite way.
				return direction == PhysicalDirection.LEFT ? PhysicalDirection.RIGHT : PhysicalDirection.LEFT;
			}
		}

		@Nullable
		PhysicalDirection getDirection()
		{
			return direction;
		}
	}
}
