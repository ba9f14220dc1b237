/*
 * Puts a full-screen translucent overlay over the outermost activity's window. The overlay
 * swallows keys and most touches, and uses the touch position to find and highlight the view under
 * the finger. On each down or move, onTouch turns the overlay-relative point into screen
 * coordinates and asks TTTouchLocator for the view there. For a new view, drawView rebuilds the
 * shared highlight paths and a TTTouchLocatorPopover is shown for that view. onDraw paints the
 * dimming shadow, the screen frame and the highlight from those Path fields. A touch that finds no
 * view tears the overlay down, while setVisibility locks the activity's orientation while shown
 * and restores it when hidden.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * This class draws the little window that appears while you drag your finger in
 * the touchlocator mode. It also intercepts all touches, so you can't interact
 * with your UI. A pretty blue popover greets all touches that end in an UI
 * object
 */
public class TTTouchLocatorView extends View implements View.OnTouchListener,
		View.OnClickListener, View.OnKeyListener {

	// m_shadow - darkens everything except the touched object
	// m_view_outline - dark line outlining the touched object
	// m_view - thick blue line framing the touched object
	// m_view_inline - thin dark line inline with the m_view path
	// m_frame_outline - dark line outlining the frame
	// m_frame - thick blue line framing the frame
	// m_frame_inline - thin dark line inline with the m_frame path
	private Path m_shadow;
	/**
	 * Rebuilt by drawView each time the finger reaches a different view; m_view is nulled when no
	 * view is found so its blue stroke is no longer drawn.
	 */
	private Path m_view_outline, m_view, m_view_inline;
	/**
	 * Built once by drawFrame on the first onDraw, since the overlay's size is only known after
	 * layout.
	 */
	private Path m_frame_outline, m_frame, m_frame_inline;

	private Paint m_paint_blueThickLine;
	private Paint m_paint_blackline;
	private Paint m_paint_fill;

	/**
	 * Offset of the overlay from the screen origin, added to touch coordinates to get screen
	 * coordinates; -1 means not yet measured, and it is filled in on the first handled touch.
	 */
	private float x = -1, y = -1;

	/**
	 * Last view found under the finger, compared by identity so paths and popover are rebuilt only
	 * when the finger moves onto a different view.
	 */
	private View m_farthestView;
	private Activity m_activity;
	private Window m_window;
	private TTTouchLocatorPopover m_touchLocatorPopover;

	/**
	 * Requested orientation saved before locking it, restored when the overlay is made invisible.
	 */
	private int m_requestedOrientations;

	/**
	 * Walks up to the outermost parent activity so the overlay attaches to the top-level window,
	 * then adds itself to the window manager as a full-screen translucent layer that keeps the
	 * screen on; the overlay is live once the constructor returns.
	 */
	public TTTouchLocatorView(Activity activity) {
		super(activity.getApplicationContext());

		Activity parent = activity;
		while (parent.getParent() != null) {
			parent = parent.getParent();
		}
		m_activity = parent;
		m_requestedOrientations = m_activity.getRequestedOrientation();

		m_paint_blueThickLine = new Paint();
		m_paint_blueThickLine.setDither(true);
		m_paint_blueThickLine.setAntiAlias(true);
		m_paint_blueThickLine.setColor(TTTouchLocatorPopover.s_blue);
		m_paint_blueThickLine.setStyle(Paint.Style.STROKE);
		m_paint_blueThickLine.setStrokeJoin(Paint.Join.ROUND);
		m_paint_blueThickLine.setStrokeCap(Paint.Cap.ROUND);
		m_paint_blueThickLine
				.setStrokeWidth(TTTouchLocatorPopover.s_padding);

		m_paint_blackline = new Paint();
		m_paint_blackline.setDither(true);
		m_paint_blackline.setAntiAlias(true);
		m_paint_blackline.setColor(Color.BLACK);
		m_paint_blackline.setStyle(Paint.Style.STROKE);
		m_paint_blackline.setStrokeJoin(Paint.Join.ROUND);
		m_paint_blackline.setStrokeCap(Paint.Cap.ROUND);
		m_paint_blackline.setStrokeWidth(1);

		m_paint_fill = new Paint();
		m_paint_fill.setDither(true);
		m_paint_fill.setAntiAlias(true);
		m_paint_fill.setStyle(Paint.Style.FILL);

		this.setBackgroundColor(Color.TRANSPARENT);
		m_window = parent.getWindow();
		LayoutParams wlp = new LayoutParams();
		wlp.format = PixelFormat.TRANSLUCENT;
		wlp.height = LayoutParams.FILL_PARENT;
		wlp.width = LayoutParams.FILL_PARENT;
		wlp.flags |= LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		wlp.flags |= LayoutParams.FLAG_KEEP_SCREEN_ON;
		WindowManager wm = (WindowManager) parent
				.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(this, wlp);

		this.setOnClickListener(this);
		this.setOnKeyListener(this);
		this.setOnTouchListener(this);

	}

	/**
	 * Every key callback reports the event as handled, so keys don't reach the UI beneath while
	 * the overlay is up.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent msg) {
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent msg) {
		return true;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent msg) {
		return true;
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent msg) {
		return true;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Set when a down lands on the popover; while true, the rest of that gesture is ignored until
	 * the up event clears it.
	 */
	boolean startedInPopover = false;

	public boolean onTouch(View v, MotionEvent event) {

		// An up only ends the gesture; the highlight stays on the last view found.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			startedInPopover = false;
			return true;
		}

		if (startedInPopover == true) {
			return true;
		}

		// Display size minus overlay size gives where the overlay sits on screen, e.g. a
		// 1920-pixel-high display with a 1845-pixel-high overlay gives y = 75.
		if (x == -1 || x == -1) {
			DisplayMetrics dm = new DisplayMetrics();
			m_window.getWindowManager().getDefaultDisplay().getMetrics(dm);

			x = dm.widthPixels - this.getWidth();
			y = dm.heightPixels - this.getHeight();
		}

		// Created lazily on the first handled touch and reused afterwards.
		if (m_touchLocatorPopover == null) {
			m_touchLocatorPopover = new TTTouchLocatorPopover(this,
					m_activity.getApplicationContext());
		}

		// A down inside the popover's content is left unhandled here and marks the gesture, so
		// later moves don't change the highlighted view.
		if (event.getAction() == MotionEvent.ACTION_DOWN && m_touchLocatorPopover != null) {
			if (TTTouchLocator.pointInside(event.getX() + x, event.getY() + y,
					m_touchLocatorPopover.getContentView()) == true) {
				startedInPopover = true;
				return false;
			}
		}

		synchronized (this) {
			View previousFarthestView = m_farthestView;
			m_farthestView = TTTouchLocator.findFirstViewAt(event.getX() + x, event.getY() + y);

			if (m_farthestView != null) {
				if (previousFarthestView != m_farthestView) {
					int[] location = new int[2];

					m_farthestView.getLocationOnScreen(location);

					// Converts the view's screen location back into overlay coordinates, the space
					// the paths are drawn in.
					location[0] -= x;
					location[1] -= y;

					drawView(location);
					m_touchLocatorPopover.showTouchedView(m_farthestView, x, y, event, m_window);
					v.invalidate();
				}
			} else {
				// No view under the finger: everything is dimmed, the popover is dismissed and the
				// overlay removes itself from the window manager.
				m_view = null;
				drawEmptyShadow();
				v.invalidate();
				m_touchLocatorPopover.dismiss();
				WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(this);
			}
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Builds three nested rounded outlines at the view's bounds, inset by 0, 2.5 and 5 pixels,
	 * e.g. an 80x40 view at (100,200) gives (100,200,80,40), (102.5,202.5,75,35) and
	 * (105,205,70,30), plus a shadow with a hole over the view.
	 */
	private void drawView(int[] location) {
		// outer dark line around the touched object
		this.m_view_outline = getRoundedRectangle(location[0], location[1], m_farthestView.getWidth() + 0.0f,
				m_farthestView.getHeight() + 0.0f, 7.5f);

		float padding = 2.5f;
		m_view = getRoundedRectangle(location[0] + padding, location[1] + padding, m_farthestView.getWidth()
				- (padding * 2), m_farthestView.getHeight() - (padding * 2), 10);

		m_view_inline = getRoundedRectangle(location[0] + (padding * 2), location[1] + (padding * 2),
				m_farthestView.getWidth() - (padding * 4), m_farthestView.getHeight() - (padding * 4), 5);

		// The shadow traces the whole overlay, then detours around the view rectangle inset by the
		// padding in the opposite turning direction, so under WINDING the counts cancel there and
		// the view stays undimmed; the connecting edge runs both ways and adds no area.
		m_shadow = new Path();
		m_shadow.setFillType(Path.FillType.WINDING);
		m_shadow.moveTo(0, 0);
		m_shadow.lineTo(0, this.getHeight());
		m_shadow.lineTo(this.getWidth(), this.getHeight());
		m_shadow.lineTo(this.getWidth(),
				location[1] - padding + m_farthestView.getHeight());
		m_shadow.lineTo(location[0] + padding, location[1] - padding
				+ m_farthestView.getHeight());
		m_shadow.lineTo(location[0] + padding, location[1] + padding);
		m_shadow.lineTo(location[0] - padding + m_farthestView.getWidth(),
				location[1] + padding);
		m_shadow.lineTo(location[0] - padding + m_farthestView.getWidth(),
				location[1] - padding + m_farthestView.getHeight());
		m_shadow.lineTo(this.getWidth(), location[1] - padding
				+ m_farthestView.getHeight());
		m_shadow.lineTo(this.getWidth(), this.getHeight());
		m_shadow.lineTo(this.getWidth(), 0);
		m_shadow.close();
	}

	/**
	 * Traces clockwise from the end of the top-left corner: each straight edge is followed by a
	 * 90-degree arc in a radius-by-radius box at the next corner, starting at 270, then 0, 90 and
	 * 180 degrees.
	 */
	static Path getRoundedRectangle(float x, float y, float width, float height, float radius) {
		Path path = new Path();
		float Ax = x + radius, Ay = y, // a
				Bx = x + width - radius, By = y, // b
				Cx = x + width, Cy = y + radius, // c
				Dx = x + width, Dy = y + radius + height - (radius * 2), // d
				Ex = x + width - radius, Ey = y + height, // e
				Ix = x + radius, Iy = y + height, // i
				Jx = x, Jy = y + radius + height - (radius * 2), // j
				Kx = x, Ky = y + radius; // k
		path = new Path();
		path.moveTo(Ax, Ay);
		path.lineTo(Bx, By);
		path.arcTo(new RectF(Bx, By, x + width, y + radius), 270, 90);
		path.lineTo(Dx, Dy);
		path.arcTo(new RectF((x + width) - radius, y + radius + height - (radius * 2), x + width, y + height), 0, 90);
		path.lineTo(Ix, Iy);
		path.arcTo(new RectF(Jx, y + radius + height - (radius * 2), x + radius, y + height), 90, 90);
		path.lineTo(Kx, Ky);
		path.arcTo(new RectF(x, y, x + radius, y + radius), 180, 90);
		path.lineTo(Ax, Ay);
		path.close();
		return path;
	}

	/**
	 * The top of the window's visible display frame is taken as the status bar height, so the
	 * frame spans the full width from there to the bottom, with the same three insets as drawView.
	 */
	private void drawFrame() {
		Rect rectangle = new Rect();
		m_window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int statusBarHeight = rectangle.top;

		int x = 0, y = statusBarHeight;
		int width = this.getWidth(), height = this.getHeight() - statusBarHeight;
		m_frame_outline = getRoundedRectangle(x, y, width + 0.0f, height + 0.0f, 7.5f);

		float padding = 2.5f;
		m_frame = getRoundedRectangle(x + padding, y + padding, width - (padding * 2), height - (padding * 2),
				10);

		m_frame_inline = getRoundedRectangle(x + (padding * 2), y + (padding * 2),
				width - (padding * 4), height - (padding * 4), 5);

	}

	/**
	 * A plain rectangle over the whole overlay with no hole, so everything is dimmed.
	 */
	private void drawEmptyShadow() {
		m_shadow = new Path();
		m_shadow.setFillType(Path.FillType.WINDING);
		m_shadow.moveTo(0, 0);
		m_shadow.lineTo(0, this.getHeight());
		m_shadow.lineTo(this.getWidth(), this.getHeight());
		m_shadow.lineTo(this.getWidth(), 0);
		m_shadow.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The first draw happens after layout, so getWidth and getHeight are valid here for the
		// frame and initial shadow.
		if (m_frame == null) {
			drawEmptyShadow();
			drawFrame();
		}

		if (m_shadow != null) {
			/* Draw the frame and shadow. */
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
			m_paint_fill.setXfermode(mode);
			canvas.drawPaint(m_paint_fill);
			mode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
			m_paint_fill.setXfermode(mode);
			m_paint_fill.setARGB(128, 0, 0, 0);
			canvas.drawPath(m_shadow, m_paint_fill);
		}

		/* Draw the view frame. */
		if (m_frame != null) {
			// Thick blue strokes go first so the thin black lines land on top of them.
			canvas.drawPath(m_frame, m_paint_blueThickLine);
		}
		if (m_frame_inline != null) {
			canvas.drawPath(m_frame_inline, m_paint_blackline);
		}
		if (m_frame_outline != null) {
			canvas.drawPath(m_frame_outline, m_paint_blackline);
		}

		/* Draw the focused object frame. */
		if (m_view != null && m_paint_blueThickLine != null) {
			canvas.drawPath(m_view, m_paint_blueThickLine);
		}
		if (m_view_outline != null && m_paint_blackline != null) {
			canvas.drawPath(m_view_outline, m_paint_blackline);
		}
		if (m_view_inline != null && m_paint_blackline != null) {
			canvas.drawPath(m_view_inline, m_paint_blackline);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// INVISIBLE restores the saved orientation and clears the highlight and popover; any other
		// value, GONE included, saves the current request and locks the activity to its present
		// landscape or portrait orientation.
		if (visibility == View.INVISIBLE) {
			m_activity.setRequestedOrientation(m_requestedOrientations);

			m_farthestView = null;
			m_view = null;
			drawEmptyShadow();

			if (m_touchLocatorPopover != null) {
				m_touchLocatorPopover.dismiss();
			}
		} else {
			m_requestedOrientations = m_activity.getRequestedOrientation();
			int currentOrientation = m_activity.getResources()
					.getConfiguration().orientation;
			m_activity.setRequestedOrientation(currentOrientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.setVisibility(visibility);
	}
}
