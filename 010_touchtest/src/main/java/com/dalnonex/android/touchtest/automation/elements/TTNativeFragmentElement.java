package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Element for a view inside a fragment. It keeps the class name, id and text so it can be matched
 * against live views later.
 */
public class TTNativeFragmentElement extends TTNativeElement {

	//Extra key for the TT Fragment ID.
	public static final String EXTRA_DALNONEX_FRAGMENT_ID = "com.dalnonex.android.touchtest.fragment.fragment_id";

	private volatile String text;
	private final int viewId;
	private final String className;
	private final boolean viewGroup;
	private final int index;
	private Object lock;
	private volatile Map<Integer, TTFragmentChild> children;

	/**
	 * TTFragmentElementBuilder is a Builder class for {@link TTNativeFragmentElement}
	 */
	public static class TTFragmentElementBuilder {
		private final View view;
		private final boolean mainWindowChild;
		private boolean viewGroup = false;
		private final int viewId;
		private final String className;
		private int index = 0;
		//null unless the view is a textview
		private final String text;

		public TTFragmentElementBuilder(View v, boolean mainWindowChild) {
			view = v;
			this.mainWindowChild = mainWindowChild;

			viewId = view.getId();
			className = view.getClass().getName();

			if (view instanceof TextView) {
				TextView textView = (TextView)view;
				// Text is fixed when the builder is made, so later text changes on the view are
				// not seen.
				text = (textView.getText() != null) ? textView.getText().toString() : null;
			} else {
				text = null;
			}

			if (view instanceof ViewGroup) {
				viewGroup = true;
			}
		}

		public TTFragmentElementBuilder index(int index) {
			this.index = index;
			return this;
		}

		public TTNativeFragmentElement build() {
			return new TTNativeFragmentElement(this);
		}

	}

	private TTNativeFragmentElement(TTFragmentElementBuilder builder) {
		super(builder.view, builder.mainWindowChild);
		
		viewGroup = builder.viewGroup;
		index = builder.index;
		viewId = builder.viewId;
		className = builder.className;
		lock = new Object();

		if (builder.text != null) {
			text = builder.text;
		}
	}

	public boolean isViewGroup() {
		return viewGroup;
	}

	/**
	 * @return map of all the children of this view.  Can be null.
	 */
	public Map<Integer, TTFragmentChild> getChildren() {
		//lazy-init
		if (viewGroup && children == null) {
			// Checked again inside the lock so only one thread builds the map. Elements that are
			// not ViewGroups always get null here.
			synchronized(lock) {
				//b/c we can hit this when not synchronized
				if (viewGroup && children == null) {
					collectChildren(getView());
				}
			}
		}
		return children;
	}

	public int getIndex() {
		return index;
	}

	public int getId() {
		return viewId;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public String getText() {
		return text;
	}

	private void collectChildren(View view) {
		/* We could get a view here that isn't currently attached to anything.
		 * We were asked for the children, so we collect what we can --
		 * regardless of the view's visibility.
		 */

		//collect the view and all of its descendants, keyed by hash code
		Map<Integer, TTFragmentChild> children = new HashMap<Integer, TTFragmentChild>();

		//breadth-first pass over the view tree
		List<View> listOfChildren = new ArrayList<View>();
		listOfChildren.add(view);
		while(!listOfChildren.isEmpty()){
			// Removing from the front keeps breadth-first order, so the plain TextView nearest the
			// root supplies the fallback text.
			View v = listOfChildren.remove(0);

			TTFragmentChild newChild = new TTFragmentChild(v);
			// The root view is included in the map. Views with equal hash codes overwrite each
			// other, and the last one met is kept.
			children.put(v.hashCode(), newChild);

			if (text == null) {
				// Only an exact class match counts, so TextView subclasses such as Button never
				// supply the fallback text.
				if (v.getClass().equals(TextView.class)) {
					if (newChild.getText() != null) {
						text = newChild.getText();
					}
				}
			}
			
			if(v instanceof ViewGroup){
				ViewGroup vg = (ViewGroup)v;
				int childCount = vg.getChildCount();

				for(int x=0;x<childCount;x++){
					listOfChildren.add(vg.getChildAt(x));
				}
			}
		}

		this.children = children;
	}

	public boolean hasChild(View view) {
		// Returns false until getChildren has filled the map.
		if (children == null || children.isEmpty()) {
			return false;
		} else {
			TTFragmentChild child = children.get(view.hashCode());
			// The hash lookup is confirmed by class name and text through TTFragmentChild.equals.
			if (child == null || !child.equals(view)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same hash as equals, so an element and its own view hash alike.
		return getView().hashCode();
	}

	/**
	 * Compares the view itself first, then class name and text, then the hash and id.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		if (this == object) {
			return true;
		}

		if (!(object instanceof View) && !(object instanceof TTNativeFragmentElement)) {
			return false;
		}

		View comparisonView = null;
		String comparisonText = null;
		if (object instanceof TTNativeFragmentElement) {
			TTNativeFragmentElement comparisonFragment = (TTNativeFragmentElement)object;
			comparisonView = comparisonFragment.getView();
			comparisonText = comparisonFragment.getText();
		} else {
			comparisonView = (View)object;
			if (comparisonView instanceof TextView) {
				TextView test = (TextView)comparisonView;
				comparisonText = test.getText().toString();
			}
		}

		// The same view is equal whatever text either element has collected since.
		if (getView() == comparisonView) {
			return true;
		}

		String name = comparisonView.getClass().getName();

		if (!className.equals(name)) {
			return false;
		}

		if (text == null && text != comparisonText) {
			//Only the other one has text; if neither has text they may still be equal.
			return false;
		} else if (text != null && !text.equals(comparisonText)) {
			return false;
		}
		
		int viewId = comparisonView.getId();

		if (hashCode() == comparisonView.hashCode() && TTNativeFragmentElement.this.viewId == viewId) {
			return true;
		}
		
		return false;
	}

	public class TTFragmentChild {
		private String className;
		private String text;

		private TTFragmentChild(View view) {
			className = view.getClass().getName();
			if (view instanceof TextView) {
				TextView textView = (TextView)view;
				text = textView.getText().toString();
			}

			// Empty text is stored as null, so "" and no text are treated the same.
			text = (text != null && text.length() > 0) ? text : null;
		}
		
		private TTFragmentChild(String className, String text) {
			this.className = className;
			this.text = text;
		}

		public String getText() {
			return text;
		}

		@Override
		public boolean equals(Object otherObject) {
			if (otherObject == null) {
				return false;
			}

			if (this == otherObject) {
				return true;
			}

			String objectName = otherObject.getClass().getName();
			String otherText = null;

			if (!objectName.equals(className)) {
				return false;
			}

			if (otherObject instanceof TextView) {
				TextView textObject = (TextView)otherObject;
				otherText = textObject.getText().toString();
				otherText = (otherText.length() > 0) ? otherText : null;
			}

			// An object that is not a TextView has null text here, and matches only when this
			// child has no text either.
			if (otherText != null && !otherText.equals(text)) {
				return false;
			}

			if (otherText == null && text != null) {
				return false;
			}

			return true;
		}
	}
}
