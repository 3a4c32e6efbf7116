/*
 * Checks, through the Js helper, three things: the application's React host exposes each
 * hand-registered native module under its JS name, the toast module shows and cancels a toast, and
 * the build-metadata module mirrors BuildConfig. Each test ends by destroying the current React
 * context.
 */
package ai.zenvatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @After
    public void endJsRuntime() {
        // JUnit runs this after every test, whether it passed or failed, so the runtime is
        // destroyed even when an assertion throws.
        Js.context().destroy();
    }

    @Test
    public void reactHostResolvesEveryHandRegisteredModuleByItsJsName() {
        String[] names = {
            "RNToast", "RNAppStateEvent", "RNAudioRecorderPlayer", "VoiceVad", "HearitDurableFiles",
            "RNBuildMetadata", "RNSound", "HearitBleCapture",
        };
        for (String name : names) {
            NativeModule module = Js.module(name);
            assertNotNull(name, module);
            // A module found under a name must also report that same name from getName.
            assertEquals(name, module.getName());
        }
    }

    @Test
    public void toastShowPutsTheMessageOnScreenAndHideCancelsIt() {
        Js.JsPromise shown = new Js.JsPromise();
        Js.JsPromise hidden = new Js.JsPromise();
        Js.call("RNToast", "show", "Saved", Toast.LENGTH_SHORT, 0, null, shown);
        Js.call("RNToast", "hide", hidden);
        // The promises and the toast state are read only after this flushes whatever show and hide
        // posted to the main looper.
        Js.idle();
        assertEquals(true, shown.value);
        assertTrue(ShadowToast.showedToast("Saved"));
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(true, hidden.value);
        assertTrue(org.robolectric.Shadows.shadowOf(toast).isCancelled());
    }

    @Test
    public void buildMetadataConstantsAreTheBuildConfigValues() {
        // getConstants is declared on BaseJavaModule, hence the cast; the module must extend it.
        Map<String, Object> constants =
                ((BaseJavaModule) Js.module("RNBuildMetadata")).getConstants();
        assertEquals(BuildConfig.APPLICATION_ID, constants.get("applicationId"));
        assertEquals(BuildConfig.VERSION_NAME, constants.get("versionName"));
        assertEquals(BuildConfig.VERSION_CODE, constants.get("versionCode"));
        assertEquals(BuildConfig.BUILD_TYPE, constants.get("buildType"));
        assertEquals(BuildConfig.HEARIT_GIT_COMMIT, constants.get("gitCommit"));
        assertEquals(BuildConfig.HEARIT_BUILD_TIME, constants.get("buildTime"));
    }
}
