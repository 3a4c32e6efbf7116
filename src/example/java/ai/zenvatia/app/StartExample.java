/*
 * Runs the nested Start test through JUnit as a plain program, with Robolectric creating the
 * application from the manifest. The test takes the application's React host and casts its current
 * context to StubReactContext. It then registers a media length for the bundled sound and walks a
 * fixed list of native module names. For each name, print resolves the module and hands it to a
 * lambda, which either prints its constants or invokes one method by reflection with a printing
 * Promise or Callback appended. Draining the main looper before the line ends lets results posted
 * there appear on that module's line.
 */
package ai.zenvatia.app;

import static org.robolectric.Shadows.shadowOf;

import ai.zenvatia.stubs.StubReactContext;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: the JS runtime that calls the native modules cannot run on the JVM, so this example
 * does its part. Under Robolectric, Android creates MainApplication from the manifest; the example
 * takes its reactHost, resolves each registered native module by its JS name and prints the name
 * with one call's result.
 */
public class StartExample {
    public static void main(String[] args) {
        // JUnitCore runs the Robolectric-annotated class without a build tool; each failure's full
        // stack trace goes to stderr.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The process exit code is 0 only when every test passed, so a script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() {
            // The cast holds only when the manifest's application implements ReactApplication;
            // otherwise a ClassCastException fails the test.
            ReactApplication application = (ReactApplication) RuntimeEnvironment.getApplication();
            // StubReactContext is needed because print resolves modules through its
            // getNativeModule by JS name, and the sound URI below uses its package name.
            StubReactContext context =
                (StubReactContext) application.getReactHost().getCurrentReactContext();
            System.out.println("Started " + application.getClass().getSimpleName()
                + " with " + context.getPackageName());

            // The device's decoder is not rebuilt: the bundled sound's length is registered for it.
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + context.getPackageName() + "/"
                    + R.raw.src_voice_heartbeat),
                new ShadowMediaPlayer.MediaInfo(150, 0));

            // Each lambda decides how its module is exercised. constants reads getConstants, call
            // appends a Promise and callback appends a Callback. The remaining arguments must
            // match the target method's other parameters in count, since invoke matches only by
            // name and arity.
            print(context, "RNToast", module -> constants(module));
            print(context, "RNBuildMetadata", module -> constants(module));
            print(context, "RNAppStateEvent",
                module -> call(module, "getUnresolvedPlaybackServiceLeases"));
            print(context, "RNAudioRecorderPlayer",
                module -> call(module, "setSubscriptionDuration", 0.25));
            print(context, "VoiceVad",
                module -> call(module, "writeFileToExternalStorage", "start.txt", "started"));
            print(context, "HearitDurableFiles", module -> call(module, "listOtaRecoveryRuns"));
            // The null is passed through as the third argument; with the callback appended, the
            // call looks for a four-parameter prepare.
            print(context, "RNSound", module -> callback(module, "prepare",
                "src_voice_heartbeat", 1.0, null));
            print(context, "HearitBleCapture", module -> call(module, "getState"));
        }

        private static void print(
            StubReactContext context, String name, Consumer<NativeModule> call) {
            NativeModule module = context.getNativeModule(name);
            System.out.print(name + " -> ");
            call.accept(module);
            // Idling the main looper runs whatever the module posted there, so an asynchronous
            // resolve prints before the newline that ends this module's line.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println();
        }

        private static void constants(NativeModule module) {
            // The cast assumes each module given to constants extends BaseJavaModule; the map
            // prints through its toString.
            System.out.print(((BaseJavaModule) module).getConstants());
        }

        /** Invokes the named method with the given arguments and a promise that prints itself. */
        private static void call(NativeModule module, String method, Object... args) {
            // Arrays.copyOf adds one null slot that the promise then fills, so the promise is
            // always the last argument. For example, call(module, "setSubscriptionDuration", 0.25)
            // becomes [0.25, promise] and needs a two-parameter method.
            Object[] withPromise = Arrays.copyOf(args, args.length + 1);
            withPromise[args.length] = new PrintingPromise();
            invoke(module, method, withPromise);
        }

        private static void callback(NativeModule module, String method, Object... args) {
            Object[] withCallback = Arrays.copyOf(args, args.length + 1);
            // The callback prints every value it receives as one bracketed list, for example
            // [null, 150].
            withCallback[args.length] = (Callback) results -> System.out.print(Arrays.toString(results));
            invoke(module, method, withCallback);
        }

        private static void invoke(NativeModule module, String name, Object[] args) {
            // getMethods lists public methods, including inherited ones. The first in its order
            // with the same name and parameter count is invoked, and no further match is tried.
            for (java.lang.reflect.Method method : module.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        // Arguments are not converted beyond reflection's own unboxing. A Double
                        // reaches a double parameter, but a type that does not fit makes invoke
                        // throw IllegalArgumentException, which is not a
                        // ReflectiveOperationException and propagates as it is.
                        method.invoke(module, args);
                        return;
                    } catch (ReflectiveOperationException error) {
                        // An exception thrown inside the module arrives as
                        // InvocationTargetException and is rewrapped here, failing the test.
                        throw new IllegalStateException(error);
                    }
                }
            }
            // Reached when no public method has both the name and the argument count.
            throw new IllegalStateException(module.getName() + " has no " + name);
        }
    }

    /**
     * Every reject overload ends in reject(code, message), so each rejection prints as "rejected
     * code: message". A Throwable only supplies the message where none is given, and a WritableMap
     * is printed only when it is the sole detail.
     */
    private static final class PrintingPromise implements Promise {
        @Override public void resolve(Object value) { System.out.print(value); }
        @Override public void reject(String code, String message) { System.out.print("rejected " + code + ": " + message); }
        /**
         * A Throwable without a message prints as "null".
         */
        @Override public void reject(String code, Throwable error) { reject(code, error.getMessage()); }
        @Override public void reject(String code, String message, Throwable error) { reject(code, message); }
        @Override public void reject(Throwable error) { reject("error", error.getMessage()); }
        @Override public void reject(Throwable error, WritableMap info) { reject("error", error.getMessage()); }
        @Override public void reject(String code, WritableMap info) { reject(code, String.valueOf(info)); }
        @Override public void reject(String code, Throwable error, WritableMap info) { reject(code, error.getMessage()); }
        @Override public void reject(String code, String message, WritableMap info) { reject(code, message); }
        @Override public void reject(String code, String message, Throwable error, WritableMap info) { reject(code, message); }
        /**
         * The (String) cast selects the two-String overload; a bare null would match several
         * two-argument overloads and not compile.
         */
        @Override public void reject(String code) { reject(code, (String) null); }
    }
}
