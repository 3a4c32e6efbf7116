package ai.zenvatia.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's JNI argument containers: Arguments.createMap and createArray build
 * WritableNativeMap / WritableNativeArray, which need the native bridge. Here they answer with the
 * Java implementations; Arguments.fromBundle and the other converters run unchanged on top of them.
 */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
