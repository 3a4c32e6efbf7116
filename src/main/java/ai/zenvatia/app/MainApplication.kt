/*
 * Hosts React Native in bridgeless mode for the whole process. The host is built on first use with
 * the autolinked packages from PackageList plus this app's own native packages. It is made
 * available through reactHost, and the bridge-based reactNativeHost throws if it is ever read.
 * onCreate then starts React Native once the Application itself is set up, so JavaScript can reach
 * every registered package's modules.
 */
package ai.zenvatia.app

import ai.zenvatia.app.blecapture.HearitBleCapturePackage
import ai.zenvatia.app.buildmetadata.RNBuildMetadataPackage
import ai.zenvatia.app.durablefiles.HearitDurableFilesPackage
import ai.zenvatia.app.notification.RCTNotificationPackage
import ai.zenvatia.app.player.RNAudioPlayerPackage
import ai.zenvatia.app.sound.RNSoundPackage
import ai.zenvatia.app.state.RNAppStateEventPackage
import ai.zenvatia.app.toast.RNToastPackage
import ai.zenvatia.app.vad.RCTVoiceVadPackage
import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

    /**
     * The app runs bridgeless on the new architecture: React Native reaches it through [reactHost],
     * and no bridge host is ever built.
     */
    override val reactNativeHost: ReactNativeHost
        get() = throw UnsupportedOperationException("This app is bridgeless; use reactHost.")

    /**
     * Kotlin's lazy creates the host only on first read, after the Application has a context.
     * Later reads, from any thread, get that same instance.
     */
    override val reactHost: ReactHost by lazy {
        getDefaultReactHost(
                context = applicationContext,
                // React Native 0.81 has a deprecated overload taking the same two arguments; naming
                // the default runtime factory (null: Hermes) selects the current one.
                jsRuntimeFactory = null,
                packageList =
                        PackageList(this)
                                .packages
                                .apply {
                                    // These app packages are appended after the autolinked ones,
                                    // so the final list holds both sets.
                                    add(RNToastPackage())
                                    add(RNAppStateEventPackage())
                                    add(RNSoundPackage())
                                    add(RNAudioPlayerPackage())
                                    add(RCTVoiceVadPackage())
                                    add(RCTNotificationPackage())
                                    add(HearitBleCapturePackage())
                                    add(HearitDurableFilesPackage())
                                    add(RNBuildMetadataPackage())
                                },
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate so React Native starts only once the Application's own setup
        // has finished.
        loadReactNative(this)
    }
}
