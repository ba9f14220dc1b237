package com.dalnonex.android.touchtest.automation.elements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalnonex.json.PrecisionArray;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.android.view.MotionEventBuilder;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTDebugHudView;
import com.dalnonex.android.touchtest.automation.TTToucher;
import com.dalnonex.android.touchtest.locator.QueryPart;
import com.dalnonex.android.touchtest.locator.LocatorStrategy;
import com.dalnonex.android.touchtest.locator.ParsedLocator;
import com.dalnonex.android.touchtest.recording.hittest.HitTestHud;
import com.dalnonex.android.touchtest.recording.hittest.HitTestManager;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.utils.ContextUtils;
import com.dalnonex.android.utils.TTUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Wrapper class for finding, inspecting, and manipulating an Android UI element
 */
public class TTNativeElement {
	private static final String lineSeparator = System.getProperty("line.separator");
	/**
	 * Serializes root element lookups from both rootElement overloads.
	 */
	private static final Object lock = new Object();

	/**
	 * Shared by pan, pinch and swipe when generating synthetic gestures.
	 */
	public static final long gestureInterval = 20;
	public static final int pixelSpeed = 10;

	public static TTNativeElement elementWithView(View v, boolean isMainWindow) {
		// Order matters: EditText and CompoundButton extend TextView, and RatingBar and SeekBar
		// extend ProgressBar. Each subclass must be tested before its base class, or it gets the
		// generic wrapper.
		if (v instanceof EditText)
			return new TTNativeEditTextElement((EditText) v, isMainWindow);
		if (v instanceof Gallery)
			return new TTNativeGalleryElement((Gallery) v, isMainWindow);
		if (v instanceof ScrollView)
			return new TTNativeScrollViewElement((ScrollView) v, isMainWindow);
		if (v instanceof CompoundButton)
			return new TTNativeCompoundButtonElement((CompoundButton) v, isMainWindow);
		if (v instanceof TextView)
			return new TTNativeTextViewElement((TextView) v, isMainWindow);
		if (v instanceof AbsListView)
			return new TTNativeListViewElement((AbsListView) v, isMainWindow);
		if (v instanceof RatingBar)
			return new TTNativeRatingBarElement((RatingBar) v, isMainWindow);
		if (v instanceof SeekBar)
			return new TTNativeSeekBarElement((SeekBar) v, isMainWindow);
		if (v instanceof ProgressBar)
			return new TTNativeProgressBarElement((ProgressBar) v, isMainWindow);
		// Matched by exact class name, so NumberPicker subclasses fall through. The picker wrapper
		// is always created as a main-window child.
		if (v.getClass().getName().equals("android.widget.NumberPicker"))
			return createPickerElement(v);
		if (v instanceof WebView)
			return new TTNativeWebViewElement((WebView) v, isMainWindow);
		if (isMapView(v))
			return new TTNativeMapViewElement(v, isMainWindow);
		if (v instanceof KeyboardView)
			return new TTNativeKeyboardViewElement((KeyboardView) v, isMainWindow);
		return new TTNativeElement(v, isMainWindow);
	}

	/**
	 * False when the maps library is not on the classpath.
	 */
	public static boolean isMapView(View v) {
		boolean result = false;
		try {
			Class<?> mapViewClass = Class.forName("com.google.android.maps.MapView");
			result = mapViewClass.isAssignableFrom(v.getClass());
		} catch (ClassNotFoundException cnfe) {
			// mapview will not be loaded, do nothing
		}
		return result;
	}

