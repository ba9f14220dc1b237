/*
 * Finds views held by the platform window manager and hands some of them to TTActivityManager to
 * watch. The work happens only while a session is running and the layout params describe a
 * non-focusable sub-window. The views are read by reflection from private window-manager fields,
 * and the fields used depend on the API level. Each view is then probed for a "this$0" field, and
 * only views whose own class lacks that field are added as special buttons. If any reflection step
 * fails, no views are processed.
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
     * When a session is started and the given layout params describe a non-focusable sub-window,
     * reads the views held by the window manager through reflection and watches every view
     * whose class has no outer instance ("this$0" field).
     */
    public static void setUpSpecialSubWindowIfNecessary(WindowManager.LayoutParams params,
                                                        WindowManager origWindowManager) {
        // With no running session the method returns before any reflection is done.
        if (!TouchTestDriver.getInstance().isSessionStarted()) {
            return;
        }

        // Check the SubWindow layout range
        if (params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
                && (params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) > 0) {
            Field viewsHolderField;
            // The View we're interested in will be one of the mViews objects.
            Object windowManagerGlobalObject = null;
            // This stays null if any reflection step throws, because it is assigned only at the
            // end of each branch; the loop's null check then skips all views.
            ArrayList<View> listOfViews = null;
            try {
                // From JELLY_BEAN_MR1, the window manager's mGlobal field holds a
                // WindowManagerGlobal, and that object's mViews field holds the views.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Class clsWindowManagerImpl = Class
                            .forName("android.view.WindowManagerImpl");

                    viewsHolderField = clsWindowManagerImpl.getDeclaredField("mGlobal");
                    viewsHolderField.setAccessible(true);
                    windowManagerGlobalObject = viewsHolderField.get(origWindowManager);
                    // Accessibility is switched off again after each read.
                    viewsHolderField.setAccessible(false);

                    // mGlobal is an instance of WindowManagerGlobal
                    Class clsMGlobal = Class.forName("android.view.WindowManagerGlobal");
                    Field mViews = clsMGlobal.getDeclaredField("mViews");
                    mViews.setAccessible(true);
                    Object mViewsObject = mViews.get(windowManagerGlobalObject);
                    mViews.setAccessible(false);
                    // From KITKAT, mViews is an ArrayList and is used through a cast, so the loop
                    // reads that same list object. On earlier levels it is a View[] array, wrapped
                    // in a new list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        listOfViews = (ArrayList<View>) mViewsObject;
                    } else {
                        listOfViews = new ArrayList<View>(Arrays.asList((View[]) mViewsObject));
                    }
                } else {
                    // Below JELLY_BEAN_MR1, origWindowManager is read as a CompatModeWrapper; its
                    // mWindowManager field holds a WindowManagerImpl whose mViews is a View[].
                    Class clsCompatModeWrapper = Class
                            .forName("android.view.WindowManagerImpl$CompatModeWrapper");
                    viewsHolderField = clsCompatModeWrapper.getDeclaredField("mWindowManager");
                    viewsHolderField.setAccessible(true);
                    windowManagerGlobalObject = viewsHolderField.get(origWindowManager);
                    viewsHolderField.setAccessible(false);

                    Class clsWindowManagerImpl = Class.forName("android.view.WindowManagerImpl");
                    Field mViews = clsWindowManagerImpl.getDeclaredField("mViews");
                    mViews.setAccessible(true);
                    Object mViewsObject = mViews.get(windowManagerGlobalObject);
                    mViews.setAccessible(false);


                    listOfViews = new ArrayList<View>(Arrays.asList((View[]) mViewsObject));
                }
            } catch (NoSuchFieldException e) {
                // A missing field is logged as a warning, while other exceptions only print a
                // stack trace; either way listOfViews stays null.
                Log.w("ViewRecorderAspect", "Unable to find the fields necessary. " +
                        "Perhaps a new implementation of android.view.WindowManagerImpl?");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Iterate listOfViews to find the views we care about.
            for (int i = 0; listOfViews != null && i < listOfViews.size(); ++i) {
                try {
                    // The returned value is ignored and the call serves only as a probe. If it
                    // succeeds, the view's class has an enclosing instance and the view is
                    // skipped. A NoSuchFieldException adds the view to the watch list with false.
                    getOuterInstance(listOfViews.get(i));
                } catch (NoSuchFieldException nsfe) {
                    // This view does not have a this$0 field.
                    TTActivityManager.getInstance().addSpecialButtonsToWatch(listOfViews.get(i), false);
                } catch (IllegalAccessException e) {
                    // The field exists but could not be read, so this view is not added.
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * getDeclaredField searches only the view's own class, not its superclasses. For example, a
     * plain subclass of an inner view class that declares no "this$0" of its own is treated as
     * having none.
     */
    private static Object getOuterInstance(View view) throws NoSuchFieldException, IllegalAccessException {
        Class viewClass = view.getClass();
        // "this$0" is the field name Java gives an inner class's reference to its enclosing
        // instance.
        Field outerInstanceField = viewClass.getDeclaredField("this" + "$0");
        outerInstanceField.setAccessible(true);
        Object outerInstance = outerInstanceField.get(view);
        outerInstanceField.setAccessible(false);
        return outerInstance;
    }
}
