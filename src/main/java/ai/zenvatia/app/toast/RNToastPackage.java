/*
 * Gives React Native one RNToastModule for each application context and no view managers, so JS
 * can reach the toast module.
 */
package ai.zenvatia.app.toast;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the toast native module with React Native; it provides no views.
 */
public class RNToastPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built for the given context, wrapped in a fixed-size single-element
        // list.
        return Collections.singletonList(new RNToastModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list adds no native UI components.
        return Collections.emptyList();
    }
}
