/*
 * When a session is running and a non-focusable sub-window is being laid out, reads the window
 * manager's root views by reflection. It then passes each view whose own class declares no this$0
 * field to TTActivityManager to be watched for special buttons. The reflective path depends on the
 * API level, and any lookup failure leaves the view list null, so nothing is watched.
 */
package com.dalnonex.android.touchtest;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class TTSubWindowViewHelper {
  /**
   * params describes the window being set up and only gates the scan; the scan itself covers every
   * root view the window manager holds.
   */
  public static void setUpSpecialSubWindowIfNecessary(WindowManager.LayoutParams params, WindowManager windowManager) {
    // immediately return if there is no active session.
    if (!TouchTestDriver.getInstance().isSessionStarted()) {
      return;
    }
    // Now we need to discover subwindows.
    // Only non-focusable sub-windows are of interest.
    if (params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW && (params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) > 0) {

      Object viewRoot = null;
      java.util.ArrayList views = null;  
      try {
        // Different implementation of method of enumerating SubWindows
        // it really depends on the API level. 
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) { //API lvl 17
          Class<?> wmgClazz = Class.forName("android.view.WindowManagerImpl");
          Field wmgField = wmgClazz.getDeclaredField("mGlobal");
          wmgField.setAccessible(true);
          // Field.get requires windowManager to be a WindowManagerImpl, or it throws; that lands
          // in the generic catch and views stays null.
          Object wmGlobal = wmgField.get(windowManager);
          wmgField.setAccessible(false);
          Class<?> wmgGlobalClazz = Class.forName("android.view.WindowManagerGlobal");
          Field viewsField = wmgGlobalClazz.getDeclaredField("mViews");
          viewsField.setAccessible(true);
          Object viewsArray = viewsField.get(wmGlobal);
          viewsField.setAccessible(false);
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) { // API lvl 19+
            views = (ArrayList)viewsArray;
          } else { // 17 and 18 use arrays instead of list
            // Copying the array into an ArrayList gives the loop below one size/get interface on
            // every API level.
            views = new ArrayList(Arrays.asList((View[]) viewsArray));
          }  
        }
        else {
          // Below API 17 the passed manager is a wrapper whose mWindowManager field holds the
          // WindowManagerImpl that owns mViews.
          Class<?> wmClazz = Class.forName("android.view.WindowManagerImpl$CompatModeWrapper");
          Field wmField = wmClazz.getDeclaredField("mWindowManager");
          wmField.setAccessible(true);
          Object windowManagerImpl = wmField.get(windowManager);
          wmField.setAccessible(false);
          Class<?> wmiClazz = Class.forName("android.view.WindowManagerImpl");
          Field viewsField = wmiClazz.getDeclaredField("mViews");
          viewsField.setAccessible(true);
          Object viewsArray = viewsField.get(windowManagerImpl);
          viewsField.setAccessible(false);
          views = new ArrayList(Arrays.asList((View[]) viewsArray));   
        }
      }
      catch (NoSuchFieldException noSuchFieldException) {
        Log.w("ViewRecorderAspect", "Unable to find the fields necessary. Perhaps a new implementation of android.view.WindowManagerImpl?");
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      
      // The null check turns every reflective failure above into a no-op.
      for (int i = 0; views != null && i < views.size(); i++) {
        try {
          // Views without an enclosing instance are watched for special buttons
          getOuterInstance((View)views.get(i));
        } catch (NoSuchFieldException noReferenceFieldException) {
          View specialButtonPeekSubWindowView = (View)views.get(i);
          TTActivityManager.getInstance().addSpecialButtonsToWatch(specialButtonPeekSubWindowView, false);
        } catch (IllegalAccessException exception) {
          exception.printStackTrace();
        }
      }
    }
  }

  private static Object getOuterInstance(View view) throws NoSuchFieldException, IllegalAccessException {
    // getDeclaredField searches only the view's own class, so a this$0 field declared in a
    // superclass still throws NoSuchFieldException, and the caller treats the view as one to
    // watch.
    Field field = view.getClass().getDeclaredField("this$0");
    field.setAccessible(true);
    Object obj = field.get(view);
    field.setAccessible(false);
    return obj;
  }
}
