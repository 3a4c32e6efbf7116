/*
 * Stands in for the JavaScript side in Robolectric tests. Every helper starts from the
 * application's current React context, so module lookups, reflective calls and recorded events all
 * go through that one context. call passes the caller's arguments unchanged, so the caller
 * supplies every parameter, including a trailing Promise or Callback. JsPromise and JsCallback
 * record what modules hand back, and idle flushes main-looper work before assertions read it.
 */
package ai.zenvatia.app;

import static org.robolectric.Shadows.shadowOf;

import ai.zenvatia.stubs.StubReactContext;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the JS half for the tests: reaches native modules through MainApplication's reactHost by
 * their JS names, calls their @ReactMethods by name, and reads the events they emitted.
 */
public final class Js {
    private Js() {}

    public static StubReactContext context() {
        // Both casts must hold: the test application implements ReactApplication, and its host's
        // current context is a StubReactContext.
        ReactApplication application = (ReactApplication) RuntimeEnvironment.getApplication();
        return (StubReactContext) application.getReactHost().getCurrentReactContext();
    }

    public static NativeModule module(String name) {
        return context().getNativeModule(name);
    }

    /** Calls the module's @ReactMethod with this name and argument count, as the bridge does. */
    public static void call(String moduleName, String methodName, Object... args) {
        NativeModule module = module(moduleName);
        // getMethods includes inherited public methods. Overloads are told apart only by argument
        // count, and the first match wins.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName)
                    && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(ReactMethod.class)) {
                try {
                    // Method.invoke unboxes arguments for primitive parameters, so tests can pass
                    // 1.0 or Toast.LENGTH_SHORT directly.
                    method.invoke(module, args);
                    return;
                } catch (InvocationTargetException error) {
                    // Rethrows with the module's own exception as the cause, not the reflection
                    // wrapper.
                    throw new AssertionError(methodName + " threw", error.getCause());
                } catch (IllegalAccessException error) {
                    throw new AssertionError(error);
                }
            }
        }
        // Also reached when the trailing promise is left out, since the argument count then
        // differs.
        throw new AssertionError(moduleName + " has no @ReactMethod " + methodName);
    }

    /** Runs everything due on the main looper. */
    public static void idle() {
        // Only tasks that are already due run; delayed work waits until idleFor advances the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of every event of this name emitted so far. */
    public static List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        for (StubReactContext.Event event : context().events()) {
            if (event.name.equals(name)) found.add(event.data);
        }
        return found;
    }

    /** A promise as JS sees it: settled once, with a value or a code and message. */
    public static final class JsPromise implements Promise {
        /**
         * Counts resolves and rejects alike, so a test can check that a module settled exactly
         * once.
         */
        public int settlements;
        public Object value;
        public String code;
        public String message;
        public WritableMap userInfo;

        public boolean resolved() {
            // A promise that was never settled, or was rejected with a code, reads false.
            return settlements > 0 && code == null;
        }

        @Override
        public void resolve(Object result) {
            settlements++;
            value = result;
        }

        private void fail(String code, String message, WritableMap userInfo) {
            // Every reject overload lands here. Overloads given a Throwable but no message record
            // its getMessage(), and the Throwable itself is not kept.
            settlements++;
            this.code = code;
            this.message = message;
            this.userInfo = userInfo;
        }

        @Override public void reject(String code, String message) { fail(code, message, null); }
        @Override public void reject(String code, Throwable error) { fail(code, error.getMessage(), null); }
        @Override public void reject(String code, String message, Throwable error) { fail(code, message, null); }
        /**
         * Rejections without a code are recorded under "EUNSPECIFIED".
         */
        @Override public void reject(Throwable error) { fail("EUNSPECIFIED", error.getMessage(), null); }
        @Override public void reject(Throwable error, WritableMap info) { fail("EUNSPECIFIED", error.getMessage(), info); }
        @Override public void reject(String code, WritableMap info) { fail(code, null, info); }
        @Override public void reject(String code, Throwable error, WritableMap info) { fail(code, error.getMessage(), info); }
        @Override public void reject(String code, String message, WritableMap info) { fail(code, message, info); }
        @Override public void reject(String code, String message, Throwable error, WritableMap info) { fail(code, message, info); }
        @Override public void reject(String code) { fail(code, null, null); }
    }

    /** A JS callback: records each invocation's arguments. */
    public static final class JsCallback implements Callback {
        public final List<Object[]> calls = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }
    }
}
