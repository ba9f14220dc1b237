package com.dalnonex.android.touchtest;

/**
 * Scope of an action name; TTAppAction lookups fall back to ALL_PLATFORMS.
 */
public enum TTPlatform {
  ALL_PLATFORMS,      // All platforms
  NATIVE_AND_HYBRID,  // Both Native and Hybrid
  TOUCHTEST_WEB       // Web tests
}
