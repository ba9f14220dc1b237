/**
 * The example app run as on a device: ExampleLauncher lets the app's clock pass, and the views are drawn
 * with Android's own graphics, so screenshots show them (under the legacy graphics a list's scroll bars
 * never finish fading, and the frames that fade them would take the clock on without end).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.dalnonex.example;

import org.robolectric.annotation.GraphicsMode;