	/**
	 * The constructor is looked up with a boxed Boolean parameter. Any reflection failure returns
	 * null, which elementWithView then passes on.
	 */
	private static TTNativeElement createPickerElement(View v) {
		String pickerElementClassName = "com.dalnonex.android.touchtest.automation.elements.TTNativePickerElement";
		try {
			return (TTNativeElement) Class.forName(pickerElementClassName).getConstructor(new Class[] { View.class, Boolean.class })
			.newInstance(new Object[] { v, true });
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}

    public static TTNativeDialogElement elementWithDialog(Dialog d, boolean isMainWindow) {
        if (d instanceof AlertDialog) {
            TTLog.log("Creating new TTNativeAlertDialogElement for " + d);
            return new TTNativeAlertDialogElement(d, isMainWindow);
        }
        TTLog.log("Creating new TTNativeDialogElement for " + d);
        return new TTNativeDialogElement(d, isMainWindow);
    }

	/**
	 * Climbs from the decor view while the parent is a View, stopping below the non-View root. A
	 * null window falls back to the activity manager's root. Both overloads share the same lock.
	 */
	public static TTNativeElement rootElement(Window w) {
		if (w == null) {
			return rootElement();
		}

		synchronized (lock) {
			View current = w.getDecorView();

			while (current.getParent() != null && current.getParent() instanceof View) {
				current = (View) current.getParent();
			}
			return elementWithView(current, true);
		}
	}
	
	public static TTNativeElement rootElement() {
		synchronized (lock) {
			return TTActivityManager.getInstance().rootElement();
		}
	}

	View view;
    private boolean mainWindowChild = true;
	
	/**
	 * Boolean is boxed so the reflective lookup in createPickerElement finds this signature. A
	 * null argument throws when unboxed.
	 */
	protected TTNativeElement(View aView, Boolean isMainWindow) {
		view = aView;
        mainWindowChild = isMainWindow;
	}

	public View getView() {
		return view;
	}

    public int getID() {
        return view.getId();
    }

	// region properties

	private boolean passesBasicVisibilityTest() {
		View view = getView();
		try {
			TTLog.log("performBasicVisibilityTest for View: " + view + " when the hierarchy looks like - " + getViewHierarchy());
		} catch (Exception e) {
			TTLog.log("performBasicVisibilityTest for " + view, e);
		}
		if (view.isShown() && view.getVisibility() == View.VISIBLE) {
			if (!isRendered()) {
				TTLog.log("performBasicVisibilityTest: View was never rendered.");
				return false;
			}
			return true;
		}
		TTLog.log("performBasicVisibilityTest: View is not Visible (view.getVisibility()=" + view.getVisibility() + ").");
		return false;
	}

	/**
	 * @return true if this element is visible to the user, false if not
	 */
	public boolean isDisplayed() {
		boolean result = false;

		TTLog.log("isDisplayed: Performing isDisplayed Test for " + view);
		if (!passesBasicVisibilityTest()) {
			TTLog.log("isDisplayed: View did not pass BasicVisibilityTest");
			return false;
		}

		// The hit-test point is the view's center in window coordinates. For example, a 200x80
		// view is probed 100,40 inside its origin.
		int[] viewPosition = new int[2];
		TTUtils.adjustGetLocationInWindowIfNecessary(view, viewPosition, getView().getMeasuredWidth() / 2, getView().getMeasuredHeight() / 2);
		int x = viewPosition[0];
		int y = viewPosition[1];
		TTLog.log("isDisplayed: Performing HitTest at " + x + " " + y);
		View v = getView();
		
		View hitTestView = null;
		TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
		
		// The popup decor is hit-tested first, so a popup over the activity wins. The activity
		// decor is used only when the popup yields nothing.
		if (currentActivity.getPopupWindowDecorView() != null) {
			hitTestView = HitTestManager.getInstance().findViewAtPosition(currentActivity.getPopupWindowDecorView(), x, y);
		}
		if (hitTestView == null) {
			hitTestView = HitTestManager.getInstance().findViewAtPosition(currentActivity.getDecorView(), x, y);
		}
		
		if (hitTestView == null) {
			TTLog.debug("isDisplayed: no hitTestView, not visible");
			return false;
		}
		TTLog.log("isDisplayed: hitTestView is " + hitTestView);
		
		// Base case: If hittest matches view return true.
		if (hitTestView == v) {
			TTLog.log("isDisplayed: hittest and view match, we are displayed.");
			return true;
		}

		// Base case 2: If hittest's parent and view's parent match and view is not
		// completely covered then return true
		if(hitTestView.getParent() == v.getParent() && !TTUtils.getBounds(hitTestView).contains(TTUtils.getBounds(v))) {
			TTLog.log("isDisplayed: hittest's parent and view's parent match and view is not entirely covered, thus we are visible.");
			return true;
		}

		// Past the two base cases, the hit view is neither this view nor a partly uncovered
		// sibling. It is decided by its relation to the nearest common ancestor.
		if (hitTestView != null && v != hitTestView) {
			Object rawCommonParent = findCommonAncestor(v, hitTestView);
			View commonParent = null;
			if(rawCommonParent instanceof View)
				commonParent = (View) rawCommonParent;
			
			TTLog.debug("isDisplayed: commonParent is " + commonParent);

			// The common ancestor is either our view or the hitTestView itself.
			if ((commonParent != null && commonParent == v) || commonParent == hitTestView) {
				TTLog.log("isDisplayed: We are one of the ancestors or child of the hitTestView, thus we are visible.");
				return true;
			}

			// Verify that hittest is not a covering view.
			if (isCoveringView(v, hitTestView)) {
				TTLog.log("isDisplayed: hitTestView is covering our View.");
				return false;
			}

			// If view and hittest do not have common parent then definitely not visible
			if(commonParent == null) {
				TTLog.log("isDisplayed: We do not have a common parent with the hitTestView, our view is definitely not visible.");
				return false;
			}

			// If common parent is view, then we are visible
			if(commonParent == v) {
				TTLog.log("isDisplayed: We are one of the ancestors of the hitTestView, thus we are visible.");
				return true;
			}

			// We have a common parent and view is a descendent of the commonParent,
			// we should walk up the hierarchy and ensure that at least one view between them
			// (other than the common parent) is covering and opaque.
			ViewParent parent = hitTestView.getParent();
			while (parent != null && parent != commonParent) {
				if (parent instanceof View) {
					// Check for a transparent background.
					boolean transparentBackground = false;
					// If reading the background color throws, the parent is treated as
					// non-transparent.
					try {
						int backgroundCode = TTUtils.getAndroidBackgroundColor((View) parent);
						// BackgroundColor as in TRANSPARENT
						if (backgroundCode == -2) {
							transparentBackground = true;
						}
					} catch (Exception e) {
						TTLog.log("isDisplayed: Unable to get BackgroundColor of hitTestView's parent.", e);
					}
					// Verify that our view is covered by the parent and the parent is not transparent.
					if (isCoveringView(v, (View) parent) && !transparentBackground) {
						TTLog.log("isDisplayed: We are checking visibility on an invisible view and one of the parents is visible, so we are visible.");
						return true;
					}
				}
				parent = parent.getParent();
			}
		}

		TTLog.log("isDisplayed: no");
		return result;
	}

    /**
     * Determines if targetView is completely covered by coveringView
     *
     * @param targetView
     * @param coveringView
     * @return boolean indicating if targetView is completely covered by coveringView
     */
    private boolean isCoveringView(View targetView, View coveringView) {
        // True when the covering view starts at or before the target's left and top and is at
        // least as wide and tall. getLeft/getTop are positions within each view's own parent.
        return coveringView.getLeft() <= targetView.getLeft() &&
                coveringView.getTop() <= targetView.getTop() &&
                coveringView.getWidth() >= targetView.getWidth() &&
                coveringView.getHeight() >= targetView.getHeight();
    }

    /**
     * Each list starts with the view itself, so either argument can be the result. The outer loop
     * walks vSelf's chain nearest-first, so the closest shared ancestor wins. The result is an
     * Object because the top of a chain is a ViewParent that is not a View. Returns null when the
     * views sit in different windows.
     */
    private Object findCommonAncestor(View vSelf, View hitTestView) {
		ArrayList<Object> list1 = new ArrayList<Object>();
		list1.add(vSelf);
		ViewParent parent1 = vSelf.getParent();
		while (parent1 != null) {
			list1.add(parent1);
			parent1 = parent1.getParent();
		}

		ArrayList<Object> list2 = new ArrayList<Object>();
		list2.add(hitTestView);
		ViewParent parent2 = hitTestView.getParent();
		while (parent2 != null) {
			list2.add(parent2);
			parent2 = parent2.getParent();
		}

		for (Object p1 : list1) {
			for (Object p2 : list2) {
				if (p1 == p2) {
					return p1;
				}
			}
		}
		return null;
	}

	/**
	 * @return true if the element is visible/rendered, false if not
	 */
	public boolean isRendered() {
		View v = getView();
		int measuredWidth = v.getMeasuredWidth();
		int measuredHeight = v.getMeasuredHeight();
		if (measuredWidth == 0 && measuredHeight == 0) {
			return false;
		}

		WindowManager wm = TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager();
		Display d = wm.getDefaultDisplay();

		int[] viewPosition = new int[2];
		TTUtils.adjustGetLocationInWindowIfNecessary(v, viewPosition, 0, 0);
		int left = viewPosition[0];
		int top = viewPosition[1];
		TTLog.log("isRendered. View info for (" + v + ") : " + "{" + left + ", " + top + "-" + measuredWidth + ", " + measuredHeight + "} on dispay : "
				+ d.getWidth() + "x" + d.getHeight());

		if (measuredWidth > 0 && measuredHeight > 0) {
			TTLog.log("isRendered (true) View info for (" + v + ") : " + "at {" + left + ", " + top + "}");
			return true;
		} else {
			TTLog.log("isRendered (false) View info for (" + v + ") : not rendered");
			return false;
		}
	}

	/**
	 * @return true if the element is enabled, false if not
	 */
	public boolean isEnabled() {
		return view.isEnabled();
	}

	/**
	 * @return true if the element is opaque, false if not
	 */
	public boolean isOpaque() {
		return view.isOpaque();
	}

	/**
	 * @return The tag associated with this view
	 */
	public String getTag(){
		Object o = view.getTag();
		if (o==null) return null;
		return o.toString();
	}

	public String getHint() {
		if ((view != null) && (view instanceof TextView)) {
			TextView tv = (TextView) getView();
			if (tv.getHint() == null) {
				return null;
			} else {
				return tv.getHint().toString();
			}

		}
		return null;
	}

	/**
	 * @return The text label for this element, if available
	 */
	public String getText() {
		return null;
		// subclasses override
	}

	/**
	 * @return The text label for this element and its children, if available
	 */
	public String getInnerText() {
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup rn = (ViewGroup) view;
			for (int i = 0; i < rn.getChildCount(); i++) {
				View t = rn.getChildAt(i);
				TTNativeElement te = TTNativeElement.elementWithView(t, mainWindowChild);
				if (te.getInnerText() != null) {
					sb.append(te.getInnerText());
				}
			}
			return sb.toString();
		} else {
			return getText();
		}
	}    

	/**
	 * @return The string-representation of the widget's value
	 */
	public String getValue() {
		return null;
		// subclasses override
	}

	/**
	 * @return The unique id of this view
	 */
	public String getTouchTestId() {		
		return TouchTestDriver.getInstance().getTouchTestId(getView());
	}

	/**
	 * @return A number between 0 and 1, representing this element's opaqueness.
	 */
	public float getAlpha() throws Exception {
		return TTUtils.getAlpha(view);
	}

	public String getColor() throws Exception {
        return TTUtils.getBackgroundColor(view);
	}

	public String getBackgroundColor() throws Exception {
        return TTUtils.getBackgroundColor(view);
	}

	/**
	 * @return The position on the screen of the center of the element, in formatted points
	 */
	public String getCenter() {
		int[] viewPosition = new int[2];
		TTUtils.adjustGetLocationInWindowIfNecessary(view, viewPosition, getView().getMeasuredWidth() / 2, getView().getMeasuredHeight() / 2);
		return formatPoint(viewPosition[0], viewPosition[1]);
	}

	/**
	 * @return The bounds of the element, in formatted points
	 */
	public String getBounds() {
		return formatRect(0, 0, view.getWidth(), view.getHeight());
	}

	/**
	 * @return The position and bounds of the element, in formatted points
	 */
	public String getRect() {
		return formatRect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	}


	/**
	 * @return The position and bounds of the element, in formatted points
	 */
	public String getFrame() {
		return formatRect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	}


