/*
 * Five shared transparent views let the user move or resize a rectangle over the locator view:
 * four square corner handles and a center view that spans the frame. All state lives in static
 * fields, so every instance reads and writes the same frame, handles and parent. init places the
 * center on the given rectangle and centers each handle on a corner, hidden and inactive. Holding
 * a press on the center for over 500 ms shows the handles and turns on editing. While editing,
 * onTouch pans the frame from the center or drags a corner, redraws, and on release or cancel
 * reports the frame relative to the root view to the parent; destroy removes all five views.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class TTTouchLocatorFrameControl extends View implements View.OnTouchListener {

	/**
	 * Side in pixels of each square handle; handles are offset by half of it (50), so each
	 * handle's center sits exactly on a frame corner.
	 */
	private static int s_controlSize = 100;
	/**
	 * False until a long press on the center; it gates both the editing branch of onTouch and all
	 * painting in onDraw.
	 */
	private static boolean s_active = false;
	/**
	 * The four corner references can be swapped in onTouch when the frame inverts, so the instance
	 * held here is whichever handle currently sits at the top left, not a fixed view.
	 */
	private static TTTouchLocatorFrameControl s_topLeft;
	private static TTTouchLocatorFrameControl s_topRight;
	private static TTTouchLocatorFrameControl s_bottomLeft;
	private static TTTouchLocatorFrameControl s_bottomRight;
	private static TTTouchLocatorFrameControl s_center;
	/**
	 * Raw screen coordinates of the previous center event; each move applies only the difference
	 * since that event, not since the press began.
	 */
	private static float s_lastPanX;
	private static float s_lastPanY;
	/**
	 * The frame as x, y, width and height, set from screen coordinates and also used directly as
	 * margins in the parent; it is replaced with a new TTRect on each change rather than mutated.
	 */
	private static TTRect s_currentFrame;
	/**
	 * The view that TTRect.layout adds controls to and that receives updateWithFrame after each
	 * editing event.
	 */
	private static TTTouchLocatorView s_parent;

	/**
	 * Checks only the top-left reference because init creates all five together and swaps never
	 * null one out; nulling them afterwards makes the next init build fresh views.
	 */
	public static void destroy() {
		if (TTTouchLocatorFrameControl.s_topLeft != null) {
			s_parent.removeView(s_topLeft);
			s_topLeft = null;
			s_parent.removeView(s_topRight);
			s_topRight = null;
			s_parent.removeView(s_bottomLeft);
			s_bottomLeft = null;
			s_parent.removeView(s_bottomRight);
			s_bottomRight = null;
			s_parent.removeView(s_center);
			s_center = null;
		}
	}

	/**
	 * Builds the frame from the view's screen position and current size; a view at screen (40,120)
	 * measuring 200x80 gives frame {{40,120},{200,80}}.
	 */
	public static void init(TTTouchLocatorView parent, View touchedView) {
		init(parent, new TTRect(TTTouchLocatorFrameControl.getX(touchedView), TTTouchLocatorFrameControl.getY(touchedView),
				touchedView.getWidth(), touchedView.getHeight()));
	}

	/**
	 * Reuses existing controls, but every call resets the geometry, hides the handles and leaves
	 * editing off. On the first call each control has no layout params yet, so its layout call
	 * also adds it to the parent.
	 */
	public static void init(TTTouchLocatorView parent, TTRect rect) {

		s_parent = parent;
		s_currentFrame = rect;
		// Instantiate the controls if needed.
		if (TTTouchLocatorFrameControl.s_topLeft == null) {
			TTTouchLocatorFrameControl.s_topLeft = new TTTouchLocatorFrameControl(parent.getContext());
			TTTouchLocatorFrameControl.s_topRight = new TTTouchLocatorFrameControl(parent.getContext());
			TTTouchLocatorFrameControl.s_bottomLeft = new TTTouchLocatorFrameControl(parent.getContext());
			TTTouchLocatorFrameControl.s_bottomRight = new TTTouchLocatorFrameControl(parent.getContext());
			TTTouchLocatorFrameControl.s_center = new TTTouchLocatorFrameControl(parent.getContext());

			// Transparent backgrounds so only what onDraw paints is visible over the content
			// beneath.
			TTTouchLocatorFrameControl.s_topLeft.setBackgroundColor(Color.TRANSPARENT);
			TTTouchLocatorFrameControl.s_topRight.setBackgroundColor(Color.TRANSPARENT);
			TTTouchLocatorFrameControl.s_bottomLeft.setBackgroundColor(Color.TRANSPARENT);
			TTTouchLocatorFrameControl.s_bottomRight.setBackgroundColor(Color.TRANSPARENT);
			TTTouchLocatorFrameControl.s_center.setBackgroundColor(Color.TRANSPARENT);
		}

		// layout.
		new TTRect(TTTouchLocatorFrameControl.s_currentFrame.x, TTTouchLocatorFrameControl.s_currentFrame.y,
				TTTouchLocatorFrameControl.s_currentFrame.w, TTTouchLocatorFrameControl.s_currentFrame.h).layout(s_center);
		// Each handle is centered on its corner. With frame {{40,120},{200,80}} and size 100:
		// top-left at (-10,70), top-right at (190,70), bottom-left at (-10,150), bottom-right at
		// (190,150), all 100x100.
		new TTRect(TTTouchLocatorFrameControl.s_currentFrame.x - TTTouchLocatorFrameControl.s_controlSize / 2,
				TTTouchLocatorFrameControl.s_currentFrame.y - TTTouchLocatorFrameControl.s_controlSize / 2,
				TTTouchLocatorFrameControl.s_controlSize, TTTouchLocatorFrameControl.s_controlSize).layout(s_topLeft);
		new TTRect(
				TTTouchLocatorFrameControl.s_currentFrame.w + TTTouchLocatorFrameControl.s_currentFrame.x
						- TTTouchLocatorFrameControl.s_controlSize / 2, TTTouchLocatorFrameControl.s_currentFrame.y
						- TTTouchLocatorFrameControl.s_controlSize / 2, TTTouchLocatorFrameControl.s_controlSize,
				TTTouchLocatorFrameControl.s_controlSize).layout(s_topRight);
		new TTRect(
				TTTouchLocatorFrameControl.s_currentFrame.x - TTTouchLocatorFrameControl.s_controlSize / 2,
				TTTouchLocatorFrameControl.s_currentFrame.h + TTTouchLocatorFrameControl.s_currentFrame.y
						- TTTouchLocatorFrameControl.s_controlSize / 2, TTTouchLocatorFrameControl.s_controlSize,
				TTTouchLocatorFrameControl.s_controlSize).layout(s_bottomLeft);
		new TTRect(TTTouchLocatorFrameControl.s_currentFrame.w + TTTouchLocatorFrameControl.s_currentFrame.x
				- TTTouchLocatorFrameControl.s_controlSize / 2,
				TTTouchLocatorFrameControl.s_currentFrame.h + TTTouchLocatorFrameControl.s_currentFrame.y
						- TTTouchLocatorFrameControl.s_controlSize / 2, TTTouchLocatorFrameControl.s_controlSize,
				TTTouchLocatorFrameControl.s_controlSize).layout(s_bottomRight);

		// hide controls.
		TTTouchLocatorFrameControl.s_topLeft.setVisibility(View.INVISIBLE);
		TTTouchLocatorFrameControl.s_topRight.setVisibility(View.INVISIBLE);
		TTTouchLocatorFrameControl.s_bottomLeft.setVisibility(View.INVISIBLE);
		TTTouchLocatorFrameControl.s_bottomRight.setVisibility(View.INVISIBLE);

		// The center is not hidden, so it can still receive the long press; with editing off,
		// onDraw paints nothing, so the frame is touchable but invisible.
		s_active = false;

	}

	/**
	 * Rounded-rectangle paths for the center, built by drawView; they stay null until the first
	 * editing touch, which is why onDraw checks them.
	 */
	private Path m_view;
	private Path m_view_outline;
	private Path m_view_inline;

	private Paint m_paint_fill;
	private Paint m_paint_blackline;
	private Paint m_paint_blueThickLine;

	/**
	 * Only init creates instances. Each control is its own touch listener, so `this` in onTouch
	 * identifies which of the five was touched; the fill and thick line use the popover's blue,
	 * and the black line is 1 px.
	 */
	private TTTouchLocatorFrameControl(Context context) {
		super(context);

		this.setOnTouchListener(this);

		this.m_paint_fill = new Paint();
		this.m_paint_fill.setDither(true);
		this.m_paint_fill.setAntiAlias(true);
		this.m_paint_fill.setColor(TTTouchLocatorPopover.s_blue);
		this.m_paint_fill.setStyle(Paint.Style.FILL);

		this.m_paint_blueThickLine = new Paint();
		this.m_paint_blueThickLine.setDither(true);
		this.m_paint_blueThickLine.setAntiAlias(true);
		this.m_paint_blueThickLine.setColor(TTTouchLocatorPopover.s_blue);
		this.m_paint_blueThickLine.setStyle(Paint.Style.STROKE);
		this.m_paint_blueThickLine.setStrokeJoin(Paint.Join.ROUND);
		this.m_paint_blueThickLine.setStrokeCap(Paint.Cap.ROUND);
		// The thick line's width equals the popover padding, so the visible band scales with that
		// value.
		this.m_paint_blueThickLine.setStrokeWidth(TTTouchLocatorPopover.s_padding);

		this.m_paint_blackline = new Paint();
		this.m_paint_blackline.setDither(true);
		this.m_paint_blackline.setAntiAlias(true);
		this.m_paint_blackline.setColor(Color.BLACK);
		this.m_paint_blackline.setStyle(Paint.Style.STROKE);
		this.m_paint_blackline.setStrokeJoin(Paint.Join.ROUND);
		this.m_paint_blackline.setStrokeCap(Paint.Cap.ROUND);
		this.m_paint_blackline.setStrokeWidth(1);

	}

	/**
	 * Screen coordinates, not coordinates inside the parent; a new array is allocated on each
	 * call.
	 */
	static int getX(View view) {
		int[] viewLoc = new int[2];
		view.getLocationOnScreen(viewLoc);
		return viewLoc[0];
	}

	static int getY(View view) {
		int[] viewLoc = new int[2];
		view.getLocationOnScreen(viewLoc);
		return viewLoc[1];
	}

	/**
	 * Every branch returns true, so each event on any control is consumed and never reaches views
	 * beneath it.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		System.out.println(motionEvent.getAction() + " on " + view);

		// Move or resize the frame.
		if (TTTouchLocatorFrameControl.s_active) {

			if (this == TTTouchLocatorFrameControl.s_center) {
				// A press only records the anchor; nothing moves until the next event.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					TTTouchLocatorFrameControl.s_lastPanX = motionEvent.getRawX();
					TTTouchLocatorFrameControl.s_lastPanY = motionEvent.getRawY();
				} else if (motionEvent.getAction() != MotionEvent.ACTION_CANCEL) {
					// Every action other than DOWN and CANCEL, including MOVE and UP, shifts the
					// frame by the distance since the last event.
					float deltaX = motionEvent.getRawX() - s_lastPanX;
					float deltaY = motionEvent.getRawY() - s_lastPanY;

					// Left and top are clamped to the root view's screen origin: with the root at
					// x=0, frame x=10 and deltaX=-30, deltaX becomes -10 and the frame stops at
					// x=0.
					if (s_currentFrame.x + deltaX < TTTouchLocatorFrameControl.getX(TTTouchLocator.getTouchLocatorActions()
							.getRootView())) {
						deltaX = TTTouchLocatorFrameControl.getX(TTTouchLocator.getTouchLocatorActions().getRootView())
								- s_currentFrame.x;
					}
					if (s_currentFrame.y + deltaY < TTTouchLocatorFrameControl.getY(TTTouchLocator.getTouchLocatorActions()
							.getRootView())) {
						deltaY = TTTouchLocatorFrameControl.getY(TTTouchLocator.getTouchLocatorActions().getRootView())
								- s_currentFrame.y;
					}
					// Right and bottom are not clamped; the whole step on that axis is dropped.
					// With parent width 720, x=500, w=200 and deltaX=30, 730 exceeds 720, so
					// deltaX is 0 and the frame does not slide to the edge.
					if (s_currentFrame.x + s_currentFrame.w + deltaX > TTTouchLocatorFrameControl.s_parent.getWidth()) {
						deltaX = 0;
					}
					if (s_currentFrame.y + s_currentFrame.h + deltaY > TTTouchLocatorFrameControl.s_parent.getHeight()) {
						deltaY = 0;
					}

					// The anchor advances even when a delta was dropped, so that movement is
					// discarded rather than applied on a later event.
					TTTouchLocatorFrameControl.s_lastPanX = motionEvent.getRawX();
					TTTouchLocatorFrameControl.s_lastPanY = motionEvent.getRawY();

					TTTouchLocatorFrameControl.s_currentFrame = new TTRect(s_currentFrame.x + deltaX, s_currentFrame.y + deltaY,
							s_currentFrame.w, s_currentFrame.h);

					// The handles follow the moved frame using the same corner formula as init.
					new TTRect(TTTouchLocatorFrameControl.s_currentFrame.x - TTTouchLocatorFrameControl.s_controlSize / 2,
							TTTouchLocatorFrameControl.s_currentFrame.y - TTTouchLocatorFrameControl.s_controlSize / 2,
							TTTouchLocatorFrameControl.s_controlSize, TTTouchLocatorFrameControl.s_controlSize)
							.layout(s_topLeft);
					new TTRect(TTTouchLocatorFrameControl.s_currentFrame.w + TTTouchLocatorFrameControl.s_currentFrame.x
							- TTTouchLocatorFrameControl.s_controlSize / 2, TTTouchLocatorFrameControl.s_currentFrame.y
							- TTTouchLocatorFrameControl.s_controlSize / 2, TTTouchLocatorFrameControl.s_controlSize,
							TTTouchLocatorFrameControl.s_controlSize).layout(s_topRight);
					new TTRect(TTTouchLocatorFrameControl.s_currentFrame.x - TTTouchLocatorFrameControl.s_controlSize / 2,
							TTTouchLocatorFrameControl.s_currentFrame.h + TTTouchLocatorFrameControl.s_currentFrame.y
									- TTTouchLocatorFrameControl.s_controlSize / 2, TTTouchLocatorFrameControl.s_controlSize,
							TTTouchLocatorFrameControl.s_controlSize).layout(s_bottomLeft);
					new TTRect(TTTouchLocatorFrameControl.s_currentFrame.w + TTTouchLocatorFrameControl.s_currentFrame.x
							- TTTouchLocatorFrameControl.s_controlSize / 2, TTTouchLocatorFrameControl.s_currentFrame.h
							+ TTTouchLocatorFrameControl.s_currentFrame.y - TTTouchLocatorFrameControl.s_controlSize / 2,
							TTTouchLocatorFrameControl.s_controlSize, TTTouchLocatorFrameControl.s_controlSize)
							.layout(s_bottomRight);

					TTTouchLocatorFrameControl.s_currentFrame.layout(s_center);

				}
			} else {

				// Let the control handle itself.
				new TTRect(motionEvent.getRawX() - TTTouchLocatorFrameControl.s_controlSize / 2, motionEvent.getRawY()
						- TTTouchLocatorFrameControl.s_controlSize / 2, this.getWidth(), this.getHeight()).layout(this);

				// The two handles sharing an edge with the dragged one each follow on one axis
				// only; dragging top-left sets top-right's y and bottom-left's x, so the opposite
				// corner stays put.
				if (this == TTTouchLocatorFrameControl.s_topLeft) {

					// Keeps top-right's current screen x and takes the finger's y.
					new TTRect(TTTouchLocatorFrameControl.getX(TTTouchLocatorFrameControl.s_topRight), motionEvent.getRawY()
							- TTTouchLocatorFrameControl.s_controlSize / 2, this.getWidth(), this.getHeight())
							.layout(s_topRight);

					new TTRect(motionEvent.getRawX() - TTTouchLocatorFrameControl.s_controlSize / 2,
							TTTouchLocatorFrameControl.getY(TTTouchLocatorFrameControl.s_bottomLeft), this.getWidth(),
							this.getHeight()).layout(s_bottomLeft);

				} else if (this == TTTouchLocatorFrameControl.s_topRight) {

					new TTRect(TTTouchLocatorFrameControl.getX(TTTouchLocatorFrameControl.s_topLeft), motionEvent.getRawY()
							- TTTouchLocatorFrameControl.s_controlSize / 2, this.getWidth(), this.getHeight()).layout(s_topLeft);

					new TTRect(motionEvent.getRawX() - TTTouchLocatorFrameControl.s_controlSize / 2,
							TTTouchLocatorFrameControl.getY(TTTouchLocatorFrameControl.s_bottomRight), this.getWidth(),
							this.getHeight()).layout(s_bottomRight);

				} else if (this == TTTouchLocatorFrameControl.s_bottomRight) {

					new TTRect(TTTouchLocatorFrameControl.getX(TTTouchLocatorFrameControl.s_bottomLeft), motionEvent.getRawY()
							- TTTouchLocatorFrameControl.s_controlSize / 2, this.getWidth(), this.getHeight())
							.layout(s_bottomLeft);

					new TTRect(motionEvent.getRawX() - TTTouchLocatorFrameControl.s_controlSize / 2,
							TTTouchLocatorFrameControl.getY(TTTouchLocatorFrameControl.s_topRight), this.getWidth(),
							this.getHeight()).layout(s_topRight);

				} else if (this == TTTouchLocatorFrameControl.s_bottomLeft) {

					new TTRect(TTTouchLocatorFrameControl.getX(TTTouchLocatorFrameControl.s_bottomRight), motionEvent.getRawY()
							- TTTouchLocatorFrameControl.s_controlSize / 2, this.getWidth(), this.getHeight())
							.layout(s_bottomRight);

					new TTRect(motionEvent.getRawX() - TTTouchLocatorFrameControl.s_controlSize / 2,
							TTTouchLocatorFrameControl.getY(TTTouchLocatorFrameControl.s_topLeft), this.getWidth(),
							this.getHeight()).layout(s_topLeft);

				}

				// Fix the views if they get inverted.
				if (TTTouchLocatorFrameControl.getX(TTTouchLocatorFrameControl.s_bottomRight) < TTTouchLocatorFrameControl
						.getX(TTTouchLocatorFrameControl.s_bottomLeft)) {
					// When bottom-right passes left of bottom-left, the left and right references
					// are swapped so the names again match positions; no view moves.
					TTTouchLocatorFrameControl bottomRight = s_bottomRight;
					TTTouchLocatorFrameControl.s_bottomRight = s_bottomLeft;
					TTTouchLocatorFrameControl.s_bottomLeft = bottomRight;
					TTTouchLocatorFrameControl topRight = s_topRight;
					TTTouchLocatorFrameControl.s_topRight = s_topLeft;
					TTTouchLocatorFrameControl.s_topLeft = topRight;
				}
				if (TTTouchLocatorFrameControl.getY(TTTouchLocatorFrameControl.s_bottomRight) < TTTouchLocatorFrameControl
						.getY(TTTouchLocatorFrameControl.s_topRight)) {
					// The same correction vertically: when bottom-right rises above top-right, the
					// top and bottom references are swapped.
					TTTouchLocatorFrameControl bottomRight = s_bottomRight;
					TTTouchLocatorFrameControl.s_bottomRight = s_topRight;
					TTTouchLocatorFrameControl.s_topRight = bottomRight;
					TTTouchLocatorFrameControl bottomLeft = s_bottomLeft;
					TTTouchLocatorFrameControl.s_bottomLeft = s_topLeft;
					TTTouchLocatorFrameControl.s_topLeft = bottomLeft;
				}

				// The frame is rebuilt from handle centers; in the width and height the half-size
				// terms cancel. Top-left at (-10,70) and bottom-right at (190,150) give
				// {{40,120},{200,80}}.
				TTRect newFrame = new TTRect(
						TTTouchLocatorFrameControl.getX(TTTouchLocatorFrameControl.s_topLeft)
								+ TTTouchLocatorFrameControl.s_controlSize / 2,
						TTTouchLocatorFrameControl.getY(TTTouchLocatorFrameControl.s_topLeft)
								+ TTTouchLocatorFrameControl.s_controlSize / 2,
						TTTouchLocatorFrameControl.getX(TTTouchLocatorFrameControl.s_bottomRight)
								+ TTTouchLocatorFrameControl.s_controlSize / 2
								- TTTouchLocatorFrameControl.getX(TTTouchLocatorFrameControl.s_topLeft)
								- TTTouchLocatorFrameControl.s_controlSize / 2,
						TTTouchLocatorFrameControl.getY(TTTouchLocatorFrameControl.s_bottomRight)
								+ TTTouchLocatorFrameControl.s_controlSize / 2
								- TTTouchLocatorFrameControl.getY(TTTouchLocatorFrameControl.s_topLeft)
								- TTTouchLocatorFrameControl.s_controlSize / 2);

				TTTouchLocatorFrameControl.s_currentFrame = newFrame;
				TTTouchLocatorFrameControl.s_currentFrame.layout(s_center);
			}

			// The paths are rebuilt at the center view's own origin with the frame's size, so the
			// outline fills the center view.
			TTTouchLocatorFrameControl.s_center.drawView(0, 0, TTTouchLocatorFrameControl.s_currentFrame.w,
					TTTouchLocatorFrameControl.s_currentFrame.h);
			// redraw controls.
			TTTouchLocatorFrameControl.s_center.invalidate();
			// The handles are also invalidated, since their dots appear only while editing is on.
			TTTouchLocatorFrameControl.s_topLeft.invalidate();
			TTTouchLocatorFrameControl.s_topRight.invalidate();
			TTTouchLocatorFrameControl.s_bottomLeft.invalidate();
			TTTouchLocatorFrameControl.s_bottomRight.invalidate();

			// The frame is reported only when the gesture ends, shifted by the root view's screen
			// origin; frame x=40, y=120 with the root at (0,24) gives {{40,96},{200,80}}. Every
			// other event passes null.
			if ((motionEvent.getAction() == MotionEvent.ACTION_UP)
					|| (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)) {
				TTRect reportedFrame = new TTRect(TTTouchLocatorFrameControl.s_currentFrame.x
						- TTTouchLocatorFrameControl.getX(TTTouchLocator.getTouchLocatorActions().getRootView()),
						TTTouchLocatorFrameControl.s_currentFrame.y
								- TTTouchLocatorFrameControl.getY(TTTouchLocator.getTouchLocatorActions().getRootView()),
						TTTouchLocatorFrameControl.s_currentFrame.w, TTTouchLocatorFrameControl.s_currentFrame.h);
				TTTouchLocatorFrameControl.s_parent.updateWithFrame(reportedFrame);
			} else {
				TTTouchLocatorFrameControl.s_parent.updateWithFrame(null);
			}

			return true;
		}

		// Show controls if a touch on the middle is maintained for 0.5s.
		if ((this == TTTouchLocatorFrameControl.s_center) && (motionEvent.getAction() == MotionEvent.ACTION_UP)
				&& (motionEvent.getEventTime() - motionEvent.getDownTime() > 500)) {
			// Reached only when editing is off, the center was touched, and the time from down to
			// up exceeds 500 ms.
			TTTouchLocatorFrameControl.s_topLeft.setVisibility(View.VISIBLE);
			TTTouchLocatorFrameControl.s_topRight.setVisibility(View.VISIBLE);
			TTTouchLocatorFrameControl.s_bottomLeft.setVisibility(View.VISIBLE);
			TTTouchLocatorFrameControl.s_bottomRight.setVisibility(View.VISIBLE);
			TTTouchLocatorFrameControl.s_active = true;

			return true;
		}
		// Shorter presses on the center are consumed with no effect.
		return true;
	}

	/**
	 * Nothing is painted while editing is off. Each handle draws an 8 px blue dot at (50,50), its
	 * own center, and all four handle branches draw the same thing.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (TTTouchLocatorFrameControl.s_active && (this != TTTouchLocatorFrameControl.s_center)) {
			int centerX = TTTouchLocatorFrameControl.s_controlSize / 2;
			int centerY = TTTouchLocatorFrameControl.s_controlSize / 2;
			float drawingRadius = 8;
			if (this == TTTouchLocatorFrameControl.s_topLeft) {
				canvas.drawCircle(centerX, centerY, drawingRadius, this.m_paint_fill);
			} else if (this == TTTouchLocatorFrameControl.s_topRight) {
				canvas.drawCircle(centerX, centerY, drawingRadius, this.m_paint_fill);
			} else if (this == TTTouchLocatorFrameControl.s_bottomLeft) {
				canvas.drawCircle(centerX, centerY, drawingRadius, this.m_paint_fill);
			} else if (this == TTTouchLocatorFrameControl.s_bottomRight) {
				canvas.drawCircle(centerX, centerY, drawingRadius, this.m_paint_fill);
			}
		} else if (TTTouchLocatorFrameControl.s_active && (this == TTTouchLocatorFrameControl.s_center)) {

			// m_view is null after activation until the first editing touch calls drawView, so the
			// center may draw nothing until then.
			if ((this.m_view != null) && (this.m_paint_blueThickLine != null)) {
				canvas.drawPath(this.m_view, this.m_paint_blueThickLine);
			}
			if ((this.m_view_outline != null) && (this.m_paint_blackline != null)) {
				canvas.drawPath(this.m_view_outline, this.m_paint_blackline);
			}
			if ((this.m_view_inline != null) && (this.m_paint_blackline != null)) {
				canvas.drawPath(this.m_view_inline, this.m_paint_blackline);
			}
		}

	}

	/**
	 * Three nested rounded rectangles inset 0, 2.5 and 5 px from each side, with radii 7.5, 10 and
	 * 5; for w=200 their widths are 200, 195 and 190, and the blue stroke is centered on the
	 * middle path.
	 */
	private void drawView(float x, float y, float w, float h) {
		this.m_view_outline = TTTouchLocatorView.roundedRectPath(x - .0f, y - .0f, w + .0f, h + .0f, 7.5f);

		this.m_view = TTTouchLocatorView.roundedRectPath(x + 2.5f, y + 2.5f, w - 5.0f, h - 5.0f, 10.0f);

		this.m_view_inline = TTTouchLocatorView.roundedRectPath(x + 5.0f, y + 5.0f, w - 10.0f, h - 10.0f, 5.0f);
	}

	/**
	 * Rectangle with float origin and size; the int constructor accepts view widths and heights
	 * directly.
	 */
	static class TTRect {
		float x;
		float y;
		float w;
		float h;

		TTRect(float x, float y, int w, int h) {
			this(x, y, (float) w, (float) h);
		}

		TTRect(float x, float y, float w, float h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		@Override
		public String toString() {
			// Formats as {{x,y},{w,h}}, truncating each value to int, for example
			// {{40,96},{200,80}}.
			return "{" + "{" + (int) x + "," + (int) y + "}" + "," + "{" + (int) w + "," + (int) h + "}" + "}";
		}

		/**
		 * The cast requires the view's params to be RelativeLayout params, or none. Values are
		 * truncated toward zero, so x=-10.7 gives a margin of -10.
		 */
		void layout(View view) {
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
			if (layout == null) {
				layout = new RelativeLayout.LayoutParams((int) this.w, (int) this.h);
				layout.leftMargin = (int) this.x;
				layout.topMargin = (int) this.y;
				TTTouchLocatorFrameControl.s_parent.addView(view, layout);

			} else {
				layout.width = (int) this.w;
				layout.height = (int) this.h;
				layout.leftMargin = (int) this.x;
				layout.topMargin = (int) this.y;
				view.requestLayout();
			}

		}
	}

}
