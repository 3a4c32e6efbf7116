package ai.zenvatia.stubs;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for SoLoader: React Native's native libraries (Hermes, the JNI bridge, the renderer)
 * are Android builds that cannot load on the JVM, so initialising the loader does nothing.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, ExternalSoMapping externalSoMapping) {
    }
}
