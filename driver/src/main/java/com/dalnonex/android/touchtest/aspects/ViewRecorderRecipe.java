/*
 * Sends list, scroll, view-hierarchy, window and button events from the app to the touch-test
 * recorder through AspectJ advice. Adapter changes on GridView and ListView lead to listener
 * injection, and scroll callbacks drive scroll-start, scroll-end and row-height tracking. While
 * recording, views added to a ViewGroup get listeners before they are attached, and windows added
 * through WindowManager and click listeners set on Buttons are passed to their helpers. Every
 * pointcut excludes this aspect, and the WindowManager and Button ones exclude the whole touchtest
 * package, so the helpers' own calls are not advised.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.dalnonex.android.touchtest.TTSubWindowViewHelper;
import com.dalnonex.android.touchtest.recording.TTAbsListViewRecorderHelper;
import com.dalnonex.android.touchtest.recording.TTButtonOnClickListenerHelper;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ViewRecorderRecipe 
{
	//------------------------------------------------------------------------
	// ListView variants
	//------------------------------------------------------------------------
	
	// GridView.setAdapter
	
	@Pointcut(value = "(call(* android.widget.GridView.setAdapter(..)) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe))")
	void GridView_setAdapter() {
	}

	/**
	 * Runs after setAdapter returns, so the adapter is already in place when listeners are
	 * injected.
	 */
	@After(value = "GridView_setAdapter()")
	public void afterGridViewSetAdapter(final JoinPoint thisJoinPoint) {
		System.out.println("after GridView_setAdapter");	
		// The pointcut is limited to GridView.setAdapter calls, so the target cast holds.
		final GridView gridView = (GridView) thisJoinPoint.getTarget();
		TTRecorder.getInstance().injectListeners(gridView);
	}

	// ListView.setAdapter
	
	@Pointcut(value = "(call(* android.widget.ListView.setAdapter(..)) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe))")
	void ListView_setAdapter() {
	}

	@After(value = "ListView_setAdapter()")
	public void afterListViewSetAdapter(final JoinPoint thisJoinPoint) {
		System.out.println("after ListView_setAdapter");	
		final ListView list = (ListView) thisJoinPoint.getTarget();
		TTRecorder.getInstance().injectListeners(list);
	}

	// onScrollStateChanged
	
	@Pointcut(value = "(execution(* android.widget.AbsListView$OnScrollListener.onScrollStateChanged(..))" + 
			" && (args(android.widget.AbsListView, int) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe)))")
	void OnScrollListener_onScrollStateChanged() {
	}

	/**
	 * After advice, so it fires once the app's own scroll listener has finished.
	 */
	@After(value = "(OnScrollListener_onScrollStateChanged() && args(android.widget.AbsListView, int))")
	public void afterOnScrollStateChanged(final JoinPoint thisJoinPoint) {
		final Object[] args = thisJoinPoint.getArgs();
		final AbsListView list = (AbsListView) args[0];
		// The int argument arrives boxed in the args array and is unboxed here.
		final int scrollState = (Integer) args[1];

		// Only idle and touch-scroll are handled; SCROLL_STATE_FLING matches neither test, so a
		// fling calls no helper until it settles to idle.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			TTAbsListViewRecorderHelper.scrollEnded(list);
		}
		
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			// Precision gesture recording is invalidated before the scroll start is noted, since a
			// touch scroll replaces the gesture in progress.
			TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
			TTAbsListViewRecorderHelper.scrollBegan(list);
		}
	}
	
	// onScroll
	
	@Pointcut(value = "(execution(* android.widget.AbsListView$OnScrollListener.onScroll(..))" + 
			" && (args(android.widget.AbsListView, int, int, int) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe)))")
	void OnScrollListener_onScroll() {
	}

	@After(value = "(OnScrollListener_onScroll() && args(android.widget.AbsListView, int, int, int))")
	public void afterOnScroll(final JoinPoint thisJoinPoint) {
		final Object[] args = thisJoinPoint.getArgs();
		final AbsListView absListView = (AbsListView) args[0];
		final int firstVisibleItem = (Integer) args[1];
		final int visibleItemCount = (Integer) args[2];
		// All three counts go to buildRowHeight along with the list view itself.
		final int totalItemCount = (Integer) args[3];
		
		// Attempt to determine a row height for scrolling purposes
		TTAbsListViewRecorderHelper.buildRowHeight(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	//------------------------------------------------------------------------
	// ViewGroup variants
	//------------------------------------------------------------------------
		
	// ViewGroup.addView
	
	@Pointcut(value = "(execution(* android.view.ViewGroup.addView(..)) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe))")
	void ViewGroup_addView() {
	}

	/**
	 * Before advice, so the child gets listeners before it is attached; nothing happens when not
	 * recording.
	 */
	@Before(value = "ViewGroup_addView()")
	public void beforeViewGroupAddView(final JoinPoint thisJoinPoint) {
		// While recording, make sure the newly added view also receives events.
		if (TTRecorder.isRecording()) {
			final Object[] args = thisJoinPoint.getArgs();
			// Every ViewGroup.addView overload takes the child view as its first argument.
			final View addedView = (View) args[0];
			
			TTRecorder.getInstance().injectAppropriateListeners(addedView);
		}
	}
	
	//------------------------------------------------------------------------
	// WindowManager
	//------------------------------------------------------------------------

	// WindowManager.addView
	
	@Pointcut(value = "((execution(* android.view.WindowManager.addView(..)) || call(* android.view.WindowManager.addView(..)))" + 
		" && (!within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe) && !within(com.dalnonex.android.touchtest..*)))")
	void WindowManager_addView() {
	}
	
	/**
	 * Matching both call and execution covers code that calls addView and code that implements it.
	 */
	@After(value = "WindowManager_addView()")
	public void afterWindowManagerAddView(final JoinPoint thisJoinPoint) {
		final Object[] args = thisJoinPoint.getArgs();
		// WindowManager.addView takes the view and then its layout params, which are cast to
		// WindowManager.LayoutParams for the helper.
		final WindowManager.LayoutParams params = (WindowManager.LayoutParams) args[1];
		
		TTSubWindowViewHelper.setUpSpecialSubWindowIfNecessary(params, (WindowManager) thisJoinPoint.getTarget());
	}
	
	//------------------------------------------------------------------------
	// Button
	//------------------------------------------------------------------------

	// Button: Button.setOnClickListener

	@Pointcut(value = "((execution(* android.widget.Button.setOnClickListener(..)) || call(* android.widget.Button.setOnClickListener(..)))" + 
		" && (!within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe) && !within(com.dalnonex.android.touchtest..*)))")
	void Button_setOnClickListneer() {
	}
	
	/**
	 * Runs after the app's listener is set, so the helper gets the listener the Button now holds.
	 */
	@After(value = "Button_setOnClickListneer()")
	public void afterButtonSetOnClickListener(final JoinPoint thisJoinPoint) {
		final Object[] args = thisJoinPoint.getArgs();
		final Button targetButton = (Button) thisJoinPoint.getTarget();
		
		// The listener is passed as given; a setOnClickListener(null) call passes null on to the
		// helper.
		View.OnClickListener onClickListener = (View.OnClickListener) args[0];
		
		TTButtonOnClickListenerHelper.wrapOnClickListener(targetButton, onClickListener);
	}
}
