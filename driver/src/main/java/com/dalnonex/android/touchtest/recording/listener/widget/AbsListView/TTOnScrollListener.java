package com.dalnonex.android.touchtest.recording.listener.widget.AbsListView;

import android.widget.AbsListView;

import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

public class TTOnScrollListener extends TTAbstractListener implements AbsListView.OnScrollListener {

	public TTOnScrollListener(AbsListView view) {
		super(view);
	}

	// Recording is done by the ViewRecorderRecipe aspect after this method runs
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Recording is done by the ViewRecorderRecipe aspect after this method runs
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
