package com.dalnonex.android.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Walks a view and all its descendants, depth first, the view before its children and the
 * children in drawing order. An optional ViewProcessor sees each view as it is returned and can
 * keep the walk out of that view's children.
 */
public class RecursiveViewIterator implements Iterator<View> {

    /**
     * Called for each view the iterator returns. process returns true when the children of that
     * view must not be walked.
     */
    public static abstract class ViewProcessor {
        private View _topView;

        public abstract boolean process(View view);

        public View get_topView() {
            return _topView;
        }

        public void set_topView(View topView) {
            _topView = topView;
        }
    }

    private final LinkedList<View> pending = new LinkedList<View>();
    private final ViewProcessor processor;

    public RecursiveViewIterator(View root) {
        this(root, null);
    }

    public RecursiveViewIterator(View root, ViewProcessor processor) {
        this.processor = processor;
        if (root != null) {
            pending.add(root);
        }
    }

    @Override
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    @Override
    public View next() {
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        View view = pending.removeFirst();
        boolean skipChildren = (processor != null) && processor.process(view);
        if (!skipChildren && (view instanceof ViewGroup)) {
            ViewGroup group = (ViewGroup) view;
            // Pushed last child first, so the first child is returned next.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                pending.addFirst(group.getChildAt(i));
            }
        }
        return view;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
