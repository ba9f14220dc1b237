package com.dalnonex.android.touchtest.recording.hittest;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.utils.TTUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Finds the view at a given location of a decor view.
 */
public class DecorViewHitTest {
    private View decorView;

    private Handler handler = null;

    // Used to make DecorViewHitTest thread safe
    private final Object lock = new Object();

    // Accessed after being initialized and when "lock" is held.
    private volatile List<View> hitViews = new LinkedList<View>();
    private volatile List<Rect> hitRects = new LinkedList<Rect>();
    private volatile List<View> topDownViews = new LinkedList<View>();
    private volatile List<Rect> topDownRects = new LinkedList<Rect>();

	/**
	 * Hits are copied into this one instance with set(), so getHitRect returns the same object,
	 * and later hits overwrite it.
	 */
	private final Rect hitRect = new Rect();
    
    /**
     * The overlay added to the decor view.
     */
    HitTestHud overlay;	
	
    private Point hitPoint;	
    /**
     * Pool of rects that obtainRect takes from before it allocates new ones.
     */
    private List<Rect> freeRects;	
    
	/**
	 * refresh swaps these with hitViews and hitRects, so two pairs of lists take turns.
	 */
	private List<View> previousViews;
	private List<Rect> previousRects;

    private int hitFlags;	
    
    View hitView;
	private static Set<Class<View>> ignoredClasses = new HashSet<Class<View>>();
    

	/** 
	 * Create a new hittest in a DecorView and instrument it
	 */
	public DecorViewHitTest(View decorView) {
		this.freeRects = new ArrayList<Rect>();
		this.decorView = decorView;
		
		// Runs on the constructing thread, which needs a Looper for new Handler(). Later posts go
		// to that thread.
		instrument();
	}
    

