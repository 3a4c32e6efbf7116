/*
 * A React Native module named "RNToast" that shows and cancels Android toasts and exports duration
 * and gravity constants to JS. show and hide both post their work to the UI thread, so they run in
 * call order and the toast field is only touched there. Each promise resolves true after the toast
 * call returns.
 */
package ai.zenvatia.app.toast;

import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Toast
 */
public class RNToastModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactApplicationContext;
    /**
     * Returned by getName; JS finds the module under this name.
     */
    private final String Name = "RNToast";

    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";
    private static final String POSITION_TOP_KEY = "TOP";
    private static final String POSITION_BOTTOM_KEY = "BOTTOM";
    private static final String POSITION_CENTER_KEY = "CENTER";

    /**
     * The toast from the most recent show. A second show replaces this reference without
     * cancelling the earlier toast, so hide cancels only the latest one.
     */
    private Toast toast;

    public RNToastModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return Name;
    }

    @ReactMethod
    public void show(final String message, final int duration, final int gravity, ReadableMap options, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast = Toast.makeText(reactApplicationContext, message, duration);

                toast.show();
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void hide(final Promise promise) {
        // Runs on the UI thread like show(), so it follows a show() called just before it.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                promise.resolve(true);
            }
        });
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        constants.put(POSITION_TOP_KEY, Gravity.TOP);
        constants.put(POSITION_CENTER_KEY, Gravity.CENTER);
        constants.put(POSITION_BOTTOM_KEY, Gravity.BOTTOM);
        return constants;
    }
}
