/*
 * Index of each slot in one serialized event array; HISTORY is the first history entry and later
 * ones follow it.
 */
package com.dalnonex.android.touchtest.android.view;

public enum MotionEventKey  {
	ACTION,
    ACTION_INDEX,
    DEVICE_ID,
    ORIGINAL_DOWN_TIME,
    EDGE_FLAGS,
    FLAGS,
    HISTORY_COUNT,
    META_STATE,
    POINTER_COUNT,
    SOURCE,
    X_PRECISION,
    Y_PRECISION,
    X_RECORDING_OFFSET,
    Y_RECORDING_OFFSET,
    RECORDED_VIEW_X,
    RECORDED_VIEW_Y,
    POINTER_IDS_LIST,
    POINTER_SPECIFIC_DETAILS_LIST,
    HISTORY
}
