/*
 * Gives a list view one single-line, black-on-white text row per locator string, reusing a
 * TextView row when one is passed back. setLocators replaces the strings in place and makes the
 * list rebuild its rows.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTActivityManager;

import java.util.List;

public class TTTouchLocatorListAdapter extends BaseAdapter {
	private List<String> m_locators;
    private int m_textSize;
	
	public TTTouchLocatorListAdapter (List<String> locators,int textSize) {
        super();
	    m_locators = locators;
        m_textSize = textSize;
	}
	
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows, so the list view asks for no items.
		return m_locators==null?0:m_locators.size();
	}

	@Override
	public Object getItem(int i) {
		return m_locators.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the string's hash, so equal locator strings share an id.
		return m_locators.get(i).hashCode();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		TextView v = null;
		// A recycled TextView already has its style from creation, so only its text is set below.
		if (view!=null && view instanceof TextView){
			v = (TextView)view;
		}else{
			v = new TextView(TTActivityManager.getInstance().getCurrentActivity().getWindow().getContext());
			v.setLayoutParams(new  AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT,  AbsListView.LayoutParams.MATCH_PARENT));
			v.setTextColor(Color.BLACK);
			v.setBackgroundColor(Color.WHITE);
			v.setTextSize(m_textSize);
			// Left and bottom padding are the full popover padding, while top and right get half
			// of it.
			v.setPadding(TTTouchLocatorPopover.s_padding, TTTouchLocatorPopover.s_padding/2, TTTouchLocatorPopover.s_padding/2, TTTouchLocatorPopover.s_padding);
			v.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			v.setSingleLine(true);
		}
		
		view = v;
		v.setText(m_locators.get(i));

		return view;
	}
	
	public void setLocators(List<String> locators) {
	    // Copies into the list held since construction, which is changed in place, so that list
	    // must be mutable.
	    m_locators.clear();
	    m_locators.addAll(locators);
	    super.notifyDataSetInvalidated();
	}
}
