package com.dalnonex.android.touchtest.recording;

import android.widget.AbsListView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Measures a list scroll in pixels from the position and offset saved at scrollBegan, plus the row
 * heights cached while recording.
 */
public class TTAbsListViewRecorderHelper
{
	private static class TTScrollDataHolder
	{
		/**
		 * Height of each row, keyed by item position. Used to compute the offset of a recorded scroll.
		 */
		Map<Integer,Integer> m_rowHeights = new HashMap<Integer,Integer>();

		// first visible position of the list when scrolling began
		int m_startingPosition;

		// top offset of the first visible child when scrolling began
		int m_startingOffset;

		/** holds the total number of items when building the height map */
		int count;
	}

	/** map of AbsListView to it's data holder */
	private static final Map<AbsListView,TTScrollDataHolder> s_helpers = new WeakHashMap<AbsListView,TTScrollDataHolder>();

	/**
	 *
	 * Get the delta scroll helper from cache or else create a new one
	 */
	public static TTScrollDataHolder getDeltaScrollHelper(AbsListView absListView)
	{
		TTScrollDataHolder ret = s_helpers.get(absListView);

		// if it's not in cache, initiate one and put it into cache
		if (ret == null)
		{
			ret = new TTScrollDataHolder();
			ret.count = absListView.getCount(); // populate the total item count
			s_helpers.put(absListView, ret); // add to cache

		}  // else, check if the size changed, if it did, clear the snapshot, it's no longer valid
		else if (ret.count != absListView.getCount()) // check if the total item count changed
		{
			ret.count = absListView.getCount();
			ret.m_rowHeights.clear();
		}

		return ret;
	}

	/**
	 * Computes the offset scrolled since scrolling began, using the index and offset saved
	 * at that time, and records it as a scroll.
	 */
	public static void scrollEnded(AbsListView absListView)
	{
		if (TTRecorder.isRecording())
		{
			TTScrollDataHolder deltaScrollHelper = TTAbsListViewRecorderHelper.getDeltaScrollHelper(absListView);

			int ending = absListView.getFirstVisiblePosition();
			// At least one child must be laid out here, because getChildAt(0) returns null when
			// none is.
			int endingOffset = absListView.getChildAt(0).getTop();
			// The positions are ordered so the loop always runs forward. From position 5 back to
			// 3, rows 3 and 4 are counted either way.
			int starting = Math.min(ending, deltaScrollHelper.m_startingPosition);
			int end = Math.max(ending, deltaScrollHelper.m_startingPosition);

			// get the size of the divider, from its drawable if there is one
			int dividerHeight = 0;
			if (absListView instanceof ListView)
			{
				if (((ListView)absListView).getDivider() != null)
				{
					// A divider drawable's bounds height takes priority over getDividerHeight.
					dividerHeight = ((ListView)absListView).getDivider().getBounds().height();
				}
				else
				{
					dividerHeight = ((ListView)absListView).getDividerHeight();
				}
			}

			// since we using the top offset to derive the starting offset and ending offset, we get 
			// the absolute value of it
			int relativeOffset = Math.abs(endingOffset) - Math.abs(deltaScrollHelper.m_startingOffset);

			// add the height of every row passed, including its divider
			for (int i = starting; i < end; i++)
			{
				// Every position in the range should have a cached height. A missing one is
				// skipped.
				Integer rowHeight = deltaScrollHelper.m_rowHeights.get(i);
				if (rowHeight == null)
				{
					continue;
				}
				if (ending < deltaScrollHelper.m_startingPosition)
				{
					// The view is scrolled up, the view will get the heights of items it did not currently display
					relativeOffset -= rowHeight + dividerHeight;
				}
				else
				{
					// The view is scrolled down, the view will get the heights of items it do not currently display
					relativeOffset += rowHeight + dividerHeight;
				}
			}

			// by the time scrolling ends, the view should have changed offset
			if (relativeOffset != 0)
			{
				// A net offset of zero records nothing.
				TTRecorder.recordScroll(absListView, relativeOffset);
			}
		}
	}

	/**
	 * Save the index and offset of the view when scrolling is initiated, in order
	 * to compute the fix offset when scrolling ends.
	 */
	public static void scrollBegan(AbsListView absListView)
	{
		if (TTRecorder.isRecording())
		{
			TTScrollDataHolder deltaScrollHelper = getDeltaScrollHelper(absListView);

			deltaScrollHelper.m_startingPosition = absListView.getFirstVisiblePosition();
			deltaScrollHelper.m_startingOffset = absListView.getChildAt(0).getTop();

			// Only rows visible when the scroll begins are cached here. Rows shown later depend on
			// further buildRowHeight calls.
			buildRowHeight(absListView, deltaScrollHelper.m_startingPosition, absListView.getChildCount(), absListView.getCount());
		}
	}

	/**
	 * Caches the height of each currently displayed row that has no height cached yet.
	 * 
	 * @param absListView
	 * @param pos
	 * @param childCount
	 * @param itemCount
	 */
	public static void buildRowHeight(AbsListView absListView, int pos, int childCount, int itemCount)
	{
		if (TTRecorder.isRecording())
		{
			// ignore anything that is not safe
			if (itemCount == 0 || childCount == 0)
			{
				return;
			}

			// build the row height map
			TTScrollDataHolder deltaScrollHelper = getDeltaScrollHelper(absListView);

			// for each row currently displayed, cache down it's height
			for (int i = 0; i < childCount; i++)
			{
				// The first height measured for a position is kept until the item count changes.
				if (deltaScrollHelper.m_rowHeights.get(pos + i) == null)
				{
					deltaScrollHelper.m_rowHeights.put(pos + i, absListView.getChildAt(i).getHeight());
				}
			}
		}
	}
}
