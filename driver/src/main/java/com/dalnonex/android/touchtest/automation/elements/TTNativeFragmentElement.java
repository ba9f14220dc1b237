/*
 * Models a view subtree as a fragment element with a stable identity and a map of its descendants
 * keyed by view id. The builder reads the class name, id, text and a UUID tag from the root view,
 * giving the root a positive id derived from that tag when its id is negative, and the private
 * constructor copies those values. getChildren lazily walks the subtree breadth-first under a
 * lock, creating a TTFragmentChild per view, which may assign ids the same way. hasChild looks
 * views up by id in that map, and clear restores generated ids and empties it.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TTNativeFragmentElement extends TTNativeElement {

    /**
     * FRAGMENT_KEY is this string's hash, so every instance reads and writes fragment tags on
     * views under the same int key.
     */
    private static final String FRAGMENT_KEY_NAME = "com.dalnonex.android.touchtest.fragment.fragment_id";

    /**
     * A custom unique key to store the fragment_id inside the views Tags.
     * Use method: View.setTag(TTNativeFragmentElement.FRAGMENT_KEY, value)
     */
    public static final int FRAGMENT_KEY = FRAGMENT_KEY_NAME.hashCode();

    private final int originalViewId;
    private final int viewId;
    private final String className;
    private final int index;
    private final boolean viewGroup;

    /**
     * Starts as the root's own text and may be filled by collectChildren with the first non-empty
     * text found in the subtree.
     */
    private volatile String text;
    private String tag;
    /**
     * Becomes true when the root or any descendant visited by collectChildren has its id replaced.
     */
    private boolean generatedViewId;

    /**
     * collectChildren swaps in a fully built map rather than filling this one in place.
     */
    private volatile Map<Integer, TTFragmentChild> children = new HashMap<Integer, TTFragmentChild>();
    /**
     * Guards the lazy subtree walk in getChildren so that concurrent first calls collect only
     * once.
     */
    private Object lock;

    public static class TTFragmentElementBuilder {
        private final View view;
        private final boolean mainWindowChild;
        private final int originalViewId;
        private final int viewId;
        private final String tag;
        private final String text;
        private final String className;

        private boolean viewGroup = false;
        private int index = 0;

        public TTFragmentElementBuilder(View fragmentView, boolean isMainWindowChild) {
           view = fragmentView;
           mainWindowChild = isMainWindowChild;

           className = fragmentView.getClass().getName();
           originalViewId = fragmentView.getId();
           // The tag must exist before the id, because a missing id is derived from the tag's
           // hash.
           tag = TTNativeFragmentElement.ensureFragmentTag(view);
           viewId = TTNativeFragmentElement.ensureViewId(fragmentView, tag.hashCode());
           text = TTNativeFragmentElement.readText(fragmentView);

           if (fragmentView instanceof ViewGroup) {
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

    /**
     * Snapshot of one view in the subtree. Constructing it may write a UUID tag and a new id onto
     * that view.
     */
    public class TTFragmentChild {
        private int originalViewId;
        private int viewId;
        private String text;
        private String fragmentTag; // Cached value
        private View view;

        private TTFragmentChild(View element) {
                view = element;
                originalViewId = view.getId();
                fragmentTag = TTNativeFragmentElement.ensureFragmentTag(view);
                viewId = TTNativeFragmentElement.ensureViewId(view, fragmentTag.hashCode());
                text = TTNativeFragmentElement.readText(view);
        }

        public String getText() {
                return text;
        }

        public int getViewId() {
                return viewId;
        }

        public int getOriginalViewId() {
                return originalViewId;
        }

        /**
         * True when ensureViewId replaced a negative id. clear uses this to put the original id
         * back.
         */
        public boolean isGeneratedViewId() {
            return (originalViewId != viewId) ? true : false;
        }

        public View getView() {
            return view;
        }

        /**
         * Matches only a View with the same id. Another TTFragmentChild is equal only if it is
         * this very object, since it is not a View.
         */
        @Override
        public boolean equals(final Object otherChild) {
                if (otherChild == null)
                        return false;
                if (this == otherChild)
                        return true;

                if (!(otherChild instanceof View))
                        return false;

                if (this.getViewId() == ((View)otherChild).getId())
                        return true;

                return false;
        }
    }

    private TTNativeFragmentElement(TTFragmentElementBuilder builder) {
        super(builder.view, builder.mainWindowChild);
        viewGroup = builder.viewGroup;
        index = builder.index;
        originalViewId = builder.originalViewId;
        viewId = builder.viewId;
        className = builder.className;
        tag = builder.tag;
        text = builder.text;
        // This covers only the root. collectChildren may later set the flag for generated
        // descendant ids.
        generatedViewId = originalViewId != viewId;
        lock = new Object();
    }

    /**
     * Double-checked lazy load: the first call on a ViewGroup walks the subtree, and later calls
     * return the cached map. A non-ViewGroup always gets the empty map, and after clear empties
     * the map, the next call walks the subtree again.
     */
    public Map<Integer, TTFragmentChild> getChildren() {
        if (viewGroup && children.isEmpty()) {
            synchronized (lock) {
                if (viewGroup && children.isEmpty()) {
                    collectChildren(getView());
                }
            }
        }

        return children;
     }

     public boolean isViewGroup() {
        return viewGroup;
     }

     public int getIndex() {
        return index;
     }

     public boolean hasGeneratedViewId() {
        return generatedViewId;
     }

     public int getViewId() {
        return viewId;
     }

     public String getClassName() {
        return className;
     }

     @Override
     public String getTag() {
        return tag;
     }

     @Override
     public String getText() {
        return text;
     }

     /**
      * Restores the original ids of the root and of each child whose id was generated, then
      * empties the map. Tags written under FRAGMENT_KEY are left on the views.
      */
     public void clear() {
        if (originalViewId != viewId)
            getView().setId(originalViewId);

        if (!haveChildren())
           return;

        for (TTFragmentChild child: children.values()) {
           if (child.isGeneratedViewId())
               child.getView().setId(child.getOriginalViewId());
       }
       children.clear();
     }

    /**
     * The root itself becomes the first entry of the map. Views sharing an id keep only the last
     * one visited.
     */
    private void collectChildren(View mainElement) {

        // Breadth-first walk over the view hierarchy
        Map<Integer, TTFragmentChild> discovered = new HashMap<Integer, TTFragmentChild>();
        List<View> agenda = new ArrayList<View>();

        agenda.add(mainElement);

        while (!agenda.isEmpty()) {
                // Removing from the front makes the list a FIFO queue, so views are visited level
                // by level.
                View current = agenda.remove(0);
                TTFragmentChild currentChild = new TTFragmentChild(current);

                // Add current's elementId (or generate one) and append it to discovered
                discovered.put(currentChild.getViewId(), currentChild);

                String elementText = currentChild.getText();

                // Only the first non-empty text in visit order is kept, and only when the root had
                // none.
                if (this.text == null && elementText != null)
                    this.text = elementText;

                if (!generatedViewId && currentChild.isGeneratedViewId())
                    generatedViewId = currentChild.isGeneratedViewId();

                if (current instanceof ViewGroup) {
                    ViewGroup view = (ViewGroup) current;

                    // Add each child to the agenda
                    int childrenCount = view.getChildCount();

                    for (int i = 0; i < childrenCount; i++) {
                        View child = view.getChildAt(i);
                        agenda.add(child);
                    }
                }
        }

        children = discovered;

    }

    /**
     * Reads the map without triggering the lazy walk, so it is false until getChildren has run on
     * a ViewGroup.
     */
    public boolean haveChildren() {
        return !children.isEmpty();
    }

    /**
     * This method checks if the current
     * fragment has a child View inside
     */
    public boolean hasChild(View view) {

        if (!haveChildren())
            return false;

        int id = view.getId();

        // No point on continue, if the passed View has
        // no id
        if (id < 0)
            return false;

        TTFragmentChild c = children.get(id);
        if (c != null)
            return true;

        return false;
    }

    /**
     * Read text from the view
     */
    protected static String readText(View view) {
        // Returns null both for non-TextViews and for empty text, so callers can treat null as no
        // text.
        String text = null;

        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            if (textView.getText() != null && textView.getText().length() > 0) {
                text = textView.getText().toString();
            }
        }

        return text;
    }

    /**
     * Makes sure that the View has a valid Id
     */
    protected static int ensureViewId(View view, int generatedId) {

        int id = view.getId();

        // Only negative ids, such as View.NO_ID (-1), are replaced, and the new id is written onto
        // the view. For example, a hash of -123 gives id 123. An id of 0 is kept.
        if (id < 0) {
            id = Math.abs(generatedId);
            view.setId(id);
        }

        return id;
    }

    /**
     * Get the fragment tag of the fragment, if it exists.
     */
    protected static String readFragmentTag(View view) {
        // Unlike ensureFragmentTag, this never writes to the view and returns null when no tag was
        // set.
        return (String) view.getTag(FRAGMENT_KEY);
    }

    /**
     * Get (or generate) a unique ID for the fragment. Stores it in the views tags.
     */
    private static String ensureFragmentTag(View view) {
        // A random UUID is stored once per view and returned on later calls, so an id derived from
        // its hash stays the same across elements built from that view.
        String tag = (String) view.getTag(FRAGMENT_KEY);

        if (tag == null) {
            tag = UUID.randomUUID().toString();
            view.setTag(FRAGMENT_KEY, tag);
        }

        return tag;
    }

    @Override
    public int hashCode() {
        // Uses viewId, so elements whose views have equal ids hash alike.
        return viewId;
    }

    /**
     * Two fragments are equal when they have the same ViewId or the same underlying view
     */
        @Override
    public boolean equals(final Object otherFragment) {
                if (otherFragment == null)
                        return false;
                if (this == otherFragment)
                        return true;

            // Accepts either another element or a bare View. They are equal when the underlying
            // views are equal or the ids match. A View contributes its live getId, and an element
            // contributes its stored viewId.
            if (!(otherFragment instanceof View)
                    && !(otherFragment instanceof TTNativeFragmentElement)) {
                return false;
            }

            // Check the underlying views for IDs
            View otherView = null;
            int otherViewId = -1;
            if (otherFragment instanceof TTNativeFragmentElement) {
                otherView = ((TTNativeFragmentElement) otherFragment).getView();
                otherViewId = ((TTNativeFragmentElement) otherFragment).getViewId();            
            } else {
                otherView = (View) otherFragment;
                otherViewId = otherView.getId();
            }

            if (getView().equals(otherView))
            return true;

            if (this.getViewId() == otherViewId)
                return true;

            return false;
    }
}
