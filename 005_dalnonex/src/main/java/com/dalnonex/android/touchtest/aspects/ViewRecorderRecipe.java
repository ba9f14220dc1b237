/*
 * Hooks into UI code to feed a recorder. After each ListView.setAdapter call it has TTRecorder
 * inject listeners into that list. Click listeners passed to View.setOnClickListener are swapped
 * for TTOnClickListener wrappers. Item-click callbacks report the clicked row View to
 * TTViewRecorderHelper. Scroll callbacks go to TTAbsListViewRecorderHelper and TTGestureManager,
 * and touch callbacks go to TTGestureManager. Setters are matched with call pointcuts, so the
 * advice runs at the calling site. Callbacks are matched with execution pointcuts, so the advice
 * runs inside the app's own listener and view methods, before or after their bodies.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalnonex.android.touchtest.recording.TTAbsListViewRecorderHelper;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.TTViewRecorderHelper;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureManager;
import com.dalnonex.android.touchtest.recording.listener.TTOnClickListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public class ViewRecorderRecipe {

   /**
    * Shared by both item-click advices below.
    */
   private TTViewRecorderHelper helper = new TTViewRecorderHelper();

   // ListView support

   @Pointcut(value="call(* android.widget.ListView.setAdapter(..)) && (!within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe))")
   void ListView_setAdapter(){}

   @After(value="ListView_setAdapter()")
   public void afterListViewSetAdapter(JoinPoint jp) {
      System.out.println("after ListView_setAdapter");
      // With a call pointcut the target is the object receiving setAdapter, which the pointcut
      // limits to ListView.
      ListView listView = (ListView)jp.getTarget();
      // @After runs once the call finishes, whether it returned or threw, so the adapter is
      // already set when listeners are injected.
      TTRecorder.getInstance().injectListeners(listView);
   }

   // View support

   @Around(value="call(void android.view.View.setOnClickListener(View.OnClickListener)) && (args(listener) && (!(within(ViewRecorderRecipe) || (within(TTRecorder) || within(TTRecorderAttachListener)))))")
   public void aroundSetOnClickListener(View.OnClickListener listener, AroundClosure ajc$aroundClosure) {
      try {
         // The original listener goes inside the wrapper and the intercepted setOnClickListener
         // call goes ahead with the wrapper as its argument.
         ajc$aroundClosure.run(new Object[] {
            new TTOnClickListener(listener)
           });
      } catch (Throwable thrown) {
         // Propagates whatever the intercepted call threw, unchanged.
         throw rethrow(thrown);
      }
   }

   // AdapterView support

   @Pointcut(value="execution(* android.widget.AdapterView$OnItemClickListener.onItemClick(..)) && (args(AdapterView<?>, View, int, long) && (!within((com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe || com.dalnonex.android.touchtest.recording.listener.widget.AdapterView.TTOnItemClickListener ))))")
   void OnItemClickListener_onItemClick(){}

   @Before(value="OnItemClickListener_onItemClick() && args(AdapterView<?>, View, int, long)")
   public void beforeOnItemClick(JoinPoint jp) {
      Object[] args = jp.getArgs();
      // Index 1 is the clicked row View, not the AdapterView at index 0; the position and id are
      // ignored.
      View view = (View)args[1];
      helper.beforeClick(view, null);
   }

   // AbsListView support

   @Pointcut(value="execution(* android.widget.AbsListView$OnScrollListener.onScrollStateChanged(..)) && (args(AbsListView, int) && (!within((com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe || com.dalnonex.android.touchtest.recording.listener.widget.AbsListView.TTOnScrollListener))))")
   void OnScrollListener_onScrollStateChanged(){}

   @After(value="OnScrollListener_onScrollStateChanged() && args(AbsListView, int)")
   public void afterOnScrollStateChanged(JoinPoint jp) {
      // Runs after the listener's own onScrollStateChanged body completes.
      Object args[] = jp.getArgs();
      AbsListView absListView = (AbsListView)args[0];
      int scrollState = (Integer)args[1];
      // IDLE marks the end of a scroll and TOUCH_SCROLL its start; a fling state calls neither
      // helper and only reaches the invalidation below.
      if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
         TTAbsListViewRecorderHelper.scrollEnded(absListView);
      }
      if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
         TTAbsListViewRecorderHelper.scrollBegan(absListView);
      }
      // Called on every state change, including fling.
      TTGestureManager.getInstance().invalidatePrecisionRecording(absListView);
   }

   @Pointcut(value="execution(* android.widget.AbsListView$OnScrollListener.onScroll(..)) && (args(AbsListView, int, int, int) && (!within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe)))")
   void OnScrollListener_onScroll(){}

   /**
    * Runs after each onScroll callback with the current visible window, e.g. first 10, count 5,
    * total 50 means rows 10 to 14 of 50 are on screen.
    */
   @After(value="OnScrollListener_onScroll() && args(AbsListView, int, int, int)")
   public void afterOnScroll(JoinPoint jp) {
      Object args[] = jp.getArgs();
      AbsListView absListView = (AbsListView)args[0];
      int firstVisibleItem = (Integer)args[1];
      int visibleItemCount = (Integer)args[2];
      int totalItemCount = (Integer)args[3];
      TTAbsListViewRecorderHelper.buildRowHeight(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
   }

   @Pointcut(value="execution(* android.app.ListActivity.onListItemClick(..)) && (args(ListView, View, int, long) && (!within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe)))")
   void ListActivity_onListItemClick(){}

   @Before(value="ListActivity_onListItemClick() && args(AdapterView<?>, View, int, long)")
   public void beforeOnListItemClick(JoinPoint jp) {
      Object[] args = jp.getArgs();
      // Same as item clicks: the row View at index 1 is forwarded and the position and id are
      // dropped.
      View view = (View)args[1];
      helper.beforeClick(view, null);
   }

   // Gestures support

   @Pointcut(value="execution(* android.view.View.onTouchEvent(..)) && (args(MotionEvent) && (!within((com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe || com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorView))))")
   void View_onTouchEvent(){}

   /**
    * Runs before the view's own onTouchEvent body, so the gesture manager sees each event first;
    * the view's return value is not changed.
    */
   @Before(value="View_onTouchEvent() && args(MotionEvent)")
   public void beforeOnTouchEvent(JoinPoint jp) {
      Object[] args = jp.getArgs();
      MotionEvent event = (MotionEvent)args[0];
      // For an execution pointcut the target is the View whose onTouchEvent is running.
      TTGestureManager.getInstance().onTouchEvent((View)jp.getTarget(), event);
   }

   @Pointcut(value="execution(* android.view.View$OnTouchListener.onTouch(..)) && (args(View, MotionEvent) && (!within((com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe || com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorView))))")
   void OnTouchListener_onTouch(){}

   @Before(value="OnTouchListener_onTouch() && args(View, MotionEvent)")
   public void beforeOnTouch(JoinPoint jp) {
      Object[] args = jp.getArgs();
      // The View comes from the arguments, because the target here is the OnTouchListener object,
      // not the view.
      View view = (View)args[0];
      MotionEvent event = (MotionEvent)args[1];
      TTGestureManager.getInstance().onTouchEvent(view, event);
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The erased cast rethrows the original throwable without wrapping it.
      throw (T) thrown;
   }

}
