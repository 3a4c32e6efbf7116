package ai.zenvatia.stubs;

import android.content.Context;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the React context of a running JS instance. Like the real host, it resolves a
 * native module by its JS name through the registered packages (BaseReactPackage.getModule, else
 * the package's createNativeModules), creates each module once and initializes it once. The JS
 * side of RCTDeviceEventEmitter is recorded: every emit(name, data) is kept for whoever drives the
 * modules in place of the JS runtime. Destroying it invalidates the modules, as a JS reload does.
 */
public class StubReactContext extends BridgeReactContext {
    /** One event as the JS runtime would have received it. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    private final List<? extends ReactPackage> packages;
    private final Map<ReactPackage, List<NativeModule>> createdByPackage = new LinkedHashMap<>();
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (name, data) -> events.add(new Event(name, data));

    public StubReactContext(Context base, List<? extends ReactPackage> packages) {
        super(base);
        this.packages = packages;
    }

    /** Every event emitted so far, oldest first. */
    public List<Event> events() {
        return events;
    }

    @Override
    public synchronized NativeModule getNativeModule(String moduleName) {
        NativeModule module = modules.get(moduleName);
        if (module != null) return module;
        for (ReactPackage reactPackage : packages) {
            module = findModule(reactPackage, moduleName);
            if (module != null) {
                modules.put(moduleName, module);
                module.initialize();
                return module;
            }
        }
        return null;
    }

    private NativeModule findModule(ReactPackage reactPackage, String moduleName) {
        if (reactPackage instanceof BaseReactPackage) {
            return ((BaseReactPackage) reactPackage).getModule(moduleName, this);
        }
        List<NativeModule> created = createdByPackage.get(reactPackage);
        if (created == null) {
            created = reactPackage.createNativeModules(this);
            createdByPackage.put(reactPackage, created);
        }
        for (NativeModule candidate : created) {
            if (moduleName.equals(candidate.getName())) return candidate;
        }
        return null;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(emitter);
        }
        // Any other JS module throws here, whereas a running instance gives a proxy for each.
        throw new UnsupportedOperationException("No JS runtime for " + jsInterface.getName());
    }

    @Override
    public boolean hasActiveReactInstance() {
        // This stays true even after destroy, where React Native's context reports false once its
        // instance is gone.
        return true;
    }

    /** The JS instance goes away: like the real host, every created module is invalidated. */
    @Override
    public synchronized void destroy() {
        for (NativeModule module : modules.values()) module.invalidate();
        modules.clear();
        createdByPackage.clear();
    }

    @Override
    public void handleException(Exception exception) {
        throw new RuntimeException(exception);
    }
}