	/**
	 * @return The position on the screen that should be tapped to hit the center
	 * of the element, in formatted points
	 */
	public String getHitPoint() {
		return getCenter();
	}

	/**
	 * @return Whether or not interaction from other touches is permitted
	 */
	public boolean isExclusiveTouch() {
		// TODO: Figure out what to do here
		return false;
	}

	/**
	 * @return Whether or not this Element accepts multitouch
	 */
	public boolean isMultipleTouchEnabled() {
		// TODO: Figure out what to do here
		return true;
	}

	/**
	 * @return Whether or not this Element responds to user interaction
	 */
	public boolean isUserInteractionEnabled() {
		// TODO: Figure out what to do here
		if (view.isClickable() || view.isFocusable() || view.isHapticFeedbackEnabled() || view.isLongClickable()) {
			return true;
		}
		return false;
	}

	/** Prints properties of the backing UIView to the log
	 */
	public String logElement() throws Exception{
		StringBuilder log = new StringBuilder();
		log.append(view.getClass().getName() + ":" + view + lineSeparator);
		for (Method method : view.getClass().getMethods()) {
			String methodName = method.getName();
			if (methodName.startsWith("get") || methodName.startsWith("is")) {
				if (method.getParameterTypes().length == 0 && method.getReturnType() != void.class) {
					if (methodName.startsWith("is")) {
						methodName = methodName.substring(2);
					}
					else 
						if (methodName.startsWith("get")) {
							methodName = methodName.substring(3);
						}

					log.append(methodName + "=");
					Object ret = method.invoke(view);
					if (ret == null) {
						log.append("(null)");
					}
					else {
						log.append(ret);
					}
					log.append(lineSeparator);
				}
			}
		}
		return log.toString();
	}

	/** Prints an on-screen hierarchy to the log
	 */
	public String getViewHierarchy() throws Exception {
		StringBuilder sb = new StringBuilder();
		// do not count TTRootElement.
		int depth = 0;
		if (this instanceof TTActivityManager.TTRootElement) {
			depth--;
		}
		appendHierarchy(sb, depth);
		return sb.toString();
	}

