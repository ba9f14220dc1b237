/*
 * Wraps an Android View so test automation can inspect it, find views by locator, and replay taps,
 * gestures and scrolls on it. The static factory elementWithView picks a wrapper subclass from the
 * view's runtime type. Searches walk the live view tree depth-first, creating fresh wrappers for
 * children at each step. Gestures are built as MotionEvent arrays and replayed with their recorded
 * timing through the current activity on the UI thread. The static currentActivity, guarded by
 * nativeElementLock, must be set through setCurrentActivity before rootElement or any event
 * dispatch is used. Most actions set the shared app action status to false before they start and
 * to true when they finish.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.android.view.TTMotionEvent;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTLocator;
import com.dalnonex.android.touchtest.automation.TTLocator.TTLocationStrategy;
import com.dalnonex.android.touchtest.automation.TTLocatorPart;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TTNativeElement {
	
	/**
	 * Line separator written after each entry in logElement and after each node in
	 * writeViewHierarchy.
	 */
	private static final String EOL = System.getProperty("line.separator");

	/**
	 * Guards reads and writes of currentActivity in rootElement, setCurrentActivity and
	 * getCurrentActivity.
	 */
	private static final Object nativeElementLock = new Object();

	/**
	 * Supplies the decor view for rootElement and receives every touch event replayed by
	 * dispatchMotionEvents; it stays null until setCurrentActivity is called.
	 */
	private static Activity currentActivity = null;

	/**
	 * Both values are used only by the generated pan, pinch and swipe gestures; the precision
	 * overloads and rotate(float) do not use them.
	 */
	private static final long gestureInterval = 20L; // 20 ms between each time we "move the finger" for a swipe/pan
	private static final int pixelSpeed = 10; // we move the finger 10 pixels at a time

	/**
	 * The wrapped view, assigned once in the constructor; only the search, sub-element and
	 * dispatch code checks it for null.
	 */
	private View m_view;

	/**
	 * The order of the instanceof tests matters: EditText is a TextView, so it must be tested
	 * before TextView or it would get the plain text wrapper. NumberPicker is matched by exact
	 * class name, so its subclasses fall through to the base wrapper.
	 */
	public static TTNativeElement elementWithView(View view) {
		if (view instanceof EditText) {
			return new TTNativeEditTextElement((EditText) view);
		} else if (view instanceof ScrollView) {
			return new TTNativeScrollViewElement((ScrollView) view);
		} else if (view instanceof TextView) {
			return new TTNativeTextViewElement((TextView) view);
		} else if (view instanceof ListView) {
			return new TTNativeListViewElement((ListView) view);
		} else if (view instanceof RatingBar) {
			return new TTNativeRatingBarElement((RatingBar) view);
		} else if (view instanceof SeekBar) {
			return new TTNativeSeekBarElement((SeekBar) view);
		}
		else if (view.getClass().getName().equals("android.widget.NumberPicker")) {
            // May be null when the picker wrapper cannot be created by reflection.
            return (TTNativeElement) getStepperElement(view);
        } 
        return new TTNativeElement(view);
	}

    /**
     * Loads the picker wrapper class by name and calls its public constructor that takes a View.
     * Every reflective failure is printed and the method returns null, so elementWithView can
     * return null for a NumberPicker.
     */
    private static TTNativeElement getStepperElement(View view) {
        String npClassName = "com.dalnonex.android.touchtest.automation.elements.TTNativePickerElement";
        Class<?> cls;
        try {
            cls = Class.forName(npClassName);
            Constructor<?> constructor;
            constructor = cls.getConstructor(android.view.View.class);
            // A constructor that throws surfaces here as InvocationTargetException, which is
            // caught below.
            TTNativeElement element = (TTNativeElement) constructor.newInstance(view);
            return (TTNativeElement) element;
        } 
        catch (ClassNotFoundException e) {
            e.printStackTrace();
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

	public static TTNativeDialogElement elementWithDialog(Dialog dialog) {
		// AlertDialog is a Dialog subclass, so it must be tested first to get the more specific
		// wrapper.
		if (dialog instanceof AlertDialog) {
			TTLog.log("Creating new TTNativeAlertDialogElement for " + dialog);
			return new TTNativeAlertDialogElement(dialog);
		} else {
			TTLog.log("Creating new TTNativeDialogElement for " + dialog);
			return new TTNativeDialogElement(dialog);
		}
	}
	
	/**
	 * Starts at the current activity's decor view and climbs while the parent is still a View,
	 * stopping at the first parent that is not one. It needs setCurrentActivity to have been
	 * called first. The lock is held while the wrapper is built.
	 */
	public static TTNativeElement rootElement() {
		synchronized (nativeElementLock) {			
			View root = currentActivity.getWindow().getDecorView();
			
			while (root.getParent() != null && root.getParent() instanceof View) {
				root = (View) root.getParent();
			}
			return TTNativeElement.elementWithView(root);
		}
	}
	
	/**
	 * Protected, so instances come only from the factories above or from subclasses.
	 */
	protected TTNativeElement(View view) {
		m_view = view;
	}
	
	public View getView() {
		return m_view;
	}
	
	public int getID() {
		return m_view.getId();
	}
	
	public boolean isDisplayed() {
		return m_view.isShown();
	}
	
	public boolean isEnabled() {
		return m_view.isEnabled();
	}
	
	public boolean isOpaque() {
		return m_view.isOpaque();
	}
	
	public String getTag() {
		// A non-null tag is reported through toString(); matchesBy's TAG case compares against the
		// raw object instead.
		Object tagObject = m_view.getTag();
		
		return tagObject == null ? null : tagObject.toString();
	}
	
	public String getHint() {
		// The base element has no hint, so the PLACEHOLDER strategy never matches it.
		return null;
	}
	
	public String getText() {
		// The base element has no text, so TEXT, TITLE and the other text strategies in matchesBy
		// never match it.
		return null;
	}
	
	public String getInnerText() {
		// Concatenates the inner text of all descendants depth-first, and only leaves contribute
		// their getText(). A ViewGroup with no children yields an empty string. A leaf whose
		// getText() is null adds the four characters null, because that is how StringBuilder
		// appends a null String.
		StringBuilder innerText = new StringBuilder();
		
		if (m_view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) m_view;
			
			for(int i = 0; i < viewGroup.getChildCount(); i++) {    
				TTNativeElement child = TTNativeElement.elementWithView(viewGroup.getChildAt(i));
				innerText.append(child.getInnerText());
			}
			return innerText.toString();
		} 
		return this.getText();
	}
	
	public String getValue() {
		return null;
	}
	
	public float getAlpha() throws Exception {
		// View.getAlpha only exists from API level 11, so it is called reflectively there; older
		// platforms report 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return (Float) getAttributeViaReflection(m_view, "getAlpha");
		}
		return 0;
	}

	public String getColor() throws Exception {
		return getBackgroundColor();
	}

	public String getBackgroundColor() throws Exception {
		// Background color is not available on AlphaBitmapDrawables, only
		// on colors.
		
		
		if (m_view.getBackground() instanceof ColorDrawable) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Using reflection to get getColor, as it was not available
				// until API level 11.
				int color = (Integer) getAttributeViaReflection(m_view.getBackground(), "getColor");
				return Integer.toString(color);
			}
		} else {
			TTLog.log("Cannot determine the background color for element " + m_view + "; returning null (" +
					"background is " + m_view.getBackground() + ").");
		}
		
		return null;
	}
	
	/**
	 * Screen coordinates of the centre. For example, a view at screen (100, 200) sized 50x31 gives
	 * {125, 215}, since 31/2 truncates to 15.
	 */
	public String getCenter() {
		int x = getCenterX();
		int y = getCenterY();

		return stringFromPoint(x, y);
	}
	
	/**
	 * Width and height with the origin fixed at zero, whereas getRect and getFrame use the view's
	 * left and top within its parent; for example, {{0, 0}, {300, 40}}.
	 */
	public String getBounds() {
		return stringFromRect(0, 0, m_view.getWidth(), m_view.getHeight());
	}
	
	public String getRect() {
		return stringFromRect(m_view.getLeft(), m_view.getTop(), m_view.getWidth(), m_view.getHeight());
	}
	
	public String getFrame() {
		return stringFromRect(m_view.getLeft(), m_view.getTop(), m_view.getWidth(), m_view.getHeight());
	}
	
	public String getHitPoint() {
		// For now, just return the center point.
		return getCenter();
	}
	
	public boolean isExclusiveTouch() {
		// TODO For now, just returning false.
		
		return false;
	}
	
	public boolean isMultipleTouchEnabled() {
		// TODO For now, just returning true.
		
		return true;
	}
	
	public boolean isUserInteractionEnabled() {
		// True when any one of the four flags is set on the view itself; ancestors are not
		// consulted.
		return m_view.isClickable() || m_view.isFocusable() ||
			   m_view.isHapticFeedbackEnabled() || m_view.isLongClickable();
	}
	
	/**
	 * Dumps the class name, toString() and the value of every public no-argument get or is method,
	 * found by reflection. The prefix is stripped, so isShown becomes "Shown=true" and getWidth
	 * becomes "Width=120". An exception thrown by any invoked getter propagates and aborts the
	 * dump. The order of the entries is whatever getMethods returns.
	 */
	public String logElement() throws Exception {
		StringBuilder builder = new StringBuilder();
		
		String className = m_view.getClass().getName();
		builder.append(className);
		builder.append(":");
		builder.append(m_view);
		builder.append(EOL);
		
		Method[] methods = m_view.getClass().getMethods();
		
		for(Method method : methods) {
			String methodName = method.getName();
			
			// The void check drops methods that merely start with get or is but return nothing,
			// since invoking them would produce no value to print.
			if ((methodName.startsWith("get") || methodName.startsWith("is")) && method.getParameterTypes().length == 0 && method.getReturnType() != void.class) {
				
				if (methodName.startsWith("is")) {
					methodName = methodName.substring(2);
				} else if (methodName.startsWith("get")) {
					methodName = methodName.substring(3);
				}
				
				builder.append(methodName);
				builder.append("=");
				
				// Generate a value.
				
				Object value = method.invoke(m_view);
				
				if (value == null) {
					builder.append("(null)");
				} else {
					builder.append(value);
				}
				
				builder.append(EOL);	
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Returns the whole subtree as text, one line per view, starting at depth zero.
	 */
	public String getViewHierarchy() throws Exception {
		StringBuilder builder = new StringBuilder();
		
		writeViewHierarchy(builder, 0);
		
		return builder.toString();
	}
	
	/**
	 * Depth-first and pre-order: each line is indented with one "   | " per level, so a
	 * grandchild's line starts "   |    | <". Children are rewrapped through elementWithView, so
	 * subclass overrides of getText appear in the text field. A failing getAlpha aborts the whole
	 * dump.
	 */
	private void writeViewHierarchy(StringBuilder builder, int indentLevel) throws Exception {
		for (int i = 0; i < indentLevel; i++) {
			builder.append("   | ");
		}
		
		builder.append("<");
		builder.append(m_view.getClass().getName());
		builder.append(": ");
		builder.append(m_view);
		builder.append("; frame = ");
		builder.append(getFrame());
		builder.append("; alpha = ");
		builder.append(getAlpha());
		builder.append("; opaque = ");
		builder.append(isOpaque());
		
		String text = getText();
		
		if (text != null) {
			builder.append("; text = '");
			builder.append(text);
			builder.append("'");
		}
		
		builder.append(">");
		builder.append(EOL);
		
		if (m_view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) m_view;
			
			for(int i = 0; i < viewGroup.getChildCount(); i++) {
				    
				TTNativeElement child = TTNativeElement.elementWithView(viewGroup.getChildAt(i));
				
				child.writeViewHierarchy(builder, indentLevel + 1);
			}
		}
	}
	
	private int getCenterX() {
		int[] location = new int[2];
	    getView().getLocationOnScreen(location);
	    
	    // Integer division, so a width of 51 adds 25 to the screen X of the left edge.
	    return location[0] + (getView().getWidth() / 2);
	}
	
	private int getCenterY() {
		int[] location = new int[2];
	    getView().getLocationOnScreen(location);
	    
	    return location[1] + (getView().getHeight() / 2);
	}
	
	private String stringFromPoint(int x, int y) {
		return "{" + x + ", " + y + "}";
	}
	
	private String stringFromRect(int x, int y, int width, int height) {
		// For example, (10, 20, 300, 40) gives "{{10, 20}, {300, 40}}".
		return "{" + stringFromPoint(x, y) + ", " + stringFromPoint(width, height) + "}";
	}
	
	private Object getAttributeViaReflection(Object object, String methodName, Object... parameters) throws Exception {
		// Parameter types are taken from the runtime classes of the arguments. Both callers pass
		// none, so the lookup is for a public no-argument method.
		Class[] paramTypes = new Class[parameters.length];
		
		for(int i = 0; i < parameters.length; i++) {
			paramTypes[i] = parameters[i].getClass();
		}
		
		Method method = object.getClass().getMethod(methodName, paramTypes);
		
		return method.invoke(object, parameters);
	}
	
	public TTNativeElement findElement(TTLocator loc) throws Exception {
		// The parsed locator is expected to have at least one part, because findElementWithParts
		// reads the first one unconditionally.
		return this.findElementWithParts(loc.getParts());
	}
	
	private TTNativeElement findElementWithParts(List<TTLocatorPart> parts) throws Exception {
		// Matches the first locator part against this element and its descendants, then repeats
		// with the remaining parts under each match in turn, returning the first complete hit or
		// null. A part with a condition is matched together with its hash part, and both must
		// hold.
		TTLocatorPart part = parts.get(0);
		
		// Stopping at the first match is only valid on the last part and without an index;
		// otherwise all matches are needed, either for positional selection or for descending
		// further.
		boolean returnFirst = !part.hasIndex() && parts.size() == 1;
		
		List<TTLocatorPart> conditions = new ArrayList<TTLocatorPart>();
		if (part.hasCondition()) {
			conditions.add(part);
			conditions.add(part.getHashPart());
		} else {
			conditions.add(part);
		}
		
		TTLog.log("findElementWithParts condition count: " + conditions.size());
		
		// The hash index doubles as maxCount, so the search can stop once it holds more matches
		// than the index needs.
		List<TTNativeElement> results = findElementsWithConditions(conditions, returnFirst, part.getHashIndex());
		
		if (results.size() > 0) {
			// If we have part Ids remaining, then we've got to find this on one of the subelements

			if (parts.size() == 1) {
				TTLog.log("findElementWithParts -  END NODE, " + results.size());
				
				// If we've narrowed down our search to only one element; just return it.
				
				if (part.hasIndex()) {
					// The index is zero-based over pre-order matches. For example, index 2 with
					// five results returns the third match, while index 2 with two results returns
					// null.
					return results.size() > part.getHashIndex().intValue() ? results.get(part.getHashIndex().intValue()) : null;
				}
				
				return results.get(0);
				
			} else {
				// At this point we have to get all the elements we matched and then
				// check for a match of the remaining locatorParts in their array
				// of sub-elements.
				
				TTLog.log("findElementWithParts - NOT the END NODE, " + results.size());
				
				// TODO If there is no index, we'll have to search everywhere, as there could be
				// multiple matching elements at this step. Fix later if required.
				
				List<TTLocatorPart> subParts = new ArrayList<TTLocatorPart>(parts);
				subParts.remove(0);
				
				// Intermediate indexes are not applied here; each match is tried in order until
				// one yields a result.
				for(TTNativeElement e : results) {
					TTNativeElement result = e.findElementWithParts(subParts);
					
					if (result != null) {
						return result;
					}
				}
			} 
		}
		
		return null;
	}
	
	public int findElementCount(String locator) throws Exception {
		// An unparseable locator produces no parts and is counted as 0 rather than throwing.
		TTLocator loc = TTLocator.initWithString(locator);
		List<TTLocatorPart> parts = loc.getParts();

		if (parts.size() > 0) {
			return this.findElementCountWithParts(parts);
		}

		// If we couldn't parse the locator, log the bad locator and
		// return 0.
		
		TTLog.log("Invalid locator \"" + locator + "\"; returning 0 for element count.");

		return 0;
	}

	public List<TTNativeElement> findElementsBy(TTLocationStrategy by, String value) {
		// Returns null rather than an empty list for PARENT_PATH, so callers must handle both.
		if (by == TTLocationStrategy.PARENT_PATH) {
			// TODO This requires some additional work to implement. Fix later.
			
			return null;
		}
		
		// Rebuilds a "strategy=value" locator string so that it is parsed into a single simple
		// part, with no condition and no index.
		String loc = TTLocator.locationStrategyToString(by) + "=" + value;
		
		List<TTLocatorPart> conditions = new ArrayList<TTLocatorPart>();
		
		conditions.add(TTLocatorPart.initSimplePartWithString(loc));
		
		return findElementsWithConditions(conditions, false, null);	
	}
	
	/**
	 * Mirrors findElementWithParts but never stops early. With a single part it counts the
	 * matches; with more it sums the counts found under each match.
	 */
	private int findElementCountWithParts(List<TTLocatorPart> parts) throws Exception {		
		TTLocatorPart part = parts.get(0);
		boolean returnFirst = false;

		List<TTLocatorPart> conditions = new ArrayList<TTLocatorPart>();
		if (part.hasCondition()) {
			conditions.add(part);
			conditions.add(part.getHashPart());
		} else {
			conditions.add(part);
		}
		
		List<TTNativeElement> results = findElementsWithConditions(conditions, returnFirst, part.getHashIndex());

		if (parts.size() == 1) {
			
			// If we only have one object, then tally up the number we found at this level.

			if (part.hasIndex()) {
				// An index selects at most one element. For example, index 0 with three matches
				// counts 1, and index 3 with three matches counts 0.
				return results.size() > part.getHashIndex().intValue() ? 1 : 0;
			}
			
			return results.size();
		} else {
			// We need go deeper!
			
			int cnt = 0;
			
			List<TTLocatorPart> subParts = new ArrayList<TTLocatorPart>(parts);
			subParts.remove(0);
			
			for(TTNativeElement e : results) {
				cnt += e.findElementCountWithParts(subParts);
			}
			
			// TODO Should we error check the results at this point? Or fail gracefully? Open question.
			
			return cnt;
		}
	}
	
	private List<TTNativeElement> findElementsWithConditions(List<TTLocatorPart> conditions, boolean returnFirst, Integer maxCount) {
		
		List<TTNativeElement> results = new ArrayList<TTNativeElement>();
		
		if (m_view != null) {
			boolean match = true;
			
			// Every condition is evaluated even after one fails; the result is the same, but
			// CLASSNAME matches still write their log line.
			for (TTLocatorPart condition : conditions) {
				if (!matchesBy(condition.getQueryBy(), condition.getQueryValue())) {
					match = false;
				}
			}
			
			if (match) {
				results.add(this);
	
				if (returnFirst) {
					return results;
				}
			}
		}
		
		for(TTNativeElement subElement : getSubElements()) {
			
			results.addAll(subElement.findElementsWithConditions(conditions, returnFirst, maxCount));
			
			if (returnFirst && results.size() > 0) {
				return results;	
			}
			
			// The check runs only after a whole child subtree has been appended, so the list can
			// hold more than maxCount + 1 entries. With maxCount 1, for example, the search stops
			// once at least two matches exist, enough for results.get(1).
			if (maxCount != null && results.size() > maxCount) {
				return results;
			}
		}

		return results;
	}
	
	/**
	 * Returns whether this element satisfies one strategy and value. A case that finds no match
	 * breaks to the final false.
	 */
	private boolean matchesBy(TTLocationStrategy strategy, String value) {
		
		switch(strategy) {
			
		case ACCESSIBILITY_LABEL:
			// The content description must equal the value exactly once converted with toString().
			if (m_view.getContentDescription() !=null && m_view.getContentDescription().toString().equals(value)) { 
				return true;
			}
			break;
		case CLASSNAME:
		{
			// We really want some regex to clean up this loud and jaunty if statement.
			// For now, we just search for a dot, and assume it's a fully qualified
			// package name if it has one. Otherwise, nab it for the android.widget
			// framework.
			
			String className = getClassName(value);
			
			TTLog.log("Attempting to match class name " + className + " against current class (" + m_view.getClass().getName() + ")");
			
			if (m_view.getClass().getName().equals(className)) {
				return true;
			}
			
			break;
		}
		case KINDOF:
		{
			// We do the same as in CLASSNAME, except we use Class.forName(<className>).isAssignableFrom;
			// that is, we determine if what we're querying can be statically cast to whatever the current
			// object is (when on the other side of the assignment).
			
			try {
				String className = getClassName(value);
				
				// True when the view's class is the named class or a subclass of it, so "TextView"
				// matches an EditText. An unknown class name counts as no match instead of an
				// error.
				return Class.forName(className).isAssignableFrom(m_view.getClass()); 
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		case ID:
			// The ID is accepted in three forms: the decimal id, TTR.getString("string", id), or
			// TTR.getString("id", id).
			if (value.equals(Integer.toString(m_view.getId()))) {
				return true;
			}
			if (value.equals(TTR.getString("string", m_view.getId()))) {
				return true;
			}
			if (value.equals(TTR.getString("id", m_view.getId()))) {
				return true;
			}
		
			break;
		case TEXT:
		case TITLE:
		{
			// Exact, case-sensitive comparison; a null text never matches because
			// String.equals(null) is false.
			if (value.equals(getText())) {
				return true;
			}
			break;
		}
		case TEXT_ENDS_WITH:
		{
			if (getText() != null && getText().endsWith(value)) {
				return true;
			}
			break;
		}
		case TEXT_STARTS_WITH:
		{
			if (getText() != null && getText().startsWith(value)) {
				return true;
			}
			break;
		}
		case PARTIAL_TEXT:
		{
			// Substring search from position 0, so an empty value matches any non-null text.
			if (getText() != null && getText().indexOf(value, 0) >= 0) {
				return true;
			}
			break;
		}
		case PLACEHOLDER:
		{
			String hint = getHint();
			if (hint != null && hint.equals(value)) {
				return true;
			}
			break;
		}
		case PARENT_PATH:
			// Parent paths are never matched here, and findElementsBy returns null for them before
			// reaching this point.
			break;
		case TAG:
		{
			// String.equals is false for any non-String tag, so only a String tag equal to the
			// value matches.
			return (value.equals(m_view.getTag()));
		}
		default:
			break;
		}
		
		return false;
	}
	
	private String getClassName(String name) {
		// A dot after the first character marks a qualified name; a bare name such as "Button"
		// becomes "android.widget.Button".
		if (name.indexOf('.') > 0) {
			return name;
		}
		return "android.widget." + name;
	}
	
	// TODO This recursive "go look at everything" method almost certainly requires
	// all sorts of caching an intermediate optimisations. For instance, after
	// a given run of actions, we should expire any snapshots of the view hierarchy.
	// But for now, we go crazy with this and really grab everything.
	
	protected List<TTNativeElement> getSubElements() {
		// Children are rewrapped on every call, so the search always sees the current hierarchy.
		// The search methods walk whatever this returns, which lets subclasses expose different
		// children.
		List<TTNativeElement> result = new ArrayList<TTNativeElement>();
		
		if (m_view == null) {
			return result;
		}
		
		if (m_view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) m_view;
			
			for(int i = 0; i < viewGroup.getChildCount(); i++) {
				result.add(TTNativeElement.elementWithView(viewGroup.getChildAt(i)));
			}
		}

		return result;
	}
	
	/**
	 * Despite the name, the view itself counts: it returns true if the view or any ViewParent
	 * above it, View or not, is an instance of matchType. A null view returns false.
	 */
	public boolean isChildOf(Class<?> matchType, View view) {
	    if (view == null) {
	        return false;
	    } else if ( matchType.isInstance(view) ) {
	        return true;
	    } else {
	        for ( ViewParent v = view.getParent(); v != null; v = v.getParent()) {
	            if ( matchType.isInstance(v) ) {
	                return true;
	            }
	        }
	    }
	    return false;
	}
	

	/**
	 * An offset path and a click path. A non-empty "x,y" tapOffset, in view-relative pixels, is
	 * replayed as a synthetic tap unless the view sits inside a Spinner. Otherwise the view, or a
	 * clickable ancestor, is clicked programmatically on the UI thread.
	 */
	public void tapWithOptions(Map<String, String> tapOptions) throws Exception {
		final String tapOffset = tapOptions.get("tapOffset");
		if (tapOffset != null && !tapOffset.isEmpty() && !isChildOf(Spinner.class, m_view)) {

			String[] parts = tapOffset.split(",");
			float x, y;
			if (parts.length == 2) {
				try {
					x = Float.parseFloat(parts[0]);
					y = Float.parseFloat(parts[1]);
				} catch (NumberFormatException e) {
					TTLog.log("Failed to parse tapOffset \"" + tapOffset
							+ "\"; using center of view instead.");
					// Integer division happens before widening, so a width of 101 gives x = 50.0.
					x = getView().getWidth() / 2;
					y = getView().getHeight() / 2;
				}
			} else {
				TTLog.log("Failed to parse tapOffset \"" + tapOffset
						+ "\"; using center of view instead.");
				x = getView().getWidth() / 2;
				y = getView().getHeight() / 2;
			}

			// The tap is built in view coordinates; dispatchMotionEvents shifts it by the view's
			// screen location. For example, "10,5" on a view at screen (40, 300) lands at (50,
			// 305).
			MotionEvent[] events = TTMotionEvent.generateTap(x, y);
			dispatchMotionEvents(events);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TTAppActionStatus.setAppActionCompletionStatus(false);
					TTLog.log("Performing tap on \"regular\" element.");

					View v = m_view;

					// Climbs to the first clickable view or Button. An unclickable child of a
					// ListView is clicked as a list item instead, which ends the tap.
					while (!v.isClickable() && !(v instanceof Button)) { // Buttons are
																// odd.
						if (v.getParent() instanceof View) {
							if (v.getParent() instanceof ListView) {
								ListView listView = (ListView) (v.getParent());

								// Child indexes only cover visible rows, so the adapter position
								// adds the first visible position. For example, first visible 7
								// and child index 2 give position 9.
								int position = listView.getFirstVisiblePosition()
										+ listView.indexOfChild(v);

								TTLog.log("  Tap on list view :" + listView
										+ " at position " + position);

								// Programmatically click on the list item.
								listView.requestFocus();
								listView.performItemClick(v, position,
										listView.getItemIdAtPosition(position));

								TTAppActionStatus.setAppActionCompletionStatus(true);
								return;
							}

							v = (View) v.getParent();
							
							TTLog.log("  Delegate tap to parent element :" + v);
						} else {
							// A non-View parent ends the climb, and the current view is clicked
							// even if it is not clickable.
							break;
						}
					}

					// A Spinner tapped earlier is remembered at the end of this runnable, so this
					// tap is treated as choosing an item from its dropdown: position lookup, item
					// click, selection, popup dismissal, listener call, then clearing the memory.
					if (TTAutomation.getMostRecentSpinner() != null) {
						Spinner spinner = TTAutomation.getMostRecentSpinner();
						// Can be -1 when no adapter item's locator equals the tapped view's
						// locator.
						int position = getPosition(spinner, v, "tap");
						spinner.performItemClick(v, position, v.getId());

						v.setSelected(true);
						spinner.setSelection(position, true);

						// Invoke the spinner's onDetachedFromWindow via reflection
						// to dismiss its popup.

						try {
							Method dismiss;
							// Calling the spinner's onDetachedFromWindow is used to close the open
							// popup; any failure is only printed, and the selection still
							// proceeds.
							dismiss = spinner.getClass().getDeclaredMethod(
									"onDetachedFromWindow");
							dismiss.setAccessible(true);
							dismiss.invoke(spinner);
						} catch (Exception e) {
							e.printStackTrace();
						}

						AdapterView.OnItemSelectedListener selectionListener = spinner
								.getOnItemSelectedListener();
						if (selectionListener != null) {
							// Called directly in addition to setSelection, so the listener is
							// notified within this tap.
							selectionListener.onItemSelected(spinner, v, position,
									v.getId());
						}

						TTAutomation.setMostRecentSpinner(null);
					}

					// The view is still focused and clicked after any spinner selection above.
					v.requestFocus();
					v.performClick();

					if (v instanceof Spinner) {
						// Remembered so the next regular tap selects from this spinner's dropdown.
						Spinner spinner = (Spinner) v;
						TTAutomation.setMostRecentSpinner(spinner);
					}

					TTAppActionStatus.setAppActionCompletionStatus(true);
				}
			});
		}

	}

    /**
     * Compares the recorder locator of the tapped view with that of a freshly created view for
     * each adapter position and returns the first equal index. The result is -1 when nothing
     * matches, including for an empty adapter.
     */
    private int getPosition(Spinner spinner, View view, String action) {
        int position = -1;
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            
            String locator = TTRecorder.getLocatorForView(view, false, action);
            String itemLocator = TTRecorder.getLocatorForView(adapter.getView(i, null, null), false, action);

            if (locator.equals(itemLocator)) {
                position = i;
                break;
            }
        }
        return position;
    }
	
	public void type(String value) throws Exception {
		// Overridden in subclasses as required.
	}
	
	/**
	 * Starts at the view's midpoint in its own coordinates and moves by the "dx,dy" offset. For
	 * example, "100,-50" on a 200x80 view starts at (100, 40). A value without a comma throws
	 * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
	 */
	public void pan(String toOffset) throws Exception {
		int startingX, startingY;
		// Midpoint of the view in its own coordinates.
		startingX = m_view.getWidth() / 2;
		startingY = m_view.getHeight() / 2;
		
		String[] point = toOffset.split(",");
		float xOffset = Float.parseFloat(point[0]);
		float yOffset = Float.parseFloat(point[1]);
		MotionEvent[] events = TTMotionEvent.generatePan(startingX, startingY,
				xOffset, yOffset, pixelSpeed, gestureInterval);
		dispatchMotionEvents(events);
	}
	
	public void pan(String toOffset, final String precision) throws Exception {
		// The target offset is not used here; the full gesture is replayed from the precision
		// string, interpreted against this view.
		MotionEvent[] events = TTMotionEvent.parse(precision, m_view);
		dispatchMotionEvents(events);
	}

	public void pinch(String scale) throws Exception {
		float startingX1, startingY1, startingX2, startingY2;

		// Scales below 1 start the two fingers at the bottom-left and top-right corners. Otherwise
		// they start 50 pixels diagonally from the centre, so a 200x100 view begins at (50, 100)
		// and (150, 0).
		if (Float.parseFloat(scale) < 1) {
			// Pinching in: start from opposite corners of the view.
			startingX1 = 0;
			startingY1 = m_view.getHeight();
			startingX2 = m_view.getWidth();
			startingY2 = 0;
		} else {
			int centerX = m_view.getWidth() / 2;
			int centerY = m_view.getHeight() / 2;
			startingX1 = centerX - 50;
			startingY1 = centerY + 50;
			startingX2 = centerX + 50;
			startingY2 = centerY - 50;
		}
		final MotionEvent[] events = TTMotionEvent.generatePinch(startingX1,
				startingY1, startingX2, startingY2, Float.parseFloat(scale),
				pixelSpeed, gestureInterval);
		dispatchMotionEvents(events);
	}

	public void pinch(final String scale, final String precision)
			throws Exception {
		MotionEvent[] events = TTMotionEvent.parse(precision, m_view);
		dispatchMotionEvents(events);
	}

	public void rotate(float scale, final String precision) throws Exception {
		// The scale argument is not used; the gesture comes entirely from the precision string.
		MotionEvent[] events = TTMotionEvent.parse(precision, m_view);
		dispatchMotionEvents(events);
	}
	
	/**
	 * Both pointers start on a horizontal line through the view's centre, with the second at half
	 * the smaller side minus 5. One move rotates the second pointer by the angle in radians,
	 * counter-clockwise on screen because Y is subtracted. For example, a 200x100 view at left 0
	 * and top 0 with angle pi/2 puts the pointers at (100, 50) and (145, 50) and moves to (100,
	 * 5).
	 */
	public void rotate(float angle) throws Exception {
		TTLog.log("Playing back rotate(" + angle + ")");
		int widthOfView = Math.min(m_view.getRight() - m_view.getLeft(),m_view.getBottom() - m_view.getTop());
		float startingX = (m_view.getRight() + m_view.getLeft())/2;
		float startingY = (m_view.getBottom() + m_view.getTop())/2;
		float endingX = startingX + widthOfView/2-5; //To keep the second pointer inside the view
		float endingY = startingY;
		float deltaX =  endingX - startingX;
		
		Point actionDownPoint = new Point((int) startingX, (int) startingY);
		Point pointerDownPoint = new Point((int) endingX, (int) endingY);
		
		List<Point> actionMovePoints = new ArrayList<Point>();
		actionMovePoints.add(new Point((int) (startingX + deltaX * Math.cos(angle)), (int) (startingY - deltaX * Math.sin(angle))));
		MotionEvent[] events = TTMotionEvent.generatePoints(actionDownPoint, pointerDownPoint, actionMovePoints.toArray(new Point[actionMovePoints.size()]));
		
		dispatchMotionEvents(events);
	}
	
	/**
	 * Runs on the calling thread, sleeping so that each event keeps its time offset from the
	 * first, then posts each event to the UI thread for the current activity. For example, with
	 * events at t, t+20 and t+40 and 5 ms already spent, it sleeps 15 ms before the second. An
	 * empty array does nothing, and the status flag is left unchanged.
	 */
	private void dispatchMotionEvents(final MotionEvent[] events) throws Exception {
		if (events.length > 0) {
			TTAppActionStatus.setAppActionCompletionStatus(false);
			
			final long startTime = SystemClock.uptimeMillis();
			final long firstEventTime = events[0].getEventTime();
			
			for(int i = 0; i < events.length; i++) {	
				final MotionEvent event = events[i];

				if (i > 0) {
					long desiredDelayFromFirstEvent = event.getEventTime() - firstEventTime;
					long actualTimeSinceFirstEvent = SystemClock.uptimeMillis() - startTime;
					
					// If computing or posting has already used up the gap, the event is sent at
					// once without sleeping.
					if (desiredDelayFromFirstEvent > actualTimeSinceFirstEvent) {
						long delayTime = desiredDelayFromFirstEvent - actualTimeSinceFirstEvent;
						
						// Sleep to simulate the delay between this event and the previous,
						// taking into account any delays that may have been ingested
						// computing the action.
						
						try {
							TTLog.log("Sleeping for " + delayTime + " ms.");
							Thread.sleep(delayTime);
						} catch (InterruptedException e) {
							TTLog.log("Interrupted while simulating delay between motion events.", e);
						}
					}
				}
				
				TTLog.log("Playing back MotionEvent: " + event);

				runOnUiThread(new Runnable() {
					public void run() {
						if (m_view != null) {
							int[] location = new int[2];
							m_view.getLocationOnScreen(location);
							int viewX = location[0];
							int viewY = location[1];
							// Changes the event in place, converting its view-relative coordinates
							// to screen coordinates before the activity dispatches it.
							event.offsetLocation(viewX, viewY);
						}

						boolean handled = getCurrentActivity().dispatchTouchEvent(event);

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							TTLog.log("Toucher: using context : " + currentActivity);
							TTLog.log("Toucher: touch on " + m_view	+ "(" + getView().isInTouchMode() + " "
											+ getView().isFocusableInTouchMode() + " "
											+ getView().isShown() + " " + getView().isShown() + " "
											+ getView().getVisibility() + ")" + " at "
											+ event.getRawX() + "," + event.getRawY());
							if (!handled) {
								TTLog.log("Toucher:   > non handled");
							}
						}
					}
				});
			}
			
			TTAppActionStatus.setAppActionCompletionStatus(true);
		}		
	}
	
	/**
	 * Sets an absolute vertical scroll position, not a delta, and keeps the current X; "120.7"
	 * scrolls to Y 120. A parse error is thrown inside the UI runnable, not to the caller.
	 */
	public void scroll(final String offset) throws Exception {
		runOnUiThread(new Runnable() {
			public void run() {
				//Enable auto wait while performing an action.
				TTAppActionStatus.setAppActionCompletionStatus(false);
				
				getView().scrollTo(getView().getScrollX(), (int)Float.parseFloat(offset));
				
				//State the fact that action has finished.
				TTAppActionStatus.setAppActionCompletionStatus(true);
			}
		
		});
	}
	
	public void scrollToVisible(String locator, String direction)
			throws Exception {
		// Overridden in subclasses as required.
	}	
	
	public void setSlider(String value) throws Exception {
		// Overridden in subclasses as required.
	}
	
	public void setStepper(String value) throws Exception {
		// Overridden in subclasses as required.
	}
	
	public void swipe(String direction) throws Exception {
		TTLog.log("Playing back swipe(direction): swipe(" + direction + ")");
		float startingX, startingY, endingX, endingY;
		// Any direction other than a case-insensitive "RIGHT" swipes left. The swipe runs
		// horizontally at mid-height with a 10-pixel inset, so a 300-wide view goes from 10 to 290
		// or the reverse.
		if (("RIGHT").equalsIgnoreCase(direction)) {
			startingX = 10;
			startingY = m_view.getHeight()/2;
			endingX = m_view.getWidth()-10;
			endingY = startingY;
		} else {
			startingX = m_view.getWidth()-10;
			startingY = m_view.getHeight()/2;
			endingX = 10;
			endingY = startingY;
		}
		MotionEvent[] events = TTMotionEvent.generateSwipe(startingX, startingY,
				endingX, endingY, pixelSpeed, gestureInterval);

		dispatchMotionEvents(events);
	}
	
	public void swipe(String direction, String precision) throws Exception {
		TTLog.log("Playing back swipe(direction, precision)");
		MotionEvent[] events = TTMotionEvent.parse(precision, m_view);
		dispatchMotionEvents(events);
	}
	
	/**
	 * Protected hook so subclasses can change how UI work is scheduled; every UI-thread step in
	 * this class goes through it.
	 */
	protected void runOnUiThread(Runnable runnable) throws Exception {
		TouchTestHelper.runOnUiThread(runnable);
	}
	
	/**
	 * Must be called before rootElement or any gesture, tap offset or dispatch that uses the
	 * activity.
	 */
	public static void setCurrentActivity(Activity activity) {
		synchronized (nativeElementLock) {
			currentActivity = activity;
		}
	}
	
	public static Activity getCurrentActivity() {
		synchronized (nativeElementLock) {
			return currentActivity;
		}
	}
}
