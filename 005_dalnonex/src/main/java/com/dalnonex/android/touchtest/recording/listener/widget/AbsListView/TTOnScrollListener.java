/*
 * Passes each scroll of an AbsListView to the after-advice of ViewRecorderRecipe. The static
 * initializer builds one static join-point description of onScroll when the class loads. Every
 * onScroll call wraps its four arguments with that description into a JoinPoint and hands it to
 * the aspect instance. Scroll-state changes are ignored.
 */
package com.dalnonex.android.touchtest.recording.listener.widget.AbsListView;

import android.widget.AbsListView;

import com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe;
import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class TTOnScrollListener extends TTAbstractListener implements AbsListView.OnScrollListener {
	/**
	 * Describes the onScroll method execution; it is set by ajc$preClinit during class loading and
	 * shared by every call.
	 */
	private static StaticPart ajc$tjp_0;

	static {
		ajc$preClinit();
	}

	public TTOnScrollListener(AbsListView view) {
		super(view);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		/* Hand the scroll over to the recorder aspect's after-advice */
		Object[] args = new Object[] {
				absListView,
				Conversions.intObject(firstVisibleItem),
				Conversions.intObject(visibleItemCount),
				Conversions.intObject(totalItemCount)
		};
		// this is passed as both the executing object and the target; the ints are boxed with
		// Conversions because join-point arguments are Objects.
		JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, args);
		ViewRecorderRecipe.aspectOf()
				.ajc$after$com_dalnonex_android_touchtest_aspects_ViewRecorderRecipe$5$67cb0b6d(joinPoint);
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("TTOnScrollListener.java", TTOnScrollListener.class);
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onScroll",
				"com.dalnonex.android.touchtest.recording.listener.widget.AbsListView.TTOnScrollListener",
				"android.widget.AbsListView:int:int:int", "view:firstVisibleItem:visibleItemCount:totalItemCount", "",
				"void"), 38);
	}

}
