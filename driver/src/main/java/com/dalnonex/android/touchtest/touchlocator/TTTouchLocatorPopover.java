/*
 * Shows a popup above, below or over a touched view, listing that view's locators under a title
 * bar that names it and holds an add button. showTouchedView and showHybridTouchedView store the
 * view and its locators, load the locator list into the adapter, and pass the view's screen bounds
 * to show. show picks the placement, sets the content padding, moves the window and places the
 * arrow. The background drawable reads the shared size and arrow fields and the content view's top
 * padding to draw the blue body with its arrow on the matching side. The add button hands the last
 * shown view and its locators to the touch locator actions.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.aspects.EditTextAspect;
import com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.TTOnClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.Aspects;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class TTTouchLocatorPopover extends PopupWindow 
{
	/**
	 * NONE is only the starting value, so the first show always counts as a change of placement
	 * and shows the window.
	 */
	private enum TTPopupMode {NONE, TOP, BOTTOM, INSIDE}
	private TTPopupMode m_mode = TTPopupMode.NONE;
	
	/**
	 * Root of the popup content. show sets its padding, and the background reads the top padding
	 * to decide whether the arrow goes below or above the body; the top padding equals
	 * m_borderSize only in TOP mode.
	 */
	public class TTTouchLocatorRootView extends LinearLayout
	{

		public TTTouchLocatorRootView(Context context) { super(context); }
	}
	
	/**
	 * m_locators and m_touchedView hold the last shown view and its locators; the add button's
	 * listener reads them at click time.
	 */
	private Locator m_locators;
	private View m_touchedView;
	private View m_parent;
	private Context m_context;
	private TTTouchLocatorRootView m_contentView;
	private ListView m_locatorsView;
	private TTTouchLocatorListAdapter m_adapter;
	private TextView m_titleView;
	private ImageButton m_buttonView;
	
	/**
	 * Geometry in pixels, shared with the background. m_x and m_y are the window offsets and
	 * m_xArrow is the arrow tip's x inside the popup. m_arrowSize is both the arrow's height and
	 * its base width, and m_borderSize is the padding around the content.
	 */
	int m_width, m_height, m_x, m_y, m_xArrow, m_textSize, m_arrowSize = 20, m_borderSize = 7;
	static int s_blue, s_gradientStart, s_gradientEnd, s_padding;
	
	/**
	 * Static join-point descriptors for the setText call (tjp_0) and the setAdapter call (tjp_1),
	 * filled in by ajc$preClinit.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	
	static {
		ajc$preClinit();
		s_blue = Color.parseColor("#408cff");
		s_gradientStart = Color.parseColor("#737373");
		s_gradientEnd = Color.parseColor("#333333");
		s_padding = 5;
	}
	
	// The locator view outlines its highlight like the frame control: in blue, s_padding wide.
	public static final int HIGHLIGHT_COLOR = s_blue;
	/**
	 * Both constants copy the statics after the static block has set them, because Java runs
	 * static initializers in textual order; above the block they would read 0.
	 */
	public static final int HIGHLIGHT_STROKE_WIDTH = s_padding;
	
	/**
	 * The size is fixed once, from the parent's width at construction, with height width / 1.618.
	 * For a 1080 px parent: width = min(1030, 400) = 400, height = (int)(400 / 1.618) = 247, text
	 * size = 247 / 15 = 16. buildContentView runs last because it uses these values.
	 */
	public TTTouchLocatorPopover(TTTouchLocatorView parent, Context context)
	{
		super(context);
		m_parent = parent;
		m_context = context;
		m_width = Math.min(parent.getWidth() - 50, 400);
		m_height = (int) (m_width / 1.618f);
		m_textSize = m_height / 15;
		buildContentView();
	}
	
	private final class TTTouchLocatorPopoverBackground extends BitmapDrawable
	{
		@Override
		public void draw(Canvas canvas) 
		{
			// TOP mode puts the body at the top with the arrow pointing down from its bottom edge.
			// Other modes shift the body down by m_arrowSize and point the arrow up.
			if(m_contentView.getPaddingTop() == m_borderSize)
			{
				Path popup = TTTouchLocatorView.roundedRectPath(0.0f, 0.0f, m_width, m_height - m_arrowSize, 15.0f);
				popup.setFillType(Path.FillType.WINDING);
				
				Paint fill = new Paint();
				fill.setDither(true);
				fill.setAntiAlias(true);
				fill.setStyle(Paint.Style.FILL);
				// Clearing the whole canvas keeps the corners and the area beside the arrow
				// transparent; SRC then writes the blue without blending.
				fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPaint(fill);
				
				fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				fill.setColor(s_blue);
				canvas.drawPath(popup, fill);
				
				Path popupBorder = TTTouchLocatorView.roundedRectPath(0.0f, 0.0f, m_width, m_height - m_arrowSize, 15.0f);
				Paint line = new Paint();
				line.setDither(true);
				line.setAntiAlias(true);
				line.setStyle(Paint.Style.STROKE);
				line.setStrokeWidth(1.0f);
				line.setColor(Color.BLACK);
				canvas.drawPath(popupBorder, line);
				
				// The filled arrow starts 1 px inside the body, so it covers the black border
				// under its base and joins the body into one shape.
				Path arrow = new Path();
				arrow.moveTo(m_xArrow - m_arrowSize / 2, m_height - m_arrowSize - 1);
				arrow.lineTo(m_xArrow, m_height - 1);
				arrow.lineTo(m_xArrow + m_arrowSize / 2, m_height - m_arrowSize - 1);
				arrow.close();
				popup.setFillType(Path.FillType.WINDING);
				canvas.drawPath(arrow, fill);
				
				// This outline is left open, so stroking draws only the two slanted sides. With
				// m_xArrow 200, they run from x 190 and x 210 to the tip at 200.
				arrow = new Path();
				arrow.moveTo(m_xArrow - m_arrowSize / 2, m_height - m_arrowSize);
				arrow.lineTo(m_xArrow, m_height);
				arrow.lineTo(m_xArrow + m_arrowSize / 2, m_height - m_arrowSize);
				canvas.drawPath(arrow, line);
			}
			else
			{
				Path popup = TTTouchLocatorView.roundedRectPath(0.0f, m_arrowSize, m_width, m_height - m_arrowSize, 15.0f);
				popup.setFillType(Path.FillType.WINDING);
				
				Paint fill = new Paint();
				fill.setDither(true);
				fill.setAntiAlias(true);
				fill.setStyle(Paint.Style.FILL);
				fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPaint(fill);
				
				fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				fill.setColor(s_blue);
				canvas.drawPath(popup, fill);
				
				Path popupBorder = TTTouchLocatorView.roundedRectPath(0.0f, m_arrowSize, m_width, m_height - m_arrowSize, 15.0f);
				Paint line = new Paint();
				line.setDither(true);
				line.setAntiAlias(true);
				line.setStyle(Paint.Style.STROKE);
				line.setStrokeWidth(1.0f);
				line.setColor(Color.BLACK);
				canvas.drawPath(popupBorder, line);
				
				Path arrow = new Path();
				// Mirror of the TOP case: the base sits 1 px inside the body at m_arrowSize + 1
				// and the tip touches y 0.
				arrow.moveTo(m_xArrow - m_arrowSize / 2, m_arrowSize + 1);
				arrow.lineTo(m_xArrow, 0);
				arrow.lineTo(m_xArrow + m_arrowSize / 2, m_arrowSize + 1);
				arrow.close();
				popup.setFillType(Path.FillType.WINDING);
				canvas.drawPath(arrow, fill);
				
				arrow = new Path();
				arrow.moveTo(m_xArrow - m_arrowSize / 2, m_arrowSize);
				arrow.lineTo(m_xArrow, 0);
				arrow.lineTo(m_xArrow + m_arrowSize / 2, m_arrowSize);
				canvas.drawPath(arrow, line);
			}
		}
	};
	
	
	
	public void showTouchedView(View touchedView, float xOffset, float yOffset, MotionEvent event, View decorView)
	{
		m_touchedView = touchedView;
		// Locators are computed each time a view is shown, so later changes to that view are
		// picked up.
		m_locators = TTRecorder.getAllLocator(m_touchedView, false, "LOCATOR");
		m_adapter.setLocators(m_locators.toLocatorList());
		
		String title = touchedView.getClass().getName();
		// Keeps the text after the last dot, so android.widget.Button gives Button; a name with no
		// dot stays whole, since lastIndexOf returns -1.
		String shortTitle = title.substring(title.lastIndexOf('.') + 1);
		int[] touchedViewPosition = new int[2];
		m_touchedView.getLocationOnScreen(touchedViewPosition);
		show(shortTitle, touchedViewPosition, m_touchedView.getWidth(), m_touchedView.getHeight(), yOffset, event, decorView);
	}
	
	/**
	 * Shows a web element of the touched WebView: its bounds are given in screen pixels, and its
	 * locators come from the page, so they are not cached. A null event only updates the popup.
	 */
	public void showHybridTouchedView(View touchedView, float xOffset, float yOffset, float x, float y, float h, float w,
			Locator locators, String tagName, MotionEvent event, View decorView)
	{
		m_touchedView = touchedView;
		m_locators = locators;
		m_adapter.setLocators(m_locators.toLocatorList());
		// The int casts truncate the float bounds toward zero.
		show(tagName, new int[] {(int) x, (int) y}, (int) w, (int) h, yOffset, event, decorView);
	}
	
	/**
	 * Reshows the window only when needed. A new ACTION_DOWN while visible, or a change of
	 * placement, dismisses and shows it again; any other call just moves it through update. A null
	 * event never causes the ACTION_DOWN reset, but a placement change still does.
	 */
	private void show(String shortTitle, int[] touchedViewPosition, int touchedWidth, int touchedHeight, float yOffset, MotionEvent event, View decorView)
	{
		boolean m_needsReset = false;
		if(super.isShowing() && event != null && event.getAction() == MotionEvent.ACTION_DOWN)
			m_needsReset = true;
		TextView titleView = m_titleView;
		// Woven EditText advice around setText
		JoinPoint setTextPoint = null;
		// If the title view is an EditText, EditTextAspect's before and after hooks run around
		// setText and share one join point, created on first need. The after hook sits in finally,
		// so it runs even if setText throws.
		try
		{
			if(titleView instanceof EditText)
			{
				EditTextAspect aspect = Aspects.aspectOf(EditTextAspect.class);
				if(setTextPoint == null)
					setTextPoint = Factory.makeJP(ajc$tjp_0, this, titleView, shortTitle);
				aspect.beforeSetText(setTextPoint);
			}
			titleView.setText(shortTitle);
		}
		finally
		{
			if(titleView instanceof EditText)
			{
				EditTextAspect aspect = Aspects.aspectOf(EditTextAspect.class);
				if(setTextPoint == null)
					setTextPoint = Factory.makeJP(ajc$tjp_0, this, titleView, shortTitle);
				aspect.afterSetText(setTextPoint);
			}
		}
		
		// Centres the popup over the view and stops at the left edge. A view at x 100, 80 wide,
		// with a 400 px popup gives 100 + 40 - 200 = -60, so m_x becomes 0.
		m_x = Math.max(0, touchedViewPosition[0] + touchedWidth / 2 - m_width / 2);
		// The first choice is above the view: a gap of 10 px under the popup, corrected by
		// yOffset.
		m_y = touchedViewPosition[1] - (m_height + 10) - (int) yOffset;
		
		TTPopupMode mode = TTPopupMode.TOP;
		// This padding leaves room at the bottom for the arrow. Its top value of m_borderSize
		// makes the background draw the arrow below the body.
		m_contentView.setPadding(m_borderSize, m_borderSize, m_borderSize, m_borderSize + m_arrowSize);
		if(m_x + m_width > m_parent.getWidth())
			m_x -= (m_x + m_width - m_parent.getWidth());
		
		Rect rect = new Rect();
		decorView.getWindowVisibleDisplayFrame(rect);
		// The visible frame's top counts as the status bar height; a popup that would start at or
		// above it moves below the view.
		int statusBarHeight = rect.top;
		
		if(m_y <= statusBarHeight)
		{
			m_y = touchedViewPosition[1] + touchedHeight + 10 - (int) yOffset;
			m_contentView.setPadding(m_borderSize, m_borderSize + m_arrowSize, m_borderSize, m_borderSize);
			mode = TTPopupMode.BOTTOM;
			// If the popup would pass the parent's bottom with a 10 px margin, it is placed 10 px
			// below the view's top, over the view, still with the arrow on top.
			if(m_y + m_height + 10 > m_parent.getHeight())
			{
				m_y = touchedViewPosition[1] + 10 - (int) yOffset;
				m_contentView.setPadding(m_borderSize, m_borderSize + m_arrowSize, m_borderSize, m_borderSize);
				mode = TTPopupMode.INSIDE;
			}
		}
		if(m_mode != mode)
		{
			m_needsReset = true;
			m_mode = mode;
		}
		
		// Dismissing first makes showAsDropDown run again with the new offsets and padding; a
		// popup that is already showing is only updated below.
		if(m_needsReset)
			super.dismiss();
		if(!super.isShowing())
			super.showAsDropDown(m_parent, m_x, m_y);
		
		// The arrow starts at the popup's centre and moves by the distance between the popup's and
		// the view's centres. In the earlier example that is 200 + (140 - 200) = 140. Values under
		// 5 become 25, and values within 15 of the right edge become m_width - 25.
		m_xArrow = m_width / 2;
		int xMiddlePopup = m_x + m_width / 2;
		int xMiddleView = touchedViewPosition[0] + touchedWidth / 2;
		if(xMiddlePopup != xMiddleView)
		{
			m_xArrow += (xMiddleView - xMiddlePopup);
			// Hack to prevent having the arrow out of the layout:
			if(m_xArrow < 5)
				m_xArrow = 25;
			else if(m_xArrow + 15 > m_width)
				m_xArrow = m_width - 25;
		}
		// update applies the final position and size, and invalidating the background redraws the
		// arrow at its new place and side.
		super.update(m_x, m_y, m_width, m_height);
		super.getBackground().invalidateSelf();
	}
	
	/**
	 * Builds the view tree once: a vertical root holding a gradient title bar above the locator
	 * list. The bar has the title on the left and the add button on the right, vertically centred;
	 * the list sits in a black 1 px frame. The tree is then installed as the popup content.
	 */
	private void buildContentView()
	{
		// Logs the default background before replacing it; the string concatenation turns null
		// into the text "null".
		TTLog.log(getBackground() + "");
		setBackgroundDrawable(new TTTouchLocatorPopoverBackground());
		
		//Assemble the popup view:
		m_contentView = new TTTouchLocatorRootView(m_context);
		m_contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		m_contentView.setOrientation(LinearLayout.VERTICAL);
		// Starting padding only; show replaces it before every display.
		m_contentView.setPadding(10, 10, 10, 30);
		
		RelativeLayout titleLayout = new RelativeLayout(m_context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleLayout.setLayoutParams(llp);
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {s_gradientStart, s_gradientEnd});
		titleLayout.setBackgroundDrawable(gradient);
		
		m_contentView.addView(titleLayout);
		
		m_titleView = new TextView(m_context);
		m_titleView.setPadding(s_padding, 4, 0, s_padding);
		m_titleView.setTextSize(m_textSize * 1.25f);
		m_titleView.setTextColor(Color.WHITE);
		m_titleView.setBackgroundColor(0);
		m_titleView.setEllipsize(TextUtils.TruncateAt.END);
		m_titleView.setSingleLine(true);
		m_titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		titleLayout.addView(m_titleView);
		
		m_buttonView = new ImageButton(m_context);
		// The button image is read from the class path next to this class; the stream is closed in
		// finally and any failure to close it is ignored.
		InputStream buttonStream = TTTouchLocatorPopover.class.getResourceAsStream("addButton@2x.png");
		Bitmap buttonBitmap;
		try
		{
			buttonBitmap = BitmapFactory.decodeStream(buttonStream);
		}
		finally
		{
			if(buttonStream != null)
			{
				try { buttonStream.close(); } catch(IOException e) { }
			}
		}
		// The button is square, 15% of the popup height: 37 px for a 247 px popup.
		int buttonSize = (int) (m_height * 0.15f);
		buttonBitmap = Bitmap.createScaledBitmap(buttonBitmap, buttonSize, buttonSize, true);
		m_buttonView.setImageBitmap(buttonBitmap);
		m_buttonView.setBackgroundColor(0);
		m_buttonView.setPadding(0, 0, 4, 0);
		
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(buttonBitmap.getWidth(), buttonBitmap.getHeight());
		rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlparams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_buttonView.setLayoutParams(rlparams);
		titleLayout.addView(m_buttonView);
		
		View.OnClickListener ocl = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// The click uses the locators of the most recently shown view, as the locator mode
				// asks: sent as they are, or with a screenshot.
				TTTouchLocator.getTouchLocatorActions().onUse(m_touchedView, m_locators);
			}
		};
		// Installs the listener through the helper below, which wraps it in a TTOnClickListener
		// before setting it on the button.
		setOnClickListener_aroundBody1$advice(this, m_buttonView, ocl, Aspects.aspectOf(ViewRecorderRecipe.class), ocl, null);
		
		// The adapter starts empty; each show call fills it through setLocators.
		m_adapter = new TTTouchLocatorListAdapter(new ArrayList<String>(), m_textSize);
		
		LinearLayout tableContent = new LinearLayout(m_context);
		m_locatorsView = new ListView(m_context);
		m_locatorsView.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// Woven recorder advice after setAdapter
		JoinPoint setAdapterPoint = Factory.makeJP(ajc$tjp_1, this, m_locatorsView, m_adapter);
		// The recorder's afterListViewSetAdapter hook runs in finally, so it is called even if
		// setAdapter throws.
		try
		{
			m_locatorsView.setAdapter(m_adapter);
		}
		finally
		{
			Aspects.aspectOf(ViewRecorderRecipe.class).afterListViewSetAdapter(setAdapterPoint);
		}
		m_locatorsView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		m_locatorsView.setBackgroundColor(Color.WHITE);
		m_locatorsView.setDividerHeight(1);
		tableContent.setPadding(1, 0, 1, 1);
		tableContent.setBackgroundColor(Color.BLACK);
		tableContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		tableContent.addView(m_locatorsView);
		m_contentView.addView(tableContent);
		
		super.setContentView(m_contentView);
		// -1 selects the default window animation, and enabling clipping keeps the window within
		// the screen.
		super.setAnimationStyle(-1);
		super.setClippingEnabled(true);
		
	}

    /**
     * Makes the plain setOnClickListener call with whatever listener it is given.
     */
    private static final void setOnClickListener_aroundBody0(TTTouchLocatorPopover ajc$this, ImageButton button, View.OnClickListener listener)
    {
    	button.setOnClickListener(listener);
    }

    /**
     * The button receives a TTOnClickListener wrapping the given listener, not the listener
     * itself, so every click passes through the wrapper.
     */
    private static final void setOnClickListener_aroundBody1$advice(TTTouchLocatorPopover ajc$this, ImageButton target, View.OnClickListener clickListener, ViewRecorderRecipe ajc$aspectInstance, View.OnClickListener listener, AroundClosure ajc$aroundClosure)
    {
    	TTOnClickListener listenerWrapper = new TTOnClickListener(listener);
    	AroundClosure closure = ajc$aroundClosure;
    	setOnClickListener_aroundBody0(ajc$this, target, listenerWrapper);
    }

    /**
     * Creates the two descriptors: calls to TextView.setText(CharSequence) and to
     * ListView.setAdapter(ListAdapter), both returning void.
     */
    private static void ajc$preClinit()
    {
    	Factory factory = new Factory("TTTouchLocatorPopover.java", TTTouchLocatorPopover.class);
    	ajc$tjp_0 = factory.makeSJP("method-call", factory.makeMethodSig("11", "setText", "android.widget.TextView", "java.lang.CharSequence", "text", "", "void"), 207);
    	ajc$tjp_1 = factory.makeSJP("method-call", factory.makeMethodSig("1", "setAdapter", "android.widget.ListView", "android.widget.ListAdapter", "adapter", "", "void"), 328);
    }

}
