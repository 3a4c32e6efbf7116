/*
 * Gives React Native one RNBuildMetadataModule for each application context it passes in, and no
 * view managers, so the build metadata module can be reached from JS.
 */
package ai.zenvatia.app.buildmetadata;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the build metadata native module with React Native; it provides no views.
 */
public class RNBuildMetadataPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built for the given context, wrapped in a fixed-size single-element
        // list.
        return Collections.singletonList(new RNBuildMetadataModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list adds no native UI components.
        return Collections.emptyList();
    }
}
