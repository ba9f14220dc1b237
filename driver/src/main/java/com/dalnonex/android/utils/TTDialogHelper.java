/*
 * Keeps process-wide registries of dialogs and dialog views, held through weak references so that
 * registering them does not keep them from being garbage collected. Each list has its own lock
 * object, and the add and remove methods for a list synchronize on that lock, so the two
 * registries are updated independently.
 */
package com.dalnonex.android.utils;

import android.app.Dialog;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class that keeps weak references to the dialogs and dialog views that get created
 */
public class TTDialogHelper {

    /**
     * An entry whose dialog has been collected stays in the list, with get() returning null, until
     * it is removed.
     */
    public static List<WeakReference<Dialog>> s_alertElements = new ArrayList<WeakReference<Dialog>>();
    public static final Object s_alertElementLock = new Object();

    public static List<WeakReference<View>> s_dialogViewElements = new ArrayList<WeakReference<View>>();
    public static final Object s_dialogViewElementLock = new Object();

    public static void addAlertElement(Dialog alertDialog) {
        synchronized (s_alertElementLock) {
            s_alertElements.add(new WeakReference<Dialog>(alertDialog));
        }
    }

    /**
     * Removes every entry whose referent is this same instance, so a dialog added twice loses both
     * entries; passing null removes entries whose dialog has been collected.
     */
    public static void removeAlertElement(Dialog alertDialog) {
        synchronized (s_alertElementLock) {
            // Matches are gathered first and removed in a second pass, because removing inside the
            // for-each loop would throw ConcurrentModificationException.
            final List<WeakReference<Dialog>> toRemove = new ArrayList<WeakReference<Dialog>>();
            for (final WeakReference<Dialog> alertDialogRef : s_alertElements) {
                if (alertDialogRef.get() == alertDialog) {
                    toRemove.add(alertDialogRef);
                }
            }
            for (final WeakReference<Dialog> elementToRemove : toRemove) {
                // WeakReference does not override equals, so this removes that exact reference
                // object.
                s_alertElements.remove(elementToRemove);
            }
        }
    }

    public static void addDialogViewElement(View view) {
        synchronized (s_dialogViewElementLock) {
            s_dialogViewElements.add(new WeakReference<View>(view));
        }
    }

    /**
     * Same two-pass identity match as removeAlertElement, applied to the view list under its own
     * lock.
     */
    public static void removeDialogViewElement(View view) {
        synchronized (s_dialogViewElementLock) {
            final List<WeakReference<View>> toRemove = new ArrayList<WeakReference<View>>();
            for (final WeakReference<View> dialogViewRef : s_dialogViewElements) {
                if (dialogViewRef.get() == view) {
                    toRemove.add(dialogViewRef);
                }
            }
            for (final WeakReference<View> elementToRemove : toRemove) {
                s_dialogViewElements.remove(elementToRemove);
            }
        }
    }
}
