package ai.zenvatia.app.durablefiles

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the durable OTA file module with React Native; it provides no views.
 */
class HearitDurableFilesPackage : ReactPackage {
  /**
   * Each call builds one new module bound to the context it is given; no instance is shared
   * between calls.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(HearitDurableFilesModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
