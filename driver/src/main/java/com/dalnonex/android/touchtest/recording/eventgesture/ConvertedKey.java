package com.dalnonex.android.touchtest.recording.eventgesture;

/**
 * Key names recorded as the input of a synthesized key press, written like the recorder's other
 * key values ("Return-Key", "Tab-Key").
 */
public final class ConvertedKey {
	public static final String KEY_LEFT = "Left-Key";
	public static final String KEY_RIGHT = "Right-Key";

	private ConvertedKey() {
	}
}
