/*
 * Publishes the build's identity, meaning its application id, version name and code, build type,
 * git commit and build time, to React Native JavaScript as one constants map under the module name
 * from getName.
 */
package ai.zenvatia.app.buildmetadata;

import ai.zenvatia.app.BuildConfig;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Exposes the values of the build's BuildConfig to JavaScript as constants.
 */
public class RNBuildMetadataModule extends ReactContextBaseJavaModule {

    public RNBuildMetadataModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks up this module by this exact string, so renaming it breaks existing
        // callers.
        return "RNBuildMetadata";
    }

    @Override
    public Map<String, Object> getConstants() {
        // The keys put here are the property names JavaScript reads from the module's constants.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("applicationId", BuildConfig.APPLICATION_ID);
        constants.put("versionName", BuildConfig.VERSION_NAME);
        constants.put("versionCode", BuildConfig.VERSION_CODE);
        constants.put("buildType", BuildConfig.BUILD_TYPE);
        constants.put("gitCommit", BuildConfig.HEARIT_GIT_COMMIT);
        constants.put("buildTime", BuildConfig.HEARIT_BUILD_TIME);
        return constants;
    }
}
