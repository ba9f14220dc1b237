/*
 * Lists the named fields of an Android MotionEvent as enum constants.
 */
package com.dalnonex.android.touchtest.android.event;

/**
 * Fields of an {@link android.view.MotionEvent}.
 */
public enum MotionEventField {
    /**
     * The order of these constants sets each ordinal and the order that values() returns.
     */
    ACTION, ACTION_INDEX, DEVICE_ID, ORIGINAL_DOWN_TIME, EDGE_FLAGS, FLAGS, HISTORY_COUNT, META_STATE, POINTER_COUNT, SOURCE, X_PRECISION, Y_PRECISION, X_RECORDING_OFFSET, Y_RECORDING_OFFSET, RECORDED_VIEW_X, RECORDED_VIEW_Y, POINTER_IDS_LIST, POINTER_SPECIFIC_DETAILS_LIST, HISTORY
}
