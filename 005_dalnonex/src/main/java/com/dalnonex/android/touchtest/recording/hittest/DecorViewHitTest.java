/*
 * Maps a coordinate to the view under it in one decor view's tree. Construction walks the tree,
 * recording descendants and their window-space bounds in parallel views and rects lists, then adds
 * a full-size HitTestHud overlay to the decor view. refresh rebuilds the lists aside and swaps
 * them in under the lock, recycling old Rect objects through freeRects. findViewAt scans the
 * reversed copies so the topmost recorded view is tried first, and stores the hit point, rect,
 * view and flags that the overlay reads back when it redraws.
 */
package com.dalnonex.android.touchtest.recording.hittest;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TouchTestDriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DecorViewHitTest {
    private Handler handler = null;
    /**
     * views and rects are parallel: the rect at index i bounds the view at index i, and the
     * reversed lists hold the same pairs in opposite order, topmost first.
     */
    private volatile List<View> views = new ArrayList<View>();
    private volatile List<View> reversedViews = new ArrayList<View>();
    private volatile List<Rect> rects = new ArrayList<Rect>();
    private volatile List<Rect> reversedRects = new ArrayList<Rect>();
    /**
     * One instance reused for every hit; getHitRect hands out this same object, so a caller sees
     * it change when the next hit is stored.
     */
    private final Rect hitRect = new Rect();
    private int hitFlags;
    private Point hitPoint;
    private View decorView;
    View hitView;
    /**
     * Pool of Rect objects from earlier snapshots, taken by recordView before it allocates a new
     * one.
     */
    private final List<Rect> freeRects = new ArrayList<Rect>();
    /**
     * The list pair retired by the previous refresh, cleared and refilled by the next one, so
     * refresh alternates between two pairs.
     */
    private List<View> spareViews;
    private List<Rect> spareRects;
    /**
     * Classes whose views a smart-locator search skips when they have no id; filled once below,
     * only when the lookup returns a class.
     */
    private static Set<Class<View>> ignoredClasses = new HashSet<Class<View>>();
    /**
     * Guards the list swap in refresh, which runs on the polling thread, against the scan in
     * findViewAt.
     */
    private final Object lock = new Object();

    static {
        Class<View> v = TTClassHelper.getViewClassOrNull("org.appcelerator.titanium.view.TiCompositeLayout");
        if (v != null) {
            ignoredClasses.add(v);
        }
    }

    HitTestHud hud;

    public DecorViewHitTest(View decorView2) {
        this.decorView = decorView2;
        instrument();
    }

    /**
     * Old rects go back to the pool before the lists are cleared so the walk can reuse them;
     * decorView must be a ViewGroup for the final addView cast.
     */
    private void instrument() {
        long t = System.currentTimeMillis();

        // new Handler() binds to the calling thread's looper, so the constructor must run on a
        // looper thread; later posts run there.
        if (handler == null) {
            handler = new Handler();
        }

        TTLog.debug("TTDecorViewHitTest: Instrumenting " + decorView + "...");

        synchronized (lock) {
            this.freeRects.addAll(this.rects);
            this.views.clear();
            this.rects.clear();

            // Passing null makes instrumentTree create the overlay and return it.
            hud = instrumentTree(decorView, null, views, rects);

            reversedViews.clear();
            reversedViews.addAll(this.views);
            Collections.reverse(reversedViews);

            reversedRects.clear();
            reversedRects.addAll(this.rects);
            Collections.reverse(reversedRects);
        }

        if (TTLog.s_debug) {
            TTLog.debug("TTWatchdogRecorder: " + views.size() + " view(s) were intrumented in " + (System.currentTimeMillis() - t) + "msec");
        }

        // Appended last, the overlay draws over the app's content; later walks skip it by its
        // type.
        hud.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((ViewGroup) decorView).addView(hud);
    }

    /**
     * Pre-order walk: each child of a shown group is recorded, then descended into if it is a
     * group, so a parent precedes its descendants and later siblings follow earlier ones. A hidden
     * child is still recorded, but the recursive call stops at it, skipping its subtree. The root
     * itself is never recorded.
     */
    private HitTestHud instrumentTree(View v, HitTestHud hud, List<View> views2, List<Rect> rects2) {
        if (hud == null) {
            hud = new HitTestHud(v.getContext(), v, this);
        }

        if (!v.isShown()) {
            return hud;
        }

        if (!(v instanceof HitTestHud) && v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);

                if (child instanceof HitTestHud) {
                    continue;
                }

                recordView(child, views2, rects2);
                if (child instanceof ViewGroup) {
                    instrumentTree(child, hud, views2, rects2);
                }
            }
        }

        return hud;
    }

    /**
     * Bounds are the window position plus the measured size; e.g. a view at window (40, 100)
     * measuring 200x50 gets the rect (40, 100)-(240, 150).
     */
    private void recordView(View v, List<View> views2, List<Rect> rects2) {
        int xy[] = new int[2];
        v.getLocationInWindow(xy);

        views2.add(v);

        Rect r = null;

        if (freeRects.size() > 0) {
            r = freeRects.remove(0);
        } else {
            r = new Rect();
        }

        r.left = xy[0];
        r.top = xy[1];
        r.right = xy[0] + v.getMeasuredWidth();
        r.bottom = xy[1] + v.getMeasuredHeight();

        rects2.add(r);
    }

    /**
     * Without FLAG_SMART the first containing view that passes the flag tests is returned. With
     * it, the first match returns at once only if it has an id; otherwise the scan goes on for a
     * lower view that has an id and a child or parent relation to the first match, falling back to
     * the first match. When nothing matches, hitRect and hitView keep the previous hit while null
     * is returned.
     */
    public View findViewAt(int x, int y, int hitFlags) {
        if (TTLog.s_debug) {
            TTLog.debug("TTDecorViewHitTest: get view at " + x + "," + y + " with " + reversedRects.size() + "/" + reversedViews.size() + " view(s)" + " in decorView at "
                            + decorView.getLeft() + "," + decorView.getTop());
        }

        View v = null;
        View parsedV = null;

        int index = 0;
        synchronized (lock) {
            for (Rect r : reversedRects) {
                View view = reversedViews.get(index++);
                if (TTLog.s_debug) {
                    TTLog.debug("TTDecorViewHitTest: Checking " + view + " at " + r);
                }

                if (r.contains(x, y)) {
                    String id = null;
                    String relation = null;

                    // Flags are bit masks: FLAG_INTERACTIVE | FLAG_SMART = 4 | 8 = 12 sets both
                    // tests and leaves mustBeVisible false.
                    boolean mustBeVisible = (hitFlags & HitTestManager.FLAG_VISIBLE) == HitTestManager.FLAG_VISIBLE;
                    boolean mustBeInteractive = (hitFlags & HitTestManager.FLAG_INTERACTIVE) == HitTestManager.FLAG_INTERACTIVE;
                    boolean smartLocator = (hitFlags & HitTestManager.FLAG_SMART) == HitTestManager.FLAG_SMART;
                    if (TTLog.s_debug) {
                        TTLog.debug("TTDecorViewHitTest: conditions : mustBeVisible=" + mustBeVisible + ", mustBeInteractive=" + mustBeInteractive + ", smartLocator=" + smartLocator);
                    }

                    if ((!mustBeVisible || ((view.getVisibility() == View.VISIBLE || view.isShown()) && ViewChecker.isVisible(view)))
                            && (!mustBeInteractive || ViewChecker.isInteractive(view))) {
                        if (smartLocator) {
                            // While v is still null both lookups return null, so only views
                            // scanned after the first match can carry a relation.
                            relation = findRelationLabel(view, v, " child");
                            if (relation == null) {
                                relation = findRelationLabel(v, view, " parent");
                            }
                            id = TouchTestDriver.getInstance().getTouchTestId(view);
                            if (id == null) {
                                id = TTR.getString("string", view.getId());
                                if ("".equals(id)) {
                                    id = null;
                                }
                            }
                            if (id == null) {
                                // An id-less view of an ignored class is skipped entirely, even
                                // when it would be the first match.
                                if (ignoredClasses.contains(view.getClass())) {
                                    continue;
                                }
                            }
                            if (TTLog.s_debug) {
                                TTLog.debug("TTDecorViewHitTest: I have " + view + " at " + r + " " + (id != null ? " id=" + id : "") + (relation != null ? " " + relation : ""));
                            }
                        }

                        // The first qualifying view fixes hitPoint and hitFlags; under smart
                        // locating without an id it is kept only as a fallback while the scan
                        // continues.
                        if (v == null) {
                            // first matching view
                            v = view;

                            if (this.hitPoint == null) {
                                this.hitPoint = new Point();
                            }
                            this.hitPoint.x = x;
                            this.hitPoint.y = y;
                            hitRect.set(r);
                            hitView = v;
                            this.hitFlags = hitFlags;
                            if (smartLocator) {
                                if (id != null) {
                                    if (TTLog.s_debug) {
                                        TTLog.debug("TTDecorViewHitTest: I have found with ttid : " + v + (id != null ? " id=" + id : "") + (relation != null ? " " + relation : ""));
                                    }

                                    parsedV = v;
                                } else {
                                    // check next
                                    continue;
                                }
                            }
                        } else {
                            // IS it smart enough & significant?
                            if (parsedV == null && id != null && relation != null) {
                                if (TTLog.s_debug) {
                                    TTLog.debug("TTDecorViewHitTest: I have found parent/child with ttid : " + view + (id != null ? " id=" + id : "") + (relation != null ? " " + relation : ""));
                                }

                                // The related view replaces the first match in hitRect and
                                // hitView, but hitPoint keeps the coordinate and hitFlags stays as
                                // the first match set it.
                                parsedV = view;
                                hitRect.set(r);
                                hitView = parsedV;
                            } else {
                                // check next
                                continue;
                            }
                        }
                        // Reached once a result is settled: a first match without smart locating,
                        // a first match with an id, or a related view with an id.
                        break;
                    }
                }
            }
        }
        if (TTLog.s_debug) {
            TTLog.debug("TTDecorViewHitTest: get view at " + x + "," + y + " is " + hitView + " at " + hitRect);
        }
        if (hitView != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 2000L);
        }

        // Views must be invalidated on the main thread; from any other thread the redraw is posted
        // to handler's looper, the one the constructor ran on.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            hud.invalidate();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hud.invalidate();
                }
            });
        }

        // Prefers the smart match, then the first match, else null.
        return parsedV != null ? parsedV : v;
    }

    /**
     * Depth-first search of v's subtree for candidateView, returning the given label when found; a
     * null or identical pair gives null.
     */
    private static String findRelationLabel(View candidateView, View v, String parentOrChild) {
        if ((candidateView == v) || (candidateView == null || v == null)) {
            return null;
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                if (vg.getChildAt(i) == candidateView) {
                    return parentOrChild;
                } else if (vg.getChildAt(i) instanceof ViewGroup) {
                    String lookup = findRelationLabel(candidateView, vg.getChildAt(i), parentOrChild);
                    if (lookup != null) {
                        return lookup;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Hit state and pooled rects are kept; lookups find nothing until the next refresh repopulates
     * the lists.
     */
    public void clear() {
        synchronized (lock) {
            this.rects.clear();
            this.views.clear();
            this.reversedRects.clear();
            this.reversedViews.clear();
        }
    }

    public Rect getHitRect() {
        return this.hitRect;
    }

    public View getHitView() {
        return this.hitView;
    }

    /**
     * The walk fills the spare lists outside the lock, so findViewAt waits only for the swap; the
     * retired lists become the next spares and their rects return to the pool. Timing is logged
     * only above 50 ms.
     */
    void refresh() {
        long t = System.currentTimeMillis();

        List<View> newViews = spareViews != null ? spareViews : new ArrayList<View>();
        List<Rect> newRects = spareRects != null ? spareRects : new ArrayList<Rect>();

        newViews.clear();
        newRects.clear();

        // Passing hud keeps instrumentTree from creating a second overlay.
        instrumentTree(decorView, hud, newViews, newRects);

        synchronized (lock) {
            // retrieve old items
            freeRects.addAll(rects);

            spareViews = this.views;
            spareRects = this.rects;
            this.views = newViews;
            this.rects = newRects;
            this.reversedViews = new ArrayList<View>(this.views);
            Collections.reverse(reversedViews);
            this.reversedRects = new ArrayList<Rect>(this.rects);
            Collections.reverse(reversedRects);

        }
        t = System.currentTimeMillis() - t;
        if (t > 50) {
            TTLog.debug("TTDecorViewHitTest: " + views.size() + " view(s) were refresed in " + t + "msec");
        }
    }

    public View getDecorView() {
        return this.decorView;
    }

    public int getHitFlags() {
        return this.hitFlags;
    }

    public Point getHitPoint() {
        return this.hitPoint;
    }
}
