/*
 * Keeps global, static state for an on-screen locator overlay and finds the views that lie under a
 * screen point. setEnabled records the pick mode, uid and name on the calling thread. It then
 * creates, shows or hides the overlay on the UI thread, and the enabled flag is only set there.
 * findViewsAt starts from the root given by the registered actions object, or from a showing
 * dialog that covers the point. It walks that tree collecting each view that contains the point
 * and passes the condition, and findFirstViewAt takes the last of them. setTouchLocatorActions
 * must be called before any find.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.utils.TTDialogHelper;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class TTTouchLocator {
	/**
	 * What picking a view ends in: its locators, or a screenshot for an output or a validation,
	 * of a native view or of a web element.
	 */
	public enum TouchTestLocatorMode {
		TouchTestLocatorLocatorMode,
		TouchTestLocatorOutputScreenshotMode,
		TouchTestLocatorOutputWebScreenshotMode,
		TouchTestLocatorValidationScreenshotMode,
		TouchTestLocatorValidationWebScreenshotMode
	}

	/**
	 * Used when a caller passes a null condition, so every view under the point is collected.
	 */
	private static final TTTouchLocatorCondition c_touchLocatorTrueCondition = new TTTouchLocatorCondition() {
		@Override
		public boolean accept(View v) {
			return true;
		}
	};
	/**
	 * Only the UI-thread runnable in setEnabled writes this, so isEnabled keeps its old value
	 * until that runnable has run.
	 */
	private static boolean s_enabled = false;
	private static TTTouchLocatorView locatorView;
	private static TouchTestLocatorMode s_mode = TouchTestLocatorMode.TouchTestLocatorLocatorMode;
	private static String s_uid;
	private static String s_name;
	private static TTTouchLocatorActions s_touchLocatorActions;

	public static void setEnabled ( final boolean enabled,
									String action, 
									String output,
									String validation,
									String uid,
									String supplementName,
									String captureMode) {
		// Compares with the flag the UI-thread step last set, so a call that repeats the current
		// state does nothing.
		if (s_enabled == enabled) return;
		
		// Mode, uid and name are kept after disabling: the screenshot sent once the locator is off
		// still reads them. A validation wins over an output; "web" in its value means a web
		// element.
		if (enabled) {
			// Example: validation "WebView" lowercases to "webview", which contains "web", giving
			// ValidationWebScreenshotMode even when an output is also given.
			if (validation != null)
				s_mode = validation.toLowerCase().contains("web") ? TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode : TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode;
			else if (output != null)
				s_mode = output.toLowerCase().contains("web") ? TouchTestLocatorMode.TouchTestLocatorOutputWebScreenshotMode : TouchTestLocatorMode.TouchTestLocatorOutputScreenshotMode;
			else
				s_mode = TouchTestLocatorMode.TouchTestLocatorLocatorMode;
			s_uid = uid;
			s_name = supplementName;
		}
		
		Runnable run = new Runnable(){
			public void run() {
				if (enabled) {
					// The overlay is built against whatever activity is current at that moment.
					// Disabling hides it and drops the reference, so a later enable builds a new
					// one.
					if (locatorView==null)
						locatorView = new TTTouchLocatorView(TTActivityManager.getInstance().getCurrentActivity());
					else
						locatorView.setVisibility(View.VISIBLE);
				}else if (locatorView!=null) { 
					locatorView.setVisibility(View.INVISIBLE);
					locatorView = null;
				}
				
                s_enabled = enabled; 
			}
		};
		// Off the main thread the work is handed to the helper, and a failure there is only
		// logged, leaving the flag unchanged. On the main thread it runs at once.
		if(Looper.getMainLooper().getThread()!=Thread.currentThread()){
			try {
                TouchTestHelper.runOnUiThread(run);
            } catch (Exception ex) {
                TTLog.log("Unexpected error while set enable=" + enabled + " on the locator tool", ex);
            }
		}else{
			run.run();
		}
	}
		
	public static boolean isEnabled() {
		return s_enabled;
	}

	public static TouchTestLocatorMode getMode() {
		return s_mode;
	}

	public static String getUid() {
		return s_uid;
	}

	public static String getName() {
		return s_name;
	}

	public static TTTouchLocatorActions getTouchLocatorActions() {
		return s_touchLocatorActions;
	}

	public static void setTouchLocatorActions(TTTouchLocatorActions touchLocatorActions) {
		s_touchLocatorActions = touchLocatorActions;
	}
		
	/**
	 * Screen coordinates with inclusive edges: a view at (100,200) sized 50x40 contains x from 100
	 * to 150 and y from 200 to 240.
	 */
	public static boolean pointInside(float x, float y, View view) {
	    int location[] = new int[2];
	    view.getLocationOnScreen(location);
        if (y >= location[1] && y <= (location[1] + view.getHeight()) &&
                x >= location[0] && x <= (location[0] + view.getWidth()))
            return true;
        return false;
	 }
	 
	public static List<View> findViewsAt(float x, float y, TTTouchLocatorCondition condition) {

         View root = s_touchLocatorActions.getRootView();
         
		 //check if there were dialogs in the activity
		 for (WeakReference<Dialog> wrd : TTDialogHelper.s_alertElements) {
             if (wrd.get() != null) {
                 Dialog d = wrd.get();
                 if (d.isShowing() && pointInside(x, y, d.getWindow().getDecorView())) {
                     root = d.getWindow().getDecorView();
                 }
             }
         }

		 List<View> candidates = new LinkedList<View>();
		 getViewsAt(x, y, root, candidates, condition==null?c_touchLocatorTrueCondition:condition);
		 return candidates;
     }

     public static List<View> findViewsAt(float x, float y) {
          return findViewsAt(x, y, null);
     }

     public static View findFirstViewAt(float x, float y, TTTouchLocatorCondition condition) {

		     // Returns null when nothing contains the point.
		     List<View> candidates = findViewsAt(x, y, condition==null?c_touchLocatorTrueCondition:condition);
		     View v = null;

		     if (candidates.size() > 0) {
		         // return the topmost element.
		         v = candidates.get(candidates.size()-1);
		     }

		     return v;
     }

     public static View findFirstViewAt(float x, float y) {
          return findFirstViewAt(x, y, null);
     }

     /**
      * Pre-order walk: a view is added before its children, so deeper and later children come
      * last. A subtree that does not contain the point is skipped whole, while a view the
      * condition rejects still has its children searched.
      */
     private static void getViewsAt(float x, float y, View view, List<View> touchedViews, TTTouchLocatorCondition condition) {
         if (pointInside(x, y, view)) {

              if (condition.accept(view)) {
                        touchedViews.add(view);
              }

             if (view instanceof ViewGroup) {
                   ViewGroup group = (ViewGroup) view;
                   for (int i = 0; i < group.getChildCount(); i++) {
                        getViewsAt(x, y, group.getChildAt(i), touchedViews, condition);
                   }
             }
         }
     }

}