	/**
	 * Debug HUD and overlay views, and the root element, are not printed and do not add depth.
	 * Their children are still visited.
	 */
	private void appendHierarchy(StringBuilder buf, int depth) throws Exception {
		if (!(this instanceof TTActivityManager.TTRootElement)) {
			if (!(getView() instanceof TTDebugHudView) && !(getView() instanceof HitTestHud)) {
				for (int i = 0; i < depth; i++) {
					buf.append("   | ");
				}
				buf.append("<").append(view.getClass().getName()).append(": ").append(view).append(";");
				buf.append(" frame = ").append(getFrame());
				// Opaque value may be true or false...
				buf.append("; alpha = ").append(getAlpha()).append("; opaque = ").append(isOpaque());
				buf.append("; shown = ").append(view.isShown());
				// These values are The View Visibility: VISIBLE, INVISIBLE, or GONE.
				buf.append("; visibility = ").append(view.getVisibility());
				buf.append("; windowVisibility = ").append(view.getWindowVisibility());
				String text = getText();
				if (text != null) {
					buf.append("; text = '").append(text).append("'");
				}
				buf.append(">");
				buf.append(lineSeparator);
				depth++;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup rn = (ViewGroup) view;
			for (int i = 0; i < rn.getChildCount(); i++) {
				View t = rn.getChildAt(i);
				TTNativeElement te = TTNativeElement.elementWithView(t, mainWindowChild);
				te.appendHierarchy(buf, depth);
			}
		}
	}
	
	public String getXPathFromParent(View parent) {
		String xpath = "";
		
		List<String> processedNonIndexViews = new ArrayList<String>();
		
		View v = this.getView();
		while (v != null && v.getParent() instanceof View && v != ((View) v.getParent()) && v != parent) {

			String baseXpath = v.getClass().getSimpleName();
			TTNativeElement parentElement = elementWithView((View)v.getParent(), true);
			if (parentElement.getXPathIndexForChildView(v) > 1) {
				String txt = elementWithView(v, true).getText();				
				if (txt != null && !txt.trim().isEmpty() && !processedNonIndexViews.contains(txt) ) {
					// If we have text use that rather than the index
					baseXpath += "[@text='" + txt + "']";
					processedNonIndexViews.add(txt);
				}
				else {
					for (TTNativeElement element : elementWithView(v, true).getChildElements()) { 
						String innerText = element.getInnerText();
						if (innerText != null && !innerText.trim().isEmpty() && !processedNonIndexViews.contains(innerText)) {
							baseXpath +="[.//*[@text='" + innerText + "']]";
							processedNonIndexViews.add(innerText);
							break;
						}	
					}
				}
			}

			if (xpath.length() == 0) {
				// first time through it's just the class.
				xpath = baseXpath; 
			} else {
				// subsequent calls include parent
				xpath = baseXpath + "/" + xpath; 
			}
			v = (View)v.getParent();
		}
		return xpath;
	}
	
	/**
	 * One-based position among earlier siblings with the same simple class name. For example, the
	 * second TextView among [TextView, Button, TextView] gets 2. A non-group parent gives 1.
	 */
	public int getXPathIndexForChildView(View childView) {
		int result = 1;
		String className = childView.getClass().getSimpleName();
		
		if(getView() instanceof ViewGroup) {		
			ViewGroup vg = ((ViewGroup)getView());
			
			int i = 0;
	    	while (result < vg.getChildCount()) {
	    		View v = ((ViewGroup)getView()).getChildAt(i);
	    		if (v.equals(childView)) {
	    			break;
	    		}
	    		if (v.getClass().getSimpleName().equals(className)) {
	    			result++;
	    		}
	    		i++;
	    	}
		}
		return result;
	}
	
    public String getInternalXmlHierarchy() throws Exception {
    	XmlSerializer xmlSerializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("UTF-8", true);
    	xmlSerializer.startTag("", "XmlHierarchy");
    	writeInternalHierarchy(xmlSerializer);
    	xmlSerializer.endTag("","XmlHierarchy");
    	xmlSerializer.endDocument();
    		
    	return writer.toString();
    }
    
    /**
     * Every emitted view gets a fresh id from the driver on each call, and that id is stored on
     * the view. Debug HUD and overlay views get no tag, but their children are still written.
     */
    private void writeInternalHierarchy(XmlSerializer xmlSerializer) throws Exception {

    	boolean isTag = false;
		if (!(this instanceof TTActivityManager.TTRootElement))	{
			if (!(getView() instanceof TTDebugHudView) && !(getView() instanceof HitTestHud)) {
				isTag = true;
				// Create a new internal XpathId for this view and add to the XML
				int xpathId = TouchTestDriver.getInstance().getNextXPathId();
				

				TouchTestDriver.getInstance().setXPathId(view, String.valueOf(xpathId));
				
				// Start tag with view - class name
				String className = "AnonymousView";
				if (view.getClass().getSimpleName() != null && !view.getClass().getSimpleName().isEmpty()) {
					className = view.getClass().getSimpleName();
				} 
				xmlSerializer.startTag("", className);
	
				// Attribute for internal Xpath ID used to keep track of views
				xmlSerializer.attribute("", "__internal_xpath_id__", String.valueOf(xpathId));
	
				// Add text values for text views
				if (view instanceof TextView) {
					xmlSerializer.attribute("", "text", ((TextView) view).getText().toString());
				}
				
				// Add Touchtest Id or ID if one is set.
				String tId = TouchTestDriver.getInstance().getTouchTestId(view);
				if (tId != null && !tId.isEmpty()) {
					xmlSerializer.attribute("", "touchTestId", tId);
				}
				else if (view.getId() != -1) {				
					String idStringValue = ContextUtils.getInstance().getString(view.getId());
					
					if (!idStringValue.isEmpty()) {
						xmlSerializer.attribute("", "touchTestId", idStringValue);
				    }				    
	            }			
			}
		}
		
		// add any children
		if (view instanceof ViewGroup) {
			ViewGroup rn = (ViewGroup) view;
			for (int i = 0; i < rn.getChildCount(); i++) {
				View t = rn.getChildAt(i);
				TTNativeElement te = TTNativeElement.elementWithView(t, mainWindowChild);
				te.writeInternalHierarchy(xmlSerializer);
			}
		}
		
		// The end tag must equal the start tag, so the name is derived the same way as before the
		// children were written.
		if (isTag) {
			String className = "AnonymousView";
			if (view.getClass().getSimpleName() != null && !view.getClass().getSimpleName().isEmpty()) {
				className = view.getClass().getSimpleName();
			} 
			
			xmlSerializer.endTag("",className);
		}
    }
	
    /** 
     * @param attributes - attributes to include in xml (same attribute names used for XPath)
     * @return xml hierarchy of descendants including the attributes requested
     * @throws Exception
     */
    public String getXmlHierarchy(List<String> attributes) throws Exception {
    	XmlSerializer xmlSerializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("UTF-8", true);
    	xmlSerializer.startTag("", "XmlHierarchy");
    	writeXmlHierarchy(xmlSerializer, attributes);
    	xmlSerializer.endTag("","XmlHierarchy");
    	xmlSerializer.endDocument();
    		
    	return writer.toString();
    }
    
    public void writeXmlHierarchy(XmlSerializer xmlSerializer, List<String> attributes) throws Exception {

    	boolean isTag = false;
		if (!(this instanceof TTActivityManager.TTRootElement))	{
			if (!(getView() instanceof TTDebugHudView) && !(getView() instanceof HitTestHud)) {
				isTag = true;
				
				// Start tag with view - class name
				String className = "AnonymousView";
				if (view.getClass().getSimpleName() != null && !view.getClass().getSimpleName().isEmpty()) {
					className = view.getClass().getSimpleName();
				} 
				xmlSerializer.startTag("", className);
	
				// Add text values for text views
				if (view instanceof TextView) {
					xmlSerializer.attribute("", "text", ((TextView) view).getText().toString());
				}
				
				// Add Touchtest Id or ID if one is set.
				String tId = TouchTestDriver.getInstance().getTouchTestId(view);
				if (tId != null && tId.length() > 0) {
					xmlSerializer.attribute("", "touchTestId", tId);
				}
				else if (view.getId() != -1) {				
					String idStringValue = ContextUtils.getInstance().getResourceEntryName(view.getId());
					
					if (!idStringValue.isEmpty()) {
						xmlSerializer.attribute("", "touchTestId",idStringValue);
				    } else {
				    	xmlSerializer.attribute("", "touchTestId",String.valueOf(view.getId()));
				    }
	            }
				
				// "all" emits every public field of the view's class, including inherited ones,
				// under the field's name. Null values are omitted, and unknown names in the list
				// are skipped.
				if(attributes.contains("all")) {
					for (Field field : view.getClass().getFields()) {
						Object fieldValue = field.get(view);
						if (fieldValue != null) {
							xmlSerializer.attribute("", field.getName(), fieldValue.toString());
						}
					}				
				} else {
				
					for (String attribute : attributes) {
						try {
							Field attrField = view.getClass().getField(attribute);
							
							Object fieldValue = attrField.get(view);
							if (fieldValue != null) {
								xmlSerializer.attribute("", attrField.getName(), fieldValue.toString());
							}
						} catch (NoSuchFieldException nse) {
							// ignore -
						} catch (SecurityException se) {
							// ignore - 
						}
					}		
				}
			}
		}
		
		// add any children
		if (view instanceof ViewGroup) {
			ViewGroup rn = (ViewGroup) view;
			for (int i = 0; i < rn.getChildCount(); i++) {
				View t = rn.getChildAt(i);
				TTNativeElement te = TTNativeElement.elementWithView(t, mainWindowChild);
				te.writeXmlHierarchy(xmlSerializer, attributes);
			}
		}
		
		if (isTag) {
			String className = "AnonymousView";
			if (view.getClass().getSimpleName() != null && !view.getClass().getSimpleName().isEmpty()) {
				className = view.getClass().getSimpleName();
			} 
			
			xmlSerializer.endTag("",className);
		}
    }
 	
	// endregion

	// region utility methods
	private String formatPoint(int x, int y) {
		return "{" + x + ", " + y + "}";
	}

	/**
	 * Format: "{{x, y}, {w, h}}".
	 */
	private String formatRect(int x, int y, int w, int h) {
		return "{" + formatPoint(x, y) + ", " + formatPoint(w, h) + "}";
	}

	// endregion

	// region Finders / Operation support methods
	public List<TTNativeElement> findAllElements(ParsedLocator locator) throws Exception {
		// Returns an empty list, never null.
		List<TTNativeElement> elements = new ArrayList<TTNativeElement>();
		List<TTNativeElement> foundElements = findElementsWithParts(locator.getQueryParts(), true);
		if (foundElements != null) {
			elements.addAll(foundElements);
		}
		else {
			TTLog.log("No elements found that matched the given locator parts, return is null.");
		}
		return elements;
	}

	public TTNativeElement findElement(ParsedLocator locator) throws Exception {
		List<TTNativeElement> foundElements = findElementsWithParts(locator.getQueryParts(), false);
		return (foundElements != null && !foundElements.isEmpty()) ? foundElements.get(0) : null;
	}

	/**
	 * The first part is matched against this element and all its descendants. A secondary part
	 * must match the same element too. stopOnFirst applies only when a single part has no index
	 * and findAll is false.
	 */
	private List<TTNativeElement> findElementsWithParts(List<QueryPart> parts, boolean findAll) throws Exception {
		QueryPart part = parts.get(0);
		boolean stopOnFirst = !findAll && !part.hasValidIndex() && parts.size() == 1;

		List<QueryPart> partsIncludingAncestors = new ArrayList<QueryPart>();
		if (part.hasNested()) {
			partsIncludingAncestors.add(part);
			partsIncludingAncestors.add(part.getNested());
		} else {
			partsIncludingAncestors.add(part);
		}

		TTLog.log("findElementsWithParts condition count: " + partsIncludingAncestors.size());
		List<TTNativeElement> foundElements = collectMatchingElements(partsIncludingAncestors, stopOnFirst, part.getIndex());

		// Null, not an empty list, signals no match. findElement and findAllElements both rely on
		// this.
		if (foundElements.isEmpty()) {
			return null;
		}

		List<TTNativeElement> resultsToReturn = new ArrayList<TTNativeElement>();

		if (parts.size() == 1) {
			TTLog.log("findElementsWithParts -  END NODE, " + foundElements.size());
			// The index is zero-based. Index 2 needs at least 3 matches, otherwise null is
			// returned.
			if (part.hasValidIndex()) {
				if (foundElements.size() > part.getIndex())
					resultsToReturn.add(foundElements.get(part.getIndex()));
				else
					resultsToReturn = null; // no results to return and we are at the END NODE. resultsToReturn should be null
			} else {
				if (findAll) {
					resultsToReturn.addAll(foundElements);
				} else {
					resultsToReturn.add(foundElements.get(0));
				}
			}
			return resultsToReturn;
		}
		else {
			TTLog.log("findElementsWithParts - NOT the END NODE, " + foundElements.size());
			List<QueryPart> restOfParts = new ArrayList<QueryPart>(parts);
			restOfParts.remove(0);
			// process the remaining parts under each found element, returning the first match
			for (TTNativeElement foundElement : foundElements) {
				List<TTNativeElement> newResults = foundElement.findElementsWithParts(restOfParts, findAll);
				if (newResults != null && newResults.size() > 0) {
					return newResults;
				} 
			}
			
			return null;
		}
	}

	/**
	 * For XPATH, only the first part is used. It is evaluated against the public XML hierarchy
	 * built with no extra attributes, so expressions can use only tag names, text and touchTestId.
	 * Other strategies are counted by walking the tree.
	 */
	public int findElementCount(String locatorString) throws Exception {
		int ret = 0;
		ParsedLocator locator = ParsedLocator.parse(locatorString);
		
		if (locator.getQueryParts().size() > 0) {
			if(locator.getQueryParts().get(0).getType() == (LocatorStrategy.XPATH)) {
				TTLog.log("Finding element with xpath: " + locator.getQueryParts().get(0).getName());
				//pass the entire xml hierarchy of the activity to determine the count of 
				//the elements found through an xpath
				
				String xml = getXmlHierarchy(new ArrayList<String>());
				XPath xPath = XPathFactory.newInstance().newXPath();
				String expression = locator.getQueryParts().get(0).getName();
				NodeList nodes = (NodeList) xPath.evaluate(expression, new InputSource(new StringReader(xml)), XPathConstants.NODESET);
				return ((nodes!=null)? nodes.getLength() : 0);

			} else {
				ret = countElementsWithParts(locator.getQueryParts());
			} 
		} else {
			TTLog.log("Invalid locator \"" + locatorString + "\"; returning 0 for element count.");
		}	
		
		return ret;
	}


	/**
	 * Path-based strategies return null. Otherwise the result may include this element itself.
	 */
	public List<TTNativeElement> findElementsBy(LocatorStrategy strategy, String value) {
		// This method is poorly named, it actually searches for children that match the given strategy/value pair within the receiver.
		if ((strategy == LocatorStrategy.PARENT_PATH) || (strategy == LocatorStrategy.XPATH_CLASSNAME) || (strategy == LocatorStrategy.XPATH_ID)) {
			return null; // no relative path or xpath relative to child.
		}
		String locatorString = LocatorStrategy.getStrategyName(strategy) + "=" + value;
		List<QueryPart> parts = new ArrayList<QueryPart>();
		parts.add(QueryPart.parse(locatorString));
		return collectMatchingElements(parts, false, null);
	}

	private int countElementsWithParts(List<QueryPart> parts) throws Exception {
		QueryPart part = parts.get(0);
		boolean stopOnFirst = false;

		List<QueryPart> partsIncludingAncestors = new ArrayList<QueryPart>();
		if (part.hasNested()) {
			partsIncludingAncestors.add(part);
			partsIncludingAncestors.add(part.getNested());
		} else {
			partsIncludingAncestors.add(part);
		}

		List<TTNativeElement> foundElements = collectMatchingElements(partsIncludingAncestors, stopOnFirst, part.getIndex());

		// With an index, each subtree contributes at most 1.
		if (parts.size() == 1) {
			if (part.hasValidIndex()) {
				if (foundElements.size() > part.getIndex()) {
					return 1;
				} else {
					return 0;
				}
			}
			return foundElements.size();
		} else {
			int count = 0;
			List<QueryPart> restOfParts = new ArrayList<QueryPart>(parts);
			restOfParts.remove(0);
			for (TTNativeElement foundElement : foundElements) {
				count += foundElement.countElementsWithParts(restOfParts);
			}
			return count;
		}
	}

	/**
	 * Pre-order search: this element is tested before its children. Every part must match the same
	 * element. Returns an empty list, never null.
	 */
	private List<TTNativeElement> collectMatchingElements(List<QueryPart> parts, boolean stopOnFirst, Integer stopAtIndex) {
		List<TTNativeElement> foundElements = new ArrayList<TTNativeElement>();
		if (view != null) {
			boolean allPartsMatch = true;
			for (QueryPart part : parts) {
				if (!matchesStrategy(part.getType(), part.getName())) {
					allPartsMatch = false;
				}
			}
			if (allPartsMatch) {
				foundElements.add(this);
				if (stopOnFirst) {
					return foundElements;
				}
			}
		}
		for (TTNativeElement child : getChildElements()) {
			foundElements.addAll(child.collectMatchingElements(parts, stopOnFirst, stopAtIndex));
			// The check runs only after a whole child subtree is added, so the list can end up
			// longer than needed. With stopAtIndex 2, collection stops once 3 or more are found.
			if ((stopOnFirst && foundElements.size() > 0) || (stopAtIndex != null && foundElements.size() > stopAtIndex)) {
				break;
			}
		}
		return foundElements;
	}

	/**
	 * The switch has no default branch, so unlisted strategies never match.
	 */
	private boolean matchesStrategy(LocatorStrategy strategy, String value) {
		boolean matches = false;

		switch (strategy) {
		// ID is tried in this order: touch-test id, numeric id as a decimal string, string
		// resource value, then resource entry name. A view without an id has id -1, so the value
		// "-1" matches it.
		case ID:
			matches = matchesTouchTestId(value); // id on setTouchtest()

			if (!matches) {
				matches = value.equals(Integer.toString(view.getId())); // integer in R.id
			}
			if (!matches) {
				matches = value.equals(ContextUtils.getInstance().getString(view.getId())); // string resource value
			}
			if (!matches) {
				matches = value.equals(ContextUtils.getInstance().getResourceEntryName(view.getId())); // string resource name as in R#id.main_linear_layout
			}
			break;
		case TEXT:
		case TITLE:
			matches = value.equals(getText());
			break;
		case PARTIAL_TEXT:
			matches = ((getText() != null) && (getText().indexOf(value) >= 0));
			break;
		case TEXT_STARTS_WITH:
			matches = ((getText() != null) && (getText().startsWith(value)));
			break;
		case TEXT_ENDS_WITH:
			matches = ((getText() != null) && (getText().endsWith(value)));
			break;
		// Exact match on the fully qualified name. "Button" matches android.widget.Button but not
		// its subclasses; KINDOF accepts subclasses.
		case CLASSNAME:
			String className = qualifyClassName(value);
			matches = view.getClass().getName().equals(className);
			break;
		// The raw tag object is compared. Only a String tag with equal content matches, unlike
		// getTag(), which stringifies any tag.
		case TAG:
			matches = value.equals(view.getTag());
			break;
		case ACCESSIBILITY_LABEL:
			matches = ((view.getContentDescription() != null) && view.getContentDescription().toString().equals(value));
			break;
		case PLACEHOLDER:
			String hint = this.getHint();
			matches = hint != null && hint.equals(value);
			break;
		// Accepts the named class and any subclass. The driver's own web view class never matches.
		case KINDOF:
            if(view.getClass().getName().equals("com.dalnonex.android.touchtest.TouchTestWebDriver$TouchTestDriverWebView")) {
            	matches = false;
            	break;
            }
            
			try {
				Class<?> classObj = Class.forName(qualifyClassName(value));
				matches = classObj.isAssignableFrom(view.getClass());
			} catch (ClassNotFoundException cnfe) {
				matches = false;
			}
			break;
		// Stored ids longer than 3 characters are compared without their first 3 characters. For
		// example, "abc12" is compared as "12". Shorter ids are compared whole, and a view with no
		// stored id never matches.
		case XPATH:
			String informalXPath = TouchTestDriver.getInstance().getXPathId(view);
			if(informalXPath != null && informalXPath.length() > 3) {
				informalXPath = informalXPath.substring(3);
			}
			matches = value.equals(informalXPath);
		}
		return matches;
	}

	private boolean matchesTouchTestId(String value) {
		return value.equals(TouchTestDriver.getInstance().getTouchTestId(view));
	}


	/**
	 * A name with no dot after the first character gets the android.widget prefix. For example,
	 * "Button" becomes "android.widget.Button".
	 */
	private String qualifyClassName(String className) {
		int idx = className.indexOf('.');
		if (idx > 0) {
			return className;
		}
		return "android.widget." + className;
	}

	/**
	 * For a ViewFlipper, only the displayed child is listed; its own element lists its children.
	 */
	protected List<TTNativeElement> getChildElements() {
		List<TTNativeElement> children = new ArrayList<TTNativeElement>();
		if (view == null) {
			return children;
		}
		if (view instanceof ViewGroup) {
			ViewGroup rn = (ViewGroup) view;
			if (view instanceof ViewFlipper) {
				ViewFlipper vf = (ViewFlipper) view;
				View cv = vf.getCurrentView();
				if (cv != null) {
					children.add(TTNativeElement.elementWithView(cv, mainWindowChild));
					return children;
				}
			}
			for (int i = 0; i < rn.getChildCount(); i++) {
				View t = rn.getChildAt(i);
				children.add(TTNativeElement.elementWithView(t, mainWindowChild));
			}
			return children;
		}
		return children;
	}

	/**
	 * Also true when the view itself is an instance of clazz. The whole parent chain is checked,
	 * including non-View parents.
	 */
	public boolean isChildOf(Class<?> clazz, View view) {
		if (view == null) {
			return false;
		}

		if (clazz.isInstance(view)) {
			return true;
		}

		ViewParent parent = view.getParent();
		while (parent != null) {
			if (clazz.isInstance(parent)) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	// endregion

	// region Ops

	/**
	 * Taps the element, hiding the soft keyboard first.
	 *
	 * @param options tap options ("tapOffset", "duration" in seconds, "tapCount")
	 */
	public void tapWithOptions(Map<String, String> options) throws Exception {
		tapWithOptions(options, true);
	}

	/**
	 * Options: "duration" is in seconds (0.5 becomes 500 ms), defaulting to 200 ms when missing or
	 * unparsable. "tapOffset" is "x,y"; it falls back to the center when malformed or when either
	 * value is 0. "tapCount" defaults to 1.
	 */
	public void tapWithOptions(Map<String, String> options, boolean dismissKeyboard) throws Exception {
		if (dismissKeyboard) {
			hideSoftKeyboard();
		}
		String offset = options.get("tapOffset");
		String timeInSeconds = options.get("duration");
		String tapCountStr = options.get("tapCount");
		TTLog.log("Performing tap on \"regular\" element.");
		boolean succeeded = true; // if succeeded is not false, a final attempt
		// will be made to set it
		if (succeeded) {
			long milliseconds = 200; // default tap duration
			try {
				float seconds = Float.parseFloat(timeInSeconds);
				milliseconds = (long) (1000.0f * seconds);

			} catch (Exception e) {
			}

			PointF tapPoint = null;
			if (offset != null) {
				try {
					String[] offsets = offset.split(",");
					if (offsets.length != 2) {
						// default
					} else {
						tapPoint = new PointF(Float.parseFloat(offsets[0]), Float.parseFloat(offsets[1]));
						if (tapPoint.x == 0 || tapPoint.y == 0) {
							tapPoint = null;
						}
					}
				} catch (Exception e) {
					TTLog.log("Offset parsing error (" + offset + "), taking middle");
				}
			}
			
			int tapCount = 1;
			if (tapCountStr != null) {
				try {
					tapCount = Integer.parseInt(tapCountStr);
				} catch (Exception e) {
					TTLog.log("tapCount parsing error (" + tapCountStr + "), taking 1");
				}
			}
			
			DisplayMetrics dm = new DisplayMetrics();
			Rect vContentArea = new Rect();
			WindowManager wm = TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager();
			wm.getDefaultDisplay().getMetrics(dm);
			view.getWindowVisibleDisplayFrame(vContentArea);
			// Ratio of the visible window frame width to the display width. For example, 540 /
			// 1080 = 0.5.
			float assumedDensity = (float) vContentArea.width() / dm.widthPixels;
			succeeded = TTToucher.tap(assumedDensity, view, tapPoint, milliseconds, tapCount);
		}

		// Fallback, used only when TTToucher.tap returns false: climb to the nearest clickable
		// ancestor. The climb stops at a Button or at a parent that is not a View.
		if (!succeeded) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View delegate = view;

					while (!delegate.isClickable()) {
						if (delegate instanceof Button || !(delegate.getParent() instanceof View)) {
							break;
						}
						// View is not clickable, attempt to get listener from cell
						if (delegate.getParent() instanceof AbsListView) {
							AbsListView list = (AbsListView) delegate.getParent();
							// List children hold only the visible rows, so the adapter position is
							// the first visible position plus the child index. For example, 10 + 2
							// = 12.
							int position = list.getFirstVisiblePosition() + list.indexOfChild(delegate);
							TTLog.log("  Tap on list view :" + list + " at position " + position);
							list.requestFocus();
							list.performItemClick(delegate, position, list.getItemIdAtPosition(position));
							TTAppActionStatus.setAppActionCompletionStatus(true);
							return;
						} else if (delegate.getParent() instanceof Gallery) {
							Gallery gallery = (Gallery) delegate.getParent();
							int position = gallery.getPositionForView(delegate);
							gallery.setSelection(position);
							gallery.performItemClick(delegate, position, gallery.getItemIdAtPosition(position));
							TTAppActionStatus.setAppActionCompletionStatus(true);
							return;
						}

						delegate = (View) delegate.getParent();
						TTLog.log("  Delegate tap to parent element :" + delegate);
					}

					delegate.requestFocus();

					// performClick plays the click sound when sound effects are enabled, so they
					// are turned off first.
					if (TTDevice.getAPILevel() >= 11) {
						delegate.setSoundEffectsEnabled(false);
					}

					delegate.performClick();
				}
			});
		}
		TTAppActionStatus.setAppActionCompletionStatus(true);
	}

	public void type(String text) throws Exception {
	}

	/**
	 * Drag the element around from its center.
	 *
	 * @param toOffset a Point indicating where the element is "dragged to".
	 */
	public void pan(String toOffset) throws Exception {
		// Center in the view's own coordinates, in which the events are dispatched. toOffset must
		// hold two comma-separated numbers, or parsing throws.
		int xCoord = view.getWidth() / 2;
		int yCoord = view.getHeight() / 2;
		String[] coords = toOffset.split(",");
		dispatchMotionEvents(MotionEventBuilder.createPanEvents(xCoord, yCoord, Float.parseFloat(coords[0]), Float.parseFloat(coords[1]), pixelSpeed,
				gestureInterval));
	}

	/**
	 * Replays a recorded multi-touch gesture on the view.
	 */
	public void multitouch(String precisionData) throws Exception {
		TTLog.log("MTT: precision: " + precisionData);
		// remove all spaces from the string
		precisionData = precisionData.trim();
		precisionData = precisionData.replaceAll(" ", "");
		int endOfPointsData = precisionData.indexOf(",");

		precisionData = precisionData.substring(endOfPointsData + 1);
		// now the timing arrays are gone
		precisionData = "[" + precisionData;
		precisionData = precisionData.replace("],[[", "]#[[");
		precisionData = precisionData.replace("[[[", "");
		precisionData = precisionData.substring(0, precisionData.length() - 1);
		// now the points and events are gone
		// find the same point twice.
		int endCursor = 0;
		endCursor = precisionData.indexOf(",0],");
		String initialPoint = precisionData.substring(0, endCursor);
		String firstDuration = precisionData.substring(endCursor + 4, precisionData.indexOf("]#[["));
		// Lets get the initial point, We need to format it for the simulate touch
		// call.
		endCursor = precisionData.indexOf('#');
		precisionData = precisionData.substring(endCursor + 1);

		int theComma = initialPoint.indexOf(',');
		PointF theLocation = new PointF();
		theLocation.x = Float.valueOf(initialPoint.substring(0, theComma));
		theLocation.y = Float.valueOf(initialPoint.substring(theComma + 1));

		float[] loc = TTToucher.getLocationOnScreen(this.view, theLocation);
		theLocation.x = loc[0];
		theLocation.y = loc[1];
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.x = theLocation.x;
		pc.y = theLocation.y;
		LinkedList<TTToucher.TTMultiTouchMotionEventPlayer> players = new LinkedList<TTToucher.TTMultiTouchMotionEventPlayer>();
		for (String protoFinger : precisionData.split("#")) {
			PrecisionArray pf = new PrecisionArray(protoFinger);

			List<TTMotionEventGestureRecorder.TouchPointer> snapshots = new ArrayList<TTMotionEventGestureRecorder.TouchPointer>();
			// Individual animated points, but an array
			int snapShotCount = 0;
			// jPoints bounds the loop but snapShotCount indexes it. Both advance together until
			// the first element that is not an array, which is the finger's duration in seconds.
			for (int jPoints = 0; jPoints < pf.length(); jPoints++) {
				Object nextObj = pf.get(snapShotCount);
				if (nextObj instanceof PrecisionArray) {
					PrecisionArray pa = (PrecisionArray) nextObj;
					float x = (float) pa.getDouble(0);
					float y = (float) pa.getDouble(1);
					int action = pa.getInt(2);
					TTMotionEventGestureRecorder.TouchPointer snap = new TTMotionEventGestureRecorder.TouchPointer(snapShotCount++, action, x, y);
					snapshots.add(snap);
				} else {
					break;
				}
			}
			long dur = 0;
			if (snapShotCount < pf.length()) {
				// Seconds to milliseconds: 0.25 becomes 250.
				dur = (long) (pf.getDouble(snapShotCount) * 1000);
			}

			TTMotionEventGestureRecorder.MultiTouchEventSnapshot theSnapshot = new TTMotionEventGestureRecorder.MultiTouchEventSnapshot(snapshots,
					gestureKind(snapshots), gestureEndIndex(snapshots), dur);
			players.add(new TTToucher.TTMultiTouchMotionEventPlayer(theSnapshot, dur));
		}

		// get width of current device 
		DisplayMetrics dm = new DisplayMetrics();
		Rect vContentArea = new Rect();
		WindowManager wm = TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager();
		wm.getDefaultDisplay().getMetrics(dm);
		view.getWindowVisibleDisplayFrame(vContentArea);

		// Seconds to milliseconds, truncated. For example, "0.25" becomes 250.
		int firstDurationInMilli = Integer.valueOf((int) (Float.parseFloat(firstDuration) * 1000));	
		float assumedDensity = (float) vContentArea.width() / dm.widthPixels;
		
		long start = System.currentTimeMillis();
		TTToucher.multitouch(assumedDensity, view, pc, players, firstDurationInMilli);
		long end = System.currentTimeMillis();
		long total = end - start;

		TTLog.log("Playing back Multitouch gesture took " + total + " milliseconds");
	}

	/**
	 * The first DOWN or CANCEL decides the kind: DOWN stays DOWN and CANCEL becomes UP. A list
	 * with neither is a MOVE.
	 */
	private static int gestureKind(List<TTMotionEventGestureRecorder.TouchPointer> pointers) {
		int result = MotionEvent.ACTION_MOVE;
		for (TTMotionEventGestureRecorder.TouchPointer tp : pointers) {
			if (tp.getAction() == MotionEvent.ACTION_DOWN) {
				result = MotionEvent.ACTION_DOWN;
				break;
			}
			if (tp.getAction() == MotionEvent.ACTION_CANCEL) {
				result = MotionEvent.ACTION_UP;
				break;
			}
		}
		return result;
	}

	/**
	 * Index of the first DOWN or CANCEL. It is 0 for a single pointer and the last index when
	 * neither occurs. An empty list gives -1.
	 */
	private static int gestureEndIndex(List<TTMotionEventGestureRecorder.TouchPointer> pointers) {
		int result = 0;
		// if someone does an empty pan
		if (pointers.size() == 1)
			return result;

		for (; result < pointers.size(); result++) {
			if (pointers.get(result).getAction() == MotionEvent.ACTION_DOWN) {
				return result;
			}
			if (pointers.get(result).getAction() == MotionEvent.ACTION_CANCEL) {
				return result;
			}
		}
		return result - 1;
	}

	/**
	 * Drag the element around, pulling it.
	 *
	 * @param offset                a Point indicating where the element is "dragged to".
	 * @param recordedPrecisionData Recorded data to be replayed.
	 */
	public void pan(String offset, String recordedPrecisionData) throws Exception {

		// Recorded data in the newer format starts with "[[["; anything else is parsed as legacy
		// motion events.
		boolean isLegacyMode = !recordedPrecisionData.startsWith("[[[");

		if(isLegacyMode) {
			dispatchMotionEvents(MotionEventBuilder.parseEvents(recordedPrecisionData, view));
		} else {
			String[] coords = offset.split(",");
			PointF offsetPoint = new PointF(Float.parseFloat(coords[0]), Float.parseFloat(coords[1]));
			float durationMultiplier = 1.0f;
			LinkedList<TTToucher.TTMotionEventPlayer> events = parsePrecisionData(recordedPrecisionData, durationMultiplier);
			
			DisplayMetrics dm = new DisplayMetrics();
			Rect vContentArea = new Rect();
			WindowManager wm = TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager();
			wm.getDefaultDisplay().getMetrics(dm);
			view.getWindowVisibleDisplayFrame(vContentArea);
			float assumedDensity = (float) vContentArea.width() / dm.widthPixels;
			TTToucher.pan(assumedDensity, view, offsetPoint, events);
		}
	}	

	/**
	 * Each outer element's first item is a point array whose first two numbers are x and y; its
	 * second item is the duration, in seconds and converted to milliseconds.
	 */
	public static LinkedList<TTToucher.TTMotionEventPlayer> parsePrecisionData(String precision, float durationMultiplier) throws Exception {
		LinkedList<TTToucher.TTMotionEventPlayer> events = new LinkedList<TTToucher.TTMotionEventPlayer>();

		PrecisionArray pArray = new PrecisionArray(precision);

		for(int idx = 0; idx < pArray.length(); idx++) {
			PrecisionArray snapshot = (PrecisionArray) ((PrecisionArray) pArray.get(idx)).get(0);
			float coordX = (float) snapshot.getDouble(0);
			float coordY = (float) snapshot.getDouble(1);
			float duration = (float) ((PrecisionArray) pArray.get(idx)).getDouble(1);
			events.add(new TTToucher.TTMotionEventPlayer((long)(duration * 1000.0f), coordX, coordY));
		}

		return events;
	}    

	/**
	 * Pinch the receiver according to the given parameters
	 *
	 * @param scale how much the callee will be "pinched".  Valid values are from &lt; 1 (pinched) up to integers (expanded)
	 */
	public void pinch(String scale) throws Exception {
		float fromTopLeftX;
		float fromTopLeftY;
		float fromBottomRightX;
		float fromBottomRightY;
		if (Float.parseFloat(scale) < 1.0) {
			fromTopLeftX = 0;
			fromTopLeftY = view.getHeight();
			fromBottomRightX = view.getWidth();
			fromBottomRightY = 0;
		} else {
			int cntrH = view.getWidth() / 2;
			int cntrV = view.getHeight() / 2;
			fromTopLeftX = cntrH - 50;
			fromTopLeftY = cntrV + 50;
			fromBottomRightX = cntrH + 50;
			fromBottomRightY = cntrV - 50;

		}
		dispatchMotionEvents(MotionEventBuilder.createPinchEvents(fromTopLeftX, fromTopLeftY, fromBottomRightX, fromBottomRightY, Float.parseFloat(scale),
				pixelSpeed, gestureInterval));
	}

	/**
	 * Pinch the receiver by replaying recorded data
	 *
	 * @param scale how much the callee will be "pinched".  Valid values are from &lt; 1 (pinched) up to integers (expanded)
	 * @param precision recorded data to be replayed
	 */
	public void pinch(String scale, String precision) throws Exception {
		dispatchMotionEvents(MotionEventBuilder.parseEvents(precision, view));
	}    

	public void rotate(float radians, String precision) throws Exception {
		dispatchMotionEvents(MotionEventBuilder.parseEvents(precision, view));
	}

	/**
	 * Uses the smaller side of the view. For example, a 200x100 view at 0,0 has center (100,50),
	 * start x 100 + 50 - 5 = 145, and radius 45. Subtracting the sine moves positive angles
	 * upward, since screen y grows downward.
	 */
	public void rotate(float radians) throws Exception {
		TTLog.log("Playing back rotate(" + radians + ")");

		// Assume a square shape with square dimension as the minimum dimension
		int dimension = Math.min((view.getRight() - view.getLeft()), (view.getBottom() - view.getTop()));
		float centerX = view.getWidth() / 2;
		float centerY = view.getHeight() / 2;

		float startX = (centerX + dimension / 2 - 5);
		float startY = centerY;

		// Starting point
		Point startPoint = new Point((int) startX, (int) startY);
		Point centerPoint = new Point((int) centerX, (int) centerY);

		List<Point> intermediateEndPoints = new ArrayList<Point>();
		float radius = startX - centerX;
		double endX = centerX + radius * Math.cos(radians);
		double endY = centerY - radius * Math.sin(radians);

		intermediateEndPoints.add(new Point((int) endX, (int) endY));

		dispatchMotionEvents(MotionEventBuilder.createPathEvents(centerPoint, startPoint, intermediateEndPoints.toArray(new Point[intermediateEndPoints
		                                                                                                                           .size()])));
	}

	/**
	 * Synchronous dispatch of a sequence of motion events, maintaining the time distance between each one.
	 * @param events to dispatch.
	 * @throws Exception in case of a thread issue.
	 */
	protected void dispatchMotionEvents(MotionEvent[] events) throws Exception {
		if (events.length > 0) {
			TTAppActionStatus.setAppActionCompletionStatus(false);

			long startUptime = SystemClock.uptimeMillis();
			long firstEventTime = events[0].getEventTime();
			for (int i = 0; i < events.length; i++) {
				final MotionEvent event = events[i];

				// Events are timestamped with their _scheduled_ time, so wait until each event's offset from the first
				// event has elapsed before dispatching it.
				if (i > 0) {
					long eventGap = event.getEventTime() - firstEventTime;
					long uptimeGap = SystemClock.uptimeMillis() - startUptime;
					if (eventGap > uptimeGap) {
						long delta = eventGap - uptimeGap;
						try {
							TTLog.log("Sleeping for " + delta + " ms.");
							Thread.sleep(delta);
						} catch (InterruptedException ie) {
							// An interrupt only shortens this wait; remaining events are still
							// dispatched.
							TTLog.log("Interrupted while simulating delay between motion events.", ie);
						}
					}
				}

				// Dispatch this immediately, without any further delay (the above scheduling should be all that is necessary)
				runOnUiThread(new Runnable() {
					public void run() {
						boolean dispatchResult = view.dispatchTouchEvent(event);
						TTLog.debug("Dispatched " + event + "; result is " + dispatchResult);
					};
				});
			}

			TTAppActionStatus.setAppActionCompletionStatus(true);
		}
	}

	/**
	 * Scroll the receiver
	 *
	 * @param offset where to scroll to
	 */
	public void scroll(final String offset) throws Exception {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TTAppActionStatus.setAppActionCompletionStatus(false);
				String to = offset;
				if ((to != null) && to.contains(",") && to.split(",").length == 2) {
					to = to.split(",")[1];
				}
				getView().scrollTo(getView().getScrollX(), (int) Float.parseFloat(to));
				TTAppActionStatus.setAppActionCompletionStatus(true);
			}
		});
	}

	public void scrollToVisible(String loc, String dir) throws Exception {
		// no impl unless overridden
		TTLog.debug("ScrollToVisible: no impl for " + getView().getClass());
	}

	/**
	 * Change the region of a map view native.
	 * @param ll a Point indicating where a center point is.
	 * @param span a Point indicating the amount of distance to scroll.
	 */
	public void setMapRegion(String ll, String span) throws Exception {
	}

	public void setSlider(String value) throws Exception {
	}

	public void setPicker(String value) throws Exception {
	}

	public void setSwitch(String value) throws Exception {
	}

	/**
	 * Any direction other than "RIGHT" (case-insensitive), including null, swipes right to left.
	 * Both ends are inset 10 px from the view's edges.
	 */
	public void swipe(String direction) throws Exception {
		TTLog.log("Playing back swipe(direction): swipe(" + direction + ")");

		// Swipe for the width of the view

		// Starting point
		float startX;
		float startY;
		float endX;
		float endY;
		if ("RIGHT".equalsIgnoreCase(direction)) {
			// Move left to right
			startX = 10;
			startY = view.getHeight() / 2;
			endX = view.getWidth() - 10;
			endY = view.getHeight() / 2;
		} else {
			// Move right to left
			startX = view.getWidth() - 10;
			startY = view.getHeight() / 2;
			endX = 10;
			endY = view.getHeight() / 2;
		}
		dispatchMotionEvents(MotionEventBuilder.createSwipeEvents(startX, startY, endX, endY, pixelSpeed, gestureInterval));
	}

	public void swipe(String direction, String recordedPrecisionData) throws Exception {
		TTLog.log("Playing back swipe(direction, precision)");

		dispatchMotionEvents(MotionEventBuilder.parseEvents(recordedPrecisionData, view));
	}

	// endregion

	// region helper functions

	protected void runOnUiThread(Runnable runner) throws Exception {
		TouchTestHelper.runOnUiThread(runner);
	}

	protected void syncDriverState() throws Exception {
		final TouchTestDriver driver = TouchTestDriver.getInstance();
		if (view != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					driver.syncWithDriverAfterTransition();
				}
			});
		}
	}

	/**
	 * Posts the keyboard hide to the UI thread, then pauses 400 ms. This lets the layout change
	 * take effect before the tap point is computed. An interrupt cuts the pause short silently.
	 */
	protected void hideSoftKeyboard() throws Exception {
		final TouchTestDriver driver = TouchTestDriver.getInstance();
		if (view != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					TTUtils.dismissKeyboard(view, 0);
				}
			});
			try {
				Thread.sleep(400);
			} catch (InterruptedException ie) {
			}
		}
	}

	// endregion

    public boolean isMainWindowChild() {
    	return mainWindowChild;
    }
    /**
     * @return true if the element's view is currently enabled, false if not
     */
    public boolean old_isAccessible(String selector, boolean isOcclusionDetectionEnabled) {
    	return getView().isEnabled();
    }

    /**
     * Determines whether this view is 'accessible'. An accessible view is one that is not tapped and has
     * isDisplayed true and doesn't isOccluded
     * @return true if the element is currently accessible, false if not
     */
    public boolean isAccessible(String selector, boolean isOcclusionDetectionEnabled) {
        return isAccessibleFromRoot(null, selector, isOcclusionDetectionEnabled);
    }

    /**
     * Determines whether this view is 'accessible'. An accessible view is one that is not tapped and has
     * isDisplayed true and doesn't isOccluded
     * @param rootView view to start hittest view lookup from.
     * @return true if the element is currently accessible, false if not
     */
    public boolean isAccessibleFromRoot(View rootView, String selector, boolean isOcclusionDetectionEnabled) {
        boolean result = false;
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            // Ignore.
        }
        result = passesBasicVisibilityTest();

        TTLog.debug("isAccessible view is " + (result ? "" : "not") + " visible with performBasicVisibilityTest");

        if (result) {
            // is the view occluded?
            int[] viewPosition = new int[2];
            TTUtils.adjustGetLocationInWindowIfNecessary(view, viewPosition, view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2);
            int x = viewPosition[0];
            int y = viewPosition[1];
            TTLog.log("isAccessible performing hit test at " + x + " " + y);

            View hitTestView = null;
            TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
            hitTestView = HitTestManager.getInstance().findInteractiveViewAt(rootView != null ? rootView : currentActivity.getDecorView(), x, y);

            TTLog.log("isAccessible hitTestView is " + hitTestView);

            result = false;
            if (hitTestView == getView()) {
                result = true;
                TTLog.log("isAccessible hitTestView is the requested view: " + getView());
            } else if (hitTestView == null) {
                result = false;
            } else {
                // Walks up from the hit view; reaching this view means the probe landed inside it.
                View parent = hitTestView;
                // is the tapped view an ancestor of the hitTest view?
                while (parent.getParent() != null && parent.getParent() instanceof View) {
                    parent = (View) parent.getParent();
                    if (parent == getView()) {
                        TTLog.log("isAccessible hitTestView is a parent of " + getView());
                        result = true;
                        break;
                    }
                }
                if (result == false && isOcclusionDetectionEnabled) {
                    result = false;
                    // hit test is not either ancestor or a subclass
                    // but maybe it's actually visible  like a ListView row,
                    // let's test visibility
                    result = isDisplayed();
                    return result;
                }
            }
        }

        return result;
    }
}
