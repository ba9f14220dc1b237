package com.dalnonex.android.utils;

/**
 * Told by TTViewChange when the current activity changes.
 */
public interface TTViewChangeListener {
    void onViewChange();
}