	/**
	 * Records all views in the DecorView so that the hit test will be able to find a view given an event location.
	 * For each view, the *bounding rectangle* is stored along. The overlay is then added to the DecorView.
	 */
	private void instrument() {
		long t0 = System.currentTimeMillis();
		if (handler == null) {
			handler = new Handler();
		}
		
		TTLog.debug("TTDecorViewHitTest: Instrumenting " +decorView +"...");

		synchronized (lock) {
			// The old rects go to the pool before the lists are cleared, so the walk below reuses
			// them.
			freeRects.addAll(hitRects); // recycle the existing rects
			hitViews.clear();
			hitRects.clear();
			// The walk records each parent before its children and siblings in child order.
			// Reversing the lists puts later-drawn views first.
			overlay=instrumentChildren(decorView, null, hitViews, hitRects, TTUtils.getBounds(decorView));

			topDownViews.clear();
			topDownViews.addAll(hitViews);
			Collections.reverse(topDownViews);

			topDownRects.clear();
			topDownRects.addAll(hitRects);
			Collections.reverse(topDownRects);
		}
		
		if(TTLog.s_debug) {
			TTLog.debug("TTDecorViewHitTest: "+hitViews.size() + " view(s) were instrumented in "+ (System.currentTimeMillis() - t0) + "msec");
		}

		// The cast below needs decorView to be a ViewGroup. Without the debug HUD the overlay is
		// sized 1x1.
		if(TTLog.s_debugHud) { 
			overlay.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.MATCH_PARENT));
		} else {
			overlay.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
		}
		((ViewGroup) decorView).addView(overlay);
	}

    /**
     * Walks the views' hierarchy recursively and records every child view with its bounding rectangle
     */
	private HitTestHud instrumentChildren(View view, HitTestHud overlay, List<View> vs, List<Rect> rs, Rect parentRect) {

		// The overlay is built once at the top call and passed down, so every level shares it.
		if(overlay==null) overlay = new HitTestHud(view.getContext(), view, this);

		// A view that is not shown is skipped together with all of its descendants.
		if(!view.isShown()) {
			TTLog.debug("TTDecorViewHitTest: not shown " +view);
			return overlay;
		}
		
		// Leaves are recorded by their parent's loop. Only groups other than the overlay are
		// walked.
		if(view instanceof HitTestHud || !(view instanceof ViewGroup)) {
			return overlay;
		}
		
		ViewGroup g = (ViewGroup)view;
		for(int i=0; i<g.getChildCount(); i++) {
			// r starts as the parent's clip and is narrowed to the child's bounds. It then clips
			// the child's own children, e.g. parent (0,0,100,100) and child (50,50,150,150) give
			// (50,50,100,100).
			Rect r = obtainRect();
			r.top=parentRect.top;
			r.bottom = parentRect.bottom;
			r.left=parentRect.left;
			r.right = parentRect.right;
			
			boolean isSpecial=false;

			View child = g.getChildAt(i);
			
			// When there is no overlap, intersect returns false and leaves r as the parent clip.
			if(!r.intersect(TTUtils.getBounds(child))) {
				Rect local = obtainRect();
				child.getLocalVisibleRect(local);
				// A negative left and top in the local visible rect still records the child, as a
				// special view.
				if(local.left<0 && local.top<0) {
					isSpecial = true; // it can be totally off the parent
				} else {
					continue;
				}
			}
			
			if(!(child instanceof HitTestHud)) {
				recordView(child, vs, rs, isSpecial);			
				
				if(child instanceof ViewGroup) {
					instrumentChildren(child, overlay, vs,rs, r);
				}
			}
			
			// r goes back to the pool after the subtree is done. recordView stored its own rect.
			freeRects.add(r);
		}
		
		return overlay;
	}

    /**
     * Record the view and its bounding rectangle in window coordinates
     */
	private void recordView(View view, List<View> vs, List<Rect> rs, boolean isSpecial) {
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		
		vs.add(view);

		Rect r = obtainRect();

		if(isSpecial) {
			// Here the location is taken as the bottom-right corner, e.g. loc (10,20) with size
			// 30x40 gives (-20,-20,10,20).
			r.left =  loc[0]-view.getMeasuredWidth();
			r.top =  loc[1]-view.getMeasuredHeight();
			r.right = loc[0];
			r.bottom = loc[1];
		} else {
			// Measured size is used, e.g. loc (10,20) with size 30x40 gives (10,20,40,60).
			r.left =  loc[0];
			r.top =  loc[1];
			r.right = loc[0] + view.getMeasuredWidth();
			r.bottom = loc[1] + view.getMeasuredHeight();
		}

		rs.add(r);
	}

	/**
	 * Obtains a rectangle, reusing a free one if there is any
	 */
	private Rect obtainRect() {
		Rect r;
		
		if(freeRects.size()>0) {
			r = freeRects.remove(0);
		} else {
			r = new Rect();
		}
		return r;
	}

    /**
     * Perform a hit test: finds the top-most recorded view at the given point
     * that meets the conditions given by the flags
     * (2: must be visible, 4: must be interactive, 8: smart locator).
     */
	public View findViewAt(int x, int y, int flags) {
		if(TTLog.s_debug) {
			TTLog.debug("TTDecorViewHitTest: get view at " +x+ "," +y + " with " + topDownRects.size() + "/" + topDownViews.size() +" view(s)"  +
					" in decorView at " + decorView.getLeft() + "," + decorView.getTop());
		}
		
		View view= null;
		View ttIdViewFound = null;
		boolean viewFound=false;
		
		synchronized(lock) {
			Iterator<View> vi = topDownViews.iterator(); // hit the top-level views first
			
			
			// The rects and views are walked in step. Both are reversed copies of same-length
			// lists, so their positions match.
			for(Rect r:topDownRects) {
				View view2=vi.next();
				if(r.contains(x, y)) {
					if(TTLog.s_debug) {
						TTLog.debug("TTDecorViewHitTest: Checking " + view2 + " at " + r);
					}
				
					boolean mustBeVisible = (flags & 2)==2;
					boolean mustBeInteractive = (flags & 4)==4;
					boolean smartLocator = (flags & 8)==8;

					if(TTLog.s_debug)TTLog.debug("TTDecorViewHitTest: conditions : mustBeVisible="+mustBeVisible+", mustBeInteractive="+mustBeInteractive+", smartLocator="+smartLocator);

					// Rules

					if(mustBeVisible && !(view2.isShown() && ViewStateUtils.isVisible(view2)))  { 
						continue; // must see it
					}

					if(mustBeInteractive && !(ViewStateUtils.isInteractive(view2))) {
						// search up the hierarchy for an interactive parent if the current view is not interactive:
						if(mustBeInteractive && mustBeVisible && !viewFound) {
							View v = view2;
							do {
								ViewParent p = v.getParent();
								if(p==null)
									break;

								if(!(p instanceof View)) break;

								v=(View)p;

								if(ViewStateUtils.isInteractive(v)) {
									viewFound=true;
									view = v;
									break;
								}
							} while(v!=null);
						}

						continue; // must be interactive
					}
        			String relPos=null, ttId=null;
        					
					if(smartLocator) {
        				// " child" means view2 lies inside the view taken earlier, and " parent"
        				// means the reverse. With no earlier view both give null.
        				relPos = findRelation(view2, view, " child");
        				
        				if(relPos==null)
        					relPos = findRelation(view, view2, " parent");
        	
        			    ttId = TouchTestDriver.getInstance().getTouchTestId(view2);
        			    
        			    if(ttId==null) {
        			    	String resourceId = TTR.getString("id", view2.getId());
        			    	ttId = (resourceId!=null && !"".equals(resourceId))?resourceId:TTR.getString("string", Integer.valueOf(view2.getId()));
        			    }
        			  		
        			    // An empty id is turned into null, so the checks below only test for null.
        			    if("".equals(ttId)) 
        			    	ttId = null;
        			    
        			    TTLog.debug("TTDecorViewHitTest: TouchTest ID = " + ttId);
        				
        				if(ttId==null && ignoredClasses.contains(view2.getClass())) {
        					// skip views of ignored classes without an id
        					continue;
        				}

        				if(TTLog.s_debug) {
        					TTLog.debug("TTDecorViewHitTest: I have "+view2+" at "+r+" "+(ttId!=null?" id=" + ttId:"") + (relPos!=null?(" " + relPos):""));
        				}
					}
					

				// Qualify and disqualify this view
			if(view!=null && !viewFound) { // found view
			    // A later view with an id that is a parent or child of the taken one replaces it.
			    // hitPoint and hitFlags stay from the first hit.
			    if(ttIdViewFound==null) {
				    if(ttId != null && relPos!=null ) { 
				        if(TTLog.s_debug)
				            TTLog.debug("TTDecorViewHitTest: I have found parent/child with ttid : "+view2 + (ttId!=null?" id=" + ttId:"") + (relPos!=null?(" " + relPos):""));
    				        ttIdViewFound = view2;
    				        hitRect.set(r);
        			        this.hitView = ttIdViewFound;
	        			    break;
				        }
		         	}
			}	else {
    			    view=view2;
    			    viewFound=false;
    				
			        if(hitPoint==null) hitPoint = new Point();
			        hitPoint.x = x;
			        hitPoint.y = y;
			
			        hitRect.set(r);
				
			        hitView = view;
				
				    this.hitFlags = flags;
				    
				    // Without the smart locator the first view that passes ends the search. With
				    // it, a view with no id is kept and the search goes on.
				    if(smartLocator) {
				        if(ttId==null) {
				            continue; // keep looking for a view with a TouchTest id
				        }
			            if(TTLog.s_debug)
				            TTLog.debug("TTDecorViewHitTest: I have found with ttid : " + view2 + (ttId!=null?" id=" + ttId:"") + (relPos!=null?(" " + relPos):""));
				        ttIdViewFound=view2;
				    }
				    break;
    		} 
				}
			}
		}

		if(TTLog.s_debug) {
			TTLog.debug("TTDecorViewHitTest: get view at " +x+ "," +y + " is "+ hitView + " at " + hitRect);
		}
		
		if(hitView!=null) {
			handler.postDelayed(new Runnable() {
				@Override public void run() {
					if(TTLog.s_debug) {
						TTLog.debug("TTDecorViewHitTest: overlay " + TTUtils.getBounds(overlay) + " rect = "+ hitRect);
					}
				};
			}, 2000);
		}
		
		// The overlay is invalidated directly on the main thread. Other threads post it to the
		// handler.
		if(Looper.getMainLooper()==Looper.myLooper()) {
			overlay.invalidate();
		} else {
			handler.post(new Runnable() {
				@Override public void run() {
					overlay.invalidate();
				}
			});
		}
		
		// The id-bearing view wins, then the first hit or the interactive parent.
		return (ttIdViewFound!=null) ? ttIdViewFound : view;
	}


	/**
	 * Returns the supplied suffix if v1 is a descendant of r, otherwise null
	 */
	private static String findRelation(View v1, View r, String postfix) {
		// Depth-first search. The same view or a null argument gives null.
		if(v1!=r && v1!=null && r!=null) {
			if(r instanceof ViewGroup) {
				ViewGroup g = (ViewGroup)r;
				for(int i=0; i<g.getChildCount(); i++) {
					if(g.getChildAt(i)==v1)
						return postfix;
					
					if(g.getChildAt(i) instanceof ViewGroup) {
						String s = findRelation(v1,g.getChildAt(i),postfix);
						if(s!=null) return s;
					}
				}
			} 
		}
		return null;
	}
	
	/** 
	 * clears up instrumented view struct 
	 */
	public void clear() {
		synchronized (lock) {
		hitRects.clear();
		hitViews.clear();
		
		topDownRects.clear();
		topDownViews.clear();
		}
	}

	/** 
	 * return hit view rectangle.
	 */
	public Rect getHitRect() {
		return hitRect;
	}
	
	/**
	 * get hit view 
	 */
	public View getHitView() {
		return this.hitView;
	}

	/**
	 * Refresh the instrumented view and prepare the up/down structures
	 */
	void refresh() {
		long t0=System.currentTimeMillis();

		synchronized(lock) {
			// Reuse the previous lists
			List<View> vs = previousViews != null ? previousViews : new ArrayList<View>();
			List<Rect> rs = previousRects != null ? previousRects : new ArrayList<Rect>();
			vs.clear();
			rs.clear();

			// Record all views and their rectangles all over again
			instrumentChildren(decorView, overlay, vs, rs, TTUtils.getBounds(decorView));
			
			// Recycle the current rects
			this.freeRects.addAll(this.hitRects);

			// keep the current lists for reuse
			this.previousViews = hitViews;
			this.previousRects = hitRects;
	
			// switch to the freshly filled lists
			this.hitViews = vs;
			this.hitRects = rs;
	
	
			// New copies, so reversing them leaves hitViews and hitRects in walk order.
			this.topDownViews =new ArrayList<View>(hitViews);
			Collections.reverse(topDownViews);
			
			this.topDownRects = new ArrayList<Rect>(hitRects);
			Collections.reverse(topDownRects);
		}
		
		long t1=System.currentTimeMillis();
		TTLog.debug("TTDecorViewHitTest: "+hitViews.size() + " view(s) were refreshed in "+ (t1-t0) + "msec");
	}

	/** Returns the decor view */
	public View getDecorView() {
		return this.decorView;
	}


	public int getHitFlags() {
		return hitFlags;
	}


	public Point getHitPoint() {
		return hitPoint;
	}
}
