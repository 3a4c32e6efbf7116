package ai.zenvatia.stubs;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.runtime.JSRuntimeFactory;
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage;

import java.lang.reflect.Proxy;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's default host, which builds a Hermes instance and the renderer. It
 * returns a plain ReactHost holding the package list it was given; its current React context is a
 * StubReactContext that resolves native modules through those packages. Every other host call
 * (surfaces, lifecycle, reload) belongs to the JS runtime and renderer, which are not rebuilt.
 */
@Implements(DefaultReactHost.class)
public class ShadowDefaultReactHost {
    @Implementation
    protected static ReactHost getDefaultReactHost(
            Context context,
            List<? extends ReactPackage> packageList,
            String jsMainModulePath,
            String jsBundleAssetPath,
            String jsBundleFilePath,
            JSRuntimeFactory jsRuntimeFactory,
            boolean useDevSupport,
            List<? extends Function1<? super ReactContext, ? extends CxxReactPackage>>
                    cxxReactPackageProviders) {
        // Every call builds a new host and context, whereas React Native's keeps its first host
        // and returns it again.
        StubReactContext reactContext = new StubReactContext(context, packageList);
        return (ReactHost) Proxy.newProxyInstance(
                ReactHost.class.getClassLoader(),
                new Class<?>[] {ReactHost.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getCurrentReactContext")) return reactContext;
                    throw new UnsupportedOperationException(
                            "The React host stand-in has no JS runtime for " + method.getName());
                });
    }
}
