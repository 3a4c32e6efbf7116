package com.facebook.react

import ai.zenvatia.app.BuildConfig
import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader

/**
 * The entry point React Native's Gradle plugin generates: loads the native libraries and applies the
 * build's architecture and edge-to-edge flags before any React host is created.
 */
object ReactNativeApplicationEntryPoint {
  /**
   * JvmStatic lets Java callers use loadReactNative directly on the class.
   */
  @JvmStatic
  fun loadReactNative(context: Context) {
    // SoLoader must be initialised before the new-architecture load below, which loads its native
    // libraries through it.
    SoLoader.init(context, OpenSourceMergedSoMapping)
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load()
    }
    if (BuildConfig.IS_EDGE_TO_EDGE_ENABLED) {
      setEdgeToEdgeFeatureFlagOn()
    }
  }
}
