package ai.zenvatia.stubs;

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the new-architecture entry point, whose load() loads React Native's native
 * libraries; on the JVM it does nothing.
 */
@Implements(DefaultNewArchitectureEntryPoint.class)
public class ShadowDefaultNewArchitectureEntryPoint {
    @Implementation
    protected static void load() {
    }
}
