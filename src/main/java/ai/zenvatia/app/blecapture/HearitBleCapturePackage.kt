package ai.zenvatia.app.blecapture

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the BLE capture native module with React Native; it provides no views.
 */
class HearitBleCapturePackage : ReactPackage {
  /**
   * Each ReactApplicationContext gets a new module with its own registrantId.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(HearitBleCaptureModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
